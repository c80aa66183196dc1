/*
 * Checks the provider returned by DoubleCheckProvider.wrap. It calls its delegate once and returns
 * that first value on every later get. Wrapping it again gives back the same object. If the
 * delegate calls back into the wrapper and the inner call yields a value other than the outer one,
 * get throws IllegalStateException.
 */
package inject.scoped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import org.junit.Test;

public class DoubleCheckProviderTest {

  @Test public void delegateIsAskedOnceAndItsValueKept() {
    AtomicInteger calls = new AtomicInteger();
    Provider<Object> provider = DoubleCheckProvider.wrap((Provider<Object>) () -> "value " + calls.incrementAndGet());

    assertEquals("value 1", provider.get());
    assertEquals("value 1", provider.get());
    assertEquals(1, calls.get());
    assertSame(provider, DoubleCheckProvider.wrap(provider));
  }

  @Test public void delegateThatCallsBackAndGetsAnotherValueIsRefused() {
    AtomicInteger calls = new AtomicInteger();
    // The one-element array lets the lambda reach the wrapper it is being assigned to, so the
    // first run of the delegate can call get on that wrapper again.
    Provider<Object>[] self = new Provider[1];
    self[0] = DoubleCheckProvider.wrap((Provider<Object>) () ->
        calls.incrementAndGet() == 1 ? "outer " + self[0].get() : "inner");
    try {
      self[0].get();
      fail();
    } catch (IllegalStateException expected) {
      // the inner call stored "inner", the outer one then returned something else
    }
  }
}
