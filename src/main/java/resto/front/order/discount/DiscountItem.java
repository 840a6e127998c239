/*
 * A discount of an order made with a discount type, as an order imported from another system
 * carries it: the percent, the type and who authorized it.
 */
package resto.front.order.discount;

import java.math.BigDecimal;

import resto.db.DataClassEntityField;
import resto.front.card.AuthData;

@DataClassEntityField
public class DiscountItem extends Discount {

    protected DiscountItem() {
    }

    public DiscountItem(BigDecimal percent, DiscountType type, AuthData authData) {
        super(percent, authData, type);
    }
}
