/*
 * Keeps track of the background tasks running on the server's threads, for the activity
 * monitor: a task registers its thread when it starts, may name what it does and unregisters
 * when it ends.
 */
package resto.core.threadpool;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BackgroundTaskTracker {

    void startBackgroundTracking(@NotNull String agentName);

    void startBackgroundTracking(@NotNull String agentName, @Nullable String taskName);

    /**
     * Names the task the current thread runs.
     */
    void setTaskName(String taskName);

    void endBackgroundTracking();
}
