package inject.scoped;

import javax.inject.Provider;

import dagger.internal.Preconditions;

/**
 * A {@link Provider} that asks its delegate only once, using double-checked locking, and then
 * returns the cached value.
 */
public final class DoubleCheckProvider<T> implements Provider<T> {
  private static final Object UNINITIALIZED = new Object();
  private volatile Provider<T> provider;
  private volatile Object value = UNINITIALIZED;

  private DoubleCheckProvider(Provider<T> provider) {
    this.provider = provider;
  }

  /**
   * A delegate that is already wrapped is returned as it is, so no value is cached twice.
   */
  public static <P extends Provider<T>, T> Provider<T> wrap(P delegate) {
    Preconditions.checkNotNull(delegate);
    if (delegate instanceof DoubleCheckProvider) {
      return delegate;
    }
    return new DoubleCheckProvider<>(delegate);
  }

  /**
   * Returns {@code newValue}, or throws if a different value was already stored, which happens
   * when the delegate calls back into this provider.
   */
  public static Object checkReentrantResult(Object currentValue, Object newValue) {
    // This is true once a value has been stored, which happens when the delegate's get() called
    // back into this provider.
    boolean alreadyStored = currentValue != UNINITIALIZED;

    if (alreadyStored && currentValue != newValue) {
      throw new IllegalStateException("Scoped provider was invoked recursively returning "
              + "different results: " + currentValue + " & " + newValue + ". This is likely "
              + "due to a circular dependency.");
    }

    return newValue;
  }

  @SuppressWarnings("unchecked") // cast only happens when result comes from the provider
  @Override
  public T get() {
    Object result = value;
    // The lock-free read covers the common case. The value is read again under the lock because
    // another thread may have stored it in the meantime.
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = value;
        if (result == UNINITIALIZED) {
          Object newValue = provider.get();
          value = checkReentrantResult(value, newValue);
          provider = null; // the delegate is no longer needed
          result = value;
        }
      }
    }
    return (T) result;
  }
}
