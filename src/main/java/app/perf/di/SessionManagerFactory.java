/*
 * Provides SessionManager via javax.inject.Provider; the module supplies
 * SessionManager.getInstance(), so each get() yields the library's shared manager rather than a
 * new object.
 */
package app.perf.di;

import dagger.internal.Preconditions;

import javax.inject.Provider;

import com.google.firebase.perf.session.SessionManager;

public final class SessionManagerFactory implements Provider<SessionManager> {
  private final AppPerfModule module;

  public SessionManagerFactory(AppPerfModule module) {
    this.module = module;
  }

  @Override
  public SessionManager get() {
    return provideSessionManager(module);
  }

  public static SessionManagerFactory create(AppPerfModule module) {
    return new SessionManagerFactory(module);
  }

  /**
   * checkNotNull throws NullPointerException with the message if the module ever returns null.
   */
  public static SessionManager provideSessionManager(AppPerfModule instance) {
    return Preconditions.checkNotNull(instance.getSessionManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
