/*
 * Runs the column update as a series of UPDATE statements, one per month of the table's date
 * column, rather than one statement over the whole table. doUpdate logs the SQL and adds the
 * columns. It then lets QuerySplitterByMonths drive a callback that binds each period's bounds
 * into the same query text from getSqlQuery.
 */
package resto.db.upgrade.updaters;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.db.QueryBuilder;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.properties.UpgradeOptions;

/**
 * Updates all rows in the table, but the update statement is split by months.
 */
public class MonthlyTableProcessor extends SplittingByDateTableProcessor {

    MonthlyTableProcessor(@NotNull ColumnsUpdater columnsUpdater, @NotNull UpgradeOptions options) {
        super(columnsUpdater, options);
    }

    @Override
    protected void doUpdate() {
        logSqlQuery();
        createColumns(annotation.table(), false);
        new QuerySplitterByMonths(annotation.table(), annotation.dateColumn(), this).
                splitAndProcess(connection, (PeriodBatchProcessor) (dateFromInclusive, dateToExclusive) -> {
                    // Argument order must follow the placeholder order in getSqlQuery: first the
                    // SET value clause arguments, then the inclusive start and exclusive end of
                    // the period, then the extra where arguments. A new list is built for each
                    // period, so no binding carries over from one month to the next.
                    List<Object> uberArgs = new ArrayList<>(getArgsForColumns());
                    uberArgs.add(dateFromInclusive);
                    uberArgs.add(dateToExclusive);
                    uberArgs.addAll(getArgsForWhereClause());
                    new QueryBuilder(getSqlQuery(), uberArgs.toArray()).execute(connection);
                });
    }

    @Override @NotNull
    protected String getSqlQuery() {
        // The extra condition is wrapped in parentheses after AND, so an OR inside it cannot widen
        // the update beyond the month range. Without a where description the statement just ends
        // with a semicolon.
        return String.format("UPDATE %s                 \n" +
                                "   SET %s                 \n" +
                                " WHERE ? <= %s AND %s < ? \n" +
                                "%s",
                annotation.table(),
                columnsToFill.stream()
                        .map(column -> String.format("%s = %s", column.getName(), column.getValueClause()))
                        .collect(Collectors.joining("\n     , ")),
                annotation.dateColumn(),
                annotation.dateColumn(),
                whereDescription != null ? String.format("   AND (%s)%n;", whereDescription.getWhereClause()) :";"
        );
    }
}
