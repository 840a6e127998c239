/*
 * Whether a backup is one of the scheduled sequence (AUTOMATIC) or made on request (MANUAL): manual
 * backups are COPY_ONLY and kept in their own directory.
 */
package resto.db.maintenance;

public enum BackupMode {
    AUTOMATIC,
    MANUAL
}
