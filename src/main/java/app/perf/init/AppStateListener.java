package app.perf.init;

import com.google.firebase.perf.application.AppStateMonitor;
import com.google.firebase.perf.session.SessionManager;

/**
 * When the application starts cold, starts gauge collection for the session that begins with it.
 */
class AppStateListener implements AppStateMonitor.AppColdStartCallback {

    @Override
    public void onAppColdStart() {
        SessionManager.getInstance().initializeGaugeCollection();
    }
}
