/*
 * Wraps the module's Firebase Provider of RemoteConfigComponent in a javax.inject.Provider, so
 * get() yields the provider object, not a component; getting a component needs a further get() on
 * that returned provider.
 */
package app.perf.di;

import com.google.firebase.remoteconfig.RemoteConfigComponent;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RemoteConfigProviderFactory implements Provider<com.google.firebase.inject.Provider<RemoteConfigComponent>> {
  private final AppPerfModule module;

  public RemoteConfigProviderFactory(AppPerfModule module) {
    this.module = module;
  }

  @Override
  public com.google.firebase.inject.Provider<RemoteConfigComponent> get() {
    return provideRemoteConfigProvider(module);
  }

  /**
   * Returns a fresh factory on each call; factories hold only the module, so two of them over one
   * module return the same provider.
   */
  public static RemoteConfigProviderFactory create(AppPerfModule module) {
    return new RemoteConfigProviderFactory(module);
  }

  /**
   * Returns the provider passed to the module's constructor, and Preconditions.checkNotNull receives that provider
   * itself, not any value it yields.
   */
  public static com.google.firebase.inject.Provider<RemoteConfigComponent> provideRemoteConfigProvider(
      AppPerfModule instance) {
    return Preconditions.checkNotNull(instance.getRemoteConfigProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
