/*
 * Represents one backup set inside a multi-part backup file and turns its settings into SQL Server
 * BACKUP and RESTORE statements run on a caller-supplied connection. Every part of one
 * MultiPartDatabaseBackup writes to the same disk file. A part's 1-based position in the owner's
 * list of parts is the backup-set number that restore passes in its WITH FILE clause. backup
 * reports success or failure through BackEvents, while restore only wraps its failure in a
 * RestoException.
 */
package resto.db.maintenance.backup;

import com.google.common.base.Joiner;

import java.sql.Connection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.QueryBuilder;
import resto.db.maintenance.BackupMode;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.event.BackEvents;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class DatabaseBackupPart {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private final MultiPartDatabaseBackup databaseBackup;

    public enum BackupRestoreOption {
        RECOVERY,
        NORECOVERY,
        REPLACE
    }

    private Date date = new Date();
    /**
     * Read from the connection properties when the part is created, so each new part targets the
     * configured user database unless setDatabaseName changes it.
     */
    private String databaseName = RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName();
    /**
     * Built once from the initial database name and date; later calls to setDate or
     * setDatabaseName leave this name unchanged.
     */
    private String backupName = String.format("%s %s", databaseName, DateUtils.DATETIME_ISO_FORMAT.format(date));
    private DatabaseBackupType type = DatabaseBackupType.DATABASE;
    private BackupMode backupMode = BackupMode.AUTOMATIC;
    /**
     * Options appended to the WITH clause of backup; restore ignores this set and uses the one
     * passed to it.
     */
    private Set<BackupRestoreOption> backupOptions = EnumSet.noneOf(BackupRestoreOption.class);

    public DatabaseBackupPart(MultiPartDatabaseBackup databaseBackup) {
        this.databaseBackup = databaseBackup;
    }

    public void backup(Connection connection) {
        // Any failure, including one while resolving the canonical path, fires the failure event
        // with its cause and is rethrown, so the success event below fires only when the statement
        // has executed.
        try {
            // single quotes inside SQL string literals are doubled
            String backupStatement = "BACKUP "+ type.getType() + " "
                    + getQuotedDatabaseName() +" TO DISK=N'"
                    + databaseBackup.getBackupFile().getCanonicalPath().replace("'", "''") + "' "
                    + " WITH NAME = N'" + StringUtils.replace(backupName, "'", "''") + "'";

            // Type-specific options come first, then this part's options by enum name, so with
            // NORECOVERY set in MANUAL mode the clause ends in ", NORECOVERY, COPY_ONLY".
            if (!StringUtils.isEmpty(type.getBackupOptions())) {
                backupStatement += ", "+type.getBackupOptions();
            }

            if (!backupOptions.isEmpty()) {
                backupStatement += ", " + Joiner.on(", ").join(backupOptions);
            }
            // Manual backups are made COPY_ONLY so that in SQL Server they do not change the base
            // used by later differential or log backups of the regular sequence.
            if (backupMode== BackupMode.MANUAL) {
                backupStatement   += ", COPY_ONLY";
            }

            if(LOG.isDebugEnabled()){
                LOG.debug("Executing DB backup statement: " + backupStatement);
            }
            new QueryBuilder(backupStatement).execute(connection);
            LOG.debug("Backup statement done.");
        } catch (Throwable e) {
            BackEvents.fireDbBackupEventOccurs(type, e);
            throw RestoException.rethrow(e);
        }
        BackEvents.fireDbBackupEventOccurs(type);
    }

    public void restore(Set<BackupRestoreOption> options, Connection connection){
        String restoreStatement = null;
        try{
            restoreStatement =  "RESTORE "+ type.getType() + " "
                    + getQuotedDatabaseName() +" FROM DISK=N'"
                    + databaseBackup.getBackupFile().getCanonicalPath().replace("'", "''") + "' ";
            // The backup-set number is this part's position among the owner's parts; for the
            // second part the clause reads " WITH FILE=2".
            restoreStatement+=" WITH FILE=" + getNumber(connection);
            if (options != null && !options.isEmpty()) {
                restoreStatement += ", " + Joiner.on(", ").join(options);
            }
            if(LOG.isDebugEnabled()){
                LOG.debug("Executing DB restore statement: " + restoreStatement);
            }
            new QueryBuilder(restoreStatement).execute(connection);
            LOG.debug("Restore statement done.");
        } catch (Throwable e){
            // The message includes the statement built so far, which is still null if the failure
            // happened before it was assigned.
            throw RestoException.wrap(e)
                    .format("Unable to restore database: %s", restoreStatement);
        }
    }

    /**
     * Returns indexOf plus one, so a part not found in the owner's list yields 0 rather than a
     * negative number.
     */
    public int getNumber(Connection connection) {
        return databaseBackup.getBackupParts(connection).indexOf(this)+1;
    }

    /**
     * Same lookup as getNumber(Connection) but passes a null connection to getBackupParts;
     * toString uses this form.
     */
    public int getNumber() {
        return databaseBackup.getBackupParts(null).indexOf(this)+1;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = DateUtils.copyDate(date);
    }

    public String getBackupName() {
        return backupName;
    }

    public void setBackupName(String backupName) {
        this.backupName = backupName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public DatabaseBackupType getType() {
        return type;
    }

    public void setType(DatabaseBackupType type) {
        this.type = type;
    }

    public BackupMode getBackupMode() {
        return backupMode;
    }

    public void setBackupMode(BackupMode backupMode) {
        this.backupMode = backupMode;
    }

    public Set<BackupRestoreOption> getBackupOptions() {
        return backupOptions;
    }

    public void setBackupOptions(Set<BackupRestoreOption> backupOptions) {
        this.backupOptions = backupOptions;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append('#').append(getNumber()).append(": ");
        sb.append(getQuotedDatabaseName()).append('[');
        sb.append(getType()).append(';');
        sb.append(DateUtils.DATETIME_FORMAT_WITH_SECONDS.format(getDate())).append(';');
        sb.append('{').append(Joiner.on(", ").join(getBackupOptions())).append("};");
        sb.append(getBackupName()).append(']');
        return sb.toString();
    }

    /**
     * Only wraps the name in square brackets for use as an identifier in the statements.
     */
    public String getQuotedDatabaseName(){
        return String.format("[%s]", getDatabaseName());
    }
}
