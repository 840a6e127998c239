/*
 * An MSSQL backup file holding a chain of backup sets: a full backup followed by differential and log
 * backups appended to the same file. The parts are read once from the file header (RESTORE
 * HEADERONLY) and kept, so a part's position in the list is its backup-set number; backup appends a
 * new part. Restoring replays the full backup, the last differential after it and the log backups
 * after that, the last one bringing the database online.
 */
package resto.db.maintenance.backup;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.QueryBuilder;
import resto.db.maintenance.BackupMode;
import resto.db.maintenance.DatabaseRestoreOptions;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.utils.log4j.RestoLogger;

public class MultiPartDatabaseBackup {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** BackupType codes of RESTORE HEADERONLY. */
    private static final int HEADER_TYPE_DATABASE = 1;
    private static final int HEADER_TYPE_LOG = 2;
    private static final int HEADER_TYPE_DIFFERENTIAL = 5;

    @NotNull
    private final File backupFile;
    /** The parts in backup-set order; read from the file on first use. */
    @Nullable
    private List<DatabaseBackupPart> parts;

    public MultiPartDatabaseBackup(@NotNull File backupFile) {
        this.backupFile = backupFile;
    }

    @NotNull
    public File getBackupFile() {
        return backupFile;
    }

    @NotNull
    public List<DatabaseBackupPart> getBackupParts() {
        return getBackupParts(null);
    }

    /**
     * The parts of the file; with no connection given, a master connection is opened to read them.
     */
    @NotNull
    public synchronized List<DatabaseBackupPart> getBackupParts(@Nullable Connection connection) {
        if (parts == null) {
            if (connection != null) {
                parts = readParts(connection);
            } else {
                try (Connection masterConnection = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
                    parts = readParts(masterConnection);
                } catch (SQLException e) {
                    throw RestoException.rethrow(e);
                }
            }
        }
        return Collections.unmodifiableList(parts);
    }

    private List<DatabaseBackupPart> readParts(Connection connection) {
        List<DatabaseBackupPart> result = new ArrayList<>();
        if (!backupFile.exists()) {
            return result;
        }
        String path;
        try {
            path = backupFile.getCanonicalPath().replace("'", "''");
        } catch (java.io.IOException e) {
            throw RestoException.rethrow(e);
        }
        new QueryBuilder("RESTORE HEADERONLY FROM DISK = N'" + path + "'").executeQuery(connection, rs -> {
            while (rs.next()) {
                DatabaseBackupPart part = new DatabaseBackupPart(this);
                part.setBackupName(rs.getString("BackupName"));
                part.setDatabaseName(rs.getString("DatabaseName"));
                part.setDate(rs.getTimestamp("BackupFinishDate"));
                part.setType(toBackupType(rs.getInt("BackupType")));
                part.setBackupMode(rs.getBoolean("IsCopyOnly") ? BackupMode.MANUAL : BackupMode.AUTOMATIC);
                result.add(part);
            }
        });
        return result;
    }

    private static DatabaseBackupType toBackupType(int headerType) {
        switch (headerType) {
            case HEADER_TYPE_DATABASE:
                return DatabaseBackupType.DATABASE;
            case HEADER_TYPE_LOG:
                return DatabaseBackupType.LOG;
            case HEADER_TYPE_DIFFERENTIAL:
                return DatabaseBackupType.DATABASE_DIFFERENTIAL;
            default:
                throw RestoException.format("Unsupported backup type in backup header: %d", headerType);
        }
    }

    /**
     * Appends a backup of the database to the file.
     */
    public void backup(@NotNull BackupMode backupMode, @NotNull DatabaseBackupType backupType,
                       @NotNull String databaseName, @NotNull Connection connection) {
        List<DatabaseBackupPart> current = new ArrayList<>(getBackupParts(connection));
        DatabaseBackupPart part = new DatabaseBackupPart(this);
        part.setDatabaseName(databaseName);
        part.setType(backupType);
        part.setBackupMode(backupMode);
        part.backup(connection);
        current.add(part);
        synchronized (this) {
            parts = current;
        }
    }

    /**
     * Restores the database from the last full backup of the file and the parts made after it.
     */
    public void restore(@NotNull String databaseName, @NotNull DatabaseRestoreOptions options, @NotNull Connection connection) {
        List<DatabaseBackupPart> chain = getRestoreChain(getBackupParts(connection));
        if (chain.isEmpty()) {
            throw RestoException.format("No full backup found in %s", backupFile);
        }
        for (int i = 0; i < chain.size(); i++) {
            DatabaseBackupPart part = chain.get(i);
            part.setDatabaseName(databaseName);
            LOG.info.format("Restoring database %s from %s", databaseName, part);
            part.restore(options.getPartOptions(i == chain.size() - 1), connection);
        }
    }

    private static List<DatabaseBackupPart> getRestoreChain(List<DatabaseBackupPart> parts) {
        int full = -1;
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).getType() == DatabaseBackupType.DATABASE) {
                full = i;
            }
        }
        List<DatabaseBackupPart> chain = new ArrayList<>();
        if (full < 0) {
            return chain;
        }
        chain.add(parts.get(full));
        int differential = -1;
        for (int i = full + 1; i < parts.size(); i++) {
            if (parts.get(i).getType() == DatabaseBackupType.DATABASE_DIFFERENTIAL) {
                differential = i;
            }
        }
        if (differential >= 0) {
            chain.add(parts.get(differential));
        }
        for (int i = Math.max(full, differential) + 1; i < parts.size(); i++) {
            if (parts.get(i).getType() == DatabaseBackupType.LOG) {
                chain.add(parts.get(i));
            }
        }
        return chain;
    }
}
