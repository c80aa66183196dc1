/*
 * Tests editing and deleting a child profile opened from the settings' children list, checking
 * both the screens and what the server holds as read through app.get. Each test signs in with a
 * valid plan and opens the item at list position 5; the assertions show that this item edits index
 * 0 of the held profiles. Real spinner selection is switched on for the whole class and cleared
 * afterwards.
 */
package app.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import app.dialog2.PopupDialogFragment;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J33: edit or delete a child profile, from the settings' children list. */
@RunWith(RobolectricTestRunner.class)
public class ChildProfileJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @BeforeClass
    public static void realSpinners() {
        // A real spinner tells its listener after layout, not inside setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void fakeSpinners() {
        // Clearing the property in @AfterClass stops it from reaching test classes that run later
        // in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Before
    public void setUp() throws Exception {
        app.signInWithValidPlan();
        app.drawer(R.id.drawer_settings_linearLayout);
        ListView list = app.view(R.id.fragment_child_profiles_listView);
        // performItemClick goes through the list's item listener as a tap would; idle() then lets
        // the resulting fragment change finish.
        list.performItemClick(list.getChildAt(5), 5, 0);
        app.idle();
    }

    private JSONObject lena() throws Exception {
        JSONArray profiles = new JSONArray(app.get("profiles"));
        // Parses the server's current profiles JSON and returns entry 0, the profile these tests
        // edit or delete.
        return profiles.getJSONObject(0);
    }

    @Test
    public void editedProfileIsSentOnLeaving() throws Exception {
        app.screen(ChildProfileFragment.class);
        app.type(R.id.profiles_name_editText, "Lena M.");
        app.type(R.id.profile_birthday_editText, "12/04/2012");
        // the first slash deleted and typed again
        android.widget.EditText birthday = app.view(R.id.profile_birthday_editText);
        // Deleting the slash at index 2 and inserting it again tests the date field's handling of
        // edits in the middle of the text. The field must end up exactly as typed.
        birthday.getText().delete(2, 3);
        birthday.getText().insert(2, "/");
        app.idle();
        assertEquals("12/04/2012", birthday.getText().toString());
        app.<Spinner>view(R.id.profiles_gender_spinner).setSelection(0);
        app.<Spinner>view(R.id.profile_webfilter_spinner).setSelection(2);
        // Needed after setSelection, because real spinners tell their listener only after layout.
        app.idle();
        assertTrue(app.shows("No site is blocked; browsing is only reported."));
        // Leaving with back is what sends the edits, so the toast and the held JSON are checked
        // only after it.
        app.back();
        app.screen(SettingsFragment.class);
        assertEquals("Your changes have been saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.shows("Lena M."));
        JSONObject lena = lena();
        assertEquals("Lena M.", lena.getString("name"));
        // The birthday typed as day/month/year is held in ISO form: 12/04/2012 becomes 2012-04-12.
        assertEquals("2012-04-12", lena.getString("birth_date"));
        assertEquals("male", lena.getString("gender"));
        assertEquals("disabled", lena.getString("webfilter_mode"));
    }

    @Test
    public void deleteButtonRemovesTheProfileAndItsLicences() throws Exception {
        app.click(R.id.profile_button);
        app.dialog(PopupDialogFragment.class);
        app.clickText("Delete");
        app.screen(SettingsFragment.class);
        assertFalse(app.shows("Lena"));
        // Once the first profile is deleted, the next one moves up to index 0 of the held list.
        assertEquals("Tom", lena().getString("name"));
        assertEquals(4, new JSONArray(app.get("licenses")).length());
        assertEquals(4, app.account().getLaunchTarget());
    }
}
