/*
 * Fills the columns described by a ColumnsUpdater on PostgreSQL, one month of the annotation's
 * date column at a time. Each statement updates at most a fixed number of rows per heap page, and
 * every statement that changed rows is committed. The constructor rejects unsupported setups.
 * doUpdate() creates the columns, sizes the per-page limit from table statistics and the fill
 * factor, and lets QuerySplitterByMonths call back once per month range. For each range the same
 * UPDATE from getSqlQuery() is repeated until it changes nothing, so the loop ends only once the
 * WHERE clause no longer matches rows in that range.
 */
package resto.db.upgrade.updaters;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.IndexesHelper;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.utils.log4j.RestoLogger;

/**
 * Fills columns month by month. For each month the update is repeated, limiting the number of updated rows on each
 * data page, and every pass that updated rows is committed immediately.
 *
 * <p>Supported for PostgreSQL only, in multi transactions mode, and requires id column in the
 * {@link AcceleratedUpgrade} annotation.</p>
 */
public class MonthlyRowsPerPageTableProcessor extends SplittingByDateTableProcessor {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Runs after super(), so connection and annotation are available to check. An unsupported
     * database, single-transaction options or a missing id column all throw before any column is
     * created.
     */
    MonthlyRowsPerPageTableProcessor(@NotNull ColumnsUpdater columnsUpdater, @NotNull UpgradeOptions options) {
        super(requireColumnsUpdater(columnsUpdater), requireOptions(options));
        if (!DBUtil.isPostgreSQL(connection)) {
            throw RestoException.format("%s is not supported for MS SQL", getClass().getSimpleName());
        }
        if (options.isSingleTransaction()) {
            throw RestoException.format("%s can be run in the multi transactions mode only",
                    getClass().getSimpleName());
        }
        if (annotation.idColumn().isEmpty()) {
            throw RestoException.format("%s cannot be used. Id column name is not provided in @%s annotation.",
                    getClass().getSimpleName(), AcceleratedUpgrade.class.getSimpleName());
        }
    }

