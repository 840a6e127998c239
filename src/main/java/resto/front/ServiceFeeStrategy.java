/*
 * How a service fee is rounded: the fee sum is rounded down, or the price per unit is rounded.
 */
package resto.front;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ServiceFeeStrategy {
    ROUNDING_DOWN,
    ROUNDING_PRICE_PER_UNIT
}
