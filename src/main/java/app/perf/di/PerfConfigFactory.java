package app.perf.di;

/**
 * Holds no state beyond the module, so every get() goes back to the module's getter.
 */
public final class PerfConfigFactory implements t7.a_2 {
  private final AppPerfModule module;

  public PerfConfigFactory(AppPerfModule module) {
    this.module = module;
  }

  @Override
  public com.google.firebase.perf.config.a_2 get() {
    return providePerfConfig(module);
  }

  public static PerfConfigFactory create(AppPerfModule module) {
    return new PerfConfigFactory(module);
  }

  public static com.google.firebase.perf.config.a_2 providePerfConfig(AppPerfModule instance) {
    return q7.b_2.c(instance.getPerfConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
