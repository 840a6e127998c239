/*
 * Delivery order status as delivery plugins and call-center clients exchange it.
 */
package resto.frontDelivery.dto.order;

import resto.db.DataClass;

@DataClass
public enum DeliveryStatusDto {
    UNCONFIRMED,
    NEW,
    WAITING,
    ON_WAY,
    DELIVERED,
    CLOSED,
    CANCELLED
}
