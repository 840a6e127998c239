/*
 * Holds the data of one inventory report for the period dateFrom..dateTo: links between products
 * and alcocodes, internal start balances and writeoffs per store, EGAIS-side end balances,
 * remaining incomes and last balances split into store and shop variants, and suppliers by
 * registration id. Both constructors create every map empty, and nothing in the class fills them.
 * The getters hand out the live maps, so the report is filled and read through them. The class
 * computes nothing itself, and toString reports only top-level map sizes.
 */
package resto.external.egais.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.Guid;
import resto.external.egais.model.transaction.EgaisTransactionPart;
import resto.external.egais.model.transaction.EgaisTransactionPartKey;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass
@SuppressWarnings("UnusedDeclaration")
public class EgaisInventoryReport implements WithEgaisMappings {
	/**
	 * Both bounds share one declaration; the public constructor sets them, while the protected one
	 * leaves them null.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Date dateFrom, dateTo;

	/**
	 * Для каждого продукта - набор его алкокодов.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Map<Guid, Set<String>> alcCodeByProduct;
	/**
	 * Reverse of alcCodeByProduct: alcocode to product ids, held as a set because one code may map
	 * to several products. The class does not keep the two maps in step, so each has to be filled
	 * on its own.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Map<String, Set<Guid>> productByAlcCode;

	/**
	 * Остаток на начало периода: {@code Store}, затем {@code Product}; значение - остаток в единицах измерения.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Map<Store, Map<Product, BigDecimal>> internalStartBalanceInMeasureUnits;

	/**
	 * Остаток на начало периода: {@code Store}, затем {@code Product}; значение - остаток в литрах.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Map<Store, Map<Product, BigDecimal>> internalStartBalanceInLiters;

	/**
	 * Списания: {@code Store}, затем список позиций.
	 */
	private final Map<Store, List<EgaisInventoryReportInternalItem>> internalWriteoffs;

	/**
	 * Остаток на конец периода: алкокод -> регистрационный номер -> остаток в литрах.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Map<String, Map<String, BigDecimal>> egaisEndBalanceStoreLiter;

	/**
	 * Остаток на конец периода: алкокод -> регистрационный номер -> остаток в литрах.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Map<String, Map<String, BigDecimal>> egaisEndBalanceShopLiter;

	/**
	 * Keyed by a string, with a list of EgaisTransactionPart records per key; this is the store
	 * side, kept apart from egaisIncomesShopRemain in the same way as the end and last balances.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Map<String, List<EgaisTransactionPart>> egaisIncomesStoreRemain;

	/**
	 * Shop counterpart of egaisIncomesStoreRemain, with the same layout.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Map<String, List<EgaisTransactionPart>> egaisIncomesShopRemain;

	/**
	 * Последние остатки: алкокод -> ключ записи -> остаток в литрах.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Map<String, Map<EgaisTransactionPartKey, BigDecimal>> egaisLastBalanceStore;
	/**
	 * Shop counterpart of egaisLastBalanceStore: alcocode, then EgaisTransactionPartKey, then a
	 * balance.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Map<String, Map<EgaisTransactionPartKey, BigDecimal>> egaisLastBalanceShop;

	/**
	 * Поставщики по регистрационному идентификатору (ЕГАИС).
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final Map<String, User> bRegIdSupplier;

	/**
	 * Creates every map empty but leaves dateFrom and dateTo null, so getDateFrom and getDateTo
	 * return null on an instance built this way.
	 */
	protected EgaisInventoryReport() {
		alcCodeByProduct = new HashMap<Guid, Set<String>>();
		productByAlcCode = new HashMap<String, Set<Guid>>();
		internalStartBalanceInMeasureUnits = new HashMap<Store, Map<Product, BigDecimal>>();
		internalStartBalanceInLiters = new HashMap<Store, Map<Product, BigDecimal>>();
		internalWriteoffs = new HashMap<Store, List<EgaisInventoryReportInternalItem>>();
		egaisEndBalanceStoreLiter = new HashMap<String, Map<String, BigDecimal>>();
		egaisEndBalanceShopLiter = new HashMap<String, Map<String, BigDecimal>>();
		egaisIncomesStoreRemain = new HashMap<String, List<EgaisTransactionPart>>();
		egaisIncomesShopRemain = new HashMap<String, List<EgaisTransactionPart>>();
		egaisLastBalanceStore = new HashMap<String, Map<EgaisTransactionPartKey, BigDecimal>>();
		egaisLastBalanceShop = new HashMap<String, Map<EgaisTransactionPartKey, BigDecimal>>();
		bRegIdSupplier = new HashMap<String, User>();
		dateFrom = null;
		dateTo = null;
	}

