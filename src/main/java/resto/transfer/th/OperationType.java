/*
 * Kind of an operation record of the exported operation log, with the operation code written in
 * the record: a sale, a write-off order, the closing of a session, and the OT13 record written for
 * each closed session. The declaration order is the order of records of the same time.
 */
package resto.transfer.th;

public enum OperationType {
    SALE(1),
    WRITEOFF(2),
    SESSION_CLOSE(12),
    OT13(13);

    private final int id;

    OperationType(int id) {
        this.id = id;
    }

    /**
     * Код операции в выгрузке.
     */
    public int getId() {
        return id;
    }
}