    /**
     * Static so the check can run inside the super(...) argument list, before the superclass
     * constructor.
     */
    private static ColumnsUpdater requireColumnsUpdater(ColumnsUpdater columnsUpdater) {
        if (columnsUpdater == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'columnsUpdater' of " +
                    "resto/db/upgrade/updaters/MonthlyRowsPerPageTableProcessor.<init> must not be null");
        }
        return columnsUpdater;
    }

    private static UpgradeOptions requireOptions(UpgradeOptions options) {
        if (options == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'options' of " +
                    "resto/db/upgrade/updaters/MonthlyRowsPerPageTableProcessor.<init> must not be null");
        }
        return options;
    }

    @Override
    protected void doUpdate() {
        logSqlQuery();
        createColumns(annotation.table(), false);
        // Computed once before splitting, so every month range uses the same per-page limit.
        long maxNumberOfRowsToBeUpdatedOnPage = calculateMaxNumberOfRowsToBeUpdatedOnPage();
        LOG.info.format("Number of rows to be updated on each page in one transaction: %s",
                maxNumberOfRowsToBeUpdatedOnPage);
        new QuerySplitterByMonths(annotation.table(), annotation.dateColumn(), this)
                .splitAndProcess(connection, (dateFromInclusive, dateToExclusive) -> {
                    // The argument order follows the placeholders in getSqlQuery(): the two month
                    // bounds, then the WHERE clause arguments, then the value clause arguments of
                    // the SET list, and last the per-page row limit.
                    List<Object> sqlArgs = new ArrayList<>();
                    sqlArgs.add(dateFromInclusive);
                    sqlArgs.add(dateToExclusive);
                    sqlArgs.addAll(getArgsForWhereClause());
                    sqlArgs.addAll(getArgsForColumns());
                    sqlArgs.add(maxNumberOfRowsToBeUpdatedOnPage);
                    // Each pass is committed at once, so a failure loses at most the current pass.
                    // The month ends only when a pass changes no rows.
                    while (new QueryBuilder(getSqlQuery(), sqlArgs.toArray()).executeUpdate(connection) > 0) {
                        DBUtil.commit(connection);
                    }
                });
    }

    /**
     * Turns table statistics into a per-page limit. Example: 1,000,000 rows in 80,000,000 bytes
     * give 80 bytes per row and 8192 / 80 = 102 rows per 8192-byte page. With fill factor 90, the
     * free share is 102 * 10 / 90 = 11 rows, and 11 / 1.5 gives 7.
     */
    private long calculateMaxNumberOfRowsToBeUpdatedOnPage() {
        @Language("PostgreSQL")
        String sizeQuery = "SELECT c.reltuples::bigint AS rows_count                                                                     \n" +
                "     , pg_relation_size(quote_ident(t.schemaname)::text || '.' || quote_ident(t.tablename)::text) table_size \n" +
                "  FROM pg_tables t                                                                                           \n" +
                "  JOIN pg_class c ON t.tablename = c.relname                                                                 \n" +
                " WHERE t.tablename = ?                                                                                       \n";
        AtomicLong rowsCount = new AtomicLong(0);
        AtomicLong tableSize = new AtomicLong(0);
        // reltuples is PostgreSQL's row estimate, not an exact count. The name goes through
        // DBUtil.toSafeCase before matching pg_tables.tablename, and when no row is found both
        // values stay 0 and the method returns 1.
        new QueryBuilder(sizeQuery, DBUtil.toSafeCase(annotation.table())).executeQuery(connection, rs -> {
            if (rs.next()) {
                rowsCount.set(rs.getLong("rows_count"));
                tableSize.set(rs.getLong("table_size"));
            }
        });
        if (rowsCount.get() == 0 || tableSize.get() == 0) {
            return 1;
        }
        long bytesPerRow = tableSize.get() / rowsCount.get();
        // More rows than bytes gives 0 bytes per row; this also returns the minimal limit of 1.
        if (bytesPerRow == 0) {
            // avoid division by zero below
            return 1;
        }
        long rowsOnPage = 8192 / bytesPerRow;
        long fillFactor = IndexesHelper.getFillFactor(connection, annotation.table());
        // Multiplying before dividing keeps integer precision; fill factor 100 gives 0 free rows,
        // which the clamp below raises to 1.
        long freeRowsOnPage = rowsOnPage * (100 - fillFactor) / fillFactor;
        // use a value smaller than the estimated number of free rows on a page
        return Math.max(1, (long) (freeRowsOnPage / 1.5));
    }

    @Override
    protected @NotNull @Language("PostgreSQL") String getSqlQuery() {
        // The ctid text, such as (12,3), cast to point gives the page number in element 0.
        // ROW_NUMBER numbers matching rows within each page in no set order, and the UPDATE
        // touches only rows numbered up to the limit, so one statement changes at most that many
        // rows per page. The WHERE clause sits in parentheses so an OR inside it stays within the
        // date range. A missing whereDescription makes requireNonNull throw.
        @Language("PostgreSQL")
        String sql = String.format("WITH rows AS (                                                  \n" +
                        "SELECT id                                                       \n" +
                        "     , page_number                                              \n" +
                        "     , ROW_NUMBER() OVER (PARTITION BY page_number) row_number  \n" +
                        "  FROM (SELECT (ctid::text::point)[0]::bigint AS page_number    \n" +
                        "             , %s AS id                                         \n" +
                        "          FROM %s                                               \n" +
                        "         WHERE ? <= %s AND %s < ?                               \n" +
                        "           AND (%s)                                             \n" +
                        "        )t                                                      \n" +
                        ")                                                               \n" +
                        "UPDATE %s                                                       \n" +
                        "   SET %s                                                       \n" +
                        " WHERE EXISTS (SELECT *                                         \n" +
                        "                 FROM rows                                      \n" +
                        "                WHERE %s.%s = rows.id                           \n" +
                        "                  AND rows.row_number <= ?)                     \n" +
                        ";                                                               \n",
                annotation.idColumn(), annotation.table(),
                annotation.dateColumn(), annotation.dateColumn(),
                Objects.requireNonNull(whereDescription, "WHERE-clause must be specified for " +
                        "MonthlyRowsPerPageTableProcessor").getWhereClause(),
                annotation.table(),
                columnsToFill.stream().map(
                        column -> String.format("%s = %s", column.getName(), column.getValueClause()))
                        .collect(Collectors.joining("\n     , ")),
                annotation.table(), annotation.idColumn());
        if (sql == null) {
            throw new IllegalStateException("@NotNull method resto/db/upgrade/updaters/" +
                    "MonthlyRowsPerPageTableProcessor.getSqlQuery must not return null");
        }
        return sql;
    }
}
