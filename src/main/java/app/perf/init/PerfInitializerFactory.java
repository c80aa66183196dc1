/*
 * Builds a PerfMonitor from seven injected providers. The constructor and create only store the
 * providers, and nothing is resolved until get(). get() calls get() on each outer provider in
 * field order and passes the results to newInstance, which passes them to the PerfMonitor
 * constructor. The RemoteConfigComponent and TransportFactory arguments are two-level providers:
 * get() resolves only the outer javax layer and hands the inner Firebase provider on unresolved.
 * Each get() call constructs a new PerfMonitor, but whether its arguments are shared instances
 * depends on the providers given.
 */
package app.perf.init;

import com.google.android.datatransport.TransportFactory;

import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import javax.inject.Provider;

public final class PerfInitializerFactory implements Provider<PerfInitializer> {
    private final Provider<FirebaseApp> appProvider;
    /**
     * Outer provider is resolved in get(); the inner Firebase provider it returns is passed on as
     * is, not resolved.
     */
    private final Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> remoteConfigProvider;
    private final Provider<FirebaseInstallationsApi> installationsProvider;
    /**
     * Same two-level shape as remoteConfigProvider: only the outer layer is resolved by get().
     */
    private final Provider<com.google.firebase.inject.Provider<TransportFactory>> transportFactoryProvider;
    private final Provider<RemoteConfigManager> remoteConfigManager;
    private final Provider<ConfigResolver> configResolver;
    private final Provider<SessionManager> sessionManager;

    public PerfInitializerFactory(
            Provider<FirebaseApp> appProvider,
            Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> remoteConfigProvider,
            Provider<FirebaseInstallationsApi> installationsProvider,
            Provider<com.google.firebase.inject.Provider<TransportFactory>> transportFactoryProvider,
            Provider<RemoteConfigManager> remoteConfigManager,
            Provider<ConfigResolver> configResolver,
            Provider<SessionManager> sessionManager) {
        this.appProvider = appProvider;
        this.remoteConfigProvider = remoteConfigProvider;
        this.installationsProvider = installationsProvider;
        this.transportFactoryProvider = transportFactoryProvider;
        this.remoteConfigManager = remoteConfigManager;
        this.configResolver = configResolver;
        this.sessionManager = sessionManager;
    }

    /**
     * Static equivalent of the constructor with no checks of its own. A null provider is accepted
     * here and only throws a NullPointerException once get() dereferences it.
     */
    public static PerfInitializerFactory create(
            Provider<FirebaseApp> appProvider,
            Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> remoteConfigProvider,
            Provider<FirebaseInstallationsApi> installationsProvider,
            Provider<com.google.firebase.inject.Provider<TransportFactory>> transportFactoryProvider,
            Provider<RemoteConfigManager> remoteConfigManager,
            Provider<ConfigResolver> configResolver,
            Provider<SessionManager> sessionManager) {
        return new PerfInitializerFactory(
                appProvider,
                remoteConfigProvider,
                installationsProvider,
                transportFactoryProvider,
                remoteConfigManager,
                configResolver,
                sessionManager);
    }

    /**
     * Builds a PerfMonitor directly from values that are already resolved, without going through
     * any provider. get() delegates here, so the arguments must stay in the same order as the
     * PerfMonitor constructor.
     */
    public static PerfMonitor newInstance(
            FirebaseApp firebaseApp,
            com.google.firebase.inject.Provider<RemoteConfigComponent> remoteConfigProvider,
            FirebaseInstallationsApi installations,
            com.google.firebase.inject.Provider<TransportFactory> transportFactoryProvider,
            RemoteConfigManager remoteConfigManager,
            ConfigResolver configResolver,
            SessionManager sessionManager) {
        return new PerfMonitor(
                firebaseApp,
                remoteConfigProvider,
                installations,
                transportFactoryProvider,
                remoteConfigManager,
                configResolver,
                sessionManager);
    }

    @Override
    public PerfMonitor get() {
        // Resolves every provider on each call, in the order the fields are declared, so a
        // provider that fails stops construction before the later ones are asked.
        return newInstance(
                appProvider.get(),
                remoteConfigProvider.get(),
                installationsProvider.get(),
                transportFactoryProvider.get(),
                remoteConfigManager.get(),
                configResolver.get(),
                sessionManager.get());
    }
}
