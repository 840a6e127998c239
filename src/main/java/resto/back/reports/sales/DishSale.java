/*
 * One row of a per-item sales list. It holds the grouping fields inherited from DishSaleKey plus
 * totals for sum, sum without VAT, quantity, sum before discount, cost and cost without VAT, all
 * starting at zero. The setters replace a total rather than add to it, so any accumulation is up
 * to the caller.
 */
package resto.back.reports.sales;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.utils.DecimalUtils;

/**
 * Продажи по-позиционно
 */
@DataClass
public class DishSale extends DishSaleKey {

    /**
     * Сумма продаж
     */
    @NotNull
    private BigDecimal sum = BigDecimal.ZERO;

    /**
     * Сумма без НДС
     */
    @NotNull
    private BigDecimal sumWithoutNds = BigDecimal.ZERO;

    /**
     * Количество
     */
    @NotNull
    private BigDecimal amount = BigDecimal.ZERO;

    /**
     * Сумма без скидки
     */
    @NotNull
    private BigDecimal sumWithoutDiscount = BigDecimal.ZERO;

    /**
     * Себестоимость
     */
    @NotNull
    private BigDecimal cost = BigDecimal.ZERO;

    /**
     * Себестоимость без НДС
     */
    @NotNull
    private BigDecimal costWithoutNds = BigDecimal.ZERO;

    protected DishSale() {
    }

    /**
     * Copies the key's fields through DishSaleKey's copy constructor. The new row computes its own
     * hash and starts with all totals at zero.
     */
    public DishSale(DishSaleKey key) {
        super(key);
    }

    public void setSum(@NotNull BigDecimal sum) {
        this.sum = sum;
    }

    public void setSumWithoutNds(@NotNull BigDecimal sumWithoutNds) {
        this.sumWithoutNds = sumWithoutNds;
    }

    public void setAmount(@NotNull BigDecimal amount) {
        this.amount = amount;
    }

    public void setSumWithoutDiscount(@NotNull BigDecimal sumWithoutDiscount) {
        this.sumWithoutDiscount = sumWithoutDiscount;
    }

    public void setCost(@NotNull BigDecimal cost) {
        this.cost = cost;
    }

    public void setCostWithoutNds(@NotNull BigDecimal costWithoutNds) {
        this.costWithoutNds = costWithoutNds;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    @NotNull
    public BigDecimal getSumWithoutNds() {
        return sumWithoutNds;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    @NotNull
    public BigDecimal getSumWithoutDiscount() {
        return sumWithoutDiscount;
    }

    @NotNull
    public BigDecimal getCost() {
        return cost;
    }

    @NotNull
    public BigDecimal getCostWithoutNds() {
        return costWithoutNds;
    }

    /**
     * Identity equality: two rows with the same key fields are still distinct. DishSaleKey.equals
     * requires the exact key class, so a row never matches a key either, and rows cannot stand in
     * for keys in a map.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return String.format("DishSale{ amount=%s, sumWithoutDiscount=%s, sum=%s, product=%s }",
                DecimalUtils.MATH_AMOUNT_STRATEGY.round(getAmount()),
                DecimalUtils.MATH_MONEY_STRATEGY.round(getSumWithoutDiscount()),
                DecimalUtils.MATH_MONEY_STRATEGY.round(getSum()),
                getProduct());
    }
}
