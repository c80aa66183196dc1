package dinnertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import androidx.appcompat.widget.Toolbar;
import app.child.ChildDashboardFragment;
import app.dialog2.PopupDialogFragment;
import app.text.DateTimeUtils;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.RemoteMainActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J18: a pause for several children from the family menu or the deep link, and stopping it. */
@RunWith(RobolectricTestRunner.class)
public class DinnerTimeJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.signInWithValidPlan();
    }

    private JSONObject profile(int i) throws Exception {
        return new JSONArray(app.get("profiles")).getJSONObject(i);
    }

    @Test
    public void sleepPauseForTheFamilyFromTheMenuThenStopped() throws Exception {
        Toolbar bar = app.activity.findViewById(R.id.application_toolbar);
        // performIdentifierAction fires the menu entry without opening the overflow, and idle()
        // lets the fragment transaction show the screen.
        bar.getMenu().performIdentifierAction(R.id.action_dinner_time, 0);
        app.idle();
        app.screen(DinnerTimeFragment.class);
        assertTrue(app.texts().toString(), app.shows("Lena") && app.shows("Tom") && !app.shows("Jules"));

        // Choosing the custom topic and pressing the main button stores no pause, as the null
        // dinnertime shows.
        app.click(R.id.list_item_dinner_time_header_topic_header);
        app.click(R.id.list_item_dinner_time_header_topic_custom);
        app.click(R.id.fragment_multiple_dinner_time_button);
        assertTrue(profile(0).isNull("dinnertime"));

        // After the sleep topic is selected, two steps up reach 30 min.
        app.click(R.id.list_item_dinner_time_header_sleep_container);
        app.click(R.id.list_item_dinner_time_header_button_more);
        app.click(R.id.list_item_dinner_time_header_button_more);
        assertTrue(app.shows("30 min"));
        app.click(R.id.fragment_multiple_dinner_time_button);
        app.dialog(PopupDialogFragment.class);
        assertTrue(app.shows("Your children's devices are paused."));
        assertTrue(app.shows("In progress: Bedtime"));
        assertTrue(app.shows("Stop the pause"));
        // Both shown children get tag 1 and a dinnertime, while the third profile keeps none.
        for (int i = 0; i < 2; i++) {
            assertEquals(1, profile(i).getInt("tag"));
            assertFalse(profile(i).isNull("dinnertime"));
        }
        assertTrue(profile(2).isNull("dinnertime"));

        app.dismissDialogs();
        android.widget.Button stop = app.view(R.id.fragment_multiple_dinner_time_button);
        // performClick is called directly, not through app.click, so the looper is not idled. The
        // loop below then runs main-thread tasks one at a time, up to 100, until Tom's pause no
        // longer ends in the future.
        stop.performClick();
        // Lena's stop is answered, and Tom's is sent from that answer: the button waits for it
        for (int i = 0; i < 100 && DateTimeUtils.parseTimestamp(profile(1).getString("dinnertime")).after(new java.util.Date()); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        // Tom's stop is stored by now, yet the button is still disabled. It comes back only once
        // the app has handled that answer, which app.idle() then lets happen.
        assertFalse(stop.isEnabled());
        app.idle();
        assertTrue(app.shows("The pause has been stopped."));
        assertTrue(app.shows("Start the pause"));
        // The local Account also sees Lena's pause as ended, not only the stub.
        assertFalse(app.account().getProfileList().get(0).getDinnertimeEnd().after(new java.util.Date()));
    }

    @Test
    public void theDurationStepsShowTheirLimitsAndStillWorkAfterARefusedStart() {
        Toolbar bar = app.activity.findViewById(R.id.application_toolbar);
        bar.getMenu().performIdentifierAction(R.id.action_dinner_time, 0);
        app.idle();
        app.click(R.id.list_item_dinner_time_header_button_more);
        // One step up enables the less button, which now carries the bt_moins background.
        assertEquals(R.drawable.bt_moins, org.robolectric.Shadows.shadowOf(
                app.view(R.id.list_item_dinner_time_header_button_less).getBackground()).getCreatedFromResId());
        app.click(R.id.list_item_dinner_time_header_button_more);
        // With the stub stopped, the start request fails. dismissDialogs closes the error prompt,
        // and the steps must still work: two up and one down leave 20 min.
        app.backend.stop();
        app.click(R.id.fragment_multiple_dinner_time_button);
        app.dismissDialogs();
        app.click(R.id.list_item_dinner_time_header_button_less);
        assertTrue(app.shows("20 min"));
    }

    @Test
    public void theDeepLinkOpensThePauseScreenOnceSignedIn() {
        // The current activity is destroyed, and the rule's fields are pointed at a new one
        // started by the VIEW link, so later driver calls act on it. Only the password is typed
        // after the relaunch.
        app.controller.pause().stop().destroy();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("guardianhub://dinnertime"));
        app.controller = Robolectric.buildActivity(RemoteMainActivity.class, link).setup();
        app.activity = app.controller.get();
        app.idle();
        app.type(R.id.password_editText, AppDriver.PASSWORD);
        app.click(R.id.login_button);
        // After login the link's target screen is shown.
        app.screen(DinnerTimeFragment.class);
    }

    @Test
    public void aPauseEndsRunningFreeTimeAndThenTheFreeTimeSwitchIsRefused() throws Exception {
        // Lena's free time is started at the stub before the relaunch, so the login loads it.
        app.call("POST", "profiles/p-lena/freetime", "{\"duration\":30}");
        app.controller.pause().stop().destroy();
        app.launch();
        app.type(R.id.password_editText, AppDriver.PASSWORD);
        app.click(R.id.login_button);
        // Sets the plan in-process after login, as signInWithValidPlan does.
        app.account().setPremium(true);
        app.dismissDialogs();
        assertTrue(app.account().getProfileList().get(0).getFreetimeEnd().after(new java.util.Date()));

        Toolbar bar = app.activity.findViewById(R.id.application_toolbar);
        bar.getMenu().performIdentifierAction(R.id.action_dinner_time, 0);
        app.idle();
        app.click(R.id.fragment_multiple_dinner_time_button);
        // Starting the pause ended the running free time at the stub and set a pause end in the
        // future.
        assertFalse(DateTimeUtils.parseTimestamp(profile(0).getString("freetime")).after(new java.util.Date()));
        assertTrue(DateTimeUtils.parseTimestamp(profile(0).getString("dinnertime")).after(new java.util.Date()));
        app.dismissDialogs();
        app.back();

        app.clickText("Lena");
        ChildDashboardFragment lena = null;
        // Of the dashboard's child fragments, the one whose chart list holds 6 rows is taken as
        // Lena's. If none matches, lena stays null and the next line throws.
        for (androidx.fragment.app.Fragment f : app.screen().getChildFragmentManager().getFragments()) {
            if (f instanceof ChildDashboardFragment && f.getView() != null && ((android.widget.ListView) f.getView()
                    .findViewById(R.id.chart_child_listView)).getAdapter().getCount() == 6) {
                lena = (ChildDashboardFragment) f;
            }
        }
        ((android.widget.ListView) lena.getView().findViewById(R.id.chart_child_listView)).setSelection(2);
        // Selecting row 2 brings the free-time row into the list so its switch exists.
        app.idle();
        android.widget.CompoundButton sw = lena.getView().findViewById(R.id.child_section_free_time_switch);
        app.click(sw);
        // The switch stays off and opens no dialog, and the refusal is shown only as the alert
        // toast.
        assertFalse(sw.isChecked());
        assertTrue(app.dialogs().isEmpty());
        assertEquals(app.activity.getString(R.string.child_coaching_free_time_toast_alert), ShadowToast.getTextOfLatestToast());
    }
}
