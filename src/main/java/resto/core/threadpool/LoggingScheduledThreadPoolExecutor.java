/*
 * Scheduled pool that logs each run at trace level and brackets every run with start and end calls
 * on a background task tracker tagged with the pool name. Each run of a periodic task counts as a
 * separate run.
 */
package resto.core.threadpool;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.utils.log4j.RestoLogger;

public class LoggingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final String name;
    private BackgroundTaskTracker tracker;

    public LoggingScheduledThreadPoolExecutor(@NotNull String name, int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
        this.name = name;
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(name + " - beforeExecute");
        }
        // Looked up on the first task rather than in the constructor, so the locator need not hold
        // the tracker when the pool is built.
        if (tracker == null) {
            tracker = RestoServiceLocator.get(BackgroundTaskTracker.class);
        }
        tracker.startBackgroundTracking(name);
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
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
