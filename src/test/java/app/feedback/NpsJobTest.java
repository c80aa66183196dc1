/*
 * Tests the score prompt shown to a parent whose first login was fourteen days ago. setUp writes
 * those settings before launch, signs in and shows the family screen again until the prompt
 * appears. send fills and submits the score form, and lastFeedback reads what the backend then
 * holds. A high score leads to a store review request, a low one thanks at once, send errors keep
 * the form, and not now is saved.
 */
package app.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import app.drawer.MyFamilyFragment;
import backend.BackendStub;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J29: a parent of two weeks' standing is asked for a score (popup 12), sends it and rates the app. */
@RunWith(RobolectricTestRunner.class)
public class NpsJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        // The invite and photo flags are preset before launch, together with the date.
        AppDriver.savedSettings().putLong("userFirstLoginDate", System.currentTimeMillis() - 14 * 86400000L)
                .putBoolean("userInvitedAFriend", true).putBoolean("lifeplanChildPictureAlertViewed", true).commit();
        app.launch();
        app.signInWithValidPlan();
        app.drawer(R.id.drawer_about_link);
        app.drawer(R.id.drawer_dashboard_percentRelativeLayout);
        assertTrue(app.shows("Your opinion matters"));
    }

    /**
     * The submit button stays disabled until a score is picked; score n taps child n of the rating
     * view.
     */
    private void send(int score, String comment) {
        app.click(R.id.dialog_nps_query_button1);
        app.screen(NpsFragment.class);
        assertFalse(app.view(R.id.fragment_nps_button).isEnabled());
        app.click(app.<ViewGroup>view(R.id.fragment_nps_ratingView).getChildAt(score));
        // A null comment leaves the optional field empty.
        if (comment != null) {
            app.type(R.id.fragment_nps_optionalEditText, comment);
        }
        app.click(R.id.fragment_nps_button);
    }

    private JSONObject lastFeedback() throws Exception {
        // Takes the first entry of the feedback array the backend holds for the driver's account
        // email.
        return app.held(AppDriver.EMAIL).getJSONArray("feedback").getJSONObject(0);
    }

    @Test
    public void highScoreIsHeldByTheStandInThenTheStoreIsOpenedAndThanksShown() throws Exception {
        send(9, "Very useful");
        assertEquals(9, lastFeedback().getInt("note"));
        assertEquals("Very useful", lastFeedback().getString("opinion"));
        // The store request's first button starts a market intent for the app's package; the
        // thanks toast appears once the user returns.
        app.click(R.id.dialog_store_review_request_button1);
        assertEquals("market://details?id=com.garvivel.remote.parental", app.started().getDataString());
        app.leaveAndReturn();
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
        app.screen(MyFamilyFragment.class);
    }

    @Test
    public void lowScoreThanksAtOnce() throws Exception {
        send(5, null);
        assertEquals(5, lastFeedback().getInt("note"));
        // Without a comment, no opinion key is held.
        assertFalse(lastFeedback().has("opinion"));
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
        app.screen(MyFamilyFragment.class);
        assertTrue(app.dialogs().isEmpty());
    }

    @Test
    public void withoutAStoreAppTheStoresWebPageIsOpened() {
        // With activity checking on, Robolectric fails to start an intent that no activity
        // resolves; only the web store URL is made resolvable, so the market intent fails and the
        // web page opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.garvivel.remote.parental"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        send(10, null);
        app.click(R.id.dialog_store_review_request_button1);
        assertEquals(web.getData(), app.started().getData());
    }

    @Test
    public void sendingErrorsShowTheirPopupsAndTheFormStays() throws Exception {
        // With the backend down, the send shows the No connection popup.
        app.backend.stop();
        send(7, null);
        assertTrue(app.shows("No connection"));
        app.dismissDialogs();
        // A stand-in started again no longer knows the session.
        BackendStub restarted = BackendStub.start(18080, Paths.get("stubs/backend/seed.json"));
        try {
            app.click(R.id.fragment_nps_button);
            assertTrue(app.shows("Error"));
            app.screen(NpsFragment.class);
        } finally {
            restarted.stop();
        }
    }

    @Test
    public void notNowIsSavedAndTheFamilyStays() {
        // Not now closes the prompt and leaves no dialog; after a pause, the dismissedPrompt flag
        // is true in appSettings.
        app.click(R.id.dialog_nps_query_button2);
        app.screen(MyFamilyFragment.class);
        assertTrue(app.dialogs().isEmpty());
        app.controller.pause();
        assertEquals(true, RuntimeEnvironment.getApplication().getSharedPreferences("appSettings", 0)
                .getAll().get("dismissedPrompt"));
    }
}
