/*
 * Builds fixed-size thread pools whose idle threads time out, wrapped so callers cannot
 * reconfigure them; the single-thread variant is a pool of size one.
 */
package app.ipc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ExecutorFactory implements ExecutorServiceFactory {
    @Override
    public ExecutorService createSingleThreadExecutor(ThreadFactory factory, int threadCount) {
        // The threadCount argument is ignored, so the pool is always capped at one thread.
        return createThreadPool(1, factory, 1);
    }

    @Override
    public ExecutorService createThreadPool(int maxThreadCount, ThreadFactory factory, int ignoredThreadCount) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxThreadCount, maxThreadCount, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(), factory);
        executor.allowCoreThreadTimeOut(true);
        return Executors.unconfigurableExecutorService(executor);
    }
}
