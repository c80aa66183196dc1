/*
 * Adapts the module's transport-factory provider to a javax.inject.Provider: get() delegates to
 * the static provide method, which reads the module's getter on every call and keeps no copy of
 * its own.
 */
package app.perf.di;

import com.google.android.datatransport.TransportFactory;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppStateProviderFactory implements Provider<com.google.firebase.inject.Provider<TransportFactory>> {
  private final AppPerfModule module;

  public AppStateProviderFactory(AppPerfModule module) {
    this.module = module;
  }

  /**
   * Throws NullPointerException with the given message when the module was built with a null
   * provider.
   */
  @Override
  public com.google.firebase.inject.Provider<TransportFactory> get() {
    return provideTransportFactoryProvider(module);
  }

  /**
   * Equivalent to the constructor; returns a new factory on each call.
   */
  public static AppStateProviderFactory create(AppPerfModule module) {
    return new AppStateProviderFactory(module);
  }

  /**
   * Returns the provider given to the module's constructor unchanged, and Preconditions.checkNotNull is applied to
   * the provider itself.
   */
  public static com.google.firebase.inject.Provider<TransportFactory> provideTransportFactoryProvider(AppPerfModule instance) {
    return Preconditions.checkNotNull(instance.getTransportFactoryProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
