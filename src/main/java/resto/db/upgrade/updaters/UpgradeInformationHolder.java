/*
 * Holds the state that every table processor shares: the upgrade script and its connection, the
 * upgrade annotation, the columns to fill, the optional extra filter and the partial flag.
 * Subclasses read these fields directly when they build SQL and bind arguments.
 */
package resto.db.upgrade.updaters;

import java.sql.Connection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;

/**
 * Base class for all table processors and therefore this class holds common information, which is used by processors.
 */
abstract class UpgradeInformationHolder {
    @NotNull protected final UpgradeScript upgradeScript;
    @NotNull protected final Connection connection;
    @NotNull protected AcceleratedUpgrade annotation;
    @NotNull protected final List<ColumnDescription> columnsToFill;
    /**
     * When null, the processors add no extra condition and end their statements with a plain
     * semicolon.
     */
    @Nullable protected WhereDescription whereDescription;
    /**
     * When true, TempTableTableProcessor refuses to run, since it truncates and reloads the whole
     * table.
     */
    protected boolean partialUpgrade;

    protected UpgradeInformationHolder(@NotNull UpgradeScript upgradeScript,
                                    @Nullable AcceleratedUpgrade annotation,
                                    @NotNull List<ColumnDescription> columnsToFill,
                                    @Nullable WhereDescription whereDescription,
                                    boolean partialUpgrade) {

        this.upgradeScript = upgradeScript;
        // The connection is read from the script once, here, and every statement the processor
        // issues runs on it.
        connection = upgradeScript.getConnection();
        this.annotation = annotation;
        this.columnsToFill = columnsToFill;
        this.whereDescription = whereDescription;
        this.partialUpgrade = partialUpgrade;
    }

}
