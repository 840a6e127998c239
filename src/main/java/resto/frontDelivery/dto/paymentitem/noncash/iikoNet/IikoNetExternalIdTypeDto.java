/*
 * What identifies a guest to the loyalty cloud service, as delivery plugins send it.
 */
package resto.frontDelivery.dto.paymentitem.noncash.iikoNet;

import resto.db.DataClass;

@DataClass
public enum IikoNetExternalIdTypeDto {
    ID,
    PHONE,
    MAGNET_CARD,
    BARCODE
}
