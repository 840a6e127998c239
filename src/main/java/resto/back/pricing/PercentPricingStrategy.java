/*
 * Turns a base price into base × (1 + percent/100), for markups when positive and discounts when
 * negative. Percent may not be below -100; the constructor throws on such a value, and validate
 * reports it as a localized error. The multiplier is worked out on first use and not stored.
 */
package resto.back.pricing;

import java.math.BigDecimal;

import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Стратегия ценообразования, обычно применяемая для скидок или наценок на цену.
 * Примеры: 30%, -50%
 */
@DataClass
public class PercentPricingStrategy implements PricingStrategy, Validatable {
    /**
     * At -100 the multiplier is zero, so a non-negative base price never turns negative.
     */
    private static final BigDecimal MINUS_ONE_HUNDRED = new BigDecimal(-100);

    static final String OUT_OF_RANGE
            = LocalizationUtil.getMessage(RestoServerErrors.ValueOfDiscountsPremiumsOutOfRangeValues);

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal percent;

    /**
     * Transient, so it is never stored; initRateIfNeeded rebuilds it from percent on first use.
     */
    @Transient
    private transient BigDecimal rate;

    @SuppressWarnings("UnusedDeclaration")
    protected PercentPricingStrategy() {
        this.percent = null;
    }

    public PercentPricingStrategy(@org.jetbrains.annotations.NotNull BigDecimal percent) {
        if (!isPercentValid(percent)) throw new IllegalArgumentException(
                String.format("percent must be >= -100, but was %f", percent));
        this.percent = percent;
    }

    private static boolean isPercentValid(@org.jetbrains.annotations.NotNull BigDecimal percent) {
        // compareTo ignores scale, so -100.00 passes just like -100.
        return percent.compareTo(MINUS_ONE_HUNDRED) >= 0;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal calculatePrice(@org.jetbrains.annotations.NotNull BigDecimal basePrice) {
        initRateIfNeeded();
        // With percent 30 the rate is 1.30, so a base of 200 gives 260.00; with -50 the rate is
        // 0.50 and 200 gives 100.00.
        return basePrice.multiply(rate);
    }

    // rate = 1 + percent / 100
    private void initRateIfNeeded() {
        if (rate == null) {
            // movePointLeft(2) is exact: 30 becomes 0.30, and -100 becomes -1.00, giving a rate of
            // 0.
            rate = percent.movePointLeft(2).add(BigDecimal.ONE);
        }
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        if (!isPercentValid(percent)) {
            // The localized message is filled in with the offending percent.
            info.error(String.format(OUT_OF_RANGE, percent));
        }
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPercent() {
        return percent;
    }
}
