/*
 * Verifies that ExecutorFactory's single-thread executor runs work on threads from the given
 * ThreadFactory and is not a resizable ThreadPoolExecutor.
 */
package app.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExecutorFactoryTest {

    @Test
    public void singleThreadExecutorRunsOnTheFactorysThread() throws Exception {
        ExecutorService executor = new ExecutorFactory()
                .createSingleThreadExecutor(runnable -> new Thread(runnable, "ipc-worker"), 4);

        // The five-second timeout makes a stuck executor fail the test instead of hanging it.
        String thread = executor.submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS);

        assertEquals("ipc-worker", thread);
        assertFalse(executor instanceof ThreadPoolExecutor); // it cannot be resized
        executor.shutdown();
    }
}
