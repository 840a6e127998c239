/*
 * Summarises a possible saving: the constructor takes a real cost, a hypothetical cost and the
 * per-line records, and derives the total economy as their difference and the delta as that
 * difference over the hypothetical cost. All fields are final, and their annotations request a
 * getter but no setter.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.utils.DecimalUtils;

@DataClass
public class FoodcostCouldSaveData {
    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    @NotNull
    private final BigDecimal realCost;
    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    @NotNull
    private final BigDecimal hypotheticalCost;
    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    @NotNull
    private final BigDecimal totalEconomy;
    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    @NotNull
    private final BigDecimal deltaCostPercent;
    @ConverterProperties(createField = true, createGetter = true, createSetter = false)
    @NotNull
    private final List<FoodcostCouldSaveRecord> records;

    /**
     * Leaves every field null, including those marked NotNull, so the getters of an instance built
     * this way return null unless the fields are filled by other means; the suppression silences
     * that nullness warning.
     */
    @SuppressWarnings("ConstantConditions")
    @ConstructorWithoutArgs
    protected FoodcostCouldSaveData() {
        this.realCost = null;
        this.hypotheticalCost = null;
        this.totalEconomy = null;
        this.deltaCostPercent = null;
        this.records = null;
    }

    public FoodcostCouldSaveData(@NotNull BigDecimal realCost, @NotNull BigDecimal hypotheticalCost, @NotNull List<FoodcostCouldSaveRecord> records) {
        this.realCost = realCost;
        this.hypotheticalCost = hypotheticalCost;
        // The list is kept as passed rather than copied, so later changes to it show through
        // getRecords.
        this.records = records;

        // For a real cost of 120 and a hypothetical cost of 100, the total economy is 20 and the
        // delta is 20 / 100 = 0.2, a fraction not scaled by 100; both turn negative when the real
        // cost is lower.
        this.totalEconomy = realCost.subtract(hypotheticalCost);
        // a zero hypothetical cost yields a zero delta instead of dividing by zero
        this.deltaCostPercent = DecimalUtils.areEqual(hypotheticalCost, BigDecimal.ZERO) ? BigDecimal.ZERO :
                DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(totalEconomy, hypotheticalCost);
    }

    @NotNull
    public BigDecimal getRealCost() {
        return realCost;
    }

    @NotNull
    public BigDecimal getHypotheticalCost() {
        return hypotheticalCost;
    }

    @NotNull
    public BigDecimal getTotalEconomy() {
        return totalEconomy;
    }

    @NotNull
    public BigDecimal getDeltaCostPercent() {
        return deltaCostPercent;
    }

    @NotNull
    public List<FoodcostCouldSaveRecord> getRecords() {
        return records;
    }
}
