/*
 * Runs table processing under a guard shared by every splitter instance. splitAndProcess records
 * the run in static counters while holding LOCK. When an appender was given, it attaches it to the
 * subclass logger for the length of the run. It then hands the batching to splitAndProcessImpl and
 * undoes the bookkeeping in a finally block. Subclasses supply the batching and the logger. The
 * constructor fields tell them which table to read, which column groups its rows, which table name
 * to report, and whether to commit after each batch.
 */
package resto.db.splitters;

import java.sql.Connection;

import org.apache.log4j.Appender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

/**
 * Splits processing of a table into smaller batches and processes them.
 * Each batch may be committed separately, or all batches may run in a single transaction.
 * Each concrete class handles splitting by certain criteria (e.g. documents).
 * An appender may be passed to the constructors to receive the log output while processing is in progress.
 */
public abstract class AbstractQuerySplitter<BatchProcessor> implements QuerySplitter<BatchProcessor> {
    /**
     * Number of splitAndProcess calls currently past the guard, summed over all instances; it is
     * read and changed only while holding LOCK.
     */
    private static int splittersInProgress = 0;
    /**
     * Set while a splitter with an appender is running, so that every other start is refused until
     * that run ends.
     */
    private static boolean appenderUsed = false;
    private static final Object LOCK = new Object();
    protected final @NotNull String tableName;
    protected final @NotNull String updatedTableName;
    protected final @NotNull String criteriaColumn;
    /**
     * Fixed at construction; true means each batch is committed on its own, false leaves all
     * batches in the caller's transaction.
     */
    protected final boolean committingBatch;
    /**
     * Subclasses check this before writing progress messages; it may be switched off before
     * splitAndProcess is called.
     */
    protected boolean logProgress = true;
    private final @Nullable Appender appender;

    protected AbstractQuerySplitter(final @NotNull String tableName,
                                    final @NotNull String criteriaColumn,
                                    final @NotNull String updatedTableName,
                                    final @Nullable Appender appender,
                                    boolean committingBatch) {
        this.tableName = tableName;
        this.criteriaColumn = criteriaColumn;
        this.updatedTableName = updatedTableName;
        this.committingBatch = committingBatch;
        this.appender = appender;
    }

    public void setLogProgress(boolean logProgress) { this.logProgress = logProgress; }

    /**
     * Processes table by separate queries each of which concerns subset of data from original table
     */
    @Override
    public void splitAndProcess(@NotNull Connection connection, @NotNull BatchProcessor batchProcessor) {
        synchronized (LOCK) {
            // A splitter with an appender may only run while no other splitter is in progress,
            // and no splitter may start while one with an appender is running.
            if (appenderUsed || (splittersInProgress > 0 && appender != null)) {
                throw RestoException.format("QuerySplitter is used by another process");
            }
            splittersInProgress++;
            // Only a splitter that owns an appender claims exclusive use, because the appender
            // is added to the shared logger.
            if (appender != null) {
                appenderUsed = true;
            }
        }

        try {
            if (appender != null) {
                try {
                    // The appender is attached right before the work and removed in finally, so it
                    // stops receiving output even when processing throws.
                    getLogger().getWrappedLogger().addAppender(appender);
                    splitAndProcessImpl(connection, batchProcessor);
                } finally {
                    getLogger().getWrappedLogger().removeAppender(appender);
                }
            } else {
                splitAndProcessImpl(connection, batchProcessor);
            }

        } finally {
            synchronized (LOCK) {
                splittersInProgress--;
                if (appender != null) {
                    appenderUsed = false;
                }
            }
        }
    }

    protected abstract void splitAndProcessImpl(@NotNull Connection connection, @NotNull BatchProcessor batchProcessor);

    protected abstract @NotNull RestoLogger getLogger();
}
