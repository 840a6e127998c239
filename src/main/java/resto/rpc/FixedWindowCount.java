/*
 * Limits calls to maxCount per window of windowDuration milliseconds. start lazily opens the first
 * window at the first call's time, then moves the window forward by the chosen strategy. It then
 * counts the call or throws TooManyRequestsException with the window length and the seconds left.
 * stop does nothing. Both methods are synchronized, so startedAt and count change only under the
 * instance lock.
 */
package resto.rpc;

import org.jetbrains.annotations.NotNull;

/**
 * Алгоритм ограничения частоты по фиксированному окну.
 * Подсчитывает количество запросов за заданное время с начала временного
 * интервала. При превышении количества запросов генерирует исключение.
 * Считает также задержку до разрешенного повторного запроса с учетом
 * выбранной стратегии WindowStartStrategy.
 */
public class FixedWindowCount extends RateLimiter {

    /**
     * {@link WindowStartStrategy#FIRST_START} - Начало окна определяется по первому запросу.
     * {@link WindowStartStrategy#PREVIOUS_WINDOW_END} - Новое окно начинается после окончания предыдущего окна.
     */
    public enum WindowStartStrategy {
        FIRST_START,
        PREVIOUS_WINDOW_END
    }

    private final int maxCount;
    /**
     * Milliseconds; start converts it and the wait to whole seconds by integer division.
     */
    private final long windowDuration;
    /** Время начала текущего временного окна */
    private long startedAt = -1;
    /** Количество запросов за прошедшее время */
    private int count;
    @NotNull
    private WindowStartStrategy windowStartStrategy;

    public FixedWindowCount(@NotNull String name, int maxCount, long windowDurationMillis) {
        this(name, maxCount, windowDurationMillis, WindowStartStrategy.FIRST_START);
    }

    public FixedWindowCount(@NotNull String name, int maxCount, long windowDurationMillis, @NotNull WindowStartStrategy windowStartStrategy) {
        super(name);
        this.maxCount = maxCount;
        this.windowDuration = windowDurationMillis;
        this.windowStartStrategy = windowStartStrategy;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public long getWindowDuration() {
        return windowDuration;
    }

    @Override
    protected synchronized void start(long currentTime) throws TooManyRequestsException {
        if (startedAt == -1) {
            startedAt = currentTime;
        }
        // Runs before the count check, so the first call after a window ends is counted in a new
        // window rather than rejected.
        recalculate(currentTime);
        if (count < maxCount) {
            count++;
        } else {
            // With startedAt 1000, windowDuration 60000 and currentTime 31500, retryAfter is
            // (61000 − 31500) / 1000 = 29 after truncation, and windowDurationSeconds is 60.
            long retryAfter = (startedAt + windowDuration - currentTime) / 1000L;
            long windowDurationSeconds = windowDuration / 1000L;
            throw new TooManyRequestsException(windowDurationSeconds, retryAfter);
        }
    }

    /**
     * Нет необходимости реализовывать
     */
    @Override
    protected synchronized void stop(long currentTime) {
    }

    private void recalculate(long currentTime) {
        if (windowStartStrategy == WindowStartStrategy.FIRST_START) {
            // Under FIRST_START, the new window begins at the current call, however long the idle
            // gap was.
            if (currentTime - startedAt >= windowDuration) {
                startedAt = currentTime;
                count = 0;
            }
        } else if (windowStartStrategy == WindowStartStrategy.PREVIOUS_WINDOW_END) {
            // Under PREVIOUS_WINDOW_END, windows stay on a fixed grid: with startedAt 0, duration
            // 1000 and currentTime 2500, windowCount is 2, so startedAt becomes 2000.
            long windowCount = (currentTime - startedAt) / windowDuration;
            if (windowCount > 0) {
                startedAt += windowCount * windowDuration;
                count = 0;
            }
        }
    }

    @Override
    public String toString() {
        return String.format("%s{name=%s, maxCount=%d, windowDurationMillis=%d}",
                getClass().getSimpleName(), getName(), maxCount, windowDuration);
    }
}
