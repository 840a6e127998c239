/*
 * The work of a server started in db-shrink-exclusive-mode: once the reference entities are loaded, it backs the
 * database up unless db-shrink-no-backup is set (the backup helper backs up MSSQL databases only), deletes the data
 * dated before db-shrink-date through DbShrinker, and ends the JVM when db-shrink-stop-server-after-shrinking is set.
 * A failed shrink fails the start.
 */
package resto.db;

import java.sql.Connection;
import java.util.Date;

import resto.RestoException;
import resto.RestoProperties;
import resto.config.ServerComponent;
import resto.db.datasource.RestoDataSource;
import resto.db.maintenance.BackupMode;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.db.mssql.SqlBackupHelper;
import resto.utils.RuntimeUtil;
import resto.utils.log4j.RestoLogger;

public class DbShrinkComponent implements ServerComponent {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final RestoProperties restoProperties;

    public DbShrinkComponent(RestoProperties restoProperties) {
        this.restoProperties = restoProperties;
    }

    @Override
    public void initialize() {
        final Date shrinkDate = restoProperties.getDbShrinkDate();
        try {
            if (!restoProperties.isDbShrinkNoBackup()) {
                LOG.info("Backing up database before shrinking");
                try (Connection connection = RestoDataSource.USER_CONNECTION.create()) {
                    SqlBackupHelper.backup(connection, BackupMode.MANUAL, DatabaseBackupType.DATABASE, null);
                }
            }
            new DbShrinker(shrinkDate).run();
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Database shrink failed");
        }
        LOG.info("Database shrink completed");
        if (restoProperties.isDbShrinkStopServerAfterShrinking()) {
            RuntimeUtil.forceSystemExit(0);
        }
    }
}
