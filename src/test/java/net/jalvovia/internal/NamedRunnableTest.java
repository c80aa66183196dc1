/*
 * Checks that NamedRunnable renames the running thread for the length of execute, and that the old
 * name is back afterwards even when execute throws.
 */
package net.jalvovia.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NamedRunnableTest {

  @Test public void threadCarriesTheNameWhileTheWorkRuns() {
    String before = Thread.currentThread().getName();
    String[] during = new String[1];
    // The name is the pattern formatted with the arguments, so "OkHttp %s:%d" with "pool" and 7
    // gives "OkHttp pool:7".
    NamedRunnable runnable = new NamedRunnable("OkHttp %s:%d", "pool", 7) {
      @Override protected void execute() {
        during[0] = Thread.currentThread().getName();
        throw new IllegalStateException();
      }
    };
    try {
      runnable.run();
      fail();
    } catch (IllegalStateException expected) {
      // the name is restored even when the work throws
    }
    assertEquals("OkHttp pool:7", during[0]);
    assertEquals(before, Thread.currentThread().getName());
  }
}
