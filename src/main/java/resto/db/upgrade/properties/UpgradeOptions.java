/*
 * Parses an array of upgrade option tokens from a property into an UpgradeOptions value, and
 * carries that value to the code that runs the upgrade. parseFromProperties starts from the
 * defaults. It records each recognised token in a set and collects unknown and repeated tokens. It
 * then checks groups of mutually exclusive options and applies database-specific limits before
 * setting the fields. The index setters keep dropClusteredIndexes true only while dropIndexes is
 * true. The chosen column-filling algorithm decides getTableProcessorClass and
 * isDateColumnRequired.
 */
package resto.db.upgrade.properties;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.upgrade.updaters.AbstractTableProcessor;

public class UpgradeOptions implements Cloneable {
    /**
     * matches() is applied to the whole upper-cased token, so "max_fillfactor(80)" becomes
     * "MAX_FILLFACTOR(80)" and group 1 is "80", while "MAX_FILLFACTOR(80) X" does not match.
     */
    private static final Pattern MAX_FILLFACTOR_PATTERN = Pattern.compile("MAX_FILLFACTOR\\((\\d+)\\)");

    /**
     * Набор доступных опций. Используется для разбора настроек и для вывода информации.
     */
    public interface Option {
        /**
         * Lists GeneralOption values first, then ColumnsUpdaterAlgorithm values. Parsing looks
         * tokens up in this list, so algorithm names are always recognised here even when column
         * updating is off; that case is rejected later.
         */
        static Option[] values() {
            List<Option> availableOptions = new ArrayList<>(Arrays.asList(GeneralOption.values()));
            availableOptions.addAll(Arrays.asList(ColumnsUpdaterAlgorithm.values()));
            return availableOptions.toArray(new Option[availableOptions.size()]);
        }

        /**
         * Builds the help text shown in the unsupported-option error, with one option per line.
         * MAX_FILLFACTOR is shown as "MAX_FILLFACTOR(<value from 10 to 100>)" because it is only
         * accepted in that form. Algorithm names are included only when columnsUpdater is true.
         */
        @NotNull
        static String getAvailableOptions(boolean columnsUpdater) {
            final List<Option> availableOptions = new ArrayList<>(Arrays.asList(GeneralOption.values()));
            if (columnsUpdater) {
                availableOptions.addAll(Arrays.asList(ColumnsUpdaterAlgorithm.values()));
            }
            @NotNull String result = availableOptions.stream()
                .map(o -> o == GeneralOption.MAX_FILLFACTOR ? String.format("%s(<value from 10 to 100>)", GeneralOption.MAX_FILLFACTOR) : o.toString())
                .collect(Collectors.joining("\n"));
            return result;
        }

        /**
         * Matched exactly against upper-cased tokens, so an option's name is also its spelling in
         * the property.
         */
        String name();
    }

    private enum GeneralOption implements Option {
        SINGLE_TRANSACTION, // FILL_COLUMNS_ROWS_PER_PAGE нельзя использовать с SINGLE_TRANSACTION
        MULTI_TRANSACTIONS,
        MAX_FILLFACTOR, // FILL_COLUMNS_ROWS_PER_PAGE, если не задан, то берется DbUpgradeOptionsFillColumnsRowsPerPageDefaultMaxFillFactor
        REMAIN_INDEXES,
        DROP_INDEXES,
        DROP_CLUSTER_INDEXES,
        RESTORE_INDEXES,
        DO_NOT_RESTORE_INDEXES;

        /**
         * Error messages and toString print these constants, so the text shown is the same token a
         * user writes in the property.
         */
        @Override
        public String toString() {
            return name();
        }
    }

    /**
     * The field defaults here are the same values that parseFromProperties falls back to when no
     * option of a group is given.
     */
    private boolean singleTransaction = true;

    private int maxFillFactor = 100;

    private boolean dropIndexes = false;

    private boolean dropClusteredIndexes = false;

    private boolean restoreIndexes = true;

    @Nullable
    private ColumnsUpdaterAlgorithm columnsUpdaterAlgorithm;