	/**
	 * Creates every map empty; both dates pass through DateUtils.copyDate before being stored, and
	 * no check is made that dateFrom precedes dateTo.
	 */
	public EgaisInventoryReport(@org.jetbrains.annotations.NotNull Date dateFrom,
			@org.jetbrains.annotations.NotNull Date dateTo) {
		alcCodeByProduct = new HashMap<Guid, Set<String>>();
		productByAlcCode = new HashMap<String, Set<Guid>>();
		internalStartBalanceInMeasureUnits = new HashMap<Store, Map<Product, BigDecimal>>();
		internalStartBalanceInLiters = new HashMap<Store, Map<Product, BigDecimal>>();
		internalWriteoffs = new HashMap<Store, List<EgaisInventoryReportInternalItem>>();
		egaisEndBalanceStoreLiter = new HashMap<String, Map<String, BigDecimal>>();
		egaisEndBalanceShopLiter = new HashMap<String, Map<String, BigDecimal>>();
		egaisIncomesStoreRemain = new HashMap<String, List<EgaisTransactionPart>>();
		egaisIncomesShopRemain = new HashMap<String, List<EgaisTransactionPart>>();
		egaisLastBalanceStore = new HashMap<String, Map<EgaisTransactionPartKey, BigDecimal>>();
		egaisLastBalanceShop = new HashMap<String, Map<EgaisTransactionPartKey, BigDecimal>>();
		bRegIdSupplier = new HashMap<String, User>();
		this.dateFrom = DateUtils.copyDate(dateFrom);
		this.dateTo = DateUtils.copyDate(dateTo);
	}


	@org.jetbrains.annotations.NotNull
	public Date getDateFrom() {
		return dateFrom;
	}

	@org.jetbrains.annotations.NotNull
	public Date getDateTo() {
		return dateTo;
	}

	/**
	 * Returns the field itself, not a copy, so edits made through it change this report.
	 */
	@Override
	@org.jetbrains.annotations.NotNull
	public Map<Guid, Set<String>> getAlcCodeByProduct() {
		return alcCodeByProduct;
	}

	@Override
	@org.jetbrains.annotations.NotNull
	public Map<String, Set<Guid>> getProductByAlcCode() {
		return productByAlcCode;
	}

	/**
	 * Outer key is the store and inner key the product; HashMap.get gives null for a store that
	 * was never added, so readers must handle that case.
	 */
	@org.jetbrains.annotations.NotNull
	public Map<Store, Map<Product, BigDecimal>> getInternalStartBalanceInMeasureUnits() {
		return internalStartBalanceInMeasureUnits;
	}

	@org.jetbrains.annotations.NotNull
	public Map<Store, Map<Product, BigDecimal>> getInternalStartBalanceInLiters() {
		return internalStartBalanceInLiters;
	}

	/**
	 * Returns the live map; a store's list has to be put here before items are appended, since a
	 * missing store gives null.
	 */
	public Map<Store, List<EgaisInventoryReportInternalItem>> getInternalWriteoffs() {
		return internalWriteoffs;
	}

	@org.jetbrains.annotations.NotNull
	public Map<String, Map<String, BigDecimal>> getEgaisEndBalanceStoreLiter() {
		return egaisEndBalanceStoreLiter;
	}

	@org.jetbrains.annotations.NotNull
	public Map<String, Map<String, BigDecimal>> getEgaisEndBalanceShopLiter() {
		return egaisEndBalanceShopLiter;
	}

	@org.jetbrains.annotations.NotNull
	public Map<String, List<EgaisTransactionPart>> getEgaisIncomesStoreRemain() {
		return egaisIncomesStoreRemain;
	}

	@org.jetbrains.annotations.NotNull
	public Map<String, List<EgaisTransactionPart>> getEgaisIncomesShopRemain() {
		return egaisIncomesShopRemain;
	}

	@org.jetbrains.annotations.NotNull
	public Map<String, Map<EgaisTransactionPartKey, BigDecimal>> getEgaisLastBalanceStore() {
		return egaisLastBalanceStore;
	}

	@org.jetbrains.annotations.NotNull
	public Map<String, Map<EgaisTransactionPartKey, BigDecimal>> getEgaisLastBalanceShop() {
		return egaisLastBalanceShop;
	}

	@org.jetbrains.annotations.NotNull
	public Map<String, User> getBRegIdSupplier() {
		return bRegIdSupplier;
	}
	/**
	 * Formats both dates with %tF (year-month-day) and then counts only outer map sizes, not items
	 * inside them. For example, three products and four alcocodes print as mappings=3/4. The start
	 * balance in liters, the writeoffs and both last-balance maps are not counted.
	 */
	@Override
	public String toString() {
		return String.format("%s[%tF..%tF]{" +
				"mappings=%d/%d, items: iiko=%d, egais=%d/%d/%d/%d/%d}",
				getClass().getSimpleName(), dateFrom, dateTo,
				alcCodeByProduct.size(), productByAlcCode.size(),
				internalStartBalanceInMeasureUnits.size(),
				egaisEndBalanceStoreLiter.size(), egaisEndBalanceShopLiter.size(),
				egaisIncomesStoreRemain.size(), egaisIncomesShopRemain.size(),
				bRegIdSupplier.size());
	}
}
