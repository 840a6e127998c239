/*
 * Result of checking whether a delivery order can be assigned to a terminal automatically: success
 * or the reason the terminal was rejected. The numeric id is what order check results keep.
 */
package resto.frontDelivery.dto;

public enum CheckDeliveryAutoAssignResult {
    SUCCESS(0),
    REJECT_BY_ZONE(1),
    REJECT_BY_WORK_TIME(2),
    REJECT_BY_MIN_SUM(3),
    REJECT_BY_STOP_LIST(4),
    REJECT_BY_PRICE_LIST(5);

    private final int id;

    CheckDeliveryAutoAssignResult(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
