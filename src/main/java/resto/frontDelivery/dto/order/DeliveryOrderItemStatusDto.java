/*
 * Cooking status of a delivery order item as delivery plugins exchange it.
 */
package resto.frontDelivery.dto.order;

import resto.db.DataClass;

@DataClass
public enum DeliveryOrderItemStatusDto {
    ADDED,
    PRINTED_NOT_COOKING,
    COOKING_STARTED,
    COOKING_COMPLETED,
    SERVED
}
