/*
 * Holds the settings for throttling log-file writes: an on/off flag, a Guava RateLimiter whose
 * permits are bytes per second, and a file size threshold in MiB. setOptions copies all three from
 * RestoLoggingProperties. acquire blocks until the given number of bytes is allowed and returns
 * the seconds spent waiting. Whether the flag is on and the threshold has been reached is read by
 * callers through the getters.
 */
package resto.utils.log4j;

import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Ограничитель скорости и возможности записи в лог
 */
public class LogRateLimiter {
    // <! Включить ограничитель скорости записи в лог файлы
    private final AtomicBoolean rateLimiterEnabled = new AtomicBoolean(false);
    // <! Скорость записи в файл при включенном ограничении, байт в секунду (полностью, с butch'ами)
    private final RateLimiter rateLimiter = RateLimiter.create(65_536);
    // <! Размер лог-файла в МиБ, при достижении которого включать ограничение скорости записи в него
    private final AtomicInteger rateLimiterThreshold = new AtomicInteger(512);

    public void setOptions(@NotNull RestoLoggingProperties rlp) {
        setLogRateLimitsEnabled(rlp.isLogRateLimitsEnabled());
        setLogRateLimitFileSpeed(rlp.getLogRateLimitFileSpeed());
        setLogRateLimitFileSizeThresholdMib(rlp.getLogRateLimitFileSizeThresholdMib());
    }

    public double acquire(int permits) {
        // Blocks the calling thread; with the default rate of 65,536 per second, acquiring 131,072
        // permits waits about two seconds.
        return rateLimiter.acquire(permits);
    }

    public boolean isLogRateLimitsEnabled() {
        return rateLimiterEnabled.get();
    }

    public void setLogRateLimitsEnabled(boolean value) {
        rateLimiterEnabled.set(value);
    }

    public int getLogRateLimitFileSpeed() {
        // The rate is rounded to a whole number, and toIntExact throws if it exceeds the int
        // range.
        return Math.toIntExact(Math.round(rateLimiter.getRate()));
    }

    public void setLogRateLimitFileSpeed(int newBytesPerSecond) {
        // Guava rejects a rate of zero or below with IllegalArgumentException.
        rateLimiter.setRate(newBytesPerSecond);
    }

    public int getLogRateLimitFileSizeThresholdBytes() {
        // The product is computed as a long and then cast to int, which keeps only the low 32
        // bits, so it is exact only for thresholds below 2048 MiB; for example, 1 MiB gives
        // 1,048,576.
        return (int) (rateLimiterThreshold.get() * 1024L * 1024L);
    }

    public int getLogRateLimitFileSizeThresholdMib() {
        return rateLimiterThreshold.get();
    }

    public void setLogRateLimitFileSizeThresholdMib(int newSizeThreshold) {
        // Zero is accepted; only negative values are rejected.
        if (newSizeThreshold < 0) throw new IllegalArgumentException("Size threshold must be non-negative");
        rateLimiterThreshold.set(newSizeThreshold);
    }
}
