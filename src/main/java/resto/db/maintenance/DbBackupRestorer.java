/*
 * Restores the user database from a backup file on SQL Server, over a master connection, with the
 * database in single-user mode while the restore runs.
 */
package resto.db.maintenance;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.DbVendor;
import resto.db.maintenance.backup.MultiPartDatabaseBackup;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlServerHelper;
import resto.utils.log4j.RestoLogger;

public class DbBackupRestorer {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final File backupPath;
    private final DatabaseRestoreOptions restoreOptions;

    public DbBackupRestorer(@NotNull File backupPath, @Nullable DatabaseRestoreOptions restoreOptions) {
        this.backupPath = backupPath;
        // Null options become defaults, so restore always receives an options object.
        this.restoreOptions = restoreOptions == null ? new DatabaseRestoreOptions() : restoreOptions;
    }

    public void restoreDatabaseFromBackup() {
        if (SqlServerHelper.getDbVendor() != DbVendor.MSSQL) {
            LOG.warn.format("Unable to restore Database from backup. This operation supported only on MSSQL");
            return;
        }

        SQLServerConnectionProperties props = RestoServiceLocator.get(SQLServerConnectionProperties.class);
        try (Connection connection = props.createMasterConnection()) {
            String userDbName = props.getUserDbName();
            // Multi-user mode is set back only when this call returned true, and in finally so a
            // failed restore still releases the database.
            final boolean singleUserMode = SqlServerHelper.setSingleUserMode(connection, userDbName, true);
            try {
                MultiPartDatabaseBackup databaseBackup = new MultiPartDatabaseBackup(backupPath);
                databaseBackup.restore(userDbName, restoreOptions, connection);
            } finally {
                if (singleUserMode)
                    SqlServerHelper.setMultiUserMode(connection, userDbName);
            }
        } catch (SQLException e) {
            // SQL errors from connecting or switching modes are rethrown as RestoException;
            // try-with-resources closes the connection.
            throw RestoException.rethrow(e);
        }
    }
}
