/*
 * Tests the full sync that fills the account from the backend after sign-in, its repeat on
 * pull-to-refresh or on a return after a long absence, and the failure path when the backend is
 * down. Changes are made directly on the backend through app.call, so only a new sync can bring
 * them to the screen.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;
import app.account.Account;
import app.actions.LoginFragment;
import app.apps.ChildRules;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import java.util.Date;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: the full sync fills the family from the stand-in; pull-to-refresh runs it again. */
@RunWith(RobolectricTestRunner.class)
public class FamilySyncJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.signInWithValidPlan();
    }

    @Test
    public void syncFillsTheFamilyAndPullToRefreshRepeatsIt() throws Exception {
        // The counts come from the seeded backend: six devices and six child profiles, with Lena
        // having two devices, three requests and three contacts.
        Account account = app.account();
        assertEquals(6, account.getDevices().size());
        assertEquals(6, account.getChildProfiles().size());
        ChildRules lena = account.findProfileById("p-lena");
        assertEquals(2, lena.getDeviceList().size());
        assertEquals(3, lena.getRequests().size());
        assertEquals(3, lena.getSortedContacts().size());
        assertFalse(lena.getApps().isEmpty());
        assertTrue(app.shows("Lena") && app.shows("Tom") && app.shows("Jules"));
        // the pending requests of Lena and Tom
        ListView list = app.view(R.id.child_listView);
        // The first list row's request count reads one pending request.
        TextView count = list.getChildAt(0).findViewById(R.id.child_list_item_requestCount_textView);
        assertEquals("1", count.getText().toString());

        // The rename goes to the backend only; after the pull-to-refresh the new name shows, the
        // profile count is unchanged and no popup is up.
        app.call("PUT", "profiles/p-tom", "{\"name\":\"Tommy\"}");
        app.pullToRefresh(R.id.swipe_refresh_layout);
        assertTrue(app.shows("Tommy"));
        assertEquals(6, account.getChildProfiles().size());
        assertEquals(0, app.popup());
    }

    /** J10: back after more than five minutes, the family screen syncs again. */
    @Test
    public void longAbsenceWithARememberedPasswordSyncsAgain() throws Exception {
        // With no password asked on return, the restart goes straight back to the family screen.
        app.account().setAskPassword(false);
        app.controller.pause().stop();
        // A closing date six minutes back is over the five minutes, so the restart syncs again and
        // shows the renamed child.
        app.account().setLastClosingDate(new Date(System.currentTimeMillis() - 6 * 60000));
        app.call("PUT", "profiles/p-tom", "{\"name\":\"Tommy\"}");
        app.controller.restart().resume();
        app.idle();
        app.screen(MyFamilyFragment.class);
        assertTrue(app.shows("Tommy"));
    }

    @Test
    public void refreshWithoutConnectionShowsTheErrorAndTheLoginPage() throws Exception {
        // With the backend stopped, the refresh raises popup 10 and falls back to the login page.
        app.backend.stop();
        app.pullToRefresh(R.id.swipe_refresh_layout);
        assertEquals(10, app.popup());
        app.screen(LoginFragment.class);
    }
}
