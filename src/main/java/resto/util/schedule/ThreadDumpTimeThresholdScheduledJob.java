/*
 * Time-threshold job whose minimum gap between runs comes from the thread-dump delay setting,
 * which is looked up in RestoCoreProperties on every call.
 */
package resto.util.schedule;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.core.threadpool.BackgroundTaskTracker;

/**
 * Дополнительно уменьшает пороговую границу времени на 500мсек относительно настроенной задержки.
 */
public class ThreadDumpTimeThresholdScheduledJob extends TimeThresholdScheduledJob {

    public ThreadDumpTimeThresholdScheduledJob(@NotNull BackgroundTaskTracker taskTracker,
        @NotNull ScheduledJob originalJob) {
        super(taskTracker, originalJob);
    }

    @Override
    protected long getThresholdNanos() {
        int thresholdSeconds = RestoServiceLocator.get(RestoCoreProperties.class)
            .getThreadDumpScheduledDelaySeconds();
        // A 10 second delay gives 9.5 s, that is 9_500_000_000 ns, so a run that fires slightly
        // early is not skipped; a delay of 0 gives -500 ms, and the base class then skips every
        // run.
        return Duration.ofSeconds(thresholdSeconds).minusMillis(500L).toNanos();
    }
}
