/*
 * Base for named permit limiters that remember which call ids currently hold a permit. Because of
 * that record, a release reaches the subclass only for a call that acquired.
 */
package resto.rpc;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.monitoring.activity.RequestInfo;

public abstract class MethodCallSemaphore {

    @NotNull
    private final String name;

    /**
     * Ids of calls that are acquiring or hold a permit; the synchronized wrapper serves concurrent
     * callers.
     */
    private final Set<Guid> requests;

    protected MethodCallSemaphore(@NotNull String name) {
        this.name = name;
        requests = Collections.synchronizedSet(new HashSet<>());
    }

    @NotNull
    public String getName() {
        return name;
    }

    public abstract int getPermitsLimit();

    public abstract int availablePermits();

    protected abstract void acquire(@NotNull RequestInfo requestInfo) throws InterruptedException;

    protected abstract void release(@NotNull RequestInfo requestInfo);

    public final void acquireWithContext(@NotNull RequestInfo requestInfo) throws InterruptedException {
        // The id is recorded before waiting and removed again if acquire throws, so a timed-out or
        // interrupted call never triggers release.
        requests.add(requestInfo.getCallId());

        try {
            acquire(requestInfo);
        } catch (Throwable e) {
            requests.remove(requestInfo.getCallId());
            throw e;
        }
    }

    public final void releaseWithContext(@NotNull RequestInfo requestInfo) {
        if (requests.remove(requestInfo.getCallId()))
            release(requestInfo);
    }
}
