/*
 * Writes the changes kept in memory to the database: on a schedule, at once on request (flushNow),
 * once at start-up, and up to a given revision while a caller waits. It reports the last flushed
 * revision, the last error and the time data stay unsaved, lets the running flush be interrupted, and
 * tells subscribed listeners about each flush task.
 */
package resto.db;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.maintenance.DatabaseErrorCode;

public interface EntitiesDatabaseSynchronizer {

    /**
     * Starts the scheduled flushes once the server has started.
     */
    void start();

    /**
     * Interrupts the flush that is running, if any.
     */
    void killFlush();

    void flushNow() throws RestoException;

    /**
     * Flushes in the current executor context while the server starts.
     */
    void flushOnStartup() throws RestoException;

    long getLastFlushedRevision();

    @Nullable
    Date getLastSuccessfulFlushDate();

    /**
     * Waits until the changes up to the revision are in the database.
     *
     * @return false when the wait timed out
     * @throws FlushFailedException when the last flush failed
     */
    boolean waitUntilRevisionFlushed(long targetRevision) throws InterruptedException, FlushFailedException;

    /**
     * Records that the revisions up to the given one need no flush.
     */
    void updateLastBypassedRevision(long newBypassedRevision);

    /**
     * How long the oldest change not yet flushed has waited.
     */
    long getUnsavedPeriodMillis();

    @Nullable
    DatabaseErrorCode getLastErrorCode();

    @Nullable
    Throwable getLastException();

    @Nullable
    Throwable getLastExceptionInvalidData();

    /**
     * Forgets a flush that was requested but has not started.
     */
    void clearPendingFlush();

    boolean subscribe(FlushTaskListener listener);

    boolean unsubscribe(FlushTaskListener listener);
}
