/*
 * Holds an amount with an optional currency and rate: the current sum, the original sum, the
 * currency and the rate used. equals compares both sums through DecimalUtils.areEqual plus the
 * currency, and ignores the rate. compareTo returns zero for equal objects and otherwise orders by
 * sum alone. SumInCurrencyPerOrder extends this with an order id.
 */
package resto.front.currency;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.utils.DecimalUtils;

//TODO есть метод сравнения только по сумме
@DataClass
public class SumInCurrency implements Comparable<SumInCurrency> {

    @JsonProperty
    @NotNull
    private BigDecimal sum;

    /**
     * Исходная сумма.
     */
    @JsonProperty
    @NotNull
    private BigDecimal originalSum;

    @Nullable
    private CurrencyEntity currency;

    @Nullable
    private BigDecimal currencyRate;

    /**
     * No-argument form leaves every field null, including both sums marked NotNull.
     */
    protected SumInCurrency() {
    }

    public SumInCurrency(@NotNull BigDecimal sum,
                         @NotNull BigDecimal originalSum,
                         @Nullable CurrencyEntity currency,
                         @Nullable BigDecimal currencyRate) {
        this.sum = sum;
        this.originalSum = originalSum;
        this.currency = currency;
        this.currencyRate = currencyRate;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@NotNull BigDecimal sum) {
        this.sum = sum;
    }

    @NotNull
    public BigDecimal getOriginalSum() {
        return originalSum;
    }

    public void setOriginalSum(@NotNull BigDecimal originalSum) {
        this.originalSum = originalSum;
    }

    @Nullable
    public CurrencyEntity getCurrency() {
        return currency;
    }

    public void setCurrency(@Nullable CurrencyEntity currency) {
        this.currency = currency;
    }

    @Nullable
    public BigDecimal getCurrencyRate() {
        return currencyRate;
    }

    public void setCurrencyRate(@Nullable BigDecimal currencyRate) {
        this.currencyRate = currencyRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SumInCurrency that = (SumInCurrency) o;
        // currencyRate is left out, so two sums that differ only in their rate are equal.
        return DecimalUtils.areEqual(sum, that.sum) &&
                DecimalUtils.areEqual(originalSum, that.originalSum) &&
                Objects.equals(currency, that.currency);
    }

    @Override
    public int hashCode() {
        return Objects.hash(DecimalUtils.hashCode(sum), DecimalUtils.hashCode(originalSum), currency);
    }

    @Override
    public int compareTo(SumInCurrency o) {
        // Equal objects compare as 0. A null argument gives -1, and anything else is ordered by
        // sum through BigDecimal.compareTo. For example, 10 against 12 is negative, and two sums
        // of 5 in different currencies also give 0 even though they are not equal.
        if (equals(o)) return 0;
        if (o == null) return -1;
        return sum.compareTo(o.getSum());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("sum", sum)
                .add("originalSum", originalSum)
                .add("currency", currency)
                .toString();
    }
}
