/*
 * Tests answering a child's request for more time. setUp signs in, checks that the family list
 * shows one pending request, and opens the first child's dashboard, then its notifications, then
 * the reply panel of the request. The tests accept with extra time and a reply, keep a typed reply
 * with its own request while switching between requests, keep the requested time within bounds,
 * and deny while the server is stopped.
 */
package app.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import app.dialog2.PopupDialogFragment;
import app.drawer.MyFamilyFragment;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: answering a child's request for more time from the child's dashboard. */
@RunWith(RobolectricTestRunner.class)
public class TimeRequestJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.signInWithValidPlan();
        // The family list counts Lena's one pending request (then Tom's).
        assertEquals("1", app.<TextView>view(R.id.child_list_item_requestCount_textView).getText().toString());
        app.clickText("Lena");
        app.click(R.id.child_page_message_container);
        app.screen(NotificationFragment.class);
        app.click(R.id.notification_item_respond_button);
    }

    @Test
    public void acceptingWithMoreTimeAndAReplyReachesTheBackendAndTheCounters() throws Exception {
        app.click(R.id.notification_open_item_moretime_imageButton);
        app.type(R.id.notification_open_item_response_editText, "OK, until dinner");
        app.click(R.id.notification_item_accept_button);

        assertTrue(app.texts().containsAll(java.util.Arrays.asList(
                "Block Craft", "Accepted", "Asks for 40m", "OK, until dinner")));
        // The held request has the new status and duration, and the parent's reply as the second
        // message, after the child's.
        JSONObject held = new JSONObject(app.get("profiles/p-lena/applications/requests/req-1"));
        assertEquals("accepted", held.getString("status"));
        assertEquals(40, held.getInt("duration"));
        assertEquals("OK, until dinner", held.getJSONArray("messages").getJSONObject(1).getString("text"));
        // The local pending count drops to 0 at once, which is why the dashboard counter reads 0
        // after going back.
        assertEquals(0, app.account().findProfileById("p-lena").getPendingRequests());

        app.back();
        app.screen(MyFamilyFragment.class);
        assertEquals("0", app.<TextView>view(R.id.child_page_message_count_textView).getText().toString());
    }

    @Test
    public void aReplyTypedForOneRequestStaysWithItWhenAnotherIsOpened() {
        // a second waiting request: yesterday's TubeView request, not yet answered
        for (app.event.AppEvent request : app.account().findProfileById("p-lena").getRequests()) {
            if (request.getRequestId().equals("req-2")) {
                // The request is changed in place in the account's data, so no server call is
                // involved; going back and reopening the notifications rebuilds the list with it.
                request.setState(0);
            }
        }
        app.back();
        app.click(R.id.child_page_message_container);
        app.click(app.row(R.id.notification_listView, "Block Craft").findViewById(R.id.notification_item_respond_button));
        app.type(R.id.notification_open_item_response_editText, "OK, until dinner");
        // Opening another request must show an empty reply, and returning to the first must bring
        // back its text, so replies are kept per request and not in one shared field.
        app.click(app.row(R.id.notification_listView, "TubeView").findViewById(R.id.notification_item_respond_button));
        assertEquals("", app.<android.widget.EditText>view(R.id.notification_open_item_response_editText).getText().toString());
        app.click(app.row(R.id.notification_listView, "Block Craft").findViewById(R.id.notification_item_respond_button));
        assertEquals("OK, until dinner",
                app.<android.widget.EditText>view(R.id.notification_open_item_response_editText).getText().toString());
    }

    @Test
    public void theRequestedTimeStaysBetweenTenMinutesAndTwentyThreeHoursFifty() {
        for (int i = 0; i < 5; i++) {
            // Both loops press more times than the range allows, so the value must stop at 10m at
            // the bottom and at 23h50 at the top, not wrap or go past.
            app.<View>view(R.id.notification_open_item_lesstime_imageButton).performClick();
        }
        assertTrue(app.shows("10m"));
        for (int i = 0; i < 150; i++) {
            app.<View>view(R.id.notification_open_item_moretime_imageButton).performClick();
        }
        // The visible texts are the failure message, showing the value actually reached.
        assertTrue(app.texts().toString(), app.shows("23h50"));
    }

    @Test
    public void aDenialThatCannotBeSentLeavesTheRequestWaitingWithoutTheReply() throws Exception {
        app.type(R.id.notification_open_item_response_editText, "No, bedtime");
        // With the backend stopped the deny call fails, so an error popup is expected and the
        // local state must stay as it was.
        app.backend.stop();
        app.click(R.id.notification_item_deny_button);

        app.dialog(PopupDialogFragment.class);
        assertTrue(app.shows("An error occurred. Please try again."));
        app.dismissDialogs();
        assertTrue(app.shows("Waiting"));
        assertFalse(app.shows("No, bedtime"));
        // The request stays pending, and the reply that was never sent is not added to the
        // conversation.
        assertEquals(1, app.account().findProfileById("p-lena").getPendingRequests());
    }
}
