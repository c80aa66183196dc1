package app.perf.di;

public final class AppStateProviderFactory implements t7.a_2 {
  private final AppPerfModule module;

  public AppStateProviderFactory(AppPerfModule module) {
    this.module = module;
  }

  @Override
  public w4.b_2<d1.g_2> get() {
    return provideAppStateProvider(module);
  }

  public static AppStateProviderFactory create(AppPerfModule module) {
    return new AppStateProviderFactory(module);
  }

  /**
   * Returns the provider given to the module's constructor unchanged, and q7.b_2.c is applied to
   * the provider itself.
   */
  public static w4.b_2<d1.g_2> provideAppStateProvider(AppPerfModule instance) {
    return q7.b_2.c(instance.getAppStateProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
