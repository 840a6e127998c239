/*
 * Grants exclusive per-entity advisory locks keyed by Guid; each lock is owned by the current
 * request, whose ID comes from the logging context, and the request is bound to the thread that
 * registered it. callRetry registers the request and pre-acquires, in ascending Guid order, every
 * lock ID learned from earlier failed attempts. It then runs the body, and its finally block
 * releases everything the request holds. lockAll, called from inside the body, never waits: on
 * conflict it throws RestoLockedException naming the IDs, so callRetry can add them and retry, up
 * to ten attempts against one deadline. The locks and requests maps are guarded by this object's
 * monitor, while the ReentrantLocks themselves stay held after the monitor is released.
 */
package resto.utils.entitylock;

import com.google.common.base.MoreObjects;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoCoreProperties;
import resto.core.RuntimeManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

/**
 * Lock all objects specified by class and ID at once.
 *
 * Use only with short transactions!
 * Otherwise the server may be locked.
 */
public class EntityLockManagerBatch implements EntityLockManager {

    /**
     * Shared logger; its debug and trace level checks decide how much per-request lock activity is
     * written.
     */
    private static final RestoLogger LOG;
    /**
     * Per request, the first MAX_SPAM lock messages go to debug and later ones to trace; it also
     * caps how many IDs are printed in messages.
     */
    private static final int MAX_SPAM;
    /**
     * Minimum gap between warnings that a lock was taken outside any registered request.
     */
    private static final long SPAM_COOLDOWN_MILLIS;

    static {
        LOG = RestoLogger.getLogger();
        MAX_SPAM = 5;
        SPAM_COOLDOWN_MILLIS = DateUtils.MILLIS_PER_MINUTE;
    }

    private final RestoCoreProperties restoProperties;
    /**
     * Consulted so that locking is skipped entirely while the server is starting or after its
     * start failed.
     */
    private final RuntimeManager runtimeManager;

    /**
     * <p>Locks by entity id.
     * <p>Intention is to grant exclusive access to a particular entity identified by its Guid.
     *
     * @GuardedBy(this) instance
     */
    @GuardedBy("this") private final Map<Guid /* objectId */, LockValue> locks;
    /** @GuardedBy(this) instance */
    @GuardedBy("this") private final Map<Guid /* requestId */, RequestValue> requests;
    /** @GuardedBy(this) instance */
    @GuardedBy("this") private Date dateLastSpamLockingNotImplemented;

    /**
     * Starting the last-warning date at epoch zero makes the first warning always pass the
     * one-minute cooldown check.
     */
    private EntityLockManagerBatch(@NotNull RestoCoreProperties restoProperties, @NotNull RuntimeManager runtimeManager) {
        locks = new LinkedHashMap<>();
        requests = new LinkedHashMap<>();
        dateLastSpamLockingNotImplemented = new Date(0);
        this.restoProperties = restoProperties;
        this.runtimeManager = runtimeManager;
    }

    /**
     * When entity advisory locking is disabled, an EntityLockManagerNull built with "ALL" is used
     * instead; either manager is then wrapped in EntityLockManagerLogger.
     */
    @NotNull
    public static EntityLockManager newInstance(@NotNull RestoCoreProperties restoProperties, @NotNull RuntimeManager runtimeManager) {
        final EntityLockManager entityLockManager = (restoProperties.isEntityAdvisoryLockingAllEnabled())
                ? new EntityLockManagerBatch(restoProperties, runtimeManager)
                : new EntityLockManagerNull("ALL");
        return new EntityLockManagerLogger(entityLockManager);
    }

