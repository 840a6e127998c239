/*
 * Base for named request limiters. startWithContext records the call id and passes the wall-clock
 * time in epoch milliseconds. stopWithContext forwards stop only for an id still recorded, so each
 * successful start is matched by at most one stop.
 */
package resto.rpc;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.monitoring.activity.RequestInfo;

abstract public class RateLimiter {

    private final String name;
    private final Set<Guid> requests;

    protected RateLimiter(String name) {
        this.name = name;
        this.requests = Collections.synchronizedSet(new HashSet<>());
    }

    public String getName() {
        return name;
    }

    public void startWithContext(@NotNull RequestInfo requestInfo) throws TooManyRequestsException {
        requests.add(requestInfo.getCallId());

        try {
            start(Instant.now().toEpochMilli());
        } catch (Throwable e) {
            requests.remove(requestInfo.getCallId());
            throw e;
        }
    }

    public void stopWithContext(@NotNull RequestInfo requestInfo) {
        if (requests.remove(requestInfo.getCallId()))
            stop(Instant.now().toEpochMilli());
    }

    protected abstract void start(long currentTime) throws TooManyRequestsException;

    protected abstract void stop(long currentTime);
}
