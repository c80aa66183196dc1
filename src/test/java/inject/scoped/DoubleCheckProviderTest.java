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

  @Test public void differentValueAfterAStoredOneIsRefused() {
    assertEquals("a", DoubleCheckProvider.checkReentrantResult("a", "a"));
    try {
      DoubleCheckProvider.checkReentrantResult("a", "b");
      fail();
    } catch (IllegalStateException expected) {
      // a delegate that called back into its provider returned something else the second time
    }
  }
}
