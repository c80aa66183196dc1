/*
 * Tests how a request event becomes the JSON answer: the state set on it picks the status, its
 * minutes become the duration, and a message is sent after one built with false as its second
 * argument but not after one built with true.
 */
package app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.apps.ChildRules;
import app.device.App;

@RunWith(RobolectricTestRunner.class)
public class AppEventTest {

    @Test
    public void anAnswerIsSentWithItsStatusMinutesAndTheParentsReply() throws Exception {
        // The event is built with 30 as its minutes, which the answer carries as duration.
        AppEvent request = new AppEvent("req-1", new App(), new Date(), 0, 30, new ChildRules());
        // The EventMessage is not kept; building it with the request attaches it to that request.
        new EventMessage("Can I finish my level?", true, new Date(), request);
        // State 2 gives accepted; state -2 below gives denied.
        request.setState(2);
        JSONObject accepted = request.toJson();
        assertEquals("accepted", accepted.getString("status"));
        assertEquals(30, accepted.getInt("duration"));
        assertFalse(accepted.has("message"));

        // The parent's reply, flagged false, is the one sent as message.
        new EventMessage("Not tonight", false, new Date(), request);
        request.setState(-2);
        JSONObject denied = request.toJson();
        assertEquals("denied", denied.getString("status"));
        assertEquals("Not tonight", denied.getString("message"));
    }
}
