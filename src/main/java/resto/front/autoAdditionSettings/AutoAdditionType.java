/*
 * How many of a product are added to an order automatically: the given quantity once per order, or
 * per guest.
 */
package resto.front.autoAdditionSettings;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum AutoAdditionType {
    PER_ORDER,
    PER_GUEST
}
