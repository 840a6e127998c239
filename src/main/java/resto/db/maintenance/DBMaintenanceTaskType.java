/*
 * Kinds of database maintenance task; NOTHING while none runs.
 */
package resto.db.maintenance;

public enum DBMaintenanceTaskType {
    NOTHING,
    BACKUP,
    REBUILDINDEX,
    RESTART,
    CLEARDB,
    CLEARLOG,
    CLEAREVENTS,
    CLEARSAVEDIMAGE
}
