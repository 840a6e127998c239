/*
 * Prices an item by adding a fixed delta, which may be negative, to the base price. Any result
 * below zero is raised to zero, so the price is never negative.
 */
package resto.back.pricing;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public class AbsoluteValuePricingStrategy implements PricingStrategy {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal delta;

    protected AbsoluteValuePricingStrategy() {
        delta = null;
    }

    public AbsoluteValuePricingStrategy(@org.jetbrains.annotations.NotNull BigDecimal delta) {
        this.delta = delta;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public BigDecimal calculatePrice(@org.jetbrains.annotations.NotNull BigDecimal basePrice) {
        BigDecimal result = basePrice.add(delta);
        // For example, a base of 10 with a delta of -15 gives -5, which is returned as zero, while
        // a delta of -4 gives 6.
        return result.compareTo(BigDecimal.ZERO) >= 0 ? result : BigDecimal.ZERO;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDelta() {
        return delta;
    }
}
