/*
 * When the bill of a delivery order is printed.
 */
package resto.config;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeliveryBillPrintTimeOption {
    AT_ORDER_PAYMENT
}
