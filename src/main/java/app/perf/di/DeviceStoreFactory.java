package app.perf.di;

public final class DeviceStoreFactory implements t7.a_2 {
  private final AppPerfModule module;

  public DeviceStoreFactory(AppPerfModule module) {
    this.module = module;
  }

  @Override
  public t3.e_2 get() {
    return provideDeviceStore(module);
  }

  public static DeviceStoreFactory create(AppPerfModule module) {
    return new DeviceStoreFactory(module);
  }

  /**
   * Static, so callers that already hold the module can get the value without building a factory.
   */
  public static t3.e_2 provideDeviceStore(AppPerfModule instance) {
    return q7.b_2.c(instance.getDeviceStore(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
