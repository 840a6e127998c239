/*
 * Kind of an operation in the exported operation log: sale, write-off, session close, and OT13.
 */
package resto.transfer.th;

public enum OperationType {
    SALE,
    WRITEOFF,
    SESSION_CLOSE,
    OT13
}
