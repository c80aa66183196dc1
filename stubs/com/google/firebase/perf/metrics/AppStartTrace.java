// Stand-in for Firebase Performance Monitoring's AppStartTrace (com.google.firebase.perf.metrics; firebase-perf needs
// firebase-config, which is not served here): it notes when the first activity of the process is created. A start
// with no activity created by the time StartFromBackgroundRunnable runs is marked as a start from the background.
package com.google.firebase.perf.metrics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

public class AppStartTrace implements Application.ActivityLifecycleCallbacks {
    private static final AppStartTrace instance = new AppStartTrace();

    private boolean registered;
    private long firstActivityCreatedMillis = -1;
    private boolean startedFromBackground;

    private AppStartTrace() {
    }

    public static AppStartTrace getInstance() {
        return instance;
    }

    public synchronized void registerActivityLifecycleCallbacks(Context context) {
        if (!registered && context.getApplicationContext() instanceof Application) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
            registered = true;
        }
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (firstActivityCreatedMillis < 0 && !startedFromBackground) {
            firstActivityCreatedMillis = SystemClock.elapsedRealtime();
        }
    }

    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}

    public static class StartFromBackgroundRunnable implements Runnable {
        private final AppStartTrace trace;

        public StartFromBackgroundRunnable(AppStartTrace trace) {
            this.trace = trace;
        }

        @Override
        public void run() {
            synchronized (trace) {
                if (trace.firstActivityCreatedMillis < 0) {
                    trace.startedFromBackground = true;
                }
            }
        }
    }
}
