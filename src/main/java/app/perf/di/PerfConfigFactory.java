/*
 * Exposes ConfigResolver through javax.inject.Provider; unlike the stored values, the module looks
 * it up through ConfigResolver.getInstance() on every get().
 */
package app.perf.di;

import com.google.firebase.perf.config.ConfigResolver;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PerfConfigFactory implements Provider<ConfigResolver> {
  private final AppPerfModule module;

  public PerfConfigFactory(AppPerfModule module) {
    this.module = module;
  }

  @Override
  public ConfigResolver get() {
    return provideConfigResolver(module);
  }

  public static PerfConfigFactory create(AppPerfModule module) {
    return new PerfConfigFactory(module);
  }

  /**
   * A null from the module fails here with NullPointerException carrying the given message.
   */
  public static ConfigResolver provideConfigResolver(AppPerfModule instance) {
    return Preconditions.checkNotNull(instance.getConfigResolver(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
