/*
 * Several discounts and surcharges of one order taken together: apply applies each of them in turn
 * to the result of the previous one.
 */
package resto.front.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class MultiDiscount extends OrderSumCorrection {

    @NotNull
    private List<OrderSumCorrection> discounts = new ArrayList<>();

    protected MultiDiscount() {
    }

    @NotNull
    public List<OrderSumCorrection> getDiscounts() {
        return discounts;
    }

    @Override
    public BigDecimal apply(BigDecimal amount) {
        BigDecimal result = amount;
        for (OrderSumCorrection discount : discounts) {
            result = discount.apply(result);
        }
        return result;
    }

    @Override
    public boolean isDiscount() {
        return true;
    }
}
