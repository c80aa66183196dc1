/*
 * Turns free time on for Lena from her dashboard switch for thirty minutes, then off again,
 * checking the countdown text, the toast and the "freetime" timestamp the backend holds for the
 * first profile. The helper dashboard finds a child's page fragment by name so the test can reach
 * its list and views directly.
 */
package app.child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.TextView;
import app.dialog2.DinnerFreeTimeDialog;
import app.text.DateTimeUtils;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import java.util.Date;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J17: free time from the dashboard switch, and stopping it. */
@RunWith(RobolectricTestRunner.class)
public class FreeTimeJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.signInWithValidPlan();
    }

    /**
     * Searches the current screen's child fragments for the dashboard of the named child; throws
     * AssertionError when none matches.
     */
    private ChildDashboardFragment dashboard(String name) {
        for (androidx.fragment.app.Fragment f : app.screen().getChildFragmentManager().getFragments()) {
            if (f instanceof ChildDashboardFragment && ((ChildDashboardFragment) f).child.getName().equals(name)) {
                return (ChildDashboardFragment) f;
            }
        }
        throw new AssertionError("no dashboard of " + name);
    }

    @Test
    public void freeTimeForThirtyMinutesThenStopped() throws Exception {
        app.clickText("Lena");
        ChildDashboardFragment lena = dashboard("Lena");
        // Scrolling the list to position 2 brings the free-time section into view so its switch
        // and countdown exist.
        lena.listView.setSelection(2);
        app.idle();
        CompoundButton sw = lena.getView().findViewById(R.id.child_section_free_time_switch);
        TextView countdown = lena.getView().findViewById(R.id.free_time_countDown_textView);
        assertEquals("Free time is off", countdown.getText().toString());

        app.click(sw);
        app.dialog(DinnerFreeTimeDialog.class);
        // Two taps of the more-time button bring the duration to the "30 min" asserted below.
        app.click(R.id.dialog_free_time_moretime_imageButton);
        app.click(R.id.dialog_free_time_moretime_imageButton);
        assertTrue(app.shows("30 min"));
        app.click(R.id.dialog_free_time_button);
        assertTrue(app.dialogs().isEmpty());
        assertTrue(sw.isChecked());
        // Any seconds are accepted because the clock runs between setting and reading; 00:29 shows
        // less than thirty minutes remain.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("Free time: 00:29:\\d\\d left"));
        // The end time kept on the child matches the backend's "freetime" for the first profile.
        assertEquals(lena.child.getFreetimeEnd(), DateTimeUtils.parseTimestamp(new JSONArray(app.get("profiles"))
                .getJSONObject(0).getString("freetime")));

        app.click(sw);
        assertEquals("The rules are active again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Free time is off", countdown.getText().toString());
        // After stopping, the backend's end time is no later than now, so free time has ended
        // there too.
        assertFalse(DateTimeUtils.parseTimestamp(new JSONArray(app.get("profiles")).getJSONObject(0)
                .getString("freetime")).after(new Date()));
    }
}
