package app.perf.di;

import com.google.firebase.installations.FirebaseInstallationsApi;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Each get() returns the client the module was built with, since the module only stores it.
 */
public final class NetworkClientFactory implements Provider<FirebaseInstallationsApi> {
  private final AppPerfModule module;

  public NetworkClientFactory(AppPerfModule module) {
    this.module = module;
  }

  @Override
  public FirebaseInstallationsApi get() {
    return provideNetworkClient(module);
  }

  public static NetworkClientFactory create(AppPerfModule module) {
    return new NetworkClientFactory(module);
  }

  public static FirebaseInstallationsApi provideNetworkClient(AppPerfModule instance) {
    return Preconditions.checkNotNull(instance.getNetworkClient(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