    /** Настройки по умолчанию */
    private UpgradeOptions() {
    }

    /**
     * Assigns every field as given without range or combination checks. dropIndexes and
     * dropClusteredIndexes are set directly, so the coupling kept by their setters is not applied
     * here.
     */
    public UpgradeOptions(boolean singleTransaction,
                          int maxFillFactor,
                          boolean dropIndexes,
                          boolean dropClusteredIndexes,
                          boolean restoreIndexes,
                          @Nullable ColumnsUpdaterAlgorithm columnsUpdaterAlgorithm) {
        this.singleTransaction = singleTransaction;
        this.maxFillFactor = maxFillFactor;
        this.dropIndexes = dropIndexes;
        this.dropClusteredIndexes = dropClusteredIndexes;
        this.restoreIndexes = restoreIndexes;
        this.columnsUpdaterAlgorithm = columnsUpdaterAlgorithm;
    }

    /**
     * Default settings (single transaction, fill factor 100, indexes kept and restored) with the
     * FILL_COLUMNS_AT_ONCE algorithm.
     */
    public static UpgradeOptions forSmallUpdatedNumberOfRows() {
        final UpgradeOptions options = new UpgradeOptions();
        options.columnsUpdaterAlgorithm = ColumnsUpdaterAlgorithm.FILL_COLUMNS_AT_ONCE;
        return options;
    }

