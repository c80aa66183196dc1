package app.perf.init;

import android.content.Context;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.perf.session.SessionManager;

import java.util.concurrent.Executor;

import t3.l_2;

/**
 * All setup runs in the constructor, so creating an instance has side effects.
 */
public class PerfInitializer {
    public PerfInitializer(
            t3.e_2 firebaseApp,
            l_2 remoteConfig,
            Executor executor) {

        Context context = firebaseApp.j();

        com.google.firebase.perf.config.a_2 configResolver = com.google.firebase.perf.config.a_2.g();
        configResolver.O(context);

        com.google.firebase.perf.application.a_2 appStateMonitor =
                com.google.firebase.perf.application.a_2.b();
        appStateMonitor.i(context);
        appStateMonitor.j(new AppStateListener());

        // The app-start trace is set up only when remoteConfig is non-null, and its follow-up task
        // runs on the supplied executor.
        if (remoteConfig != null) {
            AppStartTrace trace = AppStartTrace.q();
            trace.B(context);
            executor.execute(new AppStartTrace.c_2(trace));
        }

        // Runs in every case, including when remoteConfig is null.
        SessionManager.getInstance().initializeGaugeCollection();
    }
}
