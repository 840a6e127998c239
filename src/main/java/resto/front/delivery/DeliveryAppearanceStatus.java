/*
 * State of a delivery order that the call center list shows in its own colours.
 */
package resto.front.delivery;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeliveryAppearanceStatus {
    UNCONFIRMED,
    NEW,
    WAITING,
    ON_WAY,
    DELIVERED,
    CLOSED,
    CANCELLED,
    LATE
}
