/*
 * Applies a count limit and a time-spent limit over the same window length, and rejects a call if
 * either one rejects it. start and stop forward the current time to both limiters. Each limiter
 * keeps its own window state, and this class adds no lock of its own.
 */
package resto.rpc;

import org.jetbrains.annotations.NotNull;

/**
 * Комбинированный алгоритм ограничения частоты.
 * Создает и запускает ограничение по фиксированному окну
 * {@link FixedWindowCount} и по расходованному времени в фиксированном окне
 * {@link FixedWindowTimeSpent}.
 * Если хотя бы одно ограничение генерирует исключение, то оно пробрасывается
 * глобально.
 */
public class FixedWindowCountAndTimeSpent extends RateLimiter {

    private FixedWindowCount fixedWindowCount;
    private FixedWindowTimeSpent fixedWindowTimeSpent;

    public FixedWindowCountAndTimeSpent(@NotNull String name, int maxCount, long maxSpentMillis, long windowDurationMillis) {
        super(name);
        // Uses PREVIOUS_WINDOW_END, unlike the default FIRST_START of the shorter FixedWindowCount
        // constructor.
        this.fixedWindowCount = new FixedWindowCount(name, maxCount, windowDurationMillis, FixedWindowCount.WindowStartStrategy.PREVIOUS_WINDOW_END);
        this.fixedWindowTimeSpent = new FixedWindowTimeSpent(name, maxSpentMillis, windowDurationMillis);
    }

    public int getMaxCount() {
        return fixedWindowCount.getMaxCount();
    }

    public long getMaxSpent() {
        return fixedWindowTimeSpent.getMaxSpent();
    }

    public long getWindowDuration() {
        // Both limiters share windowDurationMillis, so reading it from either one gives the same
        // value.
        return fixedWindowTimeSpent.getWindowDuration();
    }

    @Override
    protected void start(long currentTime) throws TooManyRequestsException {
        // Count is checked first: if it throws, the time-spent limiter is not started. If the
        // time-spent limiter throws, this call has already been counted.
        fixedWindowCount.start(currentTime);
        fixedWindowTimeSpent.start(currentTime);
    }

    @Override
    protected void stop(long currentTime) {
        fixedWindowCount.stop(currentTime);
        fixedWindowTimeSpent.stop(currentTime);
    }

    @Override
    public String toString() {
        return String.format("%s{name=%s, maxCount=%d, maxSpentMillis=%d, windowDurationMillis=%d}",
                getClass().getSimpleName(), getName(),
                fixedWindowCount.getMaxCount(),
                fixedWindowTimeSpent.getMaxSpent(),
                fixedWindowCount.getWindowDuration());
    }
}
