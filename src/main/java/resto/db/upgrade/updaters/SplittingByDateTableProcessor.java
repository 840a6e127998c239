/*
 * Shared base for processors that work in date ranges; it ensures at construction that the upgrade
 * annotation names a date column to split on.
 */
package resto.db.upgrade.updaters;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.properties.UpgradeOptions;

/**
 * Common parent for all processors, which for some reason need to split update by dates.
 */
abstract class SplittingByDateTableProcessor extends AbstractTableProcessor {

    SplittingByDateTableProcessor(@NotNull ColumnsUpdater columnsUpdater, @NotNull UpgradeOptions options) {
        super(columnsUpdater, options);
        // An empty dateColumn aborts construction with a RestoException naming the concrete class
        // and the AcceleratedUpgrade annotation, so subclasses can rely on that column in their
        // range queries.
        boolean dateColumnNotProvided = annotation.dateColumn().isEmpty();
        if (dateColumnNotProvided) {
            throw RestoException.format("%s cannot be used. Date column name is not provided in @%s annotation.",
                    this.getClass().getSimpleName(), AcceleratedUpgrade.class.getSimpleName());
        }
    }

}