    /**
     * Throws RestoException on the first problem, in this order: a bad or non-Postgres
     * MAX_FILLFACTOR while scanning, then unsupported tokens, then duplicates, then mutually
     * exclusive pairs and database limits. For example, "MAX_FILLFACTOR(50)" followed by
     * "MAX_FILLFACTOR(200)" fails on the range, not as a duplicate.
     */
    @NotNull
    public static UpgradeOptions parseFromProperties(@NotNull String[] optionsStr, @NotNull String propertyName, boolean isPostgres, boolean columnsUpdater) {
        final UpgradeOptions upgradeOptions = new UpgradeOptions();

        final Set<Option> selectedOptions = new HashSet<>();
        final Set<Option> duplicatedOptions = new HashSet<>();
        final Set<String> unsupportedOptions = new HashSet<>();

        for (String opt : optionsStr) {
            // Null, empty and whitespace-only tokens are skipped silently, so trailing separators
            // in the property do no harm.
            if (StringUtils.hasText(opt)) {
                opt = opt.toUpperCase();
                final Matcher maxFillFactorMatcher = MAX_FILLFACTOR_PATTERN.matcher(opt);
                if (maxFillFactorMatcher.matches()) {
                    if (isPostgres) {
                        // A repeated MAX_FILLFACTOR(n) is recorded as a duplicate, but scanning
                        // continues. The later value is stored first and only rejected after the
                        // loop.
                        if (!selectedOptions.add(GeneralOption.MAX_FILLFACTOR)) {
                            duplicatedOptions.add(GeneralOption.MAX_FILLFACTOR);
                        }
                        final int maxFillFactor = Integer.parseInt(maxFillFactorMatcher.group(1));
                        if (maxFillFactor < 10 || maxFillFactor > 100) {
                            throw RestoException.format("%s upgrade option must be from 10 to 100. Property: %s=%s",
                                GeneralOption.MAX_FILLFACTOR,
                                propertyName,
                                Arrays.toString(optionsStr));
                        }
                        upgradeOptions.setMaxFillFactor(maxFillFactor);
                    } else {
                        throw RestoException.format("%s upgrade option is not supported for MS SQL. Property: %s=%s",
                            GeneralOption.MAX_FILLFACTOR,
                            propertyName,
                            Arrays.toString(optionsStr));
                    }
                } else {
                    boolean optionFound = false;
                    // Exact name comparison after upper-casing, so "multi_transactions" is
                    // accepted but " MULTI_TRANSACTIONS" with a leading space is reported as
                    // unsupported.
                    for (Option availableOption : Option.values()) {
                        if (availableOption != GeneralOption.MAX_FILLFACTOR && opt.equals(availableOption.name())) {
                            optionFound = true;
                            if (!selectedOptions.add(availableOption)) {
                                duplicatedOptions.add(availableOption);
                            }
                            break;
                        }
                    }
                    if (!optionFound) {
                        unsupportedOptions.add(opt);
                    }
                }
            }
        }
        // When column updating is off, algorithm names that were recognised above are moved into
        // the unsupported set, so they produce the same error as unknown tokens.
        if (!columnsUpdater) {
            unsupportedOptions.addAll(getSelectedOptions(
                selectedOptions,
                ColumnsUpdaterAlgorithm.FILL_COLUMNS_AT_ONCE,
                ColumnsUpdaterAlgorithm.FILL_COLUMNS_PER_MONTH,
                ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE,
                ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE
            ).stream().map(Option::name).collect(Collectors.toSet()));
        }
        if (!unsupportedOptions.isEmpty()) {
            throw RestoException.format("Unsupported upgrade options found. Property: %s, unsupported options: %s, available options:%n%s",
                propertyName,
                unsupportedOptions,
                Option.getAvailableOptions(columnsUpdater));
        }
        if (!duplicatedOptions.isEmpty()) {
            throw RestoException.format("Duplicate upgrade options found. Property: %s, duplicated options: %s",
                propertyName,
                duplicatedOptions);
        }

        assertMaximumOneOptionSelected(propertyName, selectedOptions, GeneralOption.SINGLE_TRANSACTION, GeneralOption.MULTI_TRANSACTIONS);
        if (selectedOptions.contains(GeneralOption.MULTI_TRANSACTIONS)) {
            upgradeOptions.setSingleTransaction(false);
        } else {
            // по умолчанию - одна транзакция
            upgradeOptions.setSingleTransaction(true);
        }

        assertMaximumOneOptionSelected(propertyName, selectedOptions, GeneralOption.REMAIN_INDEXES, GeneralOption.DROP_INDEXES, GeneralOption.DROP_CLUSTER_INDEXES);
        // This check runs after the exclusivity check, so DROP_INDEXES together with
        // DROP_CLUSTER_INDEXES is reported as mutually exclusive even on MS SQL.
        if (!isPostgres && selectedOptions.contains(GeneralOption.DROP_CLUSTER_INDEXES)) {
            throw RestoException.format("%s upgrade option is not supported for MS SQL. Property: %s=%s",
                GeneralOption.DROP_CLUSTER_INDEXES,
                propertyName,
                Arrays.toString(optionsStr));
        }
        // DROP_CLUSTER_INDEXES goes through setDropClusteredIndexes, which also sets dropIndexes.
        // The else branch goes through setDropIndexes(false), which also clears
        // dropClusteredIndexes.
        if (selectedOptions.contains(GeneralOption.DROP_INDEXES)) {
            upgradeOptions.setDropIndexes(true);
        } else if (selectedOptions.contains(GeneralOption.DROP_CLUSTER_INDEXES)) {
            upgradeOptions.setDropClusteredIndexes(true);
        } else {
            // по умолчанию - не пересоздаем индексы
            upgradeOptions.setDropIndexes(false);
        }

        assertMaximumOneOptionSelected(propertyName, selectedOptions, GeneralOption.RESTORE_INDEXES, GeneralOption.DO_NOT_RESTORE_INDEXES);
        if (selectedOptions.contains(GeneralOption.DO_NOT_RESTORE_INDEXES)) {
            upgradeOptions.setRestoreIndexes(false);
        } else {
            // по умолчанию - восстанавливаем индексы
            upgradeOptions.setRestoreIndexes(true);
        }

        // In column-updater mode exactly one algorithm must be chosen. Zero algorithms reaches the
        // final throw, and more than one fails the check below.
        if (columnsUpdater) {
            assertMaximumOneOptionSelected(
                propertyName,
                selectedOptions,
                ColumnsUpdaterAlgorithm.FILL_COLUMNS_AT_ONCE,
                ColumnsUpdaterAlgorithm.FILL_COLUMNS_PER_MONTH,
                ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE,
                ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE);

            if (selectedOptions.contains(ColumnsUpdaterAlgorithm.FILL_COLUMNS_AT_ONCE)) {
                // FILL_COLUMNS_AT_ONCE cannot be combined with an explicit MULTI_TRANSACTIONS, so
                // this algorithm always runs in a single transaction.
                assertMaximumOneOptionSelected(propertyName, selectedOptions,
                    ColumnsUpdaterAlgorithm.FILL_COLUMNS_AT_ONCE, GeneralOption.MULTI_TRANSACTIONS);
                upgradeOptions.columnsUpdaterAlgorithm = ColumnsUpdaterAlgorithm.FILL_COLUMNS_AT_ONCE;
            } else if (selectedOptions.contains(ColumnsUpdaterAlgorithm.FILL_COLUMNS_PER_MONTH)) {
                upgradeOptions.columnsUpdaterAlgorithm = ColumnsUpdaterAlgorithm.FILL_COLUMNS_PER_MONTH;
            } else if (selectedOptions.contains(ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE)) {
                // An explicit SINGLE_TRANSACTION is rejected, and the default single-transaction
                // value set above is replaced with multiple transactions.
                assertMaximumOneOptionSelected(propertyName, selectedOptions,
                    ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE, GeneralOption.SINGLE_TRANSACTION);
                upgradeOptions.setSingleTransaction(false);
                if (isPostgres) {
                    // The default comes from RestoUpgradeProperties through the service locator,
                    // so that bean must be registered before parsing. An explicit
                    // MAX_FILLFACTOR(n) keeps n. For example, with no MAX_FILLFACTOR token the
                    // result is the configured default rather than 100.
                    final RestoUpgradeProperties restoUpgradeProperties = RestoServiceLocator.get(RestoUpgradeProperties.class);
                    final int defaultMaxFillFactor = restoUpgradeProperties.getDbUpgradeOptionsFillColumnsRowsPerPageDefaultMaxFillFactor();
                    if (!selectedOptions.contains(GeneralOption.MAX_FILLFACTOR)) {
                        upgradeOptions.setMaxFillFactor(defaultMaxFillFactor);
                    }
                    upgradeOptions.columnsUpdaterAlgorithm = ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE;
                } else {
                    throw RestoException.format("%s upgrade option is not supported for MS SQL. Property: %s=%s",
                        ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE,
                        propertyName,
                        Arrays.toString(optionsStr));
                }
            } else if (selectedOptions.contains(ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE)) {
                // Like FILL_COLUMNS_AT_ONCE, the temp-table algorithm forbids MULTI_TRANSACTIONS
                // and so keeps a single transaction.
                assertMaximumOneOptionSelected(propertyName, selectedOptions,
                    ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE, GeneralOption.MULTI_TRANSACTIONS);
                upgradeOptions.columnsUpdaterAlgorithm = ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE;
            } else {
                throw RestoException.format("One and only one of the following upgrade options must be selected. Property: %s, options: %s",
                    propertyName,
                    Lists.newArrayList(
                        ColumnsUpdaterAlgorithm.FILL_COLUMNS_AT_ONCE,
                        ColumnsUpdaterAlgorithm.FILL_COLUMNS_PER_MONTH,
                        ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE,
                        ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE));
            }
        }

        // When columnsUpdater is false, columnsUpdaterAlgorithm stays null, so
        // getTableProcessorClass returns null and isDateColumnRequired returns false.
        return upgradeOptions;
    }

