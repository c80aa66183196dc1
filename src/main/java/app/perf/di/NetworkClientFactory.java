/*
 * Serves the FirebaseInstallationsApi passed to the module's constructor as a
 * javax.inject.Provider; get() and the static provide method return the same stored object.
 */
package app.perf.di;

import com.google.firebase.installations.FirebaseInstallationsApi;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkClientFactory implements Provider<FirebaseInstallationsApi> {
  private final AppPerfModule module;

  public NetworkClientFactory(AppPerfModule module) {
    this.module = module;
  }

  @Override
  public FirebaseInstallationsApi get() {
    return provideInstallations(module);
  }

  public static NetworkClientFactory create(AppPerfModule module) {
    return new NetworkClientFactory(module);
  }

  /**
   * A module built with null installations makes this throw NullPointerException instead of
   * returning null.
   */
  public static FirebaseInstallationsApi provideInstallations(AppPerfModule instance) {
    return Preconditions.checkNotNull(instance.getInstallations(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
