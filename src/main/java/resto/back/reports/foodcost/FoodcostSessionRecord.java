/*
 * Builds one foodcost report row for a single ingredient within a single dish on a given date. The
 * constructor derives the ingredient's share of the dish cost, its share of the dish profit and
 * the dish markup once. The dish cost and sum are used only for those derivations and are not
 * kept. All fields are final, so a record never changes after construction.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSizeKey;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

/**
 * Запись в отчете "Фудкост". Один продукт в составе
 * одного блюда.
 * <p/>
 * <P><B>Класс MT-Safe.</B>
 */
public class FoodcostSessionRecord {

    @NotNull
    private final Product ingredient;

    @NotNull
    private final BigDecimal ingredientAmount;

    @NotNull
    private final BigDecimal ingredientCost;

    @NotNull
    private final BigDecimal ingredientCostPercent;

    @NotNull
    private final BigDecimal ingredientProfit;

    @NotNull
    private final ProductSizeKey dish;

    @NotNull
    private final BigDecimal dishAmount;

    /**
     * Null when the dish cost equals zero, since the markup is a ratio to the cost.
     */
    @Nullable
    private final BigDecimal markup;

    @NotNull
    private final Date date;

    public FoodcostSessionRecord(@NotNull Product ingredient,
                                 @NotNull BigDecimal ingredientAmount, @NotNull BigDecimal ingredientCost,
                                 @NotNull ProductSizeKey dish, @NotNull BigDecimal dishAmount,
                                 @NotNull BigDecimal dishCost, @NotNull BigDecimal dishSum,
                                 @NotNull Date date) {
        this.ingredient = ingredient;
        this.ingredientAmount = ingredientAmount;
        this.ingredientCost = ingredientCost;

        this.dish = dish;
        this.dishAmount = dishAmount;

        // Keeps the value returned by DateUtils.copyDate rather than the caller's Date reference.
        this.date = DateUtils.copyDate(date);

        // The share is ingredientCost / dishCost, with zero used when dishCost equals zero so no
        // division by zero happens; for ingredientCost 30 and dishCost 120 this gives 0.25.
        this.ingredientCostPercent = DecimalUtils.areEqual(dishCost, BigDecimal.ZERO) ? BigDecimal.ZERO :
                (BigDecimal) DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(ingredientCost, dishCost);

        // Must run after the share is assigned because it reads that field; with dishSum 200,
        // dishCost 120 and share 0.25 the profit is (200 - 120) * 0.25 = 20, and a zero dish cost
        // makes it zero.
        this.ingredientProfit = dishSum.subtract(dishCost).multiply(ingredientCostPercent);

        // Markup is (dishSum - dishCost) / dishCost, so the same numbers give 80 / 120, about
        // 0.667, with precision set by DEFAULT_DECIMAL_STRATEGY.
        this.markup = DecimalUtils.areEqual(dishCost, BigDecimal.ZERO) ? null :
                (BigDecimal) DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(dishSum.subtract(dishCost), dishCost);
    }

    /**
     * Продукт, на который приходится часть прибыли.
     */
    @NotNull
    @SuppressWarnings("ConstantConditions")
    public Product getIngredient() {
        return ingredient;
    }

    /**
     * Количество продукта, включенного в блюдо.
     */
    @NotNull
    @SuppressWarnings("ConstantConditions")
    public BigDecimal getIngredientAmount() {
        return ingredientAmount;
    }

    /**
     * Себестоимость количества продукта, включенного в блюдо.
     */
    @NotNull
    @SuppressWarnings("ConstantConditions")
    public BigDecimal getIngredientCost() {
        return ingredientCost;
    }

    /**
     * Доля себестоимости блюда, приходящаяся на продукт.
     */
    @NotNull
    @SuppressWarnings("ConstantConditions")
    public BigDecimal getIngredientCostPercent() {
        return ingredientCostPercent;
    }

    /**
     * Прибыль от блюда, приходящаяся на продукт.
     */
    @NotNull
    @SuppressWarnings("ConstantConditions")
    public BigDecimal getIngredientProfit() {
        return ingredientProfit;
    }

    /**
     * Блюдо, к себестоимости которого относится продукт.
     */
    @NotNull
    @SuppressWarnings("ConstantConditions")
    public ProductSizeKey getDish() {
        return dish;
    }

    /**
     * Количество блюда, включающего продукт.
     */
    @NotNull
    @SuppressWarnings("ConstantConditions")
    public BigDecimal getDishAmount() {
        return dishAmount;
    }

    /**
     * Наценка, полученная на блюде. Выражена в долях от себестоимости.
     */
    @Nullable
    public BigDecimal getMarkup() {
        return markup;
    }

    /**
     * Дата записи.
     */
    @NotNull
    @SuppressWarnings("ConstantConditions")
    public Date getDate() {
        return date;
    }

}
