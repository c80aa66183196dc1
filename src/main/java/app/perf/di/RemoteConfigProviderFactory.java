package app.perf.di;

public final class RemoteConfigProviderFactory implements t7.a_2 {
  private final AppPerfModule module;

  public RemoteConfigProviderFactory(AppPerfModule module) {
    this.module = module;
  }

  @Override
  public w4.b_2<com.google.firebase.remoteconfig.c_2> get() {
    return provideRemoteConfigProvider(module);
  }

  public static RemoteConfigProviderFactory create(AppPerfModule module) {
    return new RemoteConfigProviderFactory(module);
  }

  /**
   * Returns the provider passed to the module's constructor, and q7.b_2.c receives that provider
   * itself, not any value it yields.
   */
  public static w4.b_2<com.google.firebase.remoteconfig.c_2> provideRemoteConfigProvider(
      AppPerfModule instance) {
    return q7.b_2.c(instance.getRemoteConfigProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
