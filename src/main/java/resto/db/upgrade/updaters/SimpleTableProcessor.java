/*
 * Recalculates the columns with one UPDATE over the whole table, narrowed only by the optional
 * where description. doUpdate logs the statement, adds the columns, then executes it once on the
 * shared connection.
 */
package resto.db.upgrade.updaters;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.QueryBuilder;
import resto.db.upgrade.properties.UpgradeOptions;

/**
 * Table processor, which just recalculates all rows in table.
 */
public class SimpleTableProcessor extends AbstractTableProcessor {


    SimpleTableProcessor(@NotNull ColumnsUpdater columnsUpdater, @NotNull UpgradeOptions options) {
        super(columnsUpdater, options);
        // Construction fails with a RestoException naming the concrete class unless the options
        // request single-transaction mode.
        if (!options.isSingleTransaction()) {
            throw RestoException.format("%s can be run in the single transaction mode only",
                this.getClass().getSimpleName());
        }
    }

    @Override
    protected void doUpdate() {
        logSqlQuery();
        createColumns(annotation.table(), false);
        // Arguments follow placeholder order: the SET value clause arguments come first, then the
        // where clause arguments, which is why the column list is seeded before the where list is
        // appended.
        List<Object> uberArgs = new ArrayList<>(getArgsForColumns());
        uberArgs.addAll(getArgsForWhereClause());
        new QueryBuilder(getSqlQuery(), uberArgs.toArray()).execute(connection);
    }

    @Override @NotNull
    protected String getSqlQuery() {
        return String.format("UPDATE %s   \n" +
                                "   SET %s   \n" +
                                "%s",
                annotation.table(),
                columnsToFill.stream()
                        .map(column -> String.format("%s = %s", column.getName(), column.getValueClause()))
                        .collect(Collectors.joining("\n     , ")),
                whereDescription != null ? String.format(" WHERE %s%n;", whereDescription.getWhereClause()) :";"
        );
    }
}
