/*
 * Where the incremental backups stand: when the last full, differential and log backups were made,
 * and the directory of the current backup chain (full backup plus the parts added to it).
 */
package resto.db.maintenance.backup.settings;

import java.io.File;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.utils.DateUtils;

@DataClassEntityField
public class IncrementalBackupState {

    @DefaultNull
    @Nullable
    private Date fullBackupDate;

    @DefaultNull
    @Nullable
    private Date differentialBackupDate;

    @DefaultNull
    @Nullable
    private Date logBackupDate;

    @DefaultNull
    @Nullable
    private String backupDirectoryPath;

    @Nullable
    public Date getFullBackupDate() {
        return fullBackupDate;
    }

    @Nullable
    public Date getDifferentialBackupDate() {
        return differentialBackupDate;
    }

    @Nullable
    public Date getLogBackupDate() {
        return logBackupDate;
    }

    /**
     * Records a backup of the type made at the date.
     */
    public void updateLastBackupDate(@NotNull Date date, @NotNull DatabaseBackupType backupType) {
        switch (backupType) {
            case DATABASE -> fullBackupDate = DateUtils.copyDate(date);
            case DATABASE_DIFFERENTIAL -> differentialBackupDate = DateUtils.copyDate(date);
            case LOG -> logBackupDate = DateUtils.copyDate(date);
        }
    }

    @Nullable
    public String getBackupDirectoryPath() {
        return backupDirectoryPath;
    }

    public void setBackupDirectoryPath(@Nullable String backupDirectoryPath) {
        this.backupDirectoryPath = backupDirectoryPath;
    }

    /**
     * The directory of the current backup chain, or null when no backup was made.
     */
    @Nullable
    public File getBackupDirectory() {
        return backupDirectoryPath == null ? null : new File(backupDirectoryPath);
    }
}
