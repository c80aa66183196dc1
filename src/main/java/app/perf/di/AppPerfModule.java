package app.perf.di;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

/**
 * Provides the components used by performance monitoring.
 */
public class AppPerfModule
{
	private final x4.e_2 networkClient;
	private final t3.e_2 deviceStore;
	private final w4.b_2<com.google.firebase.remoteconfig.c_2> remoteConfigProvider;
	private final w4.b_2<d1.g_2> appStateProvider;

	/**
	 * Parameters take deviceStore before networkClient, the reverse of the field order, so callers
	 * must keep this order.
	 */
	public AppPerfModule(final t3.e_2 deviceStore, final x4.e_2 networkClient, final w4.b_2<com.google.firebase.remoteconfig.c_2> remoteConfigProvider, final w4.b_2<d1.g_2> appStateProvider)
	{
		this.deviceStore = deviceStore;
		this.networkClient = networkClient;
		this.remoteConfigProvider = remoteConfigProvider;
		this.appStateProvider = appStateProvider;
	}

	com.google.firebase.perf.config.a_2 getPerfConfig()
	{
		return com.google.firebase.perf.config.a_2.g();
	}

	t3.e_2 getDeviceStore()
	{
		return deviceStore;
	}

	x4.e_2 getNetworkClient()
	{
		return networkClient;
	}

	w4.b_2<com.google.firebase.remoteconfig.c_2> getRemoteConfigProvider()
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

	w4.b_2<d1.g_2> getAppStateProvider()
	{
		return this.appStateProvider;
	}
}
