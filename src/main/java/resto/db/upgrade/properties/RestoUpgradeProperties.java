/*
 * Settings of the database creation and upgrade: whether an existing database may be upgraded and
 * is backed up first, which index changes are skipped, the upgrade options of scripts per table, and
 * the dialect of the configured vendor.
 */
package resto.db.upgrade.properties;

import java.util.List;

import org.hibernate.dialect.Dialect;
import org.jetbrains.annotations.NotNull;

public interface RestoUpgradeProperties {

    /** An existing database whose schema or data is out of date may be upgraded. */
    boolean isAutoupgradeDb();

    /** The database is backed up before upgrade scripts run. */
    boolean isDbBackupBeforeUpgrade();

    boolean isDbCreateIndexes();

    /** Masks (table.index) of indexes the upgrade does not create. */
    @NotNull
    List<String> getDbSkipCreateIndexes();

    /** Masks (table.index) of indexes the upgrade does not drop. */
    @NotNull
    List<String> getDbSkipDeleteIndexes();

    @NotNull
    UpgradeOptions getUpgradeOptions(@NotNull String scriptId, @NotNull String tableName, boolean isPostgres, boolean columnsUpdater);

    int getDbUpgradeOptionsFillColumnsRowsPerPageDefaultMaxFillFactor();

    @NotNull
    Dialect getDbVendorDialect();
}
