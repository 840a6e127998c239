/*
 * Accumulates running totals for one dish across the order items passed to increase: how many
 * items were added, their summed amount, a summed price that includes modifier sums, and a
 * per-modifier-product total. Callers feed items one at a time and then read the totals through
 * the getters.
 */
package resto.delivery.services.history;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.db.DataClass;
import resto.delivery.order.DeliveryOrderItem;
import resto.delivery.order.DeliveryOrderItemModifier;

@DataClass
public class PreferredDishesItemValues {
    private int count;
    @NotNull
    private BigDecimal totalAmount;
    @NotNull
    private final List<PairGuidBigDecimal> modifiersTotalAmount = Lists.newArrayList();
    @NotNull
    private BigDecimal totalSum;

    public PreferredDishesItemValues() {
        this.count = 0;
        this.totalAmount = BigDecimal.ZERO;
        this.totalSum = BigDecimal.ZERO;
    }

    /**
     * Example: an item with amount 2, sum 10 and modifier A with sum 3 gives totalAmount 2,
     * totalSum 13, list [A:3], count 1; the same item again gives 4, 26, [A:6], count 2.
     */
    public void increase(@Arg("deliveryOrderItem") @NotNull DeliveryOrderItem deliveryOrderItem) {
        this.totalAmount = totalAmount.add(deliveryOrderItem.getAmount());
        this.totalSum = totalSum.add(deliveryOrderItem.getSum());
        for (DeliveryOrderItemModifier modifier : deliveryOrderItem.getModifiers()) {
            this.totalSum = totalSum.add(modifier.getSum());
            boolean isFound = false;
            // Linear search for an entry with an equal product, so each modifier product gets at
            // most one entry, added in order of first appearance.
            for (PairGuidBigDecimal modifierTotalAmount : modifiersTotalAmount) {
                if (modifierTotalAmount.getProduct().equals(modifier.getProduct())) {
                    modifierTotalAmount.addValue(modifier.getSum());
                    isFound = true;
                    break;
                }
            }
            // Entries are filled with modifier sums, not amounts.
            if (!isFound) {
                modifiersTotalAmount.add(new PairGuidBigDecimal(modifier.getProduct(), modifier.getSum()));
            }
        }
        this.count++;
    }

    public int getCount() {
        return count;
    }

    @NotNull
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    @NotNull
    public BigDecimal getTotalSum() {
        return totalSum;
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this accumulator.
     */
    @NotNull
    public List<PairGuidBigDecimal> getModifiersTotalAmount() {
        return modifiersTotalAmount;
    }
}
