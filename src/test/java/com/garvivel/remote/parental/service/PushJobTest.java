/*
 * Sends push events to the app's messaging service as intents through AppDriver.pushEvent, which
 * runs the service's start command synchronously. The test then checks what the backend stub
 * stores and what the notification tray shows. pushIdHeld reads push_id from the stub's GET
 * account using the signed-in token, so it works only after sign-in. One test checks that sign-in
 * sends the current token and that a repeated token is not sent again, while a new one is. The
 * other checks that a message becomes one notification, and that tapping it opens the request and
 * empties the tray.
 */
package com.garvivel.remote.parental.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import app.management.NotificationFragment;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.RemoteMainActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** J31: the push token reaches the backend; a pushed message becomes a notification that opens the app. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    private String pushIdHeld() throws Exception {
        return new JSONObject(app.get("account")).getString("push_id");
    }

    /**
     * Wraps a fresh token the way the push client reports one: ACTION_MESSAGING_EVENT with
     * EXTRA_NEW_TOKEN.
     */
    private void newToken(String token) {
        app.pushEvent(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra(FirebaseMessagingService.EXTRA_NEW_TOKEN, token));
    }

    @Test
    public void theTokenReachesTheBackendAndOnlyAChangedOneIsSentAgain() throws Exception {
        // The token is read before sign-in so that the push_id stored by the login can be compared
        // with it.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        app.signIn();
        assertEquals(token, pushIdHeld());

        // Another phone of the family signs in to the account, then the push client repeats this phone's token.
        app.call("POST", "signin", new JSONObject().put("email", AppDriver.EMAIL)
                .put("password", AppDriver.PASSWORD).put("push_id", "other-phone").toString());
        // The stub now holds "other-phone", so it is still there only if the app skips a token
        // equal to the one it already holds.
        newToken(token);
        assertEquals("other-phone", pushIdHeld());

        newToken("rotated-token");
        assertEquals("rotated-token", pushIdHeld());
        assertEquals("rotated-token", app.account().getPushToken());
    }

    @Test
    public void aPushedRequestIsShownAndItsTapOpensThatRequest() {
        app.signInWithValidPlan();
        // The gcm.notification extras carry the title and body as the push client delivers them,
        // and profile_id and request are the message's data.
        app.pushEvent(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("gcm.notification.title", "Tom asks for more time")
                .putExtra("gcm.notification.body", "Kart Racer: 20 min")
                .putExtra("profile_id", "p-tom").putExtra("request", "{\"id\":\"req-4\"}"));

        ShadowNotificationManager tray = shadowOf(app.activity.getSystemService(NotificationManager.class));
        assertEquals(1, tray.size());
        Notification shown = tray.getAllNotifications().get(0);
        assertEquals("Tom asks for more time", shown.extras.getString(Notification.EXTRA_TITLE));
        // The PendingIntent's saved intent is what a tap would start.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(RemoteMainActivity.class.getName(), tap.getComponent().getClassName());

        // The tap reaches the already running activity through onNewIntent rather than a new
        // launch.
        app.deliver(tap);
        app.screen(NotificationFragment.class);
        assertTrue(app.shows("Just one more race"));
        assertEquals(1, app.account().findProfileById("p-tom").getPendingRequests());
        // Handling the tap removes the notification from the tray.
        assertEquals(0, tray.size());
    }
}
