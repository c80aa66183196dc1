// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService
// (com.google.firebase.messaging.FirebaseMessagingService; the real client needs Play services and Google's
// servers): the app's service, declared with the action com.google.firebase.MESSAGING_EVENT, is started by
// FirebaseMessaging with a new token (onNewToken), or by anything with a message (onMessageReceived).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    /** Extra of a start intent that carries a new token. */
    public static final String EXTRA_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_NEW_TOKEN)) {
            onNewToken(intent.getStringExtra(EXTRA_NEW_TOKEN));
        } else if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with the installation's token when it was made. */
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
