package app.instant;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

/** Checks whether the application runs as an instant app. */
public class InstantAppChecker {

    private static Context appContext;
    private static Boolean cachedInstantApp;

    /** Returns true if we are running an instant app. */
    public static synchronized boolean isInstantApp(Context context) {
        Context appContext = context.getApplicationContext();
        // Reuse the cached result while the application context is the same
        if (InstantAppChecker.appContext != null && cachedInstantApp != null && InstantAppChecker.appContext == appContext) {
            return cachedInstantApp;
        }
        cachedInstantApp = null;
        // From O the package manager answers directly. Before O, loading the instant-apps runtime
        // class through the caller's class loader decides it.
        if (PlatformVersion.isAtLeastO()) {
            cachedInstantApp = appContext.getPackageManager().isInstantApp();
        } else {
            try {
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedInstantApp = true;
            } catch (ClassNotFoundException ignored) {
                cachedInstantApp = false;
            }
        }
        InstantAppChecker.appContext = appContext;
        return cachedInstantApp;
    }
}
