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

/**
 * Builds the PerfInitializer graph from a single AppPerfModule. Each provider below comes from a
 * factory fed with that module.
 */
public final class DaggerPerfComponent implements PerfComponent {

    private Provider<PerfInitializer> perfConfigStoreProvider;
    private Provider<FirebaseApp> applicationProvider;
    private Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> providesAccountStoreProvider;
    private Provider<SessionManager> sessionManagerProvider;
    private Provider<ConfigResolver> perfConfigProvider;
    private Provider<RemoteConfigManager> remoteConfigManagerProvider;
    private Provider<com.google.firebase.inject.Provider<TransportFactory>> providesNetworkStoreProvider2;
    private Provider<FirebaseInstallationsApi> providesNetworkStoreProvider;

    private void initialize(final AppPerfModule builder) {

        this.applicationProvider = DeviceStoreFactory.create(builder);
        this.providesAccountStoreProvider = RemoteConfigProviderFactory.create(builder);
        this.providesNetworkStoreProvider = NetworkClientFactory.create(builder);
        this.providesNetworkStoreProvider2 = AppStateProviderFactory.create(builder);
        this.remoteConfigManagerProvider = RemoteConfigManagerFactory.create(builder);
        this.perfConfigProvider = PerfConfigFactory.create(builder);
        this.sessionManagerProvider = SessionManagerFactory.create(builder);
        // This must run after the seven assignments above, because their current values are passed
        // in here; moving it earlier would pass nulls. Only the PerfInitializer provider is
        // wrapped in DoubleCheckProvider.
        this.perfConfigStoreProvider = DoubleCheckProvider.wrap(PerfInitializerFactory.create(applicationProvider, providesAccountStoreProvider, providesNetworkStoreProvider, providesNetworkStoreProvider2, remoteConfigManagerProvider, perfConfigProvider, sessionManagerProvider));
    }

    @Override
    public PerfInitializer provideConfig() {
        return perfConfigStoreProvider.get();
    }

    private DaggerPerfComponent(final AppPerfModule builder) {

        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private AppPerfModule module;

        public PerfComponent build() {
            // The module set through module() is the only input of the graph, so it has to be set
            // before build().
            Preconditions.checkBuilderRequirement(module, AppPerfModule.class);
            return new DaggerPerfComponent(module);
        }

        public Builder module(final AppPerfModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * Private, so builders only come from builder().
         */
        private Builder() {
        }
    }
}
