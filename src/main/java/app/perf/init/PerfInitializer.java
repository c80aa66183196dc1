package app.perf.init;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.StartupTime;
import com.google.firebase.perf.application.AppStateMonitor;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.perf.session.SessionManager;

import java.util.concurrent.Executor;

/**
 * All setup runs in the constructor, so creating an instance has side effects.
 */
public class PerfInitializer {
    public PerfInitializer(
            FirebaseApp firebaseApp,
            StartupTime startupTime,
            Executor executor) {

        Context context = firebaseApp.getApplicationContext();

        ConfigResolver configResolver = ConfigResolver.getInstance();
        configResolver.setApplicationContext(context);

        AppStateMonitor appStateMonitor =
                AppStateMonitor.getInstance();
        appStateMonitor.registerActivityLifecycleCallbacks(context);
        appStateMonitor.registerForAppColdStart(new AppStateListener());

        // The app-start trace is set up only when startupTime is non-null, and its follow-up task
        // runs on the supplied executor.
        if (startupTime != null) {
            AppStartTrace trace = AppStartTrace.getInstance();
            trace.registerActivityLifecycleCallbacks(context);
            executor.execute(new AppStartTrace.StartFromBackgroundRunnable(trace));
        }

        // Runs in every case, including when startupTime is null.
        SessionManager.getInstance().initializeGaugeCollection();
    }
}
