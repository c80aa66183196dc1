/*
 * Tests the child-creation form opened from the family screen's add button. A valid entry creates
 * the profile on the backend and in the account, grows the list and leads to the install-link
 * dialog, while refused input creates nothing. setUp signs in with a valid plan and opens the
 * form's popup, so each test starts on an empty form.
 */
package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;
import app.dialog2.InstallLinkDialog;
import app.dialog2.PopupDialogFragment;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J34: add a child from the family screen's add button. */
@RunWith(RobolectricTestRunner.class)
public class AddChildJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.signInWithValidPlan();
        app.click(R.id.multiple_actions);
        app.dialog(PopupDialogFragment.class);
    }

    @Test
    public void addedChildIsCreatedThenTheInstallLinkIsOffered() throws Exception {
        // The birthday is typed as day/month/year and held as an ISO date; spinner position 1 is
        // the gender the backend then holds as female.
        app.type(R.id.child_creation_first_name_editText, "Emma");
        app.type(R.id.child_creation_birthday_editText, "14/02/2018");
        app.<Spinner>view(R.id.child_creation_gender_spinner).setSelection(1);
        // Lets the spinner's selection callback run before the form is submitted.
        app.idle();
        app.click(R.id.child_creation_button);
        assertTrue(app.shows("The profile has been created."));
        JSONArray profiles = new JSONArray(app.get("profiles"));
        // The seed holds six profiles, so the new one is at index 6, both in the backend list and
        // in the account's child profiles.
        JSONObject emma = profiles.getJSONObject(6);
        assertEquals("Emma", emma.getString("name"));
        assertEquals("2018-02-14", emma.getString("birth_date"));
        assertEquals("female", emma.getString("gender"));
        assertEquals("disabled", emma.getString("webfilter_mode"));
        assertEquals(emma.getString("id"), app.account().getChildProfiles().get(6).getId());
        // The list adapter holds one entry more than the seven profiles.
        assertEquals(7 + 1, app.<ListView>view(R.id.child_listView).getAdapter().getCount());

        // Confirming the creation message opens the install-link dialog for the new child.
        app.click(R.id.add_child_confirmation_button);
        app.dialog(InstallLinkDialog.class);
    }

    @Test
    public void anEmptyNameOrABirthYearNotYetOverIsRefused() throws Exception {
        // The name is left empty while the date is valid.
        app.type(R.id.child_creation_birthday_editText, "14/02/2018");
        app.click(R.id.child_creation_button);
        assertTrue(app.shows("Please enter a first name and a valid date of birth."));
        app.type(R.id.child_creation_first_name_editText, "Emma");
        // A birth date of January 1st of the current year is refused, and so is day 32 in the
        // following attempt.
        app.type(R.id.child_creation_birthday_editText,
                "01/01/" + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
        app.click(R.id.child_creation_button);
        app.type(R.id.child_creation_birthday_editText, "32/01/2018");
        app.click(R.id.child_creation_button);
        // After the three refused submissions, the backend still has its six seeded profiles and
        // no success message appeared.
        assertEquals(6, new JSONArray(app.get("profiles")).length());
        assertFalse(app.shows("The profile has been created."));
    }
}
