/*
 * Pairs a monetary sum with optional currency rate info as a value object with equality, hashing
 * and a readable string form.
 */
package resto.back.reports.olap.engine.impl;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.currency.CurrencyEntity;
import resto.front.currency.CurrencyRateInfo;
import resto.utils.DecimalUtils;

public class SumWithCurrencyRate {
    /**
     * Compared and hashed through DecimalUtils rather than BigDecimal.equals, so equals and
     * hashCode must keep using the same helper to stay consistent with each other.
     */
    @NotNull
    private BigDecimal originalSum;
    @Nullable
    private CurrencyRateInfo currencyRateInfo;

    /**
     * Leaves both fields unset for the setters to fill.
     */
    protected SumWithCurrencyRate(){}

    public SumWithCurrencyRate(@NotNull BigDecimal originalSum, @Nullable CurrencyRateInfo currencyRateInfo){
        this.originalSum = originalSum;
        this.currencyRateInfo = currencyRateInfo;
    }

    /**
     * Rate info is created only when both the currency and the rate are given. If either is null,
     * for example a currency with a null rate, the sum carries no rate info.
     */
    public SumWithCurrencyRate(@NotNull BigDecimal originalSum, @Nullable CurrencyEntity currencyEntity, @Nullable BigDecimal currencyRate) {
        this(originalSum, (currencyEntity != null && currencyRate != null) ? new CurrencyRateInfo(currencyEntity, currencyRate) : null);
    }

    @NotNull
    public BigDecimal getOriginalSum() {
        return originalSum;
    }

    public void setOriginalSum(@NotNull BigDecimal originalSum) {
        this.originalSum = originalSum;
    }

    @Nullable
    public CurrencyRateInfo getCurrencyRateInfo() {
        return currencyRateInfo;
    }

    public void setCurrencyRateInfo(@Nullable CurrencyRateInfo currencyRateInfo) {
        this.currencyRateInfo = currencyRateInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison means a subclass instance never equals a base instance, even with
        // the same sum and rate.
        if (o == null || getClass() != o.getClass()) return false;
        SumWithCurrencyRate that = (SumWithCurrencyRate) o;
        return DecimalUtils.areEqual(originalSum, that.originalSum) && Objects.equals(currencyRateInfo, that.currencyRateInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(DecimalUtils.hashCode(originalSum), currencyRateInfo);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("originalSum", originalSum)
                .add("currencyRateInfo", currencyRateInfo)
                .toString();
    }
}
