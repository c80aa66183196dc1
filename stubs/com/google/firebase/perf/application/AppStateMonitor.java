// Stand-in for Firebase Performance Monitoring's AppStateMonitor (com.google.firebase.perf.application; firebase-perf
// needs firebase-config, which is not served here): it follows the application's activities and, when the first
// activity of the process starts, tells the registered callbacks that the app started cold.
package com.google.firebase.perf.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells every callback registered for the cold start, once per process, when the first activity
 * starts. Unlike the library, it tracks no foreground or background state, so its other lifecycle
 * callbacks do nothing.
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {
    private static final AppStateMonitor instance = new AppStateMonitor();

    private final List<AppColdStartCallback> coldStartCallbacks = new ArrayList<>();
    private boolean registered;
    private boolean coldStartReported;

    public interface AppColdStartCallback {
        void onAppColdStart();
    }

    private AppStateMonitor() {
    }

    public static AppStateMonitor getInstance() {
        return instance;
    }

    public synchronized void registerActivityLifecycleCallbacks(Context context) {
        if (!registered && context.getApplicationContext() instanceof Application) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
            registered = true;
        }
    }

    public synchronized void registerForAppColdStart(AppColdStartCallback callback) {
        coldStartCallbacks.add(callback);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        List<AppColdStartCallback> callbacks;
        synchronized (this) {
            if (coldStartReported) {
                return;
            }
            coldStartReported = true;
            callbacks = new ArrayList<>(coldStartCallbacks);
        }
        for (AppColdStartCallback callback : callbacks) {
            callback.onAppColdStart();
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
