/*
 * Kind of a line of an exported orders document: sale, write-off, payment, discount or service
 * fee. Each kind has a numeric id; the document lists its lines in the order of these ids.
 */
package resto.transfer.documents.orders;

import resto.db.DataClass;

@DataClass
public enum ExternalOrderItemType {
    SALE_ITEM(1),
    WRITOFF_ITEM(2),
    PAYMENT_ITEM(3),
    DISCOUNT_ITEM(4),
    SERVICE_FEE(5);

    private final int id;

    ExternalOrderItemType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
