/*
 * When the bill of a delivery order is printed.
 */
package resto.config;

public enum DeliveryBillPrintTimeOption {
    AT_ORDER_PAYMENT
}
