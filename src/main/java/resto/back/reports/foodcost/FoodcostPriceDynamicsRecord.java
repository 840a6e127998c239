/*
 * Holds one row of the price-dynamics report for a single product: average purchase prices for a
 * base and a research period, the last price and its supplier, amounts, cost share, loss and
 * saving figures, the dishes using the product and an optional set of recommendations. All values
 * arrive precomputed through the constructor. The class only stores them, lets recommendations be
 * added later and defines equality. equals compares decimals through DecimalUtils with an argument
 * of 4, the supplier by reference and both collections without regard to order, while hashCode
 * keys on product alone.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.User;
import resto.utils.DecimalUtils;

@DataClass
public class FoodcostPriceDynamicsRecord {

    /**
     * Identity of the row: the first field equals checks and the only one hashCode uses.
     */
    @NotNull
    private final Product product;

    /**
     * Средняя закупочная цена за базовый период
     */
    @Nullable
    private final BigDecimal averagePriceBasePeriod;

    /**
     * Средняя закупочная цена за исследуемый период
     */
    @Nullable
    private final BigDecimal averagePriceResearchPeriod;

    /**
     * Последняя цена
     */
    @Nullable
    private final BigDecimal lastPriceValue;

    /**
     * Дельта в процентах между последней и минимальной ценами
     */
    @Nullable
    private final BigDecimal lastAndMinPricesDeltaPercent;

    /**
     * Себестоимость продукта в % от цены за период
     */
    @javax.validation.constraints.NotNull
    @NotNull
    private final BigDecimal costPercentResearchPeriod;

    /**
     * Количество продукта в исследуемом периоде
     */
    @Nullable
    private final BigDecimal amountResearchPeriod;

    /**
     * Количество продукта в базовом периоде
     */
    @Nullable
    private final BigDecimal amountBasePeriod;

    /**
     * Потери закупки, деньги
     */
    @Nullable
    private final BigDecimal lossesSavingAveragePriceChanging;

    /**
     * Потенциальная экономия
     */
    @Nullable
    private final BigDecimal expectedLossesSaving;

    /**
     * Блюда с продуктом
     */
    @NotNull
    private final List<FoodcostReentranceRecord> dishes;

    /**
     * May be null, in which case addRecommendation silently drops anything passed to it; when
     * non-null it is the caller's own set, changed in place.
     */
    private final @Nullable Set<FoodcostRecommendation> recommendations;

    /**
     * Supplier behind lastPriceValue; equals compares it by reference.
     */
    @Nullable
    private final User lastPriceSupplier;

    @ConstructorWithoutArgs
    protected FoodcostPriceDynamicsRecord() {
        product = null;
        averagePriceBasePeriod = null;
        averagePriceResearchPeriod = null;
        lastPriceValue = null;
        lastPriceSupplier = null;
        lastAndMinPricesDeltaPercent = null;
        costPercentResearchPeriod = null;
        amountResearchPeriod = null;
        amountBasePeriod = null;
        lossesSavingAveragePriceChanging = null;
        expectedLossesSaving = null;
        dishes = null;
        recommendations = null;
    }

    /**
     * Arguments follow their own order, not the field order: lastPriceSupplier comes right after
     * lastPriceValue. Both collections are stored as given.
     */
    public FoodcostPriceDynamicsRecord(@NotNull Product product,
                                       @Nullable BigDecimal averagePriceBasePeriod,
                                       @Nullable BigDecimal averagePriceResearchPeriod,
                                       @Nullable BigDecimal lastPriceValue,
                                       @Nullable User lastPriceSupplier,
                                       @Nullable BigDecimal lastAndMinPricesDeltaPercent,
                                       @NotNull BigDecimal costPercentResearchPeriod,
                                       @Nullable BigDecimal amountResearchPeriod,
                                       @Nullable BigDecimal amountBasePeriod,
                                       @Nullable BigDecimal lossesSavingAveragePriceChanging,
                                       @Nullable BigDecimal expectedLossesSaving,
                                       @NotNull List<FoodcostReentranceRecord> dishes,
                                       @Nullable Set<FoodcostRecommendation> recommendations) {
        this.product = product;
        this.averagePriceBasePeriod = averagePriceBasePeriod;
        this.averagePriceResearchPeriod = averagePriceResearchPeriod;
        this.lastPriceValue = lastPriceValue;
        this.lastPriceSupplier = lastPriceSupplier;
        this.lastAndMinPricesDeltaPercent = lastAndMinPricesDeltaPercent;
        this.costPercentResearchPeriod = costPercentResearchPeriod;
        this.amountResearchPeriod = amountResearchPeriod;
        this.amountBasePeriod = amountBasePeriod;
        this.lossesSavingAveragePriceChanging = lossesSavingAveragePriceChanging;
        this.expectedLossesSaving = expectedLossesSaving;
        this.dishes = dishes;
        this.recommendations = recommendations;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public BigDecimal getAveragePriceBasePeriod() {
        return averagePriceBasePeriod;
    }

    @Nullable
    public BigDecimal getAveragePriceResearchPeriod() {
        return averagePriceResearchPeriod;
    }

    @Nullable
    public BigDecimal getLastPriceValue() {
        return lastPriceValue;
    }

    @Nullable
    public BigDecimal getLastAndMinPricesDeltaPercent() {
        return lastAndMinPricesDeltaPercent;
    }

    @NotNull
    public BigDecimal getCostPercentResearchPeriod() {
        return costPercentResearchPeriod;
    }

    @Nullable
    public BigDecimal getAmountResearchPeriod() {
        return amountResearchPeriod;
    }

    @Nullable
    public BigDecimal getAmountBasePeriod() {
        return amountBasePeriod;
    }

    @Nullable
    public BigDecimal getLossesSavingAveragePriceChanging() {
        return lossesSavingAveragePriceChanging;
    }

    @Nullable
    public BigDecimal getExpectedLossesSaving() {
        return expectedLossesSaving;
    }

    /**
     * Returns the stored list itself; changes made through it alter this record and its equality.
     */
    @NotNull
    public List<FoodcostReentranceRecord> getDishes() {
        return dishes;
    }

    @Nullable
    public Set<FoodcostRecommendation> getRecommendations() {
        return recommendations;
    }

    @Nullable
    public User getLastPriceSupplier() {
        return lastPriceSupplier;
    }

    /**
     * Adds to the set given at construction, so the change is visible to anyone else holding that
     * set; a null set makes this a no-op, and a duplicate leaves the set unchanged.
     */
    public void addRecommendation(FoodcostRecommendation recommendation) {
        if (recommendations != null) {
            recommendations.add(recommendation);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FoodcostPriceDynamicsRecord that = (FoodcostPriceDynamicsRecord) o;

        if (!product.equals(that.product)) {
            return false;
        }
        // Decimals are compared with DecimalUtils.areEqual and an extra argument of 4, unlike the
        // two-argument form used for FoodcostMinPriceInfo prices; each nullable decimal field is
        // passed in as is.
        if (!DecimalUtils.areEqual(averagePriceBasePeriod, that.averagePriceBasePeriod, 4)) {
            return false;
        }
        if (!DecimalUtils.areEqual(averagePriceResearchPeriod, that.averagePriceResearchPeriod, 4)) {
            return false;
        }
        if (!DecimalUtils.areEqual(lastPriceValue, that.lastPriceValue, 4)) {
            return false;
        }
        if (!DecimalUtils.areEqual(lastAndMinPricesDeltaPercent, that.lastAndMinPricesDeltaPercent, 4)) {
            return false;
        }
        if (!DecimalUtils.areEqual(costPercentResearchPeriod, that.costPercentResearchPeriod, 4)) {
            return false;
        }
        if (!DecimalUtils.areEqual(amountResearchPeriod, that.amountResearchPeriod, 4)) {
            return false;
        }
        if (!DecimalUtils.areEqual(amountBasePeriod, that.amountBasePeriod, 4)) {
            return false;
        }
        if (!DecimalUtils.areEqual(lossesSavingAveragePriceChanging, that.lossesSavingAveragePriceChanging, 4)) {
            return false;
        }
        if (!DecimalUtils.areEqual(expectedLossesSaving, that.expectedLossesSaving, 4)) {
            return false;
        }
        // Reference comparison rather than equals: two distinct User objects that would be equal
        // still make the records unequal.
        if (lastPriceSupplier != that.lastPriceSupplier) {
            return false;
        }
        // Both null counts as equal; otherwise both must be non-null, the same size, and this set
        // must contain all of the other's elements, which for sets means the same elements. A null
        // set never equals an empty one.
        boolean recommendationsAreEqual = (recommendations == null && that.recommendations == null)
                || (recommendations != null && that.recommendations != null
                && recommendations.size() == that.recommendations.size() && recommendations.containsAll(that.recommendations));
        if (!recommendationsAreEqual) {
            return false;
        }
        // Dishes are compared ignoring order, e.g. [a, b] equals [b, a]; only size and containment
        // are checked.
        return dishes.size() == that.dishes.size() && dishes.containsAll(that.dishes);
    }

    @Override
    public int hashCode() {
        // Uses product alone, which equals always compares, so equal records hash alike and rows
        // for the same product share a hash whatever their figures.
        return product.hashCode();
    }

}
