/*
 * Holds one set of markup settings for the price calculation, with every field final and set only
 * in the constructors. The full constructor replaces a null round rule with rounding to 0.01 and a
 * null threshold with zero, so those two getters never return null. Markup percent, markup value
 * and NDS percent stay nullable and are passed through as given.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.menu.RoundMode;
import resto.chain.menu.RoundRule;
import resto.db.DataClass;

/**
 * Класс, содержащий информацию о настройках наценки цен для блюд
 */
@DataClass
public class ProductPriceMarkupOptions {
	/**
	 * Shared default rounding in MATH mode to a step of 0.01, used whenever no rule is supplied.
	 */
	private final static RoundRule DEFAULT_ROUND_RULE = new RoundRule(RoundMode.MATH, new BigDecimal("0.01"));

	/**
	 * Исходное значение цены, на основе которого расчитывается наценка
	 */
	@NotNull
	private final ProductPriceMarkupPriceSourceKind priceSourceKind;

	/**
	 * Значение порога для наценки (в процентах). Изначальное значение - 0
	 */
	@NotNull
	private final BigDecimal thresholdPercent;

	/**
	 * Значение наценки в процентах
	 */
	@Nullable
	private final BigDecimal markupPercent;

	/**
	 * Значение наценки в денежных единицах
	 */
	@Nullable
	private final BigDecimal markupValue;

	/**
	 * Признак, показывающий, включен ли НДС в наценку
	 */
	private final boolean isNdsIncludedInMarkup;

	/**
	 * Значение НДС, используемое во время расчета наценки
	 */
	@Nullable
	private final BigDecimal ndsPercent;

	/**
	 * Правило округления
	 */
	@NotNull
	private final RoundRule roundRule;

	/**
	 * Gives the same values as the full constructor called with cost price, nulls for all nullable
	 * arguments and NDS included.
	 */
	protected ProductPriceMarkupOptions() {
		this.priceSourceKind = ProductPriceMarkupPriceSourceKind.COST_PRICE;
		this.thresholdPercent = BigDecimal.ZERO;
		this.roundRule = DEFAULT_ROUND_RULE;
		this.markupPercent = null;
		this.markupValue = null;
		this.isNdsIncludedInMarkup = true;
		this.ndsPercent = null;
	}

	public ProductPriceMarkupOptions(
			@NotNull ProductPriceMarkupPriceSourceKind priceSourceKind,
			@Nullable RoundRule roundRule,
			@Nullable BigDecimal thresholdPercent,
			@Nullable BigDecimal markupPercent,
			@Nullable BigDecimal markupValue,
			boolean isNdsIncludedInMarkup,
			@Nullable BigDecimal ndsPercent) {
		this.priceSourceKind = priceSourceKind;

		// This fallback is what lets getRoundRule keep its NotNull contract.
		this.roundRule = roundRule == null ? DEFAULT_ROUND_RULE : roundRule;

		// A missing threshold becomes 0 percent, the same default the no-argument constructor
		// uses.
		this.thresholdPercent = thresholdPercent == null ? BigDecimal.ZERO : thresholdPercent;
		this.markupPercent = markupPercent;
		this.markupValue = markupValue;
		this.isNdsIncludedInMarkup = isNdsIncludedInMarkup;
		this.ndsPercent = ndsPercent;
	}

	@NotNull
	public ProductPriceMarkupPriceSourceKind getPriceSourceKind() {
		return priceSourceKind;
	}

	@NotNull
	public BigDecimal getThresholdPercent() {
		return thresholdPercent;
	}

	@NotNull
	public RoundRule getRoundRule() {
		return roundRule;
	}

	@Nullable
	public BigDecimal getMarkupPercent() {
		return markupPercent;
	}

	@Nullable
	public BigDecimal getMarkupValue() {
		return markupValue;
	}

	public boolean isNdsIncludedInMarkup() {
		return isNdsIncludedInMarkup;
	}

	@Nullable
	public BigDecimal getNdsPercent() {
		return ndsPercent;
	}
}
