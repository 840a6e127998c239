/*
 * Thread pool that logs each task's start and end at trace level. It also wraps every task in
 * start and end calls on a background task tracker, tagged with the pool name given at
 * construction.
 */
package resto.core.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.utils.log4j.RestoLogger;

public class LoggingThreadPoolExecutor extends ThreadPoolExecutor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Fetched from the service locator on the first task and reused after that.
     */
    private BackgroundTaskTracker tracker;
    private final String name;

    public LoggingThreadPoolExecutor(@NotNull String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        this.name = name;
    }

    public LoggingThreadPoolExecutor(@NotNull String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        this.name = name;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(name + " - beforeExecute");
        }
        if (tracker == null) {
            tracker = RestoServiceLocator.get(BackgroundTaskTracker.class);
        }
        // If this call throws, the pool does not run the task and the worker thread exits.
        tracker.startBackgroundTracking(name);
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        // Called after the task whether it returned or threw, so every tracking start from
        // beforeExecute gets its matching end.
        super.afterExecute(r, t);
        if (LOG.isTraceEnabled()) {
            LOG.trace(name + " - afterExecute");
        }
        if (tracker == null) {
            tracker = RestoServiceLocator.get(BackgroundTaskTracker.class);
        }
        tracker.endBackgroundTracking();
    }
}
