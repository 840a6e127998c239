/*
 * Options of restoring the database from a backup: the options of the RESTORE statement of the last
 * part restored (the parts before it are restored with NORECOVERY). By default the existing database
 * is replaced and brought online.
 */
package resto.db.maintenance;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.maintenance.backup.DatabaseBackupPart.BackupRestoreOption;

public class DatabaseRestoreOptions {

    @NotNull
    private final Set<BackupRestoreOption> lastPartOptions = EnumSet.of(BackupRestoreOption.REPLACE, BackupRestoreOption.RECOVERY);

    /**
     * The options of a part: those of the last part, or NORECOVERY in place of RECOVERY for the others.
     */
    @NotNull
    public Set<BackupRestoreOption> getPartOptions(boolean lastPart) {
        Set<BackupRestoreOption> options = EnumSet.noneOf(BackupRestoreOption.class);
        options.addAll(lastPartOptions);
        if (!lastPart) {
            options.remove(BackupRestoreOption.RECOVERY);
            options.add(BackupRestoreOption.NORECOVERY);
        }
        return options;
    }
}
