/*
 * Base for processors that fill new or existing columns of one table described by a
 * ColumnsUpdater. The constructor copies the updater's script, annotation, columns, where clause
 * and partial flag into the inherited holder. update() then checks that the table exists and
 * registers the options in the script context. It tunes the fill factor on PostgreSQL, optimizes
 * the declared indexes and commits them when batches commit separately. Next it calls the
 * subclass's doUpdate, and last it applies each column's final nullability. Subclasses supply
 * doUpdate and getSqlQuery and build on createColumns and the argument helpers.
 */
package resto.db.upgrade.updaters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.splitters.CommittingBatchPropertyProvider;
import resto.db.upgrade.helpers.AcceleratedUpgradesHelper;
import resto.db.upgrade.helpers.AffectedIndexes;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.utils.log4j.RestoLogger;

public abstract class AbstractTableProcessor extends UpgradeInformationHolder implements CommittingBatchPropertyProvider {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    @NotNull
    protected final UpgradeOptions options;

    AbstractTableProcessor(@NotNull final ColumnsUpdater columnsUpdater, @NotNull final UpgradeOptions options) {
        super(
                columnsUpdater.upgradeScript,
                columnsUpdater.annotation,
                columnsUpdater.columnsToFill,
                columnsUpdater.whereDescription,
                columnsUpdater.partialUpgrade);
        this.options = options;
    }

    void update() throws Exception {
        String tableName = annotation.table();

        // A missing table is an error here, not something to create, because the columns to fill
        // belong to it.
        if (!DBUtil.tableExists(connection, tableName)) {
            throw RestoException.format(
                    "Table does not exist. Can not fill columns. Table: %s, columns: %s",
                    tableName,
                    getColumnNames());
        }

        // The context keeps these options under the table name, in a single-entry map from this
        // processor to its options.
        upgradeScript.getContext().getOptions().put(tableName, Collections.singletonMap(this, options));

        LOG.info.format("Updating table %s with %s...", tableName, options);

        if (DBUtil.isPostgreSQL(connection)) {
            AcceleratedUpgradesHelper.setMaxFillFactorForPostgres(connection, tableName, options.getMaxFillFactor());
        }

        // The returned AffectedIndexes is recorded in the shared context, so it outlives this
        // call.
        final AffectedIndexes affectedIndexes = AcceleratedUpgradesHelper.optimizeIndexes(connection, annotation, upgradeScript.getId(), options);
        upgradeScript.getContext().getAffectedIndexes().add(affectedIndexes);

        // Если индексы были изменены и коммиты идут по батчам,
        if (!affectedIndexes.isEmpty() && shouldCommitEachBatch(tableName)) {
            // то фиксируем изменения индексов до заполнения колонок
            DBUtil.commit(connection);
        }

        // Runs only after any index changes have been committed, when batch commits are on.
        doUpdate();

        // Changes a column only if it has both a target type and a target nullability, and that
        // nullability differs from the state before the upgrade. For example, a new column
        // (wasNullable true) marked not-null is created nullable by createColumns, filled, and
        // only here turned NOT NULL.
        columnsToFill.stream()
                .filter(column -> column.isNullable() != null && column.getType() != null)
                .filter(column -> !column.wasNullable().equals(column.isNullable()))
                .forEach(column -> DBUtil.createOrAlterColumn(connection, tableName, column.getName(), column.getType(), column.isNullable()));
    }

    protected abstract void doUpdate();

    @NotNull
    protected abstract String getSqlQuery();

    /**
     * Creates every column that did not exist before, or every column when temporary is true.
     * wasExistedBefore unboxes the value set by checkExistenceAndNullability, so that must run
     * first; otherwise the unboxing throws NullPointerException.
     */
    protected void createColumns(@NotNull String tableName, boolean temporary) {
        //если какая-то колонка уже существует, игнорируем ее
        for (ColumnDescription columnToFill : columnsToFill) {
            if (!columnToFill.wasExistedBefore() || temporary) {
                // Type and nullability are both required, even though the column is always created
                // nullable at this point.
                if (columnToFill.getType() == null || columnToFill.isNullable() == null) {
                    throw RestoException.format(
                            "Cannot create column since column type does not provided. Table %s, column: %s",
                            tableName,
                            columnToFill.getName());
                }
                // Создаем все колонки nullable.
                // Если колонка должна быть not null, nullability меняется в конце update()
                DBUtil.createOrAlterColumn(connection, tableName, columnToFill.getName(), columnToFill.getType(), true);
            }
        }
    }

    protected void logSqlQuery() {
        LOG.info.format("The following SQL-query will be executed to fill %s table's columns %s:%n%s",
                annotation.table(),
                getColumnNames(),
                getSqlQuery());
    }

    @NotNull
    protected List<String> getColumnNames() {
        return columnsToFill.stream().map(ColumnDescription::getName).collect(Collectors.toList());
    }

    @NotNull
    protected List<Object> getArgsForColumns() {
        // Flattens the bind arguments in columnsToFill order, with each column's own arguments
        // kept in sequence.
        return columnsToFill.stream().flatMap(columnDescription -> Arrays.stream(columnDescription.getArgs())).collect(Collectors.toList());
    }

    @NotNull
    protected List<Object> getArgsForWhereClause() {
        // With no where description the result is an empty, modifiable list, never null.
        return whereDescription != null ? Arrays.asList(whereDescription.getArgs()) : new ArrayList<>();
    }

    @Override
    public boolean shouldCommitEachBatch(@NotNull String tableName) {
        // Batches commit one by one unless the options ask for a single transaction. The table
        // name is not used.
        return !options.isSingleTransaction();
    }
}
