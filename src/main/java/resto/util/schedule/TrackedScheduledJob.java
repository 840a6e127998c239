/*
 * Base for jobs that can run between tracker start and end calls; executeWithTracking labels the
 * run with the runtime subclass's simple name and ends tracking in a finally block, even if
 * execute throws.
 */
package resto.util.schedule;

import org.jetbrains.annotations.NotNull;

import resto.core.threadpool.BackgroundTaskTracker;

public abstract class TrackedScheduledJob implements ScheduledJob {

    @NotNull
    private BackgroundTaskTracker tracker;

    protected TrackedScheduledJob(@NotNull BackgroundTaskTracker tracker) {
        this.tracker = tracker;
    }

    public void executeWithTracking() {
        String simpleName = getClass().getSimpleName();
        tracker.startBackgroundTracking(simpleName, simpleName);
        try {
            execute();
        } finally {
            tracker.endBackgroundTracking();
        }
    }
}
