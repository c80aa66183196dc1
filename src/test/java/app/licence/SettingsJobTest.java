/*
 * Tests the settings screen opened from the drawer. The first test toggles two checkboxes and a
 * switch, leaves with back, and checks how the choices land in the held account and config
 * resources. The second deletes a child through a row's delete icon and the confirmation popup.
 */
package app.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.dialog2.PopupDialogFragment;
import app.drawer.MyFamilyFragment;
import android.widget.ListView;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J32: settings from the drawer; each choice sent to and held by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.signInWithValidPlan();
        app.drawer(R.id.drawer_settings_linearLayout);
    }

    @Test
    public void choicesAreSentOnLeaving() throws Exception {
        app.screen(SettingsFragment.class);
        ListView list = app.view(R.id.fragment_child_profiles_listView);
        // Rows are picked by their index among the list's current children, so these indices hold
        // only while the list is scrolled to the top.
        app.click(list.getChildAt(3).findViewById(R.id.settings_notifications_checkbox));
        app.click(list.getChildAt(2).findViewById(R.id.settings_notifications_checkbox2));
        // Scrolling brings the switch's row into layout; idle() lets that layout run so
        // findViewById can find the switch.
        list.setSelection(9);
        app.idle();
        app.click(list.findViewById(R.id.settings_preferences_switch));
        // Choices are sent on leaving, so the toast and the held resources are read only after
        // back.
        app.back();
        app.screen(MyFamilyFragment.class);
        assertEquals("Your changes have been saved.", ShadowToast.getTextOfLatestToast());
        JSONObject account = new JSONObject(app.get("account"));
        assertFalse(account.getBoolean("collect_stats"));
        assertTrue(account.getBoolean("notify_request"));
        assertFalse(account.getBoolean("notify_new_app"));
        JSONObject config = new JSONObject(app.get("config"));
        // The same clicks leave notify_new_app false in the account but true in config, and these
        // assertions fix that split.
        assertTrue(config.getBoolean("notify_request"));
        assertTrue(config.getBoolean("notify_new_app"));
    }

    @Test
    public void deletingAChildFromTheList() throws Exception {
        ListView list = app.view(R.id.fragment_child_profiles_listView);
        list.setSelection(7);
        app.idle();
        // After scrolling, getChildAt counts from the first visible row, so position 7 is turned
        // into a child index by subtracting getFirstVisiblePosition.
        app.click(list.getChildAt(7 - list.getFirstVisiblePosition()).findViewById(R.id.list_item_child_delete_imageView));
        app.dialog(PopupDialogFragment.class);
        app.clickText("Delete");
        assertEquals("The child profile has been deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(app.shows("Jules"));
        assertFalse(app.get("profiles").contains("p-jules"));
        assertEquals(5, app.account().getProfileList().size());
    }
}
