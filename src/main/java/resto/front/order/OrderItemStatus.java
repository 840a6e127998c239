/*
 * Status of an order item: new, printed (sent to the kitchen), waiting for approval of a card
 * operation, processed, or deleted.
 */
package resto.front.order;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum OrderItemStatus {
    NEW,
    PRINTED,
    NEED_APPROVE,
    PROCESSED,
    DELETED
}
