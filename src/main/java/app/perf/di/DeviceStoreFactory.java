/*
 * Supplies the FirebaseApp stored in the module through javax.inject.Provider; each get() rereads
 * the module's getter.
 */
package app.perf.di;

import com.google.firebase.FirebaseApp;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DeviceStoreFactory implements Provider<FirebaseApp> {
  private final AppPerfModule module;

  public DeviceStoreFactory(AppPerfModule module) {
    this.module = module;
  }

  @Override
  public FirebaseApp get() {
    return provideFirebaseApp(module);
  }

  public static DeviceStoreFactory create(AppPerfModule module) {
    return new DeviceStoreFactory(module);
  }

  /**
   * Preconditions.checkNotNull throws NullPointerException with the message when the module holds
   * null, and otherwise returns the same app object.
   */
  public static FirebaseApp provideFirebaseApp(AppPerfModule instance) {
    return Preconditions.checkNotNull(instance.getFirebaseApp(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
