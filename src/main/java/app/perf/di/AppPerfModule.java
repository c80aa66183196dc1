/*
 * Holds the app, the installations API and two provider objects given at construction, and hands
 * them back through package-private getters that the factory classes in this package call from
 * their provide methods. The config resolver, remote config manager and session manager are not
 * stored; each call returns the library's getInstance() result instead.
 */
package app.perf.di;

import com.google.android.datatransport.TransportFactory;

import com.google.firebase.FirebaseApp;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

/**
 * Provides the components used by performance monitoring.
 */
public class AppPerfModule
{
	/**
	 * Assigned once in the constructor and final, so the module's answers never change after it is
	 * built.
	 */
	private final FirebaseInstallationsApi installations;
	private final FirebaseApp firebaseApp;
	private final Provider<RemoteConfigComponent> remoteConfigProvider;
	private final Provider<TransportFactory> transportFactoryProvider;

	/**
	 * Parameters take firebaseApp before installations, the reverse of the field order, so callers
	 * must keep this order.
	 */
	public AppPerfModule(final FirebaseApp firebaseApp, final FirebaseInstallationsApi installations, final Provider<RemoteConfigComponent> remoteConfigProvider, final Provider<TransportFactory> transportFactoryProvider)
	{
		this.firebaseApp = firebaseApp;
		this.installations = installations;
		this.remoteConfigProvider = remoteConfigProvider;
		this.transportFactoryProvider = transportFactoryProvider;
	}

	/**
	 * Looked up on each call rather than kept in a field; getInstance() hands back the library's
	 * shared instance, so every factory sees the same object.
	 */
	ConfigResolver getConfigResolver()
	{
		return ConfigResolver.getInstance();
	}

	FirebaseApp getFirebaseApp()
	{
		return firebaseApp;
	}

	FirebaseInstallationsApi getInstallations()
	{
		return installations;
	}

	Provider<RemoteConfigComponent> getRemoteConfigProvider()
	{
		return remoteConfigProvider;
	}

	RemoteConfigManager getRemoteConfigManager()
	{
		return RemoteConfigManager.getInstance();
	}

	SessionManager getSessionManager()
	{
		return SessionManager.getInstance();
	}

	Provider<TransportFactory> getTransportFactoryProvider()
	{
		return this.transportFactoryProvider;
	}
}
