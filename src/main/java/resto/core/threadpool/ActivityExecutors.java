/*
 * Builds named thread pools whose worker threads report every task to a background task tracker,
 * and keeps a registry of them for process shutdown. Every factory method funnels into register,
 * which warms the pool with a no-op task and records it behind a weak reference. At shutdown, call
 * shutdown to stop intake everywhere, then awaitTerminationEach. Awaiting without shutting down
 * first spends the full timeout on every live pool.
 */
package resto.core.threadpool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import resto.NamedThreadFactory;
import resto.utils.log4j.RestoLogger;

public class ActivityExecutors {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Submitted by register so each new pool starts a worker thread at once; it passes through the
     * tracking hooks like any real task.
     */
    private static final Runnable NOOP = () -> {};
    /**
     * Weak references let pools that callers drop be garbage-collected; a cleared entry reads as
     * null and is skipped.
     */
    private static List<WeakReference<ExecutorService>> executorServices = new CopyOnWriteArrayList<>();

    /**
     * The Class and NamedThreadFactory overloads only choose the name used in logs and tracking:
     * the simple class name or the factory's prefix.
     */
    public static ScheduledThreadPoolExecutor newScheduledThreadPoolExecutor(@NotNull Class clazz, int size, @NotNull ThreadFactory threadFactory) {
        return newScheduledThreadPoolExecutor(clazz.getSimpleName(), size, threadFactory);
    }

    public static ScheduledThreadPoolExecutor newScheduledThreadPoolExecutor(int size, @NotNull NamedThreadFactory threadFactory) {
        return newScheduledThreadPoolExecutor(threadFactory.getNamePrefix(), size, threadFactory);
    }

    public static ScheduledThreadPoolExecutor newScheduledThreadPoolExecutor(@NotNull String name, int size, @NotNull ThreadFactory threadFactory) {
        return register(new LoggingScheduledThreadPoolExecutor(name, size, threadFactory));
    }

    public static ExecutorService newSingleThreadExecutor(@NotNull String name, @NotNull ThreadFactory threadFactory) {
        // One thread with an unbounded queue, so tasks run one at a time in submission order.
        return register(new LoggingThreadPoolExecutor(name, 1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), threadFactory));
    }

    public static ExecutorService newSingleThreadExecutor(@NotNull NamedThreadFactory threadFactory) {
        return newSingleThreadExecutor(threadFactory.getNamePrefix(), threadFactory);
    }

    public static ExecutorService newCachedThreadPool(@NotNull Class clazz, @NotNull ThreadFactory threadFactory) {
        return newCachedThreadPool(clazz.getSimpleName(), threadFactory);
    }

    public static ExecutorService newCachedThreadPool(@NotNull NamedThreadFactory threadFactory) {
        return newCachedThreadPool(threadFactory.getNamePrefix(), threadFactory);
    }

    public static ExecutorService newCachedThreadPool(@NotNull String name, @NotNull ThreadFactory threadFactory) {
        // Zero core threads and a SynchronousQueue: each task goes to an idle thread or a new one,
        // without limit, and threads idle for 60 seconds exit.
        return register(new LoggingThreadPoolExecutor(name, 0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), threadFactory));
    }

    public static ExecutorService newThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, NamedThreadFactory threadFactory) {
        return register(new LoggingThreadPoolExecutor(threadFactory.getNamePrefix(), corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory));
    }

    public static void shutdown() {
        for (WeakReference<ExecutorService> executorServiceWeakReference : executorServices) {
            ExecutorService executorService = executorServiceWeakReference.get();
            if (executorService != null) {
                executorService.shutdown();
            }
        }
    }

    /**
     * Waits on each live, unterminated pool in turn. With three stuck pools at 500 ms, the call
     * takes up to 1500 ms; each timeout is logged and the loop moves on.
     */
    public static void awaitTerminationEach(long timeoutMsEach) {
        String namePrinted = null;
        try {
            for (WeakReference<ExecutorService> executorServiceWeakReference : executorServices) {
                ExecutorService executorService = executorServiceWeakReference.get();
                if (executorService != null) {
                    if (!executorService.isTerminated()) {
                        namePrinted = String.valueOf(executorService);
                        LOG.debug.format("Waiting executor shutdown for %d ms: %s", timeoutMsEach, namePrinted);
                        boolean terminated = executorService.awaitTermination(timeoutMsEach, TimeUnit.MILLISECONDS);
                        if (!terminated) {
                            LOG.warn.format("Executor not terminated (timeout %d ms): %s", timeoutMsEach, namePrinted);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the whole loop, so pools after this one are not awaited.
            LOG.warn.format(e, "Waiting thread for executor shutdown interrupted on %s", namePrinted);
            Thread.currentThread().interrupt();
        }
    }

    @NotNull
    public static <T extends ExecutorService> T register(@NotNull T executorService) {
        // A pool with no threads starts a worker for this task. A cached pool, for example, has
        // one thread right after creation.
        executorService.submit(NOOP);
        executorServices.add(new WeakReference<>(executorService));
        return executorService;
    }
}
