/*
 * Provides RemoteConfigManager as a javax.inject.Provider; get() goes to the static provide
 * method, which asks the module, and the module calls RemoteConfigManager.getInstance() each time.
 */
package app.perf.di;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import com.google.firebase.perf.config.RemoteConfigManager;

public final class RemoteConfigManagerFactory implements Provider<RemoteConfigManager> {
  private final AppPerfModule module;

  public RemoteConfigManagerFactory(AppPerfModule module) {
    this.module = module;
  }

  @Override
  public RemoteConfigManager get() {
    return provideRemoteConfigManager(module);
  }

  public static RemoteConfigManagerFactory create(AppPerfModule module) {
    return new RemoteConfigManagerFactory(module);
  }

  /**
   * Static, so callers holding only a module can get the manager without creating a factory; a
   * null result throws NullPointerException.
   */
  public static RemoteConfigManager provideRemoteConfigManager(AppPerfModule instance) {
    return Preconditions.checkNotNull(instance.getRemoteConfigManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
