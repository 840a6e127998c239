/*
 * Holds one raw product's line in a what-if foodcost result: its cost, amount, profit, the last
 * purchase price with its supplier, and a reentrance count. Every field is final and set once by
 * the public constructor, with no setters. No equals or hashCode is defined, so two records are
 * equal only when they are the same object.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.User;

@DataClass
public class FoodcostWhatIfRecord {

	@NotNull
	private final Product product;
	@javax.validation.constraints.NotNull
	@NotNull
	private final BigDecimal cost;
	@javax.validation.constraints.NotNull
	@NotNull
	private final BigDecimal amount;		// количество сырья, необходимое для выполнения плана продаж
	@javax.validation.constraints.NotNull
	@NotNull
	private final BigDecimal profit;
	/**
	 * May be null independently of lastPrice; the constructor does not check that they agree.
	 */
	@Nullable
	private final User lastPriceSupplier;
	@Nullable
	private final BigDecimal lastPrice;
	private final int reentrance;

	@ConstructorWithoutArgs
	protected FoodcostWhatIfRecord() {
		product = null;
		cost = null;
		amount = null;
		profit = null;
		lastPriceSupplier = null;
		lastPrice = null;
		reentrance = 0;
	}

	/**
	 * Stores each argument as given, without null checks or validation.
	 */
	public FoodcostWhatIfRecord(@NotNull Product product, @NotNull BigDecimal cost, @NotNull BigDecimal amount,
                                @NotNull BigDecimal profit, @Nullable User lastPriceSupplier,
                                @Nullable BigDecimal lastPrice, int reentrance) {
		this.product = product;
		this.cost = cost;
		this.amount = amount;
		this.profit = profit;
		this.lastPriceSupplier = lastPriceSupplier;
		this.lastPrice = lastPrice;
		this.reentrance = reentrance;
	}

	@NotNull
	public Product getProduct() {
		return product;
	}

	@NotNull
	public BigDecimal getCost() {
		return cost;
	}

	@NotNull
	public BigDecimal getAmount() {
		return amount;
	}

	@NotNull
	public BigDecimal getProfit() {
		return profit;
	}

	@Nullable
	public User getLastPriceSupplier() {
		return lastPriceSupplier;
	}

	@Nullable
	public BigDecimal getLastPrice() {
		return lastPrice;
	}

	public int getReentrance() {
		return reentrance;
	}
}
