/*
 * Fills new columns by copying the table into a scratch table that already holds the computed
 * values, then emptying the original and reloading it from that copy. doUpdate fixes the order:
 * drop any old scratch table, create it like the main table, add the new columns, copy rows month
 * by month with the value clauses appended, index the date column, truncate the main table, add
 * the columns there, and copy everything back month by month. The scratch table is dropped
 * whatever the outcome.
 */
package resto.db.upgrade.updaters;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.utils.log4j.RestoLogger;

/**
 * Processor, which uses temporary table for incremental filling of new columns and then refills main table from it
 */
public class TempTableTableProcessor extends SplittingByDateTableProcessor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    TempTableTableProcessor(@NotNull ColumnsUpdater columnsUpdater, @NotNull UpgradeOptions options) {
        super(columnsUpdater, options);
        // All columns must be new, the upgrade must cover the whole table and single-transaction
        // mode is required; any breach throws a RestoException naming the class.
        if (columnsToFill.stream().anyMatch(ColumnDescription::wasExistedBefore)) {
            throw RestoException.format("%s is applicable only for filling new columns",
                    this.getClass().getSimpleName());
        }
        if (partialUpgrade) {
            throw RestoException.format("%s is not applicable for partial updates",
                    this.getClass().getSimpleName());
        }
        if (!options.isSingleTransaction()) {
            throw RestoException.format("%s can be run in the single transaction mode only",
                this.getClass().getSimpleName());
        }

    }

    @NotNull
    private String getTempTableName() {
        // For example, table "orders" gives "orders_TempTableTableProcessor".
        return String.format("%s_%s", annotation.table(), this.getClass().getSimpleName());
    }

    @Override
    protected void doUpdate() {
        try {
            // Clears a scratch table left under the same name before it is recreated.
            DBUtil.dropTableIfExists(connection, getTempTableName());
            DBUtil.createTableLike(connection, annotation.table(), getTempTableName());
            createColumns(getTempTableName(), true);
            fillTempTable();
            // Built after the copy; this index on the scratch table's date column serves the
            // monthly range reads in fillMainTable.
            DBUtil.execute(connection, String.format("CREATE INDEX %s_%s ON %s(%s);", getTempTableName(),
                    annotation.dateColumn(), getTempTableName(), annotation.dateColumn()));
            DBUtil.truncateTable(connection, annotation.table());
            // Columns are added to the main table only after it has been emptied.
            createColumns(annotation.table(), false);
            fillMainTable();
        } finally {
            // Runs whether the steps succeed or throw, so no scratch table remains once doUpdate
            // ends.
            DBUtil.dropTableIfExists(connection, getTempTableName());
        }
    }

    /**
     * Extract all data to temp table splitting by months
     */
    private void fillTempTable() {
        LOG.info.format("The following SQL-query will be executed to fill temp table:%n%s", getTempSqlQuery());
        new QuerySplitterByMonths(annotation.table(), annotation.dateColumn(), getTempTableName(), t -> true).
                splitAndProcess(connection, (PeriodBatchProcessor) (dateFromInclusive, dateToExclusive) -> {
                    // Only the value clause arguments and the two period bounds are bound, which
                    // matches the placeholders of getTempSqlQuery; where arguments are never used
                    // here.
                    List<Object> uberArgs = new ArrayList<>(getArgsForColumns());
                    uberArgs.add(dateFromInclusive);
                    uberArgs.add(dateToExclusive);
                    new QueryBuilder(getTempSqlQuery(), uberArgs.toArray()).execute(connection);
                });
    }

    @NotNull
    protected String getTempSqlQuery() {
        // The INSERT names no target columns, so values land by position. First come all main
        // table columns from SELECT *, then the value clauses in columnsToFill order, and this
        // must match the scratch table's column order. Each run reads one half-open date period
        // and inserts it ordered by the date column.
        return String.format("INSERT INTO %s            \n" +
                                "SELECT *                  \n" +
                                "     , %s                 \n" +
                                "  FROM %s                 \n" +
                                " WHERE ? <= %s AND %s < ? \n" +
                                " ORDER BY %s              \n" +
                                ";                         \n",
                getTempTableName(),
                columnsToFill.stream().map(ColumnDescription::getValueClause).collect(Collectors.joining("\n     , ")),
                annotation.table(),
                annotation.dateColumn(), annotation.dateColumn(),
                annotation.dateColumn());
    }

    private void fillMainTable() {
        logSqlQuery();
        new QuerySplitterByMonths(getTempTableName(), annotation.dateColumn(), annotation.table(), this).
                splitAndProcess(connection, (PeriodBatchProcessor) (dateFromInclusive, dateToExclusive) -> {
                    // The copy-back query has only the two period placeholders, so no column or
                    // where arguments are bound.
                    List<Object> uberArgs = new ArrayList<>();
                    uberArgs.add(dateFromInclusive);
                    uberArgs.add(dateToExclusive);
                    new QueryBuilder(getSqlQuery(), uberArgs.toArray()).execute(connection);
                });
    }

    @Override @NotNull
    protected String getSqlQuery() {
        return String.format("INSERT INTO %s            \n" +
                                "SELECT *                  \n" +
                                "  FROM %s                 \n" +
                                " WHERE ? <= %s AND %s < ? \n" +
                                " ORDER BY %s              \n" +
                                ";                         \n",
                annotation.table(),
                getTempTableName(),
                annotation.dateColumn(), annotation.dateColumn(),
                annotation.dateColumn());
    }
}
