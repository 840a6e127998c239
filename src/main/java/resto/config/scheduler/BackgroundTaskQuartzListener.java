/*
 * Quartz job listener that reports each running Quartz job to the background task tracker (shown
 * on the activity page): tracking starts before the job runs and ends after it, whether it ran,
 * failed or was vetoed.
 */
package resto.config.scheduler;

import org.jetbrains.annotations.NotNull;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

import resto.core.threadpool.BackgroundTaskTracker;

public class BackgroundTaskQuartzListener implements JobListener {

    @NotNull
    private final BackgroundTaskTracker tracker;

    public BackgroundTaskQuartzListener(@NotNull BackgroundTaskTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        String jobName = context.getJobDetail().getName();
        tracker.startBackgroundTracking(context.getJobDetail().getJobClass().getSimpleName(), jobName);
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
        tracker.endBackgroundTracking();
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        tracker.endBackgroundTracking();
    }
}
