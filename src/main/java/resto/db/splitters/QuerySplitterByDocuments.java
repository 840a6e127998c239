/*
 * Reads every distinct value of the criteria column and cuts that list into chunks of docsInBatch
 * values. Each chunk goes to the DocumentBatchProcessor in order, with optional progress logging
 * and an optional commit after each chunk. Constructors without updatedTableName reuse tableName.
 * The commit choice comes from the property provider, asked with updatedTableName. docsInBatch
 * should be set through its fluent setter before splitAndProcess runs.
 */
package resto.db.splitters;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Appender;
import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.utils.log4j.RestoLogger;

/**
 * Implementation of QuerySplitter that splits table to batches by specific number of documents included in each batch.
 */
public final class QuerySplitterByDocuments extends AbstractQuerySplitter<DocumentBatchProcessor> {
    private static final @NotNull RestoLogger LOG = RestoLogger.getLogger();
    /**
     * One document per batch unless changed; Lists.partition rejects a size below 1 with
     * IllegalArgumentException.
     */
    private int docsInBatch = 1;

    public QuerySplitterByDocuments(final @NotNull String tableName,
                                    final @NotNull String criteriaColumn,
                                    final @NotNull CommittingBatchPropertyProvider committingBatchPropertyProvider) {
        this(tableName, criteriaColumn, tableName, committingBatchPropertyProvider);
    }

    public QuerySplitterByDocuments(final @NotNull String tableName,
                                    final @NotNull String criteriaColumn,
                                    final @NotNull String updatedTableName,
                                    final @NotNull CommittingBatchPropertyProvider committingBatchPropertyProvider) {
        super(tableName, criteriaColumn, updatedTableName, null, committingBatchPropertyProvider.shouldCommitEachBatch(updatedTableName));
    }

    public QuerySplitterByDocuments(final @NotNull String tableName,
                                    final @NotNull String criteriaColumn,
                                    final @NotNull Appender appender,
                                    final @NotNull CommittingBatchPropertyProvider committingBatchPropertyProvider) {
        this(tableName, criteriaColumn, tableName, appender, committingBatchPropertyProvider);
    }

    public QuerySplitterByDocuments(final @NotNull String tableName,
                                    final @NotNull String criteriaColumn,
                                    final @NotNull String updatedTableName,
                                    final @NotNull Appender appender,
                                    final @NotNull CommittingBatchPropertyProvider committingBatchPropertyProvider) {
        super(tableName, criteriaColumn, updatedTableName, appender, committingBatchPropertyProvider.shouldCommitEachBatch(updatedTableName));
    }

    /**
     * Returns this so the call can be chained after a constructor; the value is not checked here.
     */
    public QuerySplitterByDocuments docsInBatch(int docsPerBatch) {
        this.docsInBatch = docsPerBatch;
        return this;
    }

    @Override
    protected void splitAndProcessImpl(@NotNull Connection connection, @NotNull DocumentBatchProcessor batchProcessor) {
        // The table and column names are inserted into the SQL text as given, and all distinct ids
        // are loaded into memory before any batch runs.
        String idsQuery = String.format(
                "SELECT DISTINCT %s AS id \n" +
                        "  FROM %s                \n" +
                        ";                        \n",
                criteriaColumn, tableName
        );
        final List<Guid> allGuids = new ArrayList<>();
        new QueryBuilder(idsQuery)
                .executeQuery(connection, resultSet -> {
                    while (resultSet.next()) {
                        // Column 1 is the single id column selected by the query.
                        allGuids.add(DBUtil.getGuid(resultSet, 1, connection));
                    }
                });

        // With no rows, nothing is logged, committed or passed to the processor.
        if (!allGuids.isEmpty()) {
            // Consecutive sublists in query order, for example 7 ids with docsInBatch 3 give
            // batches of 3, 3 and 1, so 3 batches.
            List<List<Guid>> batches = Lists.partition(allGuids, docsInBatch);

            if (logProgress) {
                LOG.info.format("Processing table %s in batches in %s. Each batch includes rows of %d document(s). Total documents: %d, batches: %d",
                        updatedTableName,
                        committingBatch ? "its own transaction" : "single transaction",
                        docsInBatch, allGuids.size(), batches.size());
            }

            int batchesProcessed = 0, procentProcessed = 0;

            for (List<Guid> batch : batches) {
                batchProcessor.processBatch(batch);

                if (logProgress) {
                    batchesProcessed++;
                    // Integer percent, logged only when it rises. With 3 batches the percent goes
                    // 33, 66, 100 and each batch logs; with 300 batches only every third batch
                    // logs.
                    if (batchesProcessed * 100 / batches.size() > procentProcessed) {
                        procentProcessed = batchesProcessed * 100 / batches.size();
                        LOG.info.format("Processing table %s: %d of %d batches processed (%2d%% completed)", updatedTableName, batchesProcessed, batches.size(), procentProcessed);
                    }
                }

                if (committingBatch) {
                    // This runs after processBatch returns, so if a later batch throws, the
                    // batches already committed stay committed.
                    DBUtil.commit(connection);
                }
            }
            if (logProgress) {
                LOG.info.format("Processing table %s completed", updatedTableName);
            }
        }
    }

    @Override
    protected @NotNull RestoLogger getLogger() {
        return LOG;
    }
}
