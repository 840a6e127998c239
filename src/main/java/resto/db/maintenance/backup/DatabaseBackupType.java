/*
 * Kinds of MSSQL backup: full, differential and transaction log. type is the object of the BACKUP and
 * RESTORE statements, backupOptions the options the kind adds to the WITH clause.
 */
package resto.db.maintenance.backup;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DatabaseBackupType {
    DATABASE("DATABASE", ""),
    DATABASE_DIFFERENTIAL("DATABASE", "DIFFERENTIAL"),
    LOG("LOG", "");

    @NotNull
    private final String type;
    @NotNull
    private final String backupOptions;

    DatabaseBackupType(@NotNull String type, @NotNull String backupOptions) {
        this.type = type;
        this.backupOptions = backupOptions;
    }

    @NotNull
    public String getType() {
        return type;
    }

    @NotNull
    public String getBackupOptions() {
        return backupOptions;
    }
}
