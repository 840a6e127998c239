/*
 * Holds one ingredient's place in one dish for a comparison between a research period and a base
 * period: the ingredient's share of the dish cost, its amount in the dish, the dish's sum and cost
 * in each period, and a delta. All fields are final and set once, either from the full constructor
 * or left null by the no-argument one. Equality treats the two keys exactly and the seven decimals
 * within a tolerance, while the hash reads only the keys, which keeps the hashCode contract
 * intact.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductSizeKey;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DecimalUtils;

/**
 * Вхождение продукта в блюдо: доля продукта в себестоимости блюда
 * и продажи блюда за отчетный и базовый периоды.
 *
 * <P><B>Класс MT-Safe.</B>
 */
@DataClass
public class FoodcostReentranceRecord {

    /**
     * Together with dish, this is the record's identity: the only fields equals compares exactly
     * and the only ones hashCode reads.
     */
    @SuppressWarnings("NullableProblems")
    @NotNull
    private final Product ingredient;

    @SuppressWarnings("NullableProblems")
    @NotNull
    private final ProductSizeKey dish;

    /**
     * For example, 0.25 here means the ingredient makes up a quarter of the dish cost.
     */
    @javax.validation.constraints.NotNull
    @NotNull
    private final BigDecimal ingredientCostPercent;

    @javax.validation.constraints.NotNull
    @NotNull
    private final BigDecimal ingredientAmountInDish;

    // Продажи блюда за отчетный период.

    @javax.validation.constraints.NotNull
    @NotNull
    private final BigDecimal researchPeriodDishSum;
    @javax.validation.constraints.NotNull
    @NotNull
    private final BigDecimal researchPeriodDishCost;

    // Продажи блюда за базовый период.

    @javax.validation.constraints.NotNull
    @NotNull
    private final BigDecimal basePeriodDishSum;
    @javax.validation.constraints.NotNull
    @NotNull
    private final BigDecimal basePeriodDishCost;

    /**
     * Stored as passed in; nothing in this class derives it from the period sums and costs.
     */
    @javax.validation.constraints.NotNull
    @NotNull
    private final BigDecimal deltaAmount;

    /**
     * Leaves every final field null; equals and hashCode dereference ingredient and dish, so they
     * need an instance whose fields hold values.
     */
    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs
    protected FoodcostReentranceRecord() {
        ingredient = null;
        dish = null;
        ingredientCostPercent = null;
        researchPeriodDishSum = null;
        researchPeriodDishCost = null;
        ingredientAmountInDish = null;
        basePeriodDishSum = null;
        basePeriodDishCost = null;
        deltaAmount = null;
    }

    public FoodcostReentranceRecord(
            @NotNull Product ingredient,
            @NotNull ProductSizeKey dish,
            @NotNull BigDecimal ingredientCostPercent,
            @NotNull BigDecimal ingredientAmountInDish,
            @NotNull BigDecimal researchPeriodDishSum,
            @NotNull BigDecimal researchPeriodDishCost,
            @NotNull BigDecimal basePeriodDishSum,
            @NotNull BigDecimal basePeriodDishCost,
            @NotNull BigDecimal deltaAmount) {
        this.ingredient = ingredient;
        this.dish = dish;
        this.ingredientCostPercent = ingredientCostPercent;
        this.ingredientAmountInDish = ingredientAmountInDish;
        this.researchPeriodDishSum = researchPeriodDishSum;
        this.researchPeriodDishCost = researchPeriodDishCost;
        this.basePeriodDishSum = basePeriodDishSum;
        this.basePeriodDishCost = basePeriodDishCost;
        this.deltaAmount = deltaAmount;
    }

    /**
     * Продукт, входящий в блюдо.
     */
    @SuppressWarnings("ConstantConditions")
    @NotNull
    public Product getIngredient() {
        return ingredient;
    }

    /**
     * Блюдо, в которое входит продукт.
     */
    @SuppressWarnings("ConstantConditions")
    @NotNull
    public ProductSizeKey getDish() {
        return dish;
    }

    /**
     * Текущий процент продукта в себестоимости блюда.
     * Выражается в долях от единицы.
     */
    @SuppressWarnings("ConstantConditions")
    @NotNull
    public BigDecimal getIngredientCostPercent() {
        return ingredientCostPercent;
    }

    /**
     * Количество продукта в блюде.
     */
    @SuppressWarnings("ConstantConditions")
    @NotNull
    public BigDecimal getIngredientAmountInDish() {
        return ingredientAmountInDish;
    }

    /**
     * Сколько принесло блюдо, содержащее продукт,
     * за отчетный период.
     */
    @SuppressWarnings("ConstantConditions")
    @NotNull
    public BigDecimal getResearchPeriodDishSum() {
        return researchPeriodDishSum;
    }

    /**
     * Себестоимость блюда, содержащего продукт,
     * за отчетный период.
     */
    @SuppressWarnings("ConstantConditions")
    @NotNull
    public BigDecimal getResearchPeriodDishCost() {
        return researchPeriodDishCost;
    }

    /**
     * Сколько принесло блюдо, содержащее продукт,
     * за базовый период.
     */
    @SuppressWarnings("ConstantConditions")
    @NotNull
    public BigDecimal getBasePeriodDishSum() {
        return basePeriodDishSum;
    }

    /**
     * Себестоимость блюда, содержащего продукт,
     * за базовый период.
     */
    @SuppressWarnings("ConstantConditions")
    @NotNull
    public BigDecimal getBasePeriodDishCost() {
        return basePeriodDishCost;
    }

    /**
     * Подсчитанное изменение по продукту в блюде.
     */
    @SuppressWarnings("ConstantConditions")
    @NotNull
    public BigDecimal getDeltaAmount() {
        return deltaAmount;
    }

    @SuppressWarnings({"SimplifiableIfStatement", "PointlessArithmeticExpression"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing runtime classes rather than using instanceof means a subclass instance never
        // equals a plain record, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        FoodcostReentranceRecord that = (FoodcostReentranceRecord) o;

        // The keys are compared exactly and first, so records for different ingredients or dishes
        // are rejected before any decimal comparison.
        if (!ingredient.equals(that.ingredient)) return false;
        if (!dish.equals(that.dish)) return false;
        // Числа сравниваются с точностью до 4 знаков после запятой.
        final int scale = 4;
        // Each decimal goes through DecimalUtils.areEqual with the shared scale instead of
        // BigDecimal.equals, which also compares scale and treats 1.0 and 1.00 as different.
        if (!DecimalUtils.areEqual(ingredientCostPercent, that.ingredientCostPercent, scale))
            return false;
        if (!DecimalUtils.areEqual(ingredientAmountInDish, that.ingredientAmountInDish, scale))
            return false;
        if (!DecimalUtils.areEqual(researchPeriodDishSum, that.researchPeriodDishSum, scale))
            return false;
        if (!DecimalUtils.areEqual(researchPeriodDishCost, that.researchPeriodDishCost, scale))
            return false;
        if (!DecimalUtils.areEqual(basePeriodDishSum, that.basePeriodDishSum, scale))
            return false;
        if (!DecimalUtils.areEqual(basePeriodDishCost, that.basePeriodDishCost, scale))
            return false;
        return DecimalUtils.areEqual(deltaAmount, that.deltaAmount, scale);
    }

    @Override
    public int hashCode() {
        // Only ingredient and dish feed the hash; the decimals must stay out, because two records
        // equal within the scale-4 tolerance may hold different values, and hashing those would
        // give equal records different hashes.
        int result = ingredient.hashCode();
        result = 31 * result + dish.hashCode();
        return result;
    }

}
