/*
 * Service type of an exported order: common, delivery by courier, or pickup.
 */
package resto.transfer.documents.orders;

import resto.db.DataClass;

@DataClass
public enum ExternalOrderServiceType {
    COMMON,
    DELIVERY_BY_COURIER,
    DELIVERY_PICKUP
}
