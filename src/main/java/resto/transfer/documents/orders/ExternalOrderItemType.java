/*
 * Kind of a line of an exported orders document: sale, write-off, payment, discount or service
 * fee.
 */
package resto.transfer.documents.orders;

public enum ExternalOrderItemType {
    SALE_ITEM,
    WRITOFF_ITEM,
    PAYMENT_ITEM,
    DISCOUNT_ITEM,
    SERVICE_FEE
}
