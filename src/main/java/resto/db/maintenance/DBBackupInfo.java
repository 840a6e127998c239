/*
 * Description of one database backup, written as XML next to the backup: the backup file, when and
 * how (automatic or manual) it was made, its size, the user who asked for a manual backup and the
 * server version.
 */
package resto.db.maintenance;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass(convert = false)
public class DBBackupInfo {

    private String fileName;
    @Nullable
    private Date date;
    private BackupMode type;
    @Nullable
    private Long fileSize;
    @DefaultNull
    @Nullable
    private User user;
    @DefaultNull
    @Nullable
    private String systemVersion;

    @ConstructorWithoutArgs
    protected DBBackupInfo() {
    }

    public DBBackupInfo(String fileName, @Nullable Date date, BackupMode type, @Nullable Long fileSize, @Nullable User user) {
        this.fileName = fileName;
        this.date = DateUtils.copyDate(date);
        this.type = type;
        this.fileSize = fileSize;
        this.user = user;
    }

    public String getFileName() {
        return fileName;
    }

    @Nullable
    public Date getDate() {
        return date;
    }

    public BackupMode getType() {
        return type;
    }

    @Nullable
    public Long getFileSize() {
        return fileSize;
    }

    @Nullable
    public User getUser() {
        return user;
    }

    @Nullable
    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(@Nullable String systemVersion) {
        this.systemVersion = systemVersion;
    }
}