    /**
     * Synchronized, so the whole batch is checked under the monitor; it never blocks inside it
     * because each lock is tried with a zero wait. Locks taken earlier in the loop stay held when
     * a later ID fails, and callRetry's finally releases them through afterExecuteUnlock.
     */
    @Override
    public synchronized void lockAll(@NotNull Class<?> cls, @NotNull Collection<Guid> ids) {
        // Check preconditions
        if (!EntityLockingRequired.class.isAssignableFrom(cls)) {
            throw RestoException.format("Class does not require locking: %s", cls.getSimpleName());
        }

        // Do not worry about locks before server start
        if (runtimeManager.isStarting() || runtimeManager.isStartFailed()) {
            return;
        }

        //
        // Request locks
        //

        final Guid requestId = getCurrentRequestId();
        // requestValue is null when lockAll runs outside callRetry, because only
        // beforeExecuteValidate registers requests.
        final Thread currentThread = Thread.currentThread();
        final RequestValue requestValue = requests.get(requestId);
        if (requestValue != null && currentThread != requestValue.thread) {
            throw RestoException.format(
                "Cannot acquire locks: current thread differs from thread acquired first lock for this request: %s != %s, new requested locks: %s",
                currentThread, requestValue.thread,
                CollectionsUtil.abbreviate(MAX_SPAM, ids)
            );
        }
        for (Guid id : ids) {
            // An entry found here may have been created by getRequiredLocks with no class yet.
            final LockValue value = locks.computeIfAbsent(id, i -> new LockValue(cls));

            // Check class equality
            if (value.cls == null) {
                // The first lockAll for a pre-created entry fixes its class; from then on the same
                // Guid must always be locked with that class.
                value.cls = cls;
            }
            else if (cls != value.cls) {
                throw RestoException.format("Cannot acquire lock for %s: class changed: %s != %s", id, cls, value.cls);
            }

            // Enter or bypass lock
            if (value.lock.isHeldByCurrentThread()) {
                //noinspection VariableNotUsedInsideIf
                if (requestValue == null) {
                    // Inconsistent locking state
                    value.lock.unlock(); // must not happen, so discard lock
                    // The lock is released once before throwing, so this thread does not keep
                    // holding it with no request to release it later.
                    throw RestoException.format(
                        "Inconsistent locking data: request is missing but thread holds a lock: %s", value.lock
                    );
                }
                if (LOG.isDebugEnabled()) {
                    // Example: the 1st to 5th repeat hits log at debug, the 5th also prints the
                    // "only first 5 shown" note, and the 6th onward go to trace.
                    final int spamCount = ++requestValue.spamHeld;
                    final RestoLoggerForLevel log = (spamCount <= MAX_SPAM) ? LOG.debug : LOG.trace;
                    if (spamCount == MAX_SPAM) {
                        LOG.debug.format("Lock already acquired: only first %d shown", MAX_SPAM);
                    }
                    log.format("Lock already acquired: %s[%s]", cls.getSimpleName(), id);
                }
            }
            else {
                // Now try to obtain a lock(!)
                final boolean acquiredLock;
                try {
                    // The timed form with a zero timeout respects the lock's fairness, unlike the
                    // untimed tryLock, and returns at once instead of waiting.
                    acquiredLock = value.lock.tryLock(0L, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                    // Interruption is rethrown as an unchecked exception.
                    throw RestoException.rethrow(e);
                }

                // Do acquire a lock
                if (acquiredLock) {
                    // Lock is acquired
                    //noinspection VariableNotUsedInsideIf
                    if (requestValue == null) {
                        // No request registered: locking is not set up here
                        value.lock.unlock(); // release the lock and proceed without locking
                        // Issue a warning
                        final Date dateLockAcquired = new Date();
                        // Example: one warning at t=0 is shown because the last date is epoch
                        // zero, and one at t=30s is suppressed.
                        if (dateLockAcquired.getTime() - dateLastSpamLockingNotImplemented.getTime() > SPAM_COOLDOWN_MILLIS) {
                            LOG.warn.stacktrace(
                                RestoException.format(
                                    "Advisory locking is not implemented here. Proceeding without locking %s[%s] (showing only first example after some cooldown)",
                                    cls.getSimpleName(), id
                                )
                            );
                        }
                        // The date advances on every occurrence, shown or not. Continuing the
                        // example, a warning at t=80s is only 50s after t=30s and is also
                        // suppressed.
                        dateLastSpamLockingNotImplemented = dateLockAcquired;
                    }
                    else {
                        // Expected case
                        value.ownerRequestId = requestId;
                        // Recording the ID is what lets afterExecuteUnlock release this lock when
                        // callRetry finishes.
                        requestValue.lockIds.add(id);
                        if (LOG.isDebugEnabled()) {
                            final int spamCount = ++requestValue.spamAcquired;
                            final RestoLoggerForLevel log = (spamCount <= MAX_SPAM) ? LOG.debug : LOG.trace;
                            if (spamCount == MAX_SPAM) {
                                LOG.debug.format("Lock acquired immediately: only first %d shown", MAX_SPAM);
                            }
                            log.format("Lock acquired immediately: %s[%s]", cls.getSimpleName(), id);
                        }
                    }
                }
                else {
                    // Failed to take a lock
                    // Blame its previous owner
                    final Guid ownerRequestId = value.ownerRequestId;
                    // The owner may be unknown: ownerRequestId is never cleared on unlock, and
                    // that request's entry may already have been removed.
                    final RequestValue descriptor = (ownerRequestId == null) ? null : requests.get(value.ownerRequestId);
                    final Thread ownerThread = (descriptor == null) ? null : descriptor.thread;
                    // The sorted union of this call's IDs and those already held becomes
                    // requiredLockIds in callRetry, so the next attempt pre-acquires all of them
                    // in order before the body runs.
                    final Set<Guid> oldAndNewRequestedLockIds = new TreeSet<>(ids);
                    if (requestValue != null) {
                        oldAndNewRequestedLockIds.addAll(requestValue.lockIds);
                    }
                    // The exception carries the conflicting ID plus the owner request and thread,
                    // either of which may be null.
                    throw RestoLockedException.locked(ownerRequestId,
                                                      ownerThread,
                                                      cls,
                                                      oldAndNewRequestedLockIds,
                                                      id);
                }
            }

        }

    }

    /**
     * Runs body with the current request registered, retrying when the body reports new
     * conflicting locks.
     */
    @Override
    public <V> V callRetry(
        final long waitTimeoutMillis,
        @NotNull final Supplier<V> body
    ) {
        // Must be called outside of an opened Hibernate session
        if (HibernateSession.isOpened()) {
            // Precondition: no Hibernate session may be open on this thread when the call starts.
            throw RestoException.format("HibernateSession is already opened");
        }

        // Do not worry about locks before server start
        if (runtimeManager.isStarting() || runtimeManager.isStartFailed()) {
            LOG.debug.format("Do not locking anything before server start");
            // In this case no request is registered, so lockAll calls inside the body also return
            // early.
            return body.get();
        }

        // A timeout of zero or below falls back to the configured remote-call timeout.
        final long effectiveWaitTimeoutMillis = (waitTimeoutMillis > 0) ? waitTimeoutMillis : restoProperties.getRemoteCallTimeout();
        final long waitStartNanos = System.nanoTime();
        // One deadline covers all attempts. Example: 5000 ms gives waitStartNanos + 5,000,000,000,
        // and each later attempt has only what is left of it.
        final long waitUntilNanos = waitStartNanos + effectiveWaitTimeoutMillis * DateUtils.NANOS_PER_MILLI;
        // Wall-clock deadline, used only to print a time of day in the debug message.
        final long waitUntilMillis = System.currentTimeMillis() + effectiveWaitTimeoutMillis; // just for information purpose
        // Grows across attempts; its sorted order fixes the order in which beforeExecuteLockAll
        // acquires locks.
        final NavigableSet<Guid> requiredLockIds = new TreeSet<>();

        final int maxTryCount = 10;

        // Try to invoke the body couple of times
        for (int tryCount = 1; tryCount <= maxTryCount; tryCount++) {
            if (!requiredLockIds.isEmpty() && LOG.isDebugEnabled()) {
                LOG.debug.format("Trying to acquire locks held by another threads (timeout %d ms elapsing in %s ms at ~%tT), attempt #%d: %s",
                                 effectiveWaitTimeoutMillis, (waitUntilNanos - System.nanoTime()) / DateUtils.NANOS_PER_MILLI, waitUntilMillis, tryCount, CollectionsUtil.abbreviate(MAX_SPAM, requiredLockIds));
            }

            LOG.trace.format("Current state (before lockAll): %s", this);
            // Registers the request for this thread (again after each unlock), before any waiting,
            // so a thread mismatch fails at once.
            beforeExecuteValidate(); // fail fast in case of programming error, do not wait to lock
            // On the first attempt the set is empty and nothing is pre-acquired; the body's own
            // lockAll calls discover the conflicts.
            try {
                beforeExecuteLockAll(waitUntilNanos, effectiveWaitTimeoutMillis, requiredLockIds);
            }
            catch (Throwable t) {
                // Locks taken before the failure and the request entry are released here
                afterExecuteUnlock();
                throw t;
            }

            final long waitDurationNanos = System.nanoTime() - waitStartNanos;
            if (!requiredLockIds.isEmpty() && LOG.isDebugEnabled()) {
                LOG.debug.format("All required locks acquired in %d ms, attempt #%d: %s",
                                 waitDurationNanos / DateUtils.NANOS_PER_MILLI, tryCount, CollectionsUtil.abbreviate(MAX_SPAM, requiredLockIds));
            }

            LOG.trace.format("Current state (before run): %s", this);
            try {
                return body.get(); // success
            }
            catch (RestoLockedException e) {
                // locks acquired before are released in finally, remember requested lock IDs and try again
                final boolean added = requiredLockIds.addAll(e.getRequiredLockIds());
                if (added) {
                    // new locks are requested, it may help to try again
                    LOG.debug.format("Some locks were held by another threads, attempt #%d rolled back: %s",
                                     tryCount, e.getCause().getMessage());
                }
                else {
                    // no new locks requested, so trying again will not help
                    e.addSuppressed(
                        RestoException.format(
                            "Lock acquisition failed but no new locks requested on attempt #%d", tryCount
                        )
                    );
                    // Retrying with the same set would hit the same conflict, so the failure is
                    // reported with a note added.
                    throw e;
                }
            }
            finally {
                LOG.trace.format("Current state (before unlock): %s", this);
                // Removes the request entry and releases each of its locks, so the next attempt
                // starts from a fresh RequestValue and counters.
                afterExecuteUnlock();
                LOG.debug.format("Current state (after unlock): %s", this);
            }
        }

        // If we're here, the RestoLockedException was thrown every time.
        // Pick any failed lock and report its owner.
        final Guid exampleLockedId;
        if (requiredLockIds.isEmpty()) {
            throw RestoLockedException.locked(null, null, null, requiredLockIds, null);
        }
        // The smallest ID in sorted order is reported as the example conflict.
        exampleLockedId = requiredLockIds.iterator().next();
        // The monitor is held so that the lock entry and the owner's request entry are read
        // consistently.
        synchronized (this) {
            final LockValue lockValue = locks.get(exampleLockedId);
            final Class<?> cls = (lockValue == null) ? null : lockValue.cls;
            final Guid ownerRequestId = (lockValue == null) ? null : lockValue.ownerRequestId;
            final RequestValue requestValue = (ownerRequestId == null) ? null : requests.get(ownerRequestId);
            final Thread ownerThread = (requestValue == null) ? null : requestValue.thread;
            throw RestoLockedException.locked(ownerRequestId, ownerThread, cls, requiredLockIds, null);
        }
    }

    /**
     * Creates the request entry bound to the current thread, or checks an existing one; a second
     * thread using the same request ID is rejected.
     */
    private synchronized void beforeExecuteValidate() {
        final Guid requestId = getCurrentRequestId();
        final Thread currentThread = Thread.currentThread();
        final RequestValue requestValue = requests.computeIfAbsent(requestId, r -> new RequestValue(currentThread));
        if (currentThread != requestValue.thread) {
            throw RestoException.format("Request already associated with another thread: <%s>/<%s> [%s]",
                    requestId, MdcUtils.generateShortToken(requestId), requestValue.thread.getName());
        }
    }

    /**
     * Not synchronized: waiting here would otherwise block every other thread's lockAll and
     * unlock. Only the short helpers take the monitor. Acquiring in ascending Guid order means two
     * pre-acquiring threads never wait on each other in a cycle.
     */
    private void beforeExecuteLockAll(
        final long waitUntilNanos,
        final long waitTimeoutMillis,
        @NotNull final NavigableSet<Guid> requiredLockIds
    ) {
        final NavigableMap<Guid, LockValue> requiredLocks = getRequiredLocks(requiredLockIds);
        // Looks like easy and robust way to avoid deadlocks by putting all requests in an ordered set
        for (final Map.Entry<Guid, LockValue> entry : requiredLocks.entrySet()) {
            final Guid lockId = entry.getKey();
            final ReentrantLock lock = entry.getValue().lock;
            final Class<?> cls = entry.getValue().cls;
            boolean lockOk = false;
            try {
                // A negative remaining time fails without trying; exactly zero still makes one
                // non-waiting attempt.
                final long remainingTimeNanos = waitUntilNanos - System.nanoTime();
                lockOk = remainingTimeNanos >= 0 && lock.tryLock(remainingTimeNanos, TimeUnit.NANOSECONDS);
                if (lockOk) {
                    // Marks this request as owner and adds the ID to its set, so the finally block
                    // in callRetry releases it.
                    setOwner(lockId, entry.getValue());
                }
                else {
                    // The owner is read after the failed wait, so it reflects the latest recorded
                    // acquirer, which may be null.
                    final Pair<Guid, Thread> ownerPair = getOwner(entry.getValue());
                    throw RestoLockedException.timeout(waitTimeoutMillis,
                                                       ownerPair.getFirst(),
                                                       ownerPair.getSecond(),
                                                       cls,
                                                       requiredLockIds,
                                                       lockId);
                }
            }
            catch (InterruptedException e) {
                final Pair<Guid, Thread> ownerPair = getOwner(entry.getValue());
                // An interrupt while waiting is reported as a lock failure carrying the same
                // details as a timeout.
                throw RestoLockedException.wrap(e,
                                                ownerPair.getFirst(),
                                                ownerPair.getSecond(),
                                                cls,
                                                requiredLockIds,
                                                lockId);
            }
        }
    }

    /**
     * Takes a sorted snapshot of entries under the monitor, creating class-less entries for IDs
     * never seen; the locks are then waited on outside it.
     */
    @NotNull
    private synchronized NavigableMap<Guid, LockValue> getRequiredLocks(@NotNull NavigableSet<Guid> requiredLockIds) {
        final NavigableMap<Guid, LockValue> requiredLocks = new TreeMap<>();
        requiredLockIds.forEach(
                id -> requiredLocks.put(id, locks.computeIfAbsent(id, i -> new LockValue(null))));
        return requiredLocks;
    }

    /**
     * Resolves the last recorded owner request and its thread; either may be null if unknown or
     * already finished.
     */
    @NotNull
    private synchronized Pair<Guid, Thread> getOwner(@NotNull LockValue lockValue) {
        final Guid ownerRequestId = lockValue.ownerRequestId;
        final RequestValue requestValue = (ownerRequestId == null) ? null : requests.get(ownerRequestId);
        final Thread ownerThread = (requestValue == null) ? null : requestValue.thread;
        return Pair.create(ownerRequestId, ownerThread);
    }

    /**
     * Relies on beforeExecuteValidate having registered the request first; otherwise requests.get
     * returns null here.
     */
    private synchronized void setOwner(@NotNull Guid lockId, @NotNull LockValue lockValue) {
        final Guid requestId = getCurrentRequestId();
        lockValue.ownerRequestId = requestId;
        final RequestValue requestValue = requests.get(requestId);
        requestValue.lockIds.add(lockId);
    }

    /**
     * Removes the request before unlocking, so even a failed check leaves no stale request entry.
     * Each ID was entered once (lockAll skips locks already held), so one unlock per ID frees it.
     */
    private synchronized void afterExecuteUnlock() {
        final Guid requestId = getCurrentRequestId();
        final Thread currentThread = Thread.currentThread();
        final RequestValue requestValue = requests.remove(requestId);
        if (requestValue == null) {
            throw RestoException.format(
                "Cannot release locks: lock info for request is lost: <%s>/<%s>",
                requestId, MdcUtils.generateShortToken(requestId)
            );
        }
        final Thread requestThread = requestValue.thread;
        if (currentThread != requestThread) {
            throw RestoException.format(
                "Cannot release locks acquired by <%s>/<%s> [%s]: current thread differs from thread acquired first lock for this request: [%s] != [%s]",
                requestId, MdcUtils.generateShortToken(requestId), currentThread.getName(),
                currentThread, requestThread
            );
        }
        for (Guid lockId : requestValue.lockIds) {
            final LockValue lockValue = locks.get(lockId);
            // An ID whose lock is not held by this thread is only logged, so the remaining locks
            // are still released.
            if (lockValue != null && lockValue.lock.isHeldByCurrentThread()) {
                lockValue.lock.unlock();
                LOG.debug.format("Lock released: %s[%s]", lockValue.getClassSimpleName(), lockId);
            }
            else {
                LOG.warn.format(
                    "Inconsistent locking data: trying to release locks for request <%s>/<%s> [%s], but there is no lock or it is not held by current thread. Object %s[%s], lock: %s",
                    requestId, MdcUtils.generateShortToken(requestId), currentThread.getName(),
                    lockValue == null ? null : lockValue.getClassSimpleName(), lockId, lockValue == null ? null : lockValue.lock
                );
            }
        }
    }

    /**
     * Lock ownership follows the request ID from the logging context, parsed as a Guid; without it
     * no lock can be taken or released.
     */
    @NotNull
    private static Guid getCurrentRequestId() {
        final Guid requestId = Guid.parseUUID(MdcUtils.getRequestToken());
        if (requestId == null) {
            throw RestoException.format("Cannot acquire lock: current request id is not set");
        }
        return requestId;
    }

    /**
     * Reports only the sizes of both maps, read under the monitor.
     */
    @Override
    public synchronized String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("locks", CollectionsUtil.tryGetSize(locks))
                          .add("requests", CollectionsUtil.tryGetSize(requests))
                          .toString();
    }

