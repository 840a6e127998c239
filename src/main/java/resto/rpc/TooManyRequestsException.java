/*
 * Thrown when a rate limit refuses a call: too many calls (or too much time spent) within the
 * limit's window. retryAfter tells in how many seconds the window ends.
 */
package resto.rpc;

import resto.Err;
import resto.ErrorGroup;
import resto.RestoException;

public class TooManyRequestsException extends RestoException {
    private static final String FORMAT_STRING = "Too many requests within %d seconds, retry after %d seconds";

    private final long windowDurationSeconds;
    private final long retryAfter;

    public TooManyRequestsException(long windowDurationSeconds, long retryAfter) {
        super(Err.class, null, ErrorGroup.ACCESS, null, FORMAT_STRING, FORMAT_STRING, windowDurationSeconds, retryAfter);
        this.windowDurationSeconds = windowDurationSeconds;
        this.retryAfter = retryAfter;
    }

    public long getWindowDurationSeconds() {
        return windowDurationSeconds;
    }

    /**
     * Seconds until the call may be retried.
     */
    public long getRetryAfter() {
        return retryAfter;
    }
}
