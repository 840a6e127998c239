/*
 * Keeps one process-wide registry of named monitor objects and read-write locks, so code can check
 * at a chosen point that the current thread holds none of them. Each register overload stores a
 * lock under an owner name and returns the same lock, so it can be used inline where the lock is
 * created. assertNoLocks walks both registries. The check does nothing until setEnabled(true) is
 * called, and setStrict chooses between throwing and logging a warning.
 */
package resto.utils.deadlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

public class DeadlockManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final DeadlockManager INSTANCE = new DeadlockManager();

    /**
     * Volatile, so a change made by setEnabled on one thread is seen by threads calling
     * assertNoLocks without further locking.
     */
    private volatile boolean enabled;

    private volatile boolean strict;

    /**
     * Keyed by owner name; ConcurrentHashMap lets registration and checks run on different threads
     * at once.
     */
    private final Map<String, LockObject> monitors = new ConcurrentHashMap<>();

    private final Map<String, ReentrantReadWriteLock> rwLocks = new ConcurrentHashMap<>();

    /**
     * Reports every registered lock that the current thread still holds;
     * throws in strict mode, otherwise logs a warning.
     */
    public void assertNoLocks() {
        if (!enabled) {
            return;
        }

        for (Map.Entry<String, LockObject> monitor : monitors.entrySet()) {
            if (Thread.holdsLock(monitor.getValue())) {
                RestoException e = RestoException.format(
                        "Thread holds lock when it is not expected: '%s' %s",
                        monitor.getKey(),
                        monitor.getValue());

                // In strict mode the first held lock found throws, so any later held locks are not
                // reported.
                if (strict) {
                    throw e;
                }
                LOG.warn.stacktrace(e);
            }
        }
        for (Map.Entry<String, ReentrantReadWriteLock> rwLock : rwLocks.entrySet()) {
            // getReadHoldCount counts only the current thread's read holds, so read locks held by
            // other threads never trigger the report.
            if (rwLock.getValue().getReadHoldCount() > 0 || rwLock.getValue().isWriteLockedByCurrentThread()) {
                RestoException e = RestoException.format(
                        "Thread holds lock when it is not expected: '%s' %s",
                        rwLock.getKey(),
                        rwLock.getValue());

                if (strict) {
                    throw e;
                }

                LOG.warn.stacktrace(e);
            }
        }
    }

    @Contract(pure = true)
    @NotNull
    public final <TLock extends LockObject> TLock register(
            @NotNull String ownerName,
            @NotNull TLock lockObject) {
        // A second registration under the same name replaces the first lock, which then drops out
        // of every later check.
        LockObject old = monitors.put(ownerName, lockObject);
        if (old != null) {
            LOG.warn.format("Replacing lock for '%s': %s with %s",
                            ownerName, old, lockObject);
        }
        return lockObject;
    }

    @Contract(pure = true)
    @NotNull
    public final ReentrantReadWriteLock register(
            @NotNull String ownerName,
            @NotNull ReentrantReadWriteLock rwLock) {
        ReentrantReadWriteLock old = rwLocks.put(ownerName, rwLock);
        if (old != null) {
            LOG.warn.format("Replacing lock for '%s': %s with %s",
                            ownerName, old, rwLock);
        }
        return rwLock;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setStrict(final boolean strict) {
        this.strict = strict;
    }
}
