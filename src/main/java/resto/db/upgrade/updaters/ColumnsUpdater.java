/*
 * Builds, through a chain of step objects, a description of columns to add to one table and the
 * SQL that fills them, then hands it to a table processor. updateTable() picks the table's
 * AcceleratedUpgrade annotation, and each column() call appends a ColumnDescription to the shared
 * columnsToFill list. The nullability, type and fillWith steps always edit the last entry of that
 * list. A where step or shortcut sets whereDescription and yields a Runner, which picks upgrade
 * options, may swap the algorithm and instantiates the processor class the options name. Each step
 * type offers only the calls allowed next, so the annotation is set before any column exists and
 * every column has a value clause before a Runner exists.
 */
package resto.db.upgrade.updaters;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.properties.ColumnsUpdaterAlgorithm;
import resto.db.upgrade.properties.RestoUpgradeProperties;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.utils.log4j.RestoLogger;

/**
 * Fluent helper that adds and fills columns in big tables.<br/>
 * The updated table must be declared in an {@link AcceleratedUpgrade} annotation of the upgrade script. The update
 * algorithm is taken from the upgrade options (see {@link resto.db.upgrade.properties.RestoUpgradeProperties}) and
 * may be adjusted by {@link Runner#run()}.
 */
public class ColumnsUpdater extends UpgradeInformationHolder {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Passes a fresh mutable list, which column() later appends to, so descriptions are never
     * shared between updaters.
     */
    public ColumnsUpdater(@NotNull UpgradeScript upgradeScript) {
        super(requireUpgradeScript(upgradeScript), null, new ArrayList<>(), null, false);
    }

