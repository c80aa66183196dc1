/*
 * Tests the licence management screen reached from the drawer: removing a device's licence through
 * its confirmation dialog, renaming a device on its edit screen, recreating the activity while the
 * dialog is open, and a deletion the server refuses. Every test starts signed in with a valid
 * plan. row() finds a row by its subtitle text, so the tests do not rely on row order.
 */
package app.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import app.dialog2.LicenceDeletionDialog;
import app.dialog2.PopupDialogFragment;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J16: the licences screen from the drawer; free a seat, rename a device. */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.signInWithValidPlan();
        app.drawer(R.id.drawer_licence_management_linearLayout);
    }

    /**
     * Only rows currently laid out as children of the list are searched, so the row must be on
     * screen. A missing row fails with every visible text in the message.
     */
    private View row(String name) {
        ListView list = app.view(R.id.fragment_licence_management_listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.<android.widget.TextView>findViewById(R.id.list_item_licence_subtitletitle).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + app.texts());
    }

    @Test
    public void freeingASeatAndRenamingADevice() throws Exception {
        app.screen(LicenceManagementFragment.class);
        assertTrue(app.texts().toString(), app.shows("2 of 8 licences available"));

        app.click(row("Family PC").findViewById(R.id.list_item_licence_delete));
        app.dialog(LicenceDeletionDialog.class);
        assertTrue(app.shows("Remove the licence from Family PC?"));
        app.click(R.id.dialog_licence_deletion_confirmation_button1);
        assertEquals("The licence has been removed from the device.", ShadowToast.getTextOfLatestToast());
        // One removal moves the count from 2 to 3 free of 8.
        assertTrue(app.shows("3 of 8 licences available"));
        assertFalse(app.shows("Family PC"));
        assertFalse(app.get("licenses").contains("lic-2"));
        // This is a substring check on the literal "used":5, so it depends on the server writing
        // the JSON without spaces.
        assertTrue(app.get("licenses/info").contains("\"used\":5"));

        ListView list = app.view(R.id.fragment_licence_management_listView);
        View phone = row("Lena's phone");
        // The row's index among the visible children is passed as the position, matching what a
        // tap would report.
        list.performItemClick(phone, list.indexOfChild(phone), 0);
        app.idle();
        app.screen(DeviceEditFragment.class);
        app.type(R.id.device_name_editText, "Lena's new phone");
        // The new name is sent on leaving with back, so the server's device list is checked only
        // afterwards.
        app.back();
        app.screen(LicenceManagementFragment.class);
        assertTrue(app.shows("Lena's new phone"));
        assertTrue(app.get("profiles/p-lena/devices").contains("\"name\":\"Lena's new phone\""));
    }

    @Test
    public void aDeletionDialogOpenWhenTheScreenTurnsClosesWithoutAFailure() {
        app.click(row("Family PC").findViewById(R.id.list_item_licence_delete));
        app.dialog(LicenceDeletionDialog.class);
        // recreate() destroys and rebuilds the activity as a rotation does. app.activity is
        // pointed at the new instance so that later lookups search the live views.
        app.controller.recreate();
        app.activity = app.controller.get();
        app.idle();
        // After recreation the deletion dialog must be gone, not restored over the new activity.
        assertTrue(app.dialogs().stream().noneMatch(d -> d instanceof LicenceDeletionDialog));
    }

    @Test
    public void aDeletionTheServerRefusesShowsTheErrorAndAnotherCanFollow() throws Exception {
        // Deleting lic-2 directly on the server first makes the app's own delete of that licence
        // fail. The error popup then appears, and the row and the 2 of 8 count stay as they were.
        app.call("DELETE", "licenses/lic-2", null);
        app.click(row("Family PC").findViewById(R.id.list_item_licence_delete));
        app.click(R.id.dialog_licence_deletion_confirmation_button1);
        app.dialog(PopupDialogFragment.class);
        assertTrue(app.shows("Family PC"));
        assertTrue(app.shows("2 of 8 licences available"));
        app.dismissDialogs();

        // A second removal after dismissing the error must still go through, leaving four licences
        // held.
        app.click(row("Tom's tablet").findViewById(R.id.list_item_licence_delete));
        app.click(R.id.dialog_licence_deletion_confirmation_button1);
        assertFalse(app.shows("Tom's tablet"));
        assertEquals(4, new org.json.JSONArray(app.get("licenses")).length());
    }
}
