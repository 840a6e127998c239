/*
 * Holds one dish's figures for a what-if foodcost calculation: the dish, its cost, sales sum and
 * amount, a markup derived from cost and sum, a sale price, and the quantity of each ingredient
 * product. The markup is computed once in the constructor. The FoodcostDishSalesInfo constructor
 * copies its values into the main constructor. Only lastPrice can change after construction,
 * through its setter. Equality and hashing cover every field except ingredients.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSizeKey;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DecimalUtils;

@DataClass
public class FoodcostWhatIfDishRecord {
	@NotNull
	private final ProductSizeKey dish;
	@javax.validation.constraints.NotNull
	@NotNull
	private final BigDecimal cost;
	@javax.validation.constraints.NotNull
	@NotNull
	private final BigDecimal sum;
	@javax.validation.constraints.NotNull
	@NotNull
	private final BigDecimal markup;
	@javax.validation.constraints.NotNull
	@NotNull
	private final BigDecimal amount;
	@Nullable
	private BigDecimal lastPrice;
	@NotNull
	private Map<Product, BigDecimal> ingredients;

	@ConstructorWithoutArgs
	protected FoodcostWhatIfDishRecord() {
		dish = null;
		cost = null;
		sum = null;
		markup = null;
		amount = null;
		ingredients = null;
	}

	public FoodcostWhatIfDishRecord(@NotNull ProductSizeKey dish, @NotNull BigDecimal cost, @NotNull BigDecimal sum,
                                    @NotNull BigDecimal amount, @NotNull Map<Product, BigDecimal> ingredients) {
		this.dish = dish;
		this.cost = cost;
		this.sum = sum;
		// Markup is (sum - cost) / cost, so cost 40 and sum 100 give 60 / 40 = 1.5. A zero cost
		// yields zero instead of dividing by zero.
		this.markup = DecimalUtils.areEqual(cost, BigDecimal.ZERO)
				? BigDecimal.ZERO
				: DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(sum.subtract(cost), cost);
		this.amount = amount;
		// Starts from the product's default sale price; callers may replace it later through
		// setLastPrice.
		this.lastPrice = dish.getProduct().getDefaultSalePrice();
		this.ingredients = ingredients;
	}

	/**
	 * Takes dish, cost, sum and amount from the sales info, so the markup is derived the same way.
	 */
	public FoodcostWhatIfDishRecord(@NotNull FoodcostDishSalesInfo info,
									@NotNull Map<Product, BigDecimal> ingredients) {
		this(info.getDish(), info.getCost(), info.getSum(), info.getAmount(), ingredients);
	}

	@NotNull
	public ProductSizeKey getDish() {
		return dish;
	}

	@NotNull
	public BigDecimal getCost() {
		return cost;
	}

	@NotNull
	public BigDecimal getSum() {
		return sum;
	}

	@NotNull
	public BigDecimal getMarkup() {
		return markup;
	}

	@NotNull
	public BigDecimal getAmount() {
		return amount;
	}

	@Nullable
	public BigDecimal getLastPrice() {
		return lastPrice;
	}

	public void setLastPrice(@Nullable BigDecimal lastPrice) {
		this.lastPrice = lastPrice;
	}

	@NotNull
	public Map<Product, BigDecimal> getIngredients() {
		return ingredients;
	}

	/**
	 * Compares the decimal fields with DecimalUtils.areEqual rather than BigDecimal.equals, and
	 * ignores ingredients, so records differing only in ingredients are equal.
	 */
	@Override
    public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		FoodcostWhatIfDishRecord that = (FoodcostWhatIfDishRecord) o;

		if (!dish.equals(that.dish)) {
			return false;
		}
		if (!DecimalUtils.areEqual(cost, that.cost)) {
			return false;
		}
		if (!DecimalUtils.areEqual(sum, that.sum)) {
			return false;
		}
		if (!DecimalUtils.areEqual(markup, that.markup)) {
			return false;
		}
		if (!DecimalUtils.areEqual(amount, that.amount)) {
			return false;
		}
		return DecimalUtils.areEqual(lastPrice, that.lastPrice);
	}

	/**
	 * Uses DecimalUtils.hashCode for each field that equals compares with DecimalUtils.areEqual,
	 * and likewise leaves out ingredients.
	 */
	@Override
    public int hashCode() {
		int result = dish.hashCode();
		result = 31 * result + DecimalUtils.hashCode(cost);
		result = 31 * result + DecimalUtils.hashCode(sum);
		result = 31 * result + DecimalUtils.hashCode(markup);
		result = 31 * result + DecimalUtils.hashCode(amount);
		// Only lastPrice can be null, so it alone is guarded and contributes 0 when absent.
		result = 31 * result + (lastPrice == null ? 0 : DecimalUtils.hashCode(lastPrice));
		return result;
	}
}
