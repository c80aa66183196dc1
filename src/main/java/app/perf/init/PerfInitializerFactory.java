package app.perf.init;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.c_2;

/**
 * Nothing is cached here, so every get() call builds a new PerfMonitor from fresh provider
 * results.
 */
public final class PerfInitializerFactory implements t7.a_2<PerfMonitor> {
    private final t7.a_2<t3.e_2> appProvider;
    private final t7.a_2<w4.b_2<c_2>> remoteConfigProvider;
    private final t7.a_2<x4.e_2> transportFactoryProvider;
    private final t7.a_2<w4.b_2<d1.g_2>> transportProvider;
    private final t7.a_2<RemoteConfigManager> remoteConfigManager;
    private final t7.a_2<com.google.firebase.perf.config.a_2> perfConfig;
    private final t7.a_2<SessionManager> sessionManager;

    /**
     * Only stores the providers; none of them is called until get().
     */
    public PerfInitializerFactory(
            t7.a_2<t3.e_2> appProvider,
            t7.a_2<w4.b_2<c_2>> remoteConfigProvider,
            t7.a_2<x4.e_2> transportFactoryProvider,
            t7.a_2<w4.b_2<d1.g_2>> transportProvider,
            t7.a_2<RemoteConfigManager> remoteConfigManager,
            t7.a_2<com.google.firebase.perf.config.a_2> perfConfig,
            t7.a_2<SessionManager> sessionManager) {
        this.appProvider = appProvider;
        this.remoteConfigProvider = remoteConfigProvider;
        this.transportFactoryProvider = transportFactoryProvider;
        this.transportProvider = transportProvider;
        this.remoteConfigManager = remoteConfigManager;
        this.perfConfig = perfConfig;
        this.sessionManager = sessionManager;
    }

    /**
     * Static form of the constructor, with the same argument order.
     */
    public static PerfInitializerFactory create(
            t7.a_2<t3.e_2> appProvider,
            t7.a_2<w4.b_2<c_2>> remoteConfigProvider,
            t7.a_2<x4.e_2> transportFactoryProvider,
            t7.a_2<w4.b_2<d1.g_2>> transportProvider,
            t7.a_2<RemoteConfigManager> remoteConfigManager,
            t7.a_2<com.google.firebase.perf.config.a_2> perfConfig,
            t7.a_2<SessionManager> sessionManager) {
        return new PerfInitializerFactory(
                appProvider,
                remoteConfigProvider,
                transportFactoryProvider,
                transportProvider,
                remoteConfigManager,
                perfConfig,
                sessionManager);
    }

    /**
     * Builds a PerfMonitor from values that are already resolved, without going through the
     * providers.
     */
    public static PerfMonitor newInstance(
            t3.e_2 firebaseApp,
            w4.b_2<c_2> remoteConfigProvider,
            x4.e_2 transportFactory,
            w4.b_2<d1.g_2> transportProvider,
            RemoteConfigManager remoteConfigManager,
            com.google.firebase.perf.config.a_2 perfConfig,
            SessionManager sessionManager) {
        return new PerfMonitor(
                firebaseApp,
                remoteConfigProvider,
                transportFactory,
                transportProvider,
                remoteConfigManager,
                perfConfig,
                sessionManager);
    }

    @Override
    public PerfMonitor get() {
        // Resolves all seven providers on each call, in the order PerfMonitor's constructor
        // expects. A change to that order has to be made both here and in newInstance.
        return newInstance(
                appProvider.get(),
                remoteConfigProvider.get(),
                transportFactoryProvider.get(),
                transportProvider.get(),
                remoteConfigManager.get(),
                perfConfig.get(),
                sessionManager.get());
    }
}