    /**
     * Static so the null check can run inside the super(...) argument list, since no statement may
     * precede super(); a null script fails here with IllegalArgumentException.
     */
    private static UpgradeScript requireUpgradeScript(UpgradeScript upgradeScript) {
        if (upgradeScript == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'upgradeScript' of " +
                    "resto/db/upgrade/updaters/ColumnsUpdater.<init> must not be null");
        }
        return upgradeScript;
    }

    /**
     * Sets updated table. Fails if the script has no {@link AcceleratedUpgrade} annotation with columns updater
     * enabled for this table.
     */
    public ApiNavigatorStepOne updateTable(@NotNull String tableName) {
        if (tableName == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'tableName' of " +
                    "resto/db/upgrade/updaters/ColumnsUpdater.updateTable must not be null");
        }
        // getAnnotationsByType returns every AcceleratedUpgrade on the script class, so one script
        // can declare several tables. The first one whose table matches case-insensitively and has
        // columnsUpdater enabled wins, e.g. updateTable("orders") matches table = "ORDERS". No
        // match throws a RestoException naming the script id and table before any column is
        // described.
        annotation = Arrays.stream(upgradeScript.getClass().getAnnotationsByType(AcceleratedUpgrade.class))
                .filter(annotation -> tableName.equalsIgnoreCase(annotation.table()))
                .filter(AcceleratedUpgrade::columnsUpdater)
                .findFirst()
                .orElseThrow(() -> RestoException.format("Upgrade script uses %s, but @%s annotation is not provided " +
                        "for updated table. Script id: %s, table: %s", ColumnsUpdater.class.getSimpleName(),
                        AcceleratedUpgrade.class.getSimpleName(), upgradeScript.getId(), tableName));
        return new ApiNavigatorStepOne();
    }

    private ApiNavigatorStepTwo columnImpl(@NotNull String columnName) {
        if (columnName == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'columnName' of " +
                    "resto/db/upgrade/updaters/ColumnsUpdater.columnImpl must not be null");
        }
        // annotation.table() is already set here, because ApiNavigatorStepOne is handed out only
        // by updateTable(). The description is appended first and becomes the current column that
        // later steps edit through the last list index.
        ColumnDescription columnDescription = new ColumnDescription(annotation.table());
        columnsToFill.add(columnDescription);
        columnDescription.setName(columnName);
        return new ApiNavigatorStepTwo();
    }

    private ApiNavigatorStepFive fillWithImpl(@Language("SQL") @NotNull String valueClause,
            @NotNull Object... args) {
        if (valueClause == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'valueClause' of " +
                    "resto/db/upgrade/updaters/ColumnsUpdater.fillWithImpl must not be null");
        }
        if (args == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'args' of " +
                    "resto/db/upgrade/updaters/ColumnsUpdater.fillWithImpl must not be null");
        }
        // All three calls act on the last list entry, which is the column opened by the most
        // recent column() call. The existence and nullability check queries the connection while
        // the chain is being built, before any Runner exists.
        columnsToFill.get(columnsToFill.size() - 1).setValueClause(valueClause);
        columnsToFill.get(columnsToFill.size() - 1).setArgs(args);
        columnsToFill.get(columnsToFill.size() - 1).checkExistenceAndNullability(connection);
        return new ApiNavigatorStepFive();
    }

    /**
     * Returned only by updateTable(); its single call opens the first column.
     */
    public class ApiNavigatorStepOne implements ColumnName {
        private ApiNavigatorStepOne() {}

        @Override
        public ApiNavigatorStepTwo column(@NotNull String columnName) {
            if (columnName == null) {
                throw new IllegalArgumentException("Argument for @NotNull parameter 'columnName' of " +
                        "resto/db/upgrade/updaters/ColumnsUpdater$ApiNavigatorStepOne.column must not be null");
            }
            return columnImpl(columnName);
        }
    }

    /**
     * The current column is named but has no value yet. The chain can go straight to fillWith, or
     * it can first set nullability, which then forces an explicit type.
     */
    public class ApiNavigatorStepTwo implements ColumnFillWith {
        private ApiNavigatorStepTwo() {}

        /**
         * Marks the current column as nullable.
         */
        public ApiNavigatorStepThree makeNullable() {
            return changeNullabilityImpl(true);
        }

        /**
         * Marks the current column as NOT NULL.
         */
        public ApiNavigatorStepThree makeNotNull() {
            return changeNullabilityImpl(false);
        }

        /**
         * Changes only the column most recently added by column(); earlier columns keep their
         * settings.
         */
        private ApiNavigatorStepThree changeNullabilityImpl(boolean nullable) {
            columnsToFill.get(columnsToFill.size() - 1).setNullable(nullable);
            return new ApiNavigatorStepThree();
        }

        @Override
        public ApiNavigatorStepFive fillWith(@NotNull @Language("SQL") String valueClause, @NotNull Object... args) {
            if (valueClause == null) {
                throw new IllegalArgumentException("Argument for @NotNull parameter 'valueClause' of " +
                        "resto/db/upgrade/updaters/ColumnsUpdater$ApiNavigatorStepTwo.fillWith must not be null");
            }
            if (args == null) {
                throw new IllegalArgumentException("Argument for @NotNull parameter 'args' of " +
                        "resto/db/upgrade/updaters/ColumnsUpdater$ApiNavigatorStepTwo.fillWith must not be null");
            }
            return fillWithImpl(valueClause, args);
        }
    }

    /**
     * Reached only after makeNullable() or makeNotNull(). The only way on is setType(), so a
     * nullability change always comes with an explicit type.
     */
    public class ApiNavigatorStepThree {
        private ApiNavigatorStepThree() {}

        /**
         * Explicitly sets the type of the current column.
         */
        public ApiNavigatorStepFour setType(@NotNull String type) {
            if (type == null) {
                throw new IllegalArgumentException("Argument for @NotNull parameter 'type' of " +
                        "resto/db/upgrade/updaters/ColumnsUpdater$ApiNavigatorStepThree.setType must not be null");
            }
            columnsToFill.get(columnsToFill.size() - 1).setType(type);
            return new ApiNavigatorStepFour();
        }
    }

    /**
     * Same fillWith path as ApiNavigatorStepTwo, reached after setType().
     */
    public class ApiNavigatorStepFour implements ColumnFillWith {
        private ApiNavigatorStepFour() {}

        @Override
        public ApiNavigatorStepFive fillWith(@NotNull @Language("SQL") String valueClause, @NotNull Object... args) {
            if (valueClause == null) {
                throw new IllegalArgumentException("Argument for @NotNull parameter 'valueClause' of " +
                        "resto/db/upgrade/updaters/ColumnsUpdater$ApiNavigatorStepFour.fillWith must not be null");
            }
            if (args == null) {
                throw new IllegalArgumentException("Argument for @NotNull parameter 'args' of " +
                        "resto/db/upgrade/updaters/ColumnsUpdater$ApiNavigatorStepFour.fillWith must not be null");
            }
            return fillWithImpl(valueClause, args);
        }
    }

    /**
     * The current column is complete. The chain either opens another column, going back to
     * ApiNavigatorStepTwo, or closes with a WHERE choice that returns the Runner, so no Runner
     * exists without some WHERE step.
     */
    public class ApiNavigatorStepFive implements ColumnName {
        private ApiNavigatorStepFive() {}

        /**
         * Fills only rows that satisfy given WHERE-clause. Marks the upgrade as partial.
         */
        public Runner where(@Language("SQL") @NotNull String whereClauseArg, @NotNull Object... args) {
            if (whereClauseArg == null) {
                throw new IllegalArgumentException("Argument for @NotNull parameter 'whereClauseArg' of " +
                        "resto/db/upgrade/updaters/ColumnsUpdater$ApiNavigatorStepFive.where must not be null");
            }
            if (args == null) {
                throw new IllegalArgumentException("Argument for @NotNull parameter 'args' of " +
                        "resto/db/upgrade/updaters/ColumnsUpdater$ApiNavigatorStepFive.where must not be null");
            }
            // Only this method sets partialUpgrade, which run() reads when deciding whether the
            // temp table algorithm may be kept. The args are stored with the clause in
            // WhereDescription for binding.
            partialUpgrade = true;
            whereDescription = new WhereDescription(whereClauseArg, args);
            return new Runner();
        }

        /**
         * Shortcut method. Uses WHERE-clause "column IS NULL" for the only filled column.
         */
        public Runner whereColumnIsNull() {
            // Iterables.getOnlyElement throws IllegalArgumentException when more than one column
            // was added, so this shortcut fits single-column chains; for column status the clause
            // is "status IS NULL". Unlike where(), it leaves partialUpgrade as it was and carries
            // no arguments.
            String whereClause = Iterables.getOnlyElement(columnsToFill).getName() + " IS NULL";
            whereDescription = new WhereDescription(whereClause);
            return new Runner();
        }

        /**
         * Shortcut method. Uses WHERE-clause "column IS NOT NULL" for the only filled column.
         */
        public Runner whereColumnIsNotNull() {
            // Same single-column rule as whereColumnIsNull(); for status it yields "status IS NOT
            // NULL", again without marking the upgrade partial.
            String whereClause = Iterables.getOnlyElement(columnsToFill).getName() + " IS NOT NULL";
            whereDescription = new WhereDescription(whereClause);
            return new Runner();
        }

        /**
         * Shortcut method. Updates rows where all filled columns are NULL.
         */
        public Runner whereAllColumnsAreNull() {
            // For columns a and b this gives "(a IS NULL AND b IS NULL)"; the parentheses keep the
            // clause grouped when a processor embeds it beside other conditions.
            String whereClause = columnsToFill.stream()
                    .map(column -> column.getName() + " IS NULL")
                    .collect(Collectors.joining(" AND ", "(", ")"));
            whereDescription = new WhereDescription(whereClause);
            return new Runner();
        }

        /**
         * Shortcut method. Updates rows where at least one filled column is NULL.
         */
        public Runner whereAnyColumnIsNull() {
            // For columns a and b this gives "(a IS NULL OR b IS NULL)". Here the parentheses
            // matter more: without them, the OR next to a date-range AND in a processor's query
            // would widen the filter.
            String whereClause = columnsToFill.stream()
                    .map(column -> column.getName() + " IS NULL")
                    .collect(Collectors.joining(" OR ", "(", ")"));
            whereDescription = new WhereDescription(whereClause);
            return new Runner();
        }

        @Override
        public ApiNavigatorStepTwo column(@NotNull String columnName) {
            if (columnName == null) {
                throw new IllegalArgumentException("Argument for @NotNull parameter 'columnName' of " +
                        "resto/db/upgrade/updaters/ColumnsUpdater$ApiNavigatorStepFive.column must not be null");
            }
            return columnImpl(columnName);
        }
    }

    /**
     * Shared by ApiNavigatorStepOne and ApiNavigatorStepFive so both offer column() with one
     * signature.
     */
    private interface ColumnName {
        ApiNavigatorStepTwo column(@NotNull String columnName);
    }

    /**
     * Shared by ApiNavigatorStepTwo and ApiNavigatorStepFour so both offer the same fillWith().
     */
    private interface ColumnFillWith {
        ApiNavigatorStepFive fillWith(@NotNull @Language("SQL") String valueClause, @NotNull Object... args);
    }

    /**
     * End of the chain; both run methods work on the state gathered by the steps.
     */
    public class Runner {
        private Runner() {}

        /**
         * Runs the update with explicitly given options. Unlike {@link Runner#run()}, the options are not adjusted.
         */
        public void run(@NotNull UpgradeOptions options) {
            if (options == null) {
                throw new IllegalArgumentException("Argument for @NotNull parameter 'options' of " +
                        "resto/db/upgrade/updaters/ColumnsUpdater$Runner.run must not be null");
            }
            // Options without a columns updater algorithm fail here with NullPointerException,
            // before any processor is created.
            Objects.requireNonNull(options.getColumnsUpdaterAlgorithm());
            try {
                // The processor class must declare a constructor taking (ColumnsUpdater,
                // UpgradeOptions), as MonthlyRowsPerPageTableProcessor does.
                // getDeclaredConstructor also finds a package-private constructor in this package.
                // Any failure in lookup, construction or update() is passed to
                // RestoException.rethrow.
                AbstractTableProcessor tableProcessor = options.getTableProcessorClass()
                        .getDeclaredConstructor(ColumnsUpdater.class, UpgradeOptions.class).newInstance(
                                ColumnsUpdater.this, options);
                tableProcessor.update();
            } catch (Exception e) {
                throw RestoException.rethrow(e);
            }
        }

        /**
         * Runs the update with options from the upgrade properties. The algorithm is switched (with a warning) when
         * the table has no date column but the algorithm requires it, or when the temp table algorithm is chosen for a
         * partial upgrade or for already existing columns.
         */
        public void run() {
            // existingColumns holds the names of columns for which wasExistedBefore() is true.
            // Together with partialUpgrade, it decides whether the temp table algorithm may be
            // kept.
            boolean isPostgres = DBUtil.isPostgreSQL(connection);
            List<String> existingColumns = columnsToFill.stream()
                    .filter(ColumnDescription::wasExistedBefore)
                    .map(ColumnDescription::getName)
                    .collect(Collectors.toList());
            UpgradeOptions options = RestoServiceLocator.get(RestoUpgradeProperties.class).getUpgradeOptions(
                    upgradeScript.getId(), annotation.table(), isPostgres, true);
            Objects.requireNonNull(options.getColumnsUpdaterAlgorithm());
            // This branch takes precedence, so when it fires the temp table check below is
            // skipped. The separately looked-up options are forced to FILL_COLUMNS_AT_ONCE in a
            // single transaction.
            if (annotation.dateColumn().isEmpty() && options.isDateColumnRequired()) {
                UpgradeOptions newOptions = RestoServiceLocator.get(RestoUpgradeProperties.class).getUpgradeOptions(
                        upgradeScript.getId(), annotation.table(), isPostgres, false);
                newOptions.setColumnsUpdaterAlgorithm(ColumnsUpdaterAlgorithm.FILL_COLUMNS_AT_ONCE);
                newOptions.setSingleTransaction(true);
                LOG.warn.format("%s algorithm requires date column, but it is not provided in @%s annotation." +
                                "%nUpgrade options changed from %s to %s",
                        options.getColumnsUpdaterAlgorithm(), AcceleratedUpgrade.class.getSimpleName(), options,
                        newOptions);
                options = newOptions;
            } else if (options.getColumnsUpdaterAlgorithm() == ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE &&
                    (partialUpgrade || !existingColumns.isEmpty())) {
                // Cloning keeps the original options intact, so the warning can print both
                // versions. On PostgreSQL with an id column, the rows-per-page algorithm is chosen
                // in multi-transaction mode, which matches what MonthlyRowsPerPageTableProcessor
                // checks; otherwise the per-month algorithm is used.
                UpgradeOptions newOptions = options.clone();
                if (isPostgres && !annotation.idColumn().isEmpty()) {
                    newOptions.setColumnsUpdaterAlgorithm(ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE);
                    newOptions.setSingleTransaction(false);
                    // The max fill factor is only lowered to the configured default, never raised;
                    // with a default of 90, an option of 100 becomes 90 and 80 stays 80.
                    int defaultMaxFillFactor = RestoServiceLocator.get(RestoUpgradeProperties.class)
                            .getDbUpgradeOptionsFillColumnsRowsPerPageDefaultMaxFillFactor();
                    if (newOptions.getMaxFillFactor() > defaultMaxFillFactor) {
                        newOptions.setMaxFillFactor(defaultMaxFillFactor);
                    }
                } else {
                    newOptions.setColumnsUpdaterAlgorithm(ColumnsUpdaterAlgorithm.FILL_COLUMNS_PER_MONTH);
                }
                // Builds the reason text for the warning, e.g. "where clause: 'x > 0', existing
                // columns: [a, b]". The where clause is listed only when partialUpgrade is set, so
                // a shortcut clause never appears here.
                StringBuilder errorsDescription = new StringBuilder();
                if (whereDescription != null && partialUpgrade) {
                    errorsDescription.append("where clause: ")
                            .append(StringUtils.quote(whereDescription.getWhereClause()));
                }
                if (!existingColumns.isEmpty()) {
                    if (errorsDescription.length() > 0) {
                        errorsDescription.append(", ");
                    }
                    errorsDescription.append("existing columns: ").append(existingColumns);
                }
                LOG.warn.format("%s algorithm is applicable only for tables without columns to be filled and without " +
                        "any extra WHERE clauses: %s%nUpgrade options changed from %s to %s",
                        ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE, errorsDescription, options, newOptions);
                options = newOptions;
            }
            // Both branches only swap the options object; the processor is built and run through
            // run(UpgradeOptions) in every case.
            run(options);
        }
    }
}
