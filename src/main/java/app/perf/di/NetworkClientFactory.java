package app.perf.di;

/**
 * Each get() returns the client the module was built with, since the module only stores it.
 */
public final class NetworkClientFactory implements t7.a_2 {
  private final AppPerfModule module;

  public NetworkClientFactory(AppPerfModule module) {
    this.module = module;
  }

  @Override
  public x4.e_2 get() {
    return provideNetworkClient(module);
  }

  public static NetworkClientFactory create(AppPerfModule module) {
    return new NetworkClientFactory(module);
  }

  public static x4.e_2 provideNetworkClient(AppPerfModule instance) {
    return q7.b_2.c(instance.getNetworkClient(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
