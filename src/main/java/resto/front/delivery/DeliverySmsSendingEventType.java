/*
 * Event of a delivery order a customer can be notified about: a change of its status, the start or
 * end of cooking its items, or a change of its sum.
 */
package resto.front.delivery;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeliverySmsSendingEventType {
    ON_DELIVERY_STATUS_SET_UNCONFIRMED,
    ON_DELIVERY_STATUS_SET_NEW,
    ON_DELIVERY_STATUS_SET_WAITING,
    ON_DELIVERY_STATUS_SET_ON_WAY,
    ON_DELIVERY_STATUS_SET_DELIVERED,
    ON_DELIVERY_STATUS_SET_CLOSED,
    ON_DELIVERY_STATUS_SET_CANCELLED,
    ON_DELIVERY_ITEMS_COOKING_STARTED,
    ON_DELIVERY_ITEMS_COOKING_COMPLETED,
    ON_DELIVERY_SUM_CHANGED
}
