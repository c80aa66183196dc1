// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService
// (com.google.firebase.messaging.FirebaseMessagingService; the real client needs Play services and Google's
// servers): the app's service, declared with the action com.google.firebase.MESSAGING_EVENT, is started by
// FirebaseMessaging with a new token (onNewToken), or by anything with a message. As the real client does for an
// app in the background, a message with a notification part (extras gcm.notification.title/body) is shown as a
// notification whose tap opens the app's launcher activity with the message's data as extras; a message without
// one goes to onMessageReceived.
package com.google.firebase.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    /** Extra of a start intent that carries a new token. */
    public static final String EXTRA_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    /** The real client's channel for notifications when the app names none. */
    static final String FALLBACK_CHANNEL = "fcm_fallback_notification_channel";

    private static int nextId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_NEW_TOKEN)) {
            onNewToken(intent.getStringExtra(EXTRA_NEW_TOKEN));
        } else if (intent != null && intent.getExtras() != null) {
            RemoteMessage message = new RemoteMessage(intent.getExtras());
            if (message.getNotification() != null) {
                showNotification(message);
            } else {
                onMessageReceived(message);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void showNotification(RemoteMessage message) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        android.app.Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(FALLBACK_CHANNEL, "Miscellaneous",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new android.app.Notification.Builder(this, FALLBACK_CHANNEL);
        } else {
            builder = new android.app.Notification.Builder(this);
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (java.util.Map.Entry<String, String> pair : message.getData().entrySet()) {
            open.putExtra(pair.getKey(), pair.getValue());
        }
        int id = nextId++;
        builder.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(message.getNotification().getTitle())
                .setContentText(message.getNotification().getBody())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, open,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify("FCM-Notification:" + id, 0, builder.build());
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
