package app.ipc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Makes the executors that background work runs on.
 */
public interface ExecutorServiceFactory {

    ExecutorService createSingleThreadExecutor(ThreadFactory factory, int threadCount);

    ExecutorService createThreadPool(int maxThreadCount, ThreadFactory factory, int threadCount);
}