    /** Fair lock of one entity with its class and the request owning it. */
    private static class LockValue {
        /**
         * Fair mode hands the lock to the longest-waiting thread, so timed waiters are not
         * starved.
         */
        @NotNull
        private final ReentrantLock lock = new ReentrantLock(true);
        /**
         * Null until the first lockAll for this ID sets it.
         */
        @Nullable
        private Class<?> cls;
        /**
         * Last request that acquired the lock; unlocking does not clear it, so it can name a
         * request that has finished.
         */
        @Nullable
        private Guid ownerRequestId;

        public LockValue(@Nullable Class<?> cls) {
            this.cls = cls;
        }

        @Nullable
        public String getClassSimpleName() {
            return (cls == null) ? null : cls.getSimpleName();
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                              .add("lock", lock)
                              .add("cls", (cls == null) ? null : cls.getSimpleName())
                              .add("ownerRequestId", ownerRequestId)
                              .toString();
        }
    }

    /** Locks taken by one request and the thread serving it. */
    private static class RequestValue {
        @NotNull
        private final Set<Guid> lockIds;
        @NotNull
        private final Thread thread;
        /**
         * Per-request counts of logged acquisitions and repeat hits, compared with MAX_SPAM; they
         * restart with each new RequestValue.
         */
        private int spamAcquired;
        private int spamHeld;

        /**
         * lockIds keeps insertion order, so locks are released in the order they were taken.
         */
        public RequestValue(@NotNull Thread thread) {
            lockIds = new LinkedHashSet<>();
            spamAcquired = 0;
            spamHeld = 0;
            this.thread = thread;
        }
    }

}
