/*
 * Decorates another PricingStrategy: it works out the price with the wrapped strategy, then rounds
 * the result with a RoundRule. Since it is itself a strategy, it can wrap another rounding
 * strategy.
 */
package resto.back.pricing;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.chain.menu.RoundRule;
import resto.db.DataClass;

@DataClass
public class RoundingPricingStrategy implements PricingStrategy {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final PricingStrategy baseStrategy;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final RoundRule roundRule;

    /**
     * Leaves both fields null, so calculatePrice on an instance made this way throws
     * NullPointerException unless the fields are filled in by other means.
     */
    protected RoundingPricingStrategy() {
        baseStrategy = null;
        roundRule = null;
    }

    public RoundingPricingStrategy(@org.jetbrains.annotations.NotNull PricingStrategy baseStrategy, @org.jetbrains.annotations.NotNull RoundRule roundRule) {
        this.baseStrategy = baseStrategy;
        this.roundRule = roundRule;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal calculatePrice(@org.jetbrains.annotations.NotNull BigDecimal basePrice) {
        // The base strategy runs first and rounding runs last, so the returned price is always the
        // output of the round rule.
        return roundRule.round(baseStrategy.calculatePrice(basePrice));
    }

    @org.jetbrains.annotations.NotNull
    public PricingStrategy getBaseStrategy() {
        return baseStrategy;
    }

    @org.jetbrains.annotations.NotNull
    public RoundRule getRoundRule() {
        return roundRule;
    }

}