    /**
     * Throws only when two or more of the given options were selected; none or one passes. The
     * message lists just the conflicting options found.
     */
    private static void assertMaximumOneOptionSelected(@NotNull String propertyName, @NotNull Set<Option> allSelectedOptions, @NotNull Option... options) {
        final Set<Option> selectedOptions = getSelectedOptions(allSelectedOptions, options);
        if (selectedOptions.size() > 1) {
            throw RestoException.format("Mutually exclusive upgrade options found. Property: %s, options: %s",
                propertyName,
                selectedOptions);
        }
    }

    @NotNull
    private static Set<Option> getSelectedOptions(@NotNull Set<Option> allSelectedOptions, @NotNull Option... options) {
        return Arrays.stream(options).filter(allSelectedOptions::contains).collect(Collectors.toCollection(HashSet::new));
    }

    public boolean isSingleTransaction() {
        return singleTransaction;
    }

    public void setSingleTransaction(boolean singleTransaction) {
        this.singleTransaction = singleTransaction;
    }

    public int getMaxFillFactor() {
        return maxFillFactor;
    }

    /**
     * Stores the value without the 10 to 100 check that parsing applies.
     */
    public void setMaxFillFactor(int maxFillFactor) {
        this.maxFillFactor = maxFillFactor;
    }

