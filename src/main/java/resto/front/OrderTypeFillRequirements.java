/*
 * Whether the order type must be filled in for an order.
 */
package resto.front;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum OrderTypeFillRequirements {
    NOT_REQUIRED,
    REQUIRED
}
