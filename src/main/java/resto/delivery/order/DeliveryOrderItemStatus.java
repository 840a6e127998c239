/*
 * Cooking status of a delivery order item.
 */
package resto.delivery.order;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeliveryOrderItemStatus {
    ADDED,
    PRINTED_NOT_COOKING,
    COOKING_STARTED,
    COOKING_COMPLETED,
    SERVED
}
