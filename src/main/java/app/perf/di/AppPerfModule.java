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
	private final FirebaseInstallationsApi networkClient;
	private final FirebaseApp deviceStore;
	private final Provider<RemoteConfigComponent> remoteConfigProvider;
	private final Provider<TransportFactory> appStateProvider;

	/**
	 * Parameters take deviceStore before networkClient, the reverse of the field order, so callers
	 * must keep this order.
	 */
	public AppPerfModule(final FirebaseApp deviceStore, final FirebaseInstallationsApi networkClient, final Provider<RemoteConfigComponent> remoteConfigProvider, final Provider<TransportFactory> appStateProvider)
	{
		this.deviceStore = deviceStore;
		this.networkClient = networkClient;
		this.remoteConfigProvider = remoteConfigProvider;
		this.appStateProvider = appStateProvider;
	}

	ConfigResolver getPerfConfig()
	{
		return ConfigResolver.getInstance();
	}

	FirebaseApp getDeviceStore()
	{
		return deviceStore;
	}

	FirebaseInstallationsApi getNetworkClient()
	{
		return networkClient;
	}

	Provider<RemoteConfigComponent> getRemoteConfigProvider()
	{
		return remoteConfigProvider;
	}

	/**
	 * This and getSessionManager return the library's shared getInstance() objects, not anything
	 * passed to the constructor, so every module yields the same ones.
	 */
	RemoteConfigManager getRemoteConfigManager()
	{
		return RemoteConfigManager.getInstance();
	}

	SessionManager getSessionManager()
	{
		return SessionManager.getInstance();
	}

	Provider<TransportFactory> getAppStateProvider()
	{
		return this.appStateProvider;
	}
}
