/*
 * Splits work on a table into calendar-month slices of a date column. One query finds the column's
 * earliest and latest dates, and these are widened to whole months. The batch processor is then
 * called once per month, in ascending order, with a half-open range. When committingBatch is set,
 * each month is committed on the shared connection right after its batch; otherwise all months
 * stay in the caller's transaction.
 */
package resto.db.splitters;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Appender;
import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public final class QuerySplitterByMonths extends AbstractQuerySplitter<PeriodBatchProcessor> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public QuerySplitterByMonths(@NotNull String tableName,
                                 @NotNull String criteriaColumn,
                                 @NotNull CommittingBatchPropertyProvider committingBatchPropertyProvider) {
        this(tableName, criteriaColumn, tableName, committingBatchPropertyProvider);
    }

    public QuerySplitterByMonths(@NotNull String tableName,
                                 @NotNull String criteriaColumn,
                                 @NotNull String updatedTableName,
                                 @NotNull CommittingBatchPropertyProvider committingBatchPropertyProvider) {
        // Passes no appender; whether each month commits on its own is asked of the provider once,
        // for the updated table's name.
        super(tableName, criteriaColumn, updatedTableName, null, committingBatchPropertyProvider.shouldCommitEachBatch(updatedTableName));
    }

    public QuerySplitterByMonths(@NotNull String tableName,
                                 @NotNull String criteriaColumn,
                                 @NotNull Appender appender,
                                 @NotNull CommittingBatchPropertyProvider committingBatchPropertyProvider) {
        this(tableName, criteriaColumn, tableName, appender, committingBatchPropertyProvider);
    }

    public QuerySplitterByMonths(@NotNull String tableName,
                                 @NotNull String criteriaColumn,
                                 @NotNull String updatedTableName,
                                 @NotNull Appender appender,
                                 @NotNull CommittingBatchPropertyProvider committingBatchPropertyProvider) {
        super(tableName, criteriaColumn, updatedTableName, appender, committingBatchPropertyProvider.shouldCommitEachBatch(updatedTableName));
    }

    @Override
    protected void splitAndProcessImpl(@NotNull Connection connection, @NotNull PeriodBatchProcessor batchProcessor) {
        // Column and table names are formatted straight into the SQL text, so both must be valid
        // SQL identifiers.
        final String datesQuery =
                "SELECT MIN(%s) AS dateMin  \n" +
                "     , MAX(%s) AS dateMax  \n" +
                "  FROM %s                  \n" +
                ";                          \n";

        // These are AtomicReference because the result-set lambda can only capture effectively
        // final locals; dateFrom later doubles as the loop cursor.
        AtomicReference<LocalDate> dateFrom = new AtomicReference<>();
        AtomicReference<LocalDate> dateTo = new AtomicReference<>();
        new QueryBuilder(String.format(datesQuery, criteriaColumn, criteriaColumn, tableName)).executeQuery(connection, rst -> {
            // An empty table, or one whose values are all NULL, yields NULL aggregates; both
            // references then stay null and no batch runs.
            if (rst.next() && rst.getDate("dateMin") != null && rst.getDate("dateMax") != null) {
                dateFrom.set(rst.getDate("dateMin").toLocalDate().withDayOfMonth(1));
                // The upper bound is the first day of the month after the maximum, which makes it
                // exclusive. A minimum on the 15th of month M and a maximum on the 2nd of month
                // M+2 give the 1st of M to the 1st of M+3, which is three batches.
                dateTo.set(rst.getDate("dateMax").toLocalDate().withDayOfMonth(1).plusMonths(1));
            }
        });

        if (dateFrom.get() != null) {
            int totalMonths = DateUtils.getMonthsBetween(dateFrom.get(), dateTo.get());
            if (logProgress) {
                LOG.info.format("Processing table %s: each one of %d months from %s to %s in %s",
                        updatedTableName,
                        totalMonths,
                        dateFrom.get(),
                        dateTo.get(),
                        committingBatch ? "its own transaction" : "single transaction");
            }

            int monthsProcessed = 0;
            while (dateFrom.get().isBefore(dateTo.get())) {
                if (logProgress) {
                    // The counter advances only while logging and is read before it is
                    // incremented, so three months log 0%, 33% and 66%.
                    LOG.info.format("Processing table %s in interval: %s..%s (%2d%% completed)",
                            updatedTableName,
                            dateFrom.get(),
                            dateFrom.get().plusMonths(1),
                            monthsProcessed++ * 100 / totalMonths);
                }
                // Each call covers [start, start + 1 month). Its end equals the next iteration's
                // start, so consecutive batches neither overlap nor leave gaps.
                batchProcessor.processBatch(dateFrom.get(), dateFrom.get().plusMonths(1));
                if (committingBatch) {
                    DBUtil.commit(connection);
                }
                dateFrom.set(dateFrom.get().plusMonths(1));
            }
            if (logProgress) {
                LOG.info.format("Processing table %s completed", updatedTableName);
            }
        }
    }

    @Override
    @NotNull
    protected RestoLogger getLogger() {
        return LOG;
    }
}
