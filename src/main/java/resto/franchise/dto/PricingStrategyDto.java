/*
 * Flattens a PricingStrategy into one shape in which the fields that are non-null show the kind of
 * strategy. An absolute strategy fills delta, a percent strategy fills percent, and a rounding
 * strategy fills baseStrategy, precision and roundMode. A rounding strategy's base is converted
 * recursively, so strategy chains become nested DTOs.
 */
package resto.franchise.dto;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.pricing.AbsoluteValuePricingStrategy;
import resto.back.pricing.PercentPricingStrategy;
import resto.back.pricing.PricingStrategy;
import resto.back.pricing.RoundingPricingStrategy;
import resto.chain.menu.RoundMode;

@XmlAccessorType(XmlAccessType.FIELD)
public class PricingStrategyDto {

    @Nullable
    private BigDecimal percent;

    @Nullable
    private BigDecimal delta;

    @Nullable
    private PricingStrategyDto baseStrategy;

    @Nullable
    private BigDecimal precision;

    @Nullable
    private RoundMode roundMode;

    /**
     * Used by JAXB. Every field stays null unless the XML supplies it.
     */
    private PricingStrategyDto() {}

    public PricingStrategyDto(@NotNull PricingStrategy pricingStrategy) {
        // Only one branch runs and the other fields stay null. For example, rounding over a 10
        // percent strategy gives an outer DTO with baseStrategy, precision and roundMode set, and
        // an inner DTO with only percent = 10.
        if (pricingStrategy instanceof AbsoluteValuePricingStrategy) {
            this.delta = ((AbsoluteValuePricingStrategy) pricingStrategy).getDelta();
        } else if (pricingStrategy instanceof PercentPricingStrategy) {
            this.percent = ((PercentPricingStrategy) pricingStrategy).getPercent();
        } else if (pricingStrategy instanceof RoundingPricingStrategy) {
            // Recursion follows base strategies to any depth. Each level is checked against the
            // same three types.
            this.baseStrategy = new PricingStrategyDto(((RoundingPricingStrategy) pricingStrategy).getBaseStrategy());
            this.precision = ((RoundingPricingStrategy) pricingStrategy).getRoundRule().getPrecision();
            this.roundMode = ((RoundingPricingStrategy) pricingStrategy).getRoundRule().getRoundMode();
        } else {
            // Any other subtype stops the conversion. The exception propagates to whoever is
            // building the enclosing DTO, such as PriceCategoryDto.
            throw new RuntimeException(String.format("Cannot resolve strategy type for %s", pricingStrategy));
        }
    }

    @Nullable
    public BigDecimal getPercent() {
        return percent;
    }

    @Nullable
    public BigDecimal getDelta() {
        return delta;
    }

    @Nullable
    public PricingStrategyDto getBaseStrategy() {
        return baseStrategy;
    }

    @Nullable
    public BigDecimal getPrecision() {
        return precision;
    }

    @Nullable
    public RoundMode getRoundMode() {
        return roundMode;
    }
}
