/*
 * Synchronizer of the entity managers that keep nothing unsaved in memory: the database mode's
 * DbEntityManager and the shrink mode's DbShrinkEntityManager write every change in its own
 * transaction. So there is never anything to flush: a flush returns at once, every revision counts
 * as flushed, and no flush error or unsaved period exists. The revisions written by transactions
 * (reported through updateLastBypassedRevision) are the flushed ones.
 */
package resto.db;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import com.google.common.collect.Sets;

import org.jetbrains.annotations.Nullable;

import resto.db.maintenance.DatabaseErrorCode;

public class DbEntitiesDatabaseSynchronizer implements EntitiesDatabaseSynchronizer {

    private final AtomicLong lastFlushedRevision = new AtomicLong();
    private final Collection<FlushTaskListener> flushTaskListeners = Sets.newConcurrentHashSet();

    @Override
    public void start() {
    }

    @Override
    public void killFlush() {
    }

    @Override
    public void flushNow() {
    }

    @Override
    public void flushOnStartup() {
    }

    @Override
    public long getLastFlushedRevision() {
        return lastFlushedRevision.get();
    }

    @Nullable
    @Override
    public Date getLastSuccessfulFlushDate() {
        return null;
    }

    @Override
    public boolean waitUntilRevisionFlushed(long targetRevision) {
        return true;
    }

    @Override
    public void updateLastBypassedRevision(long newBypassedRevision) {
        lastFlushedRevision.accumulateAndGet(newBypassedRevision, Math::max);
    }

    @Override
    public long getUnsavedPeriodMillis() {
        return 0;
    }

    @Nullable
    @Override
    public DatabaseErrorCode getLastErrorCode() {
        return null;
    }

    @Nullable
    @Override
    public Throwable getLastException() {
        return null;
    }

    @Nullable
    @Override
    public Throwable getLastExceptionInvalidData() {
        return null;
    }

    @Override
    public void clearPendingFlush() {
    }

    @Override
    public boolean subscribe(FlushTaskListener listener) {
        return flushTaskListeners.add(listener);
    }

    @Override
    public boolean unsubscribe(FlushTaskListener listener) {
        return flushTaskListeners.remove(listener);
    }
}
