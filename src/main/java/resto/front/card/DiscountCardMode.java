/*
 * How a discount card type discounts an order: by percent, by a fixed sum, or by a sum set when
 * the card is applied.
 */
package resto.front.card;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DiscountCardMode {
    PERCENT,
    FIXED_SUM,
    FLEXIBLE_SUM
}
