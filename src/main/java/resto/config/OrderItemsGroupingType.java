/*
 * How the items of an order are grouped on the front.
 */
package resto.config;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum OrderItemsGroupingType {
    GUESTS
}
