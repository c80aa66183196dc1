/*
 * Dependency-injection component that supplies one PerfInitializer built from an AppPerfModule.
 * The Builder must be given a module: module rejects null, and build fails when no module was set.
 * The private constructor creates one Provider per dependency, each from its factory and the
 * module, and passes all seven to PerfInitializerFactory. The resulting provider is wrapped in
 * DoubleCheckProvider, and getPerfInitializer reads through that wrapper.
 */
package app.perf.injection;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import com.google.android.datatransport.TransportFactory;

import app.perf.di.AppPerfModule;
import app.perf.di.AppStateProviderFactory;
import app.perf.di.DeviceStoreFactory;
import app.perf.di.NetworkClientFactory;
import app.perf.di.PerfConfigFactory;
import app.perf.di.RemoteConfigManagerFactory;
import app.perf.di.RemoteConfigProviderFactory;
import app.perf.di.SessionManagerFactory;

import app.perf.init.PerfInitializer;
import app.perf.init.PerfInitializerFactory;

import dagger.internal.Preconditions;
import inject.scoped.DoubleCheckProvider;

import com.google.firebase.FirebaseApp;

import javax.inject.Provider;

import com.google.firebase.installations.FirebaseInstallationsApi;

import com.google.firebase.perf.config.ConfigResolver;

public final class DaggerPerfComponent implements PerfComponent {

    private Provider<PerfInitializer> perfInitializerProvider;
    private Provider<FirebaseApp> firebaseAppProvider;
    private Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> remoteConfigProvider;
    private Provider<SessionManager> sessionManagerProvider;
    private Provider<ConfigResolver> configResolverProvider;
    private Provider<RemoteConfigManager> remoteConfigManagerProvider;
    private Provider<com.google.firebase.inject.Provider<TransportFactory>> transportFactoryProvider;
    private Provider<FirebaseInstallationsApi> installationsProvider;

    /**
     * The seven dependency providers must all be assigned before the last step, which reads them.
     */
    private void initialize(final AppPerfModule module) {

        this.firebaseAppProvider = DeviceStoreFactory.create(module);
        this.remoteConfigProvider = RemoteConfigProviderFactory.create(module);
        this.installationsProvider = NetworkClientFactory.create(module);
        this.transportFactoryProvider = AppStateProviderFactory.create(module);
        this.remoteConfigManagerProvider = RemoteConfigManagerFactory.create(module);
        this.configResolverProvider = PerfConfigFactory.create(module);
        this.sessionManagerProvider = SessionManagerFactory.create(module);
        // Arguments go in the order app, remote config, installations, transport, remote config
        // manager, config resolver, session manager, which must match the parameter order of
        // PerfInitializerFactory.create.
        this.perfInitializerProvider = DoubleCheckProvider.wrap(PerfInitializerFactory.create(firebaseAppProvider, remoteConfigProvider, installationsProvider, transportFactoryProvider, remoteConfigManagerProvider, configResolverProvider, sessionManagerProvider));
    }

    @Override
    public PerfInitializer getPerfInitializer() {
        return perfInitializerProvider.get();
    }

    /**
     * Private, so instances come only from Builder.build.
     */
    private DaggerPerfComponent(final AppPerfModule module) {

        initialize(module);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private AppPerfModule module;

        public PerfComponent build() {
            // Throws when module was never set, so a component never exists without one.
            Preconditions.checkBuilderRequirement(module, AppPerfModule.class);
            return new DaggerPerfComponent(module);
        }

        public Builder module(final AppPerfModule module) {
            // A null module fails here, at the call, rather than later at build.
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * Private, so builder() is the only way to get a Builder.
         */
        private Builder() {
        }
    }
}
