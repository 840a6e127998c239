/*
 * What identifies a guest to the loyalty cloud service in a payment item.
 */
package resto.delivery.paymentitem.noncash.iikoNet;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum IikoNetExternalIdType {
    ID,
    PHONE,
    MAGNET_CARD,
    BARCODE
}
