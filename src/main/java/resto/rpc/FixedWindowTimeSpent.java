/*
 * Caps the summed running time of all concurrent requests within each fixed window. start and stop
 * are paired per request and synchronized on the instance. Each first folds the elapsed time
 * multiplied by the running count into sumSpent, then adjusts the count.
 */
package resto.rpc;

import org.jetbrains.annotations.NotNull;

public class FixedWindowTimeSpent extends RateLimiter {
    private final long maxSpent;
    private final long windowDuration;

    /**
     * -1 means no request has started yet; the first start anchors the window at its own time.
     */
    private long startedAt = -1;
    private long taskTime;
    private long sumSpent;
    private int count;

    public FixedWindowTimeSpent(@NotNull String name, long maxSpentMillis, long windowDurationMillis) {
        super(name);

        if (maxSpentMillis > windowDurationMillis)
            throw new IllegalArgumentException("Max allowed interval is greater than window duration.");

        this.maxSpent = maxSpentMillis;
        this.windowDuration = windowDurationMillis;
    }

    public long getMaxSpent() {
        return maxSpent;
    }

    public long getWindowDuration() {
        return windowDuration;
    }

    @Override
    protected synchronized void start(long currentTime) throws TooManyRequestsException {
        if (startedAt == -1) startedAt = currentTime;

        recalculate(currentTime);

        if (maxSpent <= sumSpent) {
            // Whole seconds left in the current window, truncated: with startedAt 20000, window
            // 10000 and now 23500, this gives 6.
            long retryAfter = (startedAt + windowDuration - currentTime) / 1000;
            long windowDurationSeconds = windowDuration / 1000;
            throw new TooManyRequestsException(windowDurationSeconds, retryAfter);
        }

        count++;
    }

    private void recalculate(long currentTime) {

        // Number of window boundaries crossed since the last event; 0 means the same window.
        long windowCount = (currentTime - startedAt) / windowDuration;

        if (windowCount == 0) { // Recalculate time spent in current window only

            sumSpent += (currentTime - taskTime) * count;
        } else {

            long finishedAt = startedAt + windowDuration;

            long spent = sumSpent + (finishedAt - taskTime) * count;
            sumSpent = spent > maxSpent ? spent - maxSpent : 0; // Excess over the limit carried from the finished window

            // Time run after the old window's end is added, and one maxSpent allowance is taken
            // off per fully skipped window; e.g. maxSpent 1000, window 10000 from 0, taskTime
            // 8000, count 1, sumSpent 500, now 12000: carry 1500 plus 2000 gives 3500.
            sumSpent = sumSpent + (currentTime - finishedAt) * count - (windowCount - 1) * maxSpent;
            if (sumSpent < 0) sumSpent = 0;

            startedAt += windowCount * windowDuration;
        }

        taskTime = currentTime;
    }

    @Override
    protected synchronized void stop(long currentTime) {
        if (count > 0) {
            // Recalculating before the decrement charges the finishing request up to now.
            recalculate(currentTime);
            count--;
        }
    }

    synchronized long getSumSpent() {
        return sumSpent;
    }

    @Override
    public String toString() {
        return String.format("%s{name=%s, maxSpentMillis=%d, windowDurationMillis=%d}",
                getClass().getSimpleName(), getName(), maxSpent, windowDuration);
    }
}
