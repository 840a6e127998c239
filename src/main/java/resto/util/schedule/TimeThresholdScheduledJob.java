/*
 * Lets the wrapped job run only when more than getThresholdNanos has passed since its last run,
 * and skips every call while the threshold is zero or negative. The threshold is requested on each
 * call, so it may change between runs.
 */
package resto.util.schedule;

import org.jetbrains.annotations.NotNull;

import resto.core.threadpool.BackgroundTaskTracker;

public abstract class TimeThresholdScheduledJob extends TrackedScheduledJob {

    @NotNull
    private ScheduledJob originalJob;

    private long previousInvokeNanos;

    protected TimeThresholdScheduledJob(@NotNull BackgroundTaskTracker tracker, @NotNull ScheduledJob originalJob) {
        super(tracker);
        this.originalJob = originalJob;
    }

    @Override
    public void execute() {
        long thresholdNanos = getThresholdNanos();
        if (thresholdNanos > 0) {
            long currentNanos = System.nanoTime();
            // The nanoTime values are subtracted rather than compared, which stays correct across
            // numeric overflow; skipped calls leave previousInvokeNanos unchanged.
            if ((currentNanos - previousInvokeNanos) > thresholdNanos) {
                previousInvokeNanos = currentNanos;
                originalJob.execute();
            }
        }
    }

    /**
     * @return threshold nanosecond (!) time to wait between two successive executions of the job. 
     * Values &lt;=0 means job will be skipped at all
     */
    protected abstract long getThresholdNanos();
}
