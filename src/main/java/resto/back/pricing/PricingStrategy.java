/*
 * Rule that turns a base price (a cost or another price) into the price of a price category:
 * plus a fixed delta, plus a percent, or another rule's result rounded.
 */
package resto.back.pricing;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

@DataClass
public interface PricingStrategy {

    @NotNull
    BigDecimal calculatePrice(@NotNull BigDecimal basePrice);
}