    public boolean isDropIndexes() {
        return dropIndexes;
    }

    /**
     * Turning dropping off also turns off clustered-index dropping, so dropClusteredIndexes is
     * never true while dropIndexes is false.
     */
    public void setDropIndexes(boolean dropIndexes) {
        this.dropIndexes = dropIndexes;
        if (!dropIndexes) {
            dropClusteredIndexes = false;
        }
    }

    public boolean isDropClusteredIndexes() {
        return dropClusteredIndexes;
    }

    /**
     * Turning clustered-index dropping on also turns on dropIndexes. Turning it off leaves
     * dropIndexes as it was.
     */
    public void setDropClusteredIndexes(boolean dropClusteredIndexes) {
        this.dropClusteredIndexes = dropClusteredIndexes;
        if (dropClusteredIndexes) {
            dropIndexes = true;
        }
    }

    public boolean isRestoreIndexes() {
        return restoreIndexes;
    }

    public void setRestoreIndexes(boolean restoreIndexes) {
        this.restoreIndexes = restoreIndexes;
    }

    @Nullable
    public Class<? extends AbstractTableProcessor> getTableProcessorClass() {
        return columnsUpdaterAlgorithm == null ? null : columnsUpdaterAlgorithm.getTableProcessorClass();
    }

    @Nullable
    public ColumnsUpdaterAlgorithm getColumnsUpdaterAlgorithm() {
        return columnsUpdaterAlgorithm;
    }

    public void setColumnsUpdaterAlgorithm(@Nullable ColumnsUpdaterAlgorithm columnsUpdaterAlgorithm) {
        this.columnsUpdaterAlgorithm = columnsUpdaterAlgorithm;
    }

    /**
     * True for the per-month, rows-per-page and temp-table algorithms. False for
     * FILL_COLUMNS_AT_ONCE and for no algorithm.
     */
    public boolean isDateColumnRequired() {
        return columnsUpdaterAlgorithm == ColumnsUpdaterAlgorithm.FILL_COLUMNS_PER_MONTH
            || columnsUpdaterAlgorithm == ColumnsUpdaterAlgorithm.FILL_COLUMNS_ROWS_PER_PAGE
            || columnsUpdaterAlgorithm == ColumnsUpdaterAlgorithm.FILL_COLUMNS_USING_TEMPTABLE;
    }
    @Override
    public UpgradeOptions clone() {
        try {
            return (UpgradeOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            throw RestoException.rethrow(e);
        }
    }

    @Override
    public String toString() {
        // Prints the effective values in option form. With no algorithm and the defaults it gives
        // "UpgradeOptions= SINGLE_TRANSACTION MAX_FILLFACTOR(100) REMAIN_INDEXES RESTORE_INDEXES".
        // Clustered dropping is checked first, because it implies dropIndexes.
        return String.format("%s=%s %s %s(%d) %s %s",
            getClass().getSimpleName(),
            columnsUpdaterAlgorithm == null ? "" : columnsUpdaterAlgorithm,
            singleTransaction ? GeneralOption.SINGLE_TRANSACTION : GeneralOption.MULTI_TRANSACTIONS,
            GeneralOption.MAX_FILLFACTOR,
            maxFillFactor,
            dropClusteredIndexes ? GeneralOption.DROP_CLUSTER_INDEXES : (dropIndexes ? GeneralOption.DROP_INDEXES : GeneralOption.REMAIN_INDEXES),
            restoreIndexes ? GeneralOption.RESTORE_INDEXES : GeneralOption.DO_NOT_RESTORE_INDEXES);
    }
}
