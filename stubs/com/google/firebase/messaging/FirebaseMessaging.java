// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase.messaging.FirebaseMessaging; the
// real client needs Play services and Google's servers): the push token is made once per installation (random,
// kept in the app's shared preferences) and handed out through a play-services Task. When it is made, the app's
// messaging service (the one declared for com.google.firebase.MESSAGING_EVENT) is started with it, so that its
// onNewToken runs.
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final String PREFERENCES = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** The instance of the app's process. */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging(currentApplication());
        return instance;
    }

    /** A task completed with this installation's token; the first call makes and keeps it. */
    public Task<String> getToken() {
        TaskCompletionSource<String> result = new TaskCompletionSource<>();
        String token;
        boolean made = false;
        synchronized (this) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                preferences.edit().putString(KEY_TOKEN, token).commit();
                made = true;
            }
        }
        result.setResult(token);
        if (made) announce(token);
        return result.getTask();
    }

    private void announce(String token) {
        Intent event = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(event, 0)) {
            context.startService(new Intent(event)
                    .setClassName(context.getPackageName(), service.serviceInfo.name)
                    .putExtra(FirebaseMessagingService.EXTRA_NEW_TOKEN, token));
        }
    }

    /**
     * getInstance() takes no context (the real library finds it through its own start-up provider); the app's
     * Application is read from the platform's ActivityThread.
     */
    private static Context currentApplication() {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (application == null) throw new IllegalStateException("no application yet");
            return application;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
