/*
 * Records one background task for the monitoring views: its agent, optional task name, start time,
 * request token and duration. The thread is held only through a weak reference, so getThread
 * returns null once the thread has been collected. The duration is measured from System.nanoTime
 * at construction and stays null until fixateDurationMs or setDurationMs sets it.
 */
package resto.monitoring.activity;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.DateUtils;

/**
 * Сущность для отображения активных фоновых задач
 *
 */
public class BackgroundTaskInfo implements WithBeginAndDuration {
    @NotNull
    private final WeakReference<Thread> thread;
    @NotNull
    private final String agentName;
    @Nullable
    private String taskName;
    @NotNull
    private final Date beginDate;
    private final long beginNanos;
    @Nullable
    private Double durationMs;
    @NotNull
    private String requestId;

    public BackgroundTaskInfo(@NotNull Thread thread, @NotNull String agentName,
                              @Nullable String taskName, @NotNull Date beginDate,
                              @NotNull String requestId) {
        this.thread = new WeakReference<>(thread);
        this.agentName = agentName;
        this.taskName = taskName;
        this.beginDate = DateUtils.copyDate(beginDate);
        this.beginNanos = System.nanoTime();
        this.requestId = requestId;
    }

    @Nullable
    public Thread getThread() {
        return thread.get();
    }

    @NotNull
    public String getAgentName() {
        return agentName;
    }

    @Override
    @NotNull
    public Date getBeginDate() {
        return beginDate;
    }

    @Override
    @Nullable
    public Double getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(@Nullable Double durationMs) {
        this.durationMs = durationMs;
    }

    /** Should be called at task finish. */
    public void fixateDurationMs() {
        // Truncates to whole milliseconds: 2.7 ms elapsed is stored as 2.0.
        this.durationMs = (double) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - beginNanos);
    }

    @NotNull
    public String getRequestId() {
        return requestId;
    }

    @Nullable
    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(@Nullable String taskName) {
        this.taskName = taskName;
    }
}
