package app.perf.init;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

/**
 * Performance monitoring for one application, set up with everything it reports through. Being
 * made, it sets up monitoring as {@link PerfInitializer} does; no app-start time is handed to it, so
 * it traces no app start.
 */
public class PerfMonitor extends PerfInitializer {

    private final Provider<RemoteConfigComponent> remoteConfigProvider;
    private final FirebaseInstallationsApi installations;
    private final Provider<TransportFactory> transportFactoryProvider;
    private final RemoteConfigManager remoteConfigManager;
    private final ConfigResolver configResolver;
    private final SessionManager sessionManager;

    PerfMonitor(
            FirebaseApp firebaseApp,
            Provider<RemoteConfigComponent> remoteConfigProvider,
            FirebaseInstallationsApi installations,
            Provider<TransportFactory> transportFactoryProvider,
            RemoteConfigManager remoteConfigManager,
            ConfigResolver configResolver,
            SessionManager sessionManager) {
        super(firebaseApp, null, Runnable::run);
        this.remoteConfigProvider = remoteConfigProvider;
        this.installations = installations;
        this.transportFactoryProvider = transportFactoryProvider;
        this.remoteConfigManager = remoteConfigManager;
        this.configResolver = configResolver;
        this.sessionManager = sessionManager;
    }

    /** Whether performance data is collected, as the configuration says. */
    public boolean isPerformanceCollectionEnabled() {
        return configResolver.isPerformanceMonitoringEnabled();
    }
}
