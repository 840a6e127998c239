/*
 * Upgrade option that picks the strategy for filling missing columns, where each constant is bound
 * to one AbstractTableProcessor subclass that getTableProcessorClass exposes.
 */
package resto.db.upgrade.properties;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.updaters.AbstractTableProcessor;
import resto.db.upgrade.updaters.MonthlyRowsPerPageTableProcessor;
import resto.db.upgrade.updaters.MonthlyTableProcessor;
import resto.db.upgrade.updaters.SimpleTableProcessor;
import resto.db.upgrade.updaters.TempTableTableProcessor;

public enum ColumnsUpdaterAlgorithm implements UpgradeOptions.Option {
    /**
     * Fill missing columns at once
     */
    FILL_COLUMNS_AT_ONCE(SimpleTableProcessor.class),
    /**
     * Fill missing columns in batches per month
     */
    FILL_COLUMNS_PER_MONTH(MonthlyTableProcessor.class),
    /**
     * Similar to {@link #FILL_COLUMNS_PER_MONTH}, paged by rows.
     */
    FILL_COLUMNS_ROWS_PER_PAGE(MonthlyRowsPerPageTableProcessor.class),
    /**
     * Fill missing columns using a temp table.
     */
    FILL_COLUMNS_USING_TEMPTABLE(TempTableTableProcessor.class);

    @NotNull
    private final Class<? extends AbstractTableProcessor> tableProcessorClass;

    /**
     * Each constant binds exactly one processor class, so a new algorithm needs its own constant
     * together with its own processor subclass.
     */
    ColumnsUpdaterAlgorithm(@NotNull Class<? extends AbstractTableProcessor> tableProcessorClass) {
        this.tableProcessorClass = tableProcessorClass;
    }

    @NotNull
    public Class<? extends AbstractTableProcessor> getTableProcessorClass() {
        return tableProcessorClass;
    }

    /**
     * Returning name() keeps the text form equal to the constant name, which Enum.valueOf accepts
     * back.
     */
    @Override
    public String toString() {
        return name();
    }
}
