/*
 * When a delivery order is paid: when it is sent to the customer, or when it is closed after the
 * courier returns.
 */
package resto.front.delivery;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeliveryPaymentTimeOption {
    AT_DELIVERY_SEND,
    AT_DELIVERY_CLOSE
}
