/*
 * Reads and aggregates accounting transactions straight from the database through Hibernate
 * criteria, and bulk-deletes correction transactions. Range queries first narrow transactions in
 * SQL by a criterion that matches either the from or the to part. An in-memory predicate then
 * decides which parts become TransactionWrapper objects, and the result is handed to the inherited
 * mergeAndSort. Balance and turnover queries pair an aggregation strategy with an
 * AccountingTransactionSpecification lambda and send both to AccountingBalanceSelector. Product
 * filters move from SQL to memory when the number of parameters would exceed the configured SQL
 * parameter limit. Every instance is paired with a lazy twin that streams rows instead of loading
 * whole lists.
 */
package resto.back.accounting.dao;

import static resto.back.accounting.AccountingTransaction.DATE;
import static resto.back.accounting.AccountingTransaction.DOCUMENT_ID;
import static resto.back.accounting.AccountingTransaction.DOCUMENT_ITEM_ID;
import static resto.back.accounting.AccountingTransaction.FROM;
import static resto.back.accounting.AccountingTransaction.SUM;
import static resto.back.accounting.AccountingTransaction.SUM_NDS;
import static resto.back.accounting.AccountingTransaction.TO;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.AMOUNT_BY_PRODUCT;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.AMOUNT_BY_STORE;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.AMOUNT_BY_STORE_PRODUCT;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.AMOUNT_TOTAL;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.PRODUCT_VALUE_BY_STORE_PRODUCT;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.SUM_BY_ACCOUNT;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.SUM_BY_ACCOUNT_USER;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.SUM_BY_DEPARTMENT_ACCOUNT_USER;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.SUM_BY_PRODUCT;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.SUM_BY_STORE;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.SUM_BY_STORE_PRODUCT;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.SUM_BY_USER;
import static resto.back.accounting.aggregation.TransactionAggregationStrategy.SUM_TOTAL;
import static resto.db.hibernate.HibernateUtil.and;
import static resto.db.hibernate.HibernateUtil.or;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.AccountingTransactionSpecification;
import resto.back.accounting.CafeSessionTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.TransactionWrapperImpl;
import resto.back.accounting.aggregation.CustomGroupedTransactionAggregationStrategy;
import resto.back.accounting.aggregation.GroupField;
import resto.back.accounting.aggregation.GroupKey;
import resto.back.accounting.aggregation.TransactionAggregationStrategy;
import resto.back.accounting.aggregation.ValueField;
import resto.back.documents.DocumentTransactionsInfo;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.payments.schedule.AbstractScheduledPayment;
import resto.back.payments.schedule.ScheduledPaymentTransaction;
import resto.back.reports.AccountCounteragentPair;
import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.ProductInventoryCorrection;
import resto.back.store.ProductInventoryEvent;
import resto.back.store.ProductWriteoffEvent;
import resto.back.store.ProductWriteoffTransaction;
import resto.back.store.Store;
import resto.back.store.recompute.ProductValue;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.QueryBuilder;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyInCriteriaEntity;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.db.hibernate.RestrictionUtils;
import resto.db.hibernate.TypedCriteria;
import resto.event.RestoEvent;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.replication.Replicatable;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Database-backed transactions DAO; the inherited AbstractTransactionsDao supplies mergeAndSort,
 * processDocumentTransaction and filterProductsInMemory's siblings used here.
 */
public class DbTransactionsDao extends AbstractTransactionsDao{

	private static final RestoLogger LOG = RestoLogger.getLogger();
	
	/**
	 * Criterion factory for the transaction's department, built from the transaction specification
	 * rather than from a from/to part, so department filters ignore which side is being
	 * aggregated.
	 */
	private static final PropertyInCriteriaEntity<DepartmentEntity> AT_DEPARTMENT = PropertyInCriteriaEntity.forAccountingTransactionSpecification(AccountingTransaction.DEPARTMENT);
	
	/**
	 * When true, selectTransactionWrappers iterates the criteria result directly instead of
	 * materialising a list first; set once in the constructor.
	 */
	protected final boolean lazy;
	/**
	 * The lazy twin returned by getLazyDao; a lazy instance points to itself, a non-lazy one to a
	 * separately built lazy instance sharing the same EntityManager.
	 */
	private DbTransactionsDao lazyDao;

	public DbTransactionsDao(EntityManager entityManager) {
		// Public instances are always non-lazy; the lazy variant is only reachable through
		// getLazyDao.
		this(entityManager, false);
	}
	
	private DbTransactionsDao(EntityManager entityManager, boolean lazy) {
		super(entityManager);
		this.lazy = lazy;
		// The recursion stops after one level: the non-lazy constructor builds a lazy twin, and
		// the lazy one assigns itself, so at most two instances exist per call.
		lazyDao = lazy ? this : new DbTransactionsDao(entityManager, true);
	}

	@Override
	public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, final Account account, SortOrder sortOrder) {
		// SQL keeps transactions touching the account on either side; the predicate then wraps
		// only the matching side, so a transfer from the account to itself yields two wrappers.
		return selectTransactionWrappers(dateInterval, or(FROM.getAccount().isEqualTo(account), TO.getAccount().isEqualTo(account)),
				new TransactionWrapperSelectCriteria() {
					@Override
					public boolean isSatisifiedBy(AccountingTransactionPart part) {
						return account.equals(part.getAccount());
					}
					
				}, sortOrder);
	}

	@Override
	public Iterator<TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, final Collection<Account> accounts, SortOrder sortOrder) {
		// Same two-stage filter as the single-account overload, using collection membership both
		// in SQL and in memory.
		return selectTransactionWrappers(dateInterval, or(FROM.getAccount().isIn(accounts), TO.getAccount().isIn(accounts)),
				new TransactionWrapperSelectCriteria() {
					@Override
					public boolean isSatisifiedBy(AccountingTransactionPart part) {
						return accounts.contains(part.getAccount());
					}
				}, sortOrder);
	}

	@Override
	public Iterator<TransactionWrapper> selectRangeByAccountsAndCounteragent(@NotNull IntervalCriteria<Date> dateInterval,
			@NotNull final Collection<Account> accounts, @NotNull final User counterAgent, @NotNull SortOrder sortOrder) {
		// The counteragent is enforced only in SQL, on either part; the in-memory predicate checks
		// accounts alone, so a wrapped part may carry a different counteragent when the match came
		// from the other side.
		return selectTransactionWrappers(dateInterval, createAccountsAndCounteragentCriterion(accounts, counterAgent),
				new TransactionWrapperSelectCriteria() {
					@Override
					public boolean isSatisifiedBy(AccountingTransactionPart part) {
						return accounts.contains(part.getAccount());
					}
				}, sortOrder);
	}

	/**
	 * Builds "either part in accounts", and when a counteragent is given ANDs it with "either part
	 * has that counteragent"; a null counteragent leaves only the account condition.
	 */
	private Criterion createAccountsAndCounteragentCriterion(Collection<Account> accounts, User counterAgent) {
		Criterion accCriteria = or(FROM.getAccount().isIn(accounts), TO.getAccount().isIn(accounts));
		if (counterAgent != null) {
			Criterion counterAgentCriteria = or(FROM.getCounteragent().isEqualTo(counterAgent), TO.getCounteragent().isEqualTo(counterAgent));
			return and(accCriteria, counterAgentCriteria);
		}
		return accCriteria;
	}	
	
	@Override
	public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, final User user, SortOrder sortOrder) {
		// Selects by counteragent on either side and wraps only the parts whose counteragent
		// equals the user.
		return selectTransactionWrappers(dateInterval, or(FROM.getCounteragent().isEqualTo(user), TO.getCounteragent().isEqualTo(user)),
				new TransactionWrapperSelectCriteria() {
					@Override
					public boolean isSatisifiedBy(AccountingTransactionPart part) {
						return user.equals(part.getCounteragent());
					}
				}, sortOrder);
	}
	
	@Override
	public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, final Store store, final Product product, SortOrder sortOrder) {
		// SQL requires store and product on the same part; the predicate repeats that per part so
		// only the matching side is wrapped.
		return selectTransactionWrappers(dateInterval, buildTransactionsCriterionFor(store, product), new TransactionWrapperSelectCriteria() {
			@Override
			public boolean isSatisifiedBy(AccountingTransactionPart part) {
				return store.equals(part.getAccount()) && product.equals(part.getProduct());
			}
			
		}, sortOrder);
	}

	@Override
	public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, final Collection<Store> stores, final Collection<Product> products, SortOrder sortOrder) {
		// When the product list is too large for SQL, buildTransactionsCriterionFor filters by
		// stores only, and this predicate then does the product filtering. The instanceof check
		// keeps non-store accounts out of the store lookup.
		return selectTransactionWrappers(dateInterval, buildTransactionsCriterionFor(stores, products), new TransactionWrapperSelectCriteria() {
			@Override
			public boolean isSatisifiedBy(AccountingTransactionPart part) {
				Account account = part.getAccount();
				return account instanceof Store && stores.contains(Store.class.cast(account)) && products.contains(part.getProduct());
			}
			
		}, sortOrder);
	}
	
	@Override
	public Iterator<? extends TransactionWrapper> selectModifiableRange(IntervalCriteria<Date> dateInterval, 
			StoreProductPair storeProduct, SortOrder sortOrder) {
		// Delegates to the StoreProductPair overload of selectRange, so in this mode the
		// modifiable range is the same as the ordinary range.
		return selectRange(dateInterval, storeProduct, sortOrder);
	}

	@Override
	public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, final Account account, final User user, SortOrder sortOrder) {
		// Account and counteragent must match on the same part, both in SQL and in the predicate.
		return selectTransactionWrappers(dateInterval, buildTransactionsCriterionFor(user, account), new TransactionWrapperSelectCriteria() {
			@Override
			public boolean isSatisifiedBy(AccountingTransactionPart part) {
				return account.equals(part.getAccount()) && user.equals(part.getCounteragent());
			}
			
		}, sortOrder);
	}
	
	/**
	 * Same as the account/user overload but keeps only transactions whose replication revision is
	 * strictly greater than the given revision, for incremental reads.
	 */
	public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, final Account account, final User user, 
			int revision, SortOrder sortOrder) {
		return selectTransactionWrappers(dateInterval, and(buildTransactionsCriterionFor(user, account), Replicatable.REVISION_PROPERTY.greaterThan(revision)), 
				new TransactionWrapperSelectCriteria() {
			@Override
			public boolean isSatisifiedBy(AccountingTransactionPart part) {
				return account.equals(part.getAccount()) && user.equals(part.getCounteragent());
			}
			
		}, sortOrder);
	}	
	
	/**
	 * Pairs account and counteragent per side: for example, FROM.account=A with TO.counteragent=U
	 * does not match, because each conjunction stays inside one part.
	 */
	public static Criterion buildTransactionsCriterionFor(User employee, Account account) {
		return or(and(FROM.getAccount().isEqualTo(account), FROM.getCounteragent().isEqualTo(employee)),
				  and(TO.getAccount().isEqualTo(account),   TO.getCounteragent().isEqualTo(employee)));		
	}
	
	/**
	 * Store and product must appear together on the same part, from or to.
	 */
	public static Criterion buildTransactionsCriterionFor(Store store, Product product) {
		return or(and(FROM.getAccount().isEqualTo(store), FROM.getProduct().isEqualTo(product)),
				and(TO.getAccount().isEqualTo(store), TO.getProduct().isEqualTo(product)));
	}
	
	/**
	 * Scale 2 because stores and products each appear twice, once per side. If the limit were
	 * 2100, then 500 stores and 600 products give 2*(1100)=2200, which exceeds it, so only stores
	 * are filtered in SQL and products are left to the caller's predicate.
	 */
	protected Criterion buildTransactionsCriterionFor(Collection<Store> stores, Collection<Product> products) {
		if (isFilterProductsInDB(2, stores, products)) {
			return or(and(FROM.getAccount().isIn(stores), PropertyValuesAllowedRaw.ofOptionalProperty(FROM.getProduct()).isIn(products)),
					and(TO.getAccount().isIn(stores), PropertyValuesAllowedRaw.ofOptionalProperty(TO.getProduct()).isIn(products)));
		} else {
			// Product filter omitted on purpose here; the in-memory predicate of the caller must
			// still check products.
			return or(FROM.getAccount().isIn(stores), TO.getAccount().isIn(stores));
		}
	}
	
	@Override
	public Iterator<? extends TransactionWrapper> selectRange(IntervalCriteria<Date> dateInterval, final Product product, SortOrder sortOrder) {
		// SQL matches the product on any part; the predicate additionally requires the part's
		// account to be a store, so product rows on non-store accounts are dropped.
		return selectTransactionWrappers(dateInterval, or(FROM.getProduct().isEqualTo(product), TO.getProduct().isEqualTo(product)),
				new TransactionWrapperSelectCriteria() {
			@Override
			public boolean isSatisifiedBy(AccountingTransactionPart part) {
				return product.equals(part.getProduct()) && part.getAccount().isStore();
			}
			
		}, sortOrder);
	}

	/**
	 * Summarises a document's transactions by grouping on both parts' account and product and
	 * summing amounts, sum and VAT sum, with the earliest date per group.
	 */
	@Override
	public @NotNull DocumentTransactionsInfo getDocumentTransactionsInfo(
			@NotNull Guid documentId, @NotNull Set<Guid> itemIds) {
		// An empty item set is replaced by null before splitting, so split1 and the isIn
		// restriction receive null rather than an empty collection.
		final Set<Guid> itemIdsNullable = itemIds.isEmpty() ? null : itemIds;
		// The query runs once per part of the item ids produced by split1, and the per-part row
		// lists are combined into resultList.
		List<CriteriaResult> resultList = PropertyUtil.split1(itemIdsNullable, itemIdsPart -> {
			Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class)
					.add(DOCUMENT_ID.isEqualTo(documentId))
					.add(DOCUMENT_ITEM_ID.isIn(itemIdsPart));

			final ProjectionBuilder builder = new ProjectionBuilder();
			// Grouping columns come first: one row per distinct (from account, from product, to
			// account, to product) combination, with the other columns aggregated inside it.
			builder.append(FROM.getAccount().typedGroupValue());
			builder.append(FROM.getProduct().typedGroupValue());
			builder.append(FROM.getAmount().typedSum());
			builder.append(TO.getAccount().typedGroupValue());
			builder.append(TO.getProduct().typedGroupValue());
			builder.append(TO.getAmount().typedSum());
			builder.append(SUM.typedSum());
			builder.append(SUM_NDS.typedSum());
			builder.append(DATE.typedMin());

			return builder.buildAndList(criteria);
		});
		DocumentTransactionsInfo res = null;
		for (CriteriaResult criteriaResult : resultList) {
			// The info object is created from the first row only, so its date is that row's
			// minimum date, not a minimum across all rows.
			if (res == null) {
				Date date = criteriaResult.get(AccountingTransaction.DATE.typedMin());
				// Grouped rows always come from existing transactions, so a null minimum date
				// means a stored transaction without a date; that is reported as an error rather
				// than defaulted.
				if (date == null) {
					throw new NullPointerException("Date must not be null in transactions");
				}
				res = new DocumentTransactionsInfo(DateUtils.toZonedDateTime(date));
			}
			// Missing aggregates become zero through guardNulls, so a group whose sums are all
			// null contributes zeros instead of failing.
			BigDecimal sum = DecimalUtils.guardNulls(criteriaResult.get(SUM.typedSum())).toBigDecimal();
			BigDecimal sumNds = DecimalUtils.guardNulls(criteriaResult.get(SUM_NDS.typedSum()));

			// Each row is applied twice, once for the from side and once for the to side, with the
			// same sum and VAT sum passed both times.
			processDocumentTransaction(res, criteriaResult, sum, sumNds, FROM, AccountingTransaction.PartType.FROM);
			processDocumentTransaction(res, criteriaResult, sum, sumNds, TO, AccountingTransaction.PartType.TO);
		}
		// With no matching rows the result is an empty info stamped with the current time.
		DocumentTransactionsInfo info = res == null ? new DocumentTransactionsInfo(ZonedDateTime.now()) : res;
		return info;
	}

	/**
	 * Pulls one side's account, product and summed amount out of a projected row and forwards them
	 * to the inherited processDocumentTransaction overload.
	 */
	private static void processDocumentTransaction(@NotNull DocumentTransactionsInfo data,
			@NotNull CriteriaResult criteriaResult, @NotNull BigDecimal sum,
			@NotNull BigDecimal sumNds, @NotNull AccountingTransaction.Part part, @NotNull AccountingTransaction.PartType partType) {
		Account account = criteriaResult.get(part.getAccount().typedGroupValue());
		Product product = criteriaResult.get(part.getProduct().typedGroupValue());
		// A null summed amount becomes zero before it is converted.
		BigDecimal amount = DecimalUtils.guardNulls(criteriaResult.get(part.getAmount().typedSum())).toBigDecimal();
		processDocumentTransaction(data, account, product, amount, sum, sumNds, partType);
	}

	@Override
	public BigDecimal getTotalSum(Date dateAt, Account account) {
		// Account balance at dateAt: SUM_TOTAL over all transactions strictly before dateAt whose
		// part has this account.
		return getTotalSum(dateAt, SUM_TOTAL, getAccountTransactionSpecification(account));
	}

	@Override
	public BigDecimal getTotalSum(Date dateAt, User user) {
		return getTotalSum(dateAt, SUM_TOTAL, getUserTransactionSpecification(user));
	}
	
	@Override
	public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, User user) {
		// Inline specification: the part must carry both the account and the counteragent.
		return getTotalSum(dateAt, SUM_TOTAL, (accountProperty, counteragentProperty, productProperty, fromFlag) ->
				and(accountProperty.isEqualTo(account), counteragentProperty.isEqualTo(user)));
	}

    @Override
	public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account,
			Collection<DepartmentEntity> departments, User user) {
		// Balance restricted to an account, a counteragent and the transaction's department being
		// one of the given departments.
		return getTotalSum(dateAt, SUM_TOTAL, getAccountDepartmentUserTransactionSpecification(account, departments, user));
	}
    
	@Override
	public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account,
			Collection<DepartmentEntity> departments) {
		return getTotalSum(dateAt, SUM_TOTAL, getAccountDepartmentTransactionSpecification(account, departments));
	}

	@Override
	public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, DepartmentEntity department, User user) {
		// The single department is wrapped in a singleton so the collection-based overload does
		// the work.
		return getTotalSum(dateAt, account, Collections.singleton(department), user);
	}

	@Override
	public BigDecimal getTotalSum(@NotNull Date dateAt, @NotNull Account account, DepartmentEntity department) {
		return getTotalSum(dateAt, account, Collections.singleton(department));
	}
	
	@Override
	public BigDecimal getTotalAmount(Date dateAt, Store store, Product product) {
		// Trace output is built only when tracing is enabled, avoiding the String.format cost
		// otherwise.
		if(LOG.isTraceEnabled()) LOG.trace(String.format("getTotalAmount(%s, %s, %s)", dateAt, store, product));
		// Uses AMOUNT_TOTAL, the quantity aggregate, where the otherwise identical getTotalSum
		// overload uses SUM_TOTAL.
		BigDecimal sum = getTotalSum(dateAt, AMOUNT_TOTAL, getAccountProductTransactionSpecification(store, product));
		if(LOG.isTraceEnabled()) LOG.trace(String.format("return amount = %s", sum));
		return sum;
	}
	
	/**
	 * Builds an OR of one conjunction per map entry: (account = store AND product in that store's
	 * list). A store only matches its own products, not products listed under another store.
	 */
	protected AccountingTransactionSpecification getStoreProductPairsTransactionSpecification(final Map<Store, List<Product>> storeProducts) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) ->
                or(storeProducts.entrySet().stream()
                		.map(e -> and(accountProperty.isEqualTo(e.getKey()), productProperty.isIn(e.getValue())))
                		.collect(Collectors.toList()));
	}
	
	/**
	 * Keeps only the entries whose key is one of the exact store/product pairs in the map; a null
	 * map returns the input unchanged. The result is a new AmountMap with the same vector space.
	 */
	protected <TValue> AmountMap<StoreProductPair, TValue> filterStoreProductsInMemory(@NotNull AmountMap<StoreProductPair, TValue> map,
	        @Nullable Map<Store, List<Product>> storeProducts) {
        if (storeProducts == null) {
            return map;
        }
        // The pairs are flattened into a list, so each key lookup scans it; duplicate products
        // under one store simply repeat a pair.
        Collection<StoreProductPair> pairs = storeProducts.entrySet().stream()
                .flatMap(e -> e.getValue().stream().map(v -> new StoreProductPair(e.getKey(), v)))
                .collect(Collectors.toList());
        AmountMap<StoreProductPair, TValue> result = AmountMap.newInstance(map.getVectorSpace());
        result.addAll(Maps.filterKeys(map.getAmounts(), Predicates.in(pairs)));
        return result;
	}
	
	@Override
	public @NotNull AmountMap<Product, BigDecimal> getTotalAmountTurnover(@NotNull Date dateFrom, @NotNull Store store, @NotNull Collection<Product> products) {
		// Turnover by product is not implemented for the database mode; callers get an exception.
		throw new UnsupportedOperationException("Method not supported in db-mode");
	}


	@Override
	public @NotNull AmountMap<Product, BigDecimal> getTotalAmountTurnover(@NotNull Date dateFrom, @NotNull Store store) {
		throw new UnsupportedOperationException("Method not supported in db-mode");
	}
	
	@Override
	public BigDecimal getTotalSum(Date dateAt, Store store, Product product) {
		if(LOG.isTraceEnabled()) LOG.trace(String.format("getTotalSum(%s, %s, %s)", dateAt, store, product));
		return getTotalSum(dateAt, SUM_TOTAL,  getAccountProductTransactionSpecification(store, product));
	}

	@Override
	public AmountMap<Store, BigDecimal> getTotalGroupedAmount(Date dateAt, Product product) {
		// Stock quantity per store for one product, limited to store accounts by
		// getStoreProductTransactionSpecification.
		return getTotalSum(dateAt, AMOUNT_BY_STORE, getStoreProductTransactionSpecification(product));
	}
	
	@Override
	public AmountMap<Store, BigDecimal> getTotalGroupedSum(Date dateAt, Product product) {
		return getTotalSum(dateAt, SUM_BY_STORE, getStoreProductTransactionSpecification(product));
	}

	@Override
	public AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateAt, Store store) {
		// Quantity per product on one store; any account works here since only account equality is
		// checked.
		return getTotalSum(dateAt, AMOUNT_BY_PRODUCT, getAccountTransactionSpecification(store));
	}

	@Override
	public AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateAt, Store store) {
		return getTotalSum(dateAt, SUM_BY_PRODUCT, getAccountTransactionSpecification(store));
	}
	
	@Override
	public AmountMap<Product, BigDecimal> getTotalGroupedAmount(Date dateAt) {
		// Quantity per product across all store accounts, counting only parts that carry a
		// product.
		return getTotalSum(dateAt, AMOUNT_BY_PRODUCT, getIsStoreTransactionSpecification());
	}
	
	@Override
	public AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSum(Date dateAt) {
		// No specification is passed, so every transaction before dateAt is grouped by account and
		// counteragent.
		return getTotalSum(dateAt, SUM_BY_ACCOUNT_USER, null);
	}
	
	@Override
	public AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(Date dateAt) {
		return getTotalSum(dateAt, SUM_BY_DEPARTMENT_ACCOUNT_USER, null);
	}
	
	@Override
	public AmountMap<AccountDepartmentCounteragentKey, BigDecimal> getTotalAccountDepartmentCounteragentSum(@NotNull Date dateAt,
			@Nullable Collection<Account> accounts, @Nullable Collection<DepartmentEntity> departments,
			@Nullable Collection<User> counteragents) {
		return getTotalSum(dateAt, SUM_BY_DEPARTMENT_ACCOUNT_USER, getAccountsDepartmentsUsersTransactionSpecification(accounts, departments,
				counteragents));
	}	
	
	@Override
	public AmountMap<AccountCounteragentPair, BigDecimal> getTotalGroupedDetailedSumByDepartments(@NotNull Date dateAt, @Nullable Collection<DepartmentEntity> departments) {
		// A null department collection means no department filter and falls back to the unfiltered
		// detailed sum.
		return departments == null
				? getTotalGroupedDetailedSum(dateAt)
				: getTotalSum(dateAt, SUM_BY_ACCOUNT_USER, getDepartmentTransactionSpecification(departments));
	}
	
	@Override
	public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmount(Date dateAt) {
		return getTotalSum(dateAt, AMOUNT_BY_STORE_PRODUCT, getIsStoreTransactionSpecification());
	}

	@Override
	public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountForStores(Date dateAt, Collection<Store> stores) {
		// A null or empty store collection widens the filter to every account with a product.
		return getTotalSum(dateAt, AMOUNT_BY_STORE_PRODUCT, getStoreTransactionSpecification(stores));

	}

	@Override
	public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedAmountByStoresProducts(Date dateAt,
			@Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
		// Scale 1 since this specification is evaluated per part. With a limit of 2000, 300 stores
		// and 1800 products give 2100, so the query filters only by stores and products are
		// removed afterwards in memory.
		boolean filterProductsInDB = isFilterProductsInDB(1, stores, products);
		AmountMap<StoreProductPair, BigDecimal> res = getTotalSum(dateAt, AMOUNT_BY_STORE_PRODUCT,
				getStoresProductsTransactionSpecification(stores, filterProductsInDB ? products : null));
		if (filterProductsInDB) {
			return res;
		} else {
			return filterProductsInMemory(res, products);
		}
	}
	
	@Override
	public AmountMap<StoreProductPair, BigDecimal> getTotalAmountForStoreProducts
		(@NotNull Date dateFrom, @NotNull Map<Store, List<Product>> storeProducts) {
		// Stores come from the map keys and products are flattened from all lists; duplicates
		// across stores are counted again in the parameter check.
		final Collection<Store> stores = storeProducts.keySet();
		final Collection<Product> products = storeProducts.entrySet().stream()
				.flatMap(e -> e.getValue().stream())
				.collect(Collectors.toList());
		
		boolean filterProductsInDB = isFilterProductsInDB(1, storeProducts.keySet(), products);
		
		if (filterProductsInDB) {
            // Within the parameter limit, the exact store-to-products pairs are expressed in SQL.
            return getTotalSum(dateFrom, AMOUNT_BY_STORE_PRODUCT, getStoreProductPairsTransactionSpecification(storeProducts));
    	} else {
			// Over the limit, only stores are filtered in SQL with product required non-null, and
			// the exact pairs are applied afterwards by filterStoreProductsInMemory.
			AmountMap<StoreProductPair, BigDecimal> res = getTotalSum(dateFrom, AMOUNT_BY_STORE_PRODUCT,
					getStoresProductsTransactionSpecification(stores, null));
            return filterStoreProductsInMemory(res, storeProducts);
    	}
	}

	@Override
	public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSum(Date dateAt) {
		return getTotalSum(dateAt, SUM_BY_STORE_PRODUCT, getIsStoreTransactionSpecification());
	}
	
	@Override
	public AmountMap<StoreProductPair, BigDecimal> getTotalDetailedSumByStoresProducts(Date dateAt,
			@Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
		boolean filterProductsInDB = isFilterProductsInDB(1, stores, products);
		AmountMap<StoreProductPair, BigDecimal> res = getTotalSum(dateAt, SUM_BY_STORE_PRODUCT,
				getStoresProductsTransactionSpecification(stores, filterProductsInDB ? products : null));
		if (filterProductsInDB) {
			return res;
		} else {
			return filterProductsInMemory(res, products);
		}			
	}
	
	@Override
	public AmountMap<StoreProductPair, ProductValue> getTotalGroupedProductValues(Date dateAt, @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
		boolean filterProductsInDB = isFilterProductsInDB(1, stores, products);
		// Same store/product filtering strategy as the amount and sum variants, but aggregating
		// ProductValue per pair.
		AmountMap<StoreProductPair, ProductValue> result = getTotalSum(dateAt, PRODUCT_VALUE_BY_STORE_PRODUCT,
				getStoresProductsTransactionSpecification(stores, filterProductsInDB ? products : null));
		if (filterProductsInDB) {
			return result;
		} else {
			return filterProductsInMemory(result, products);
		}
	}

	@Override
	public AmountMap<User, BigDecimal> getTotalGroupedSum(Date dateAt, Account account) {
		return getTotalSum(dateAt, SUM_BY_USER, getAccountTransactionSpecification(account));
	}
	
	@Override
	public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt, User user) {
		return getTotalSum(dateAt, SUM_BY_ACCOUNT, getUserTransactionSpecification(user));
	}
	
    @Override
	public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt) {
		// No specification: balance for every account.
		return getTotalSum(dateAt, SUM_BY_ACCOUNT, null);
	}
	
	@Override
	public AmountMap<Account, BigDecimal> getTotalGroupedSum(Date dateAt, Collection<Account> accounts) {
		return getTotalSum(dateAt, SUM_BY_ACCOUNT, getAccountTransactionSpecification(accounts));
	}
	
	@Override
	@NotNull
	public <TValue> AmountMap<GroupKey, TValue> getTurnoverGroupedValue(@NotNull Date dateFrom,
			@NotNull Date dateTo, @NotNull Map<GroupField, Collection<? extends PersistedEntity>> filters,
			@NotNull Collection<GroupField> groupFields, @NotNull ValueField valueField) {
		RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
		
		// Turnover from dateFrom inclusive to dateTo exclusive, grouped and valued as the custom
		// strategy describes.
		final AmountMap<GroupKey,TValue> map = AccountingBalanceSelector.selectTurnoverTotal
			(IntervalCriteria.betweenIncludingLower(dateFrom, dateTo),
					 new CustomGroupedTransactionAggregationStrategy<>(valueField, groupFields),
					 (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
						// Builds one isIn restriction per filter field for the current side;
						// entries with a null value list are skipped. An empty conjunction places
						// no restriction.
						Conjunction conjunction = new Conjunction();
						for (Map.Entry<GroupField, Collection<? extends PersistedEntity>> entry : filters.entrySet()) {
							GroupField filterField = entry.getKey();
							Collection<? extends PersistedEntity> filterValues = entry.getValue();
							if (filterValues != null) {
								conjunction.add(filterField.isIn(fromFlag, filterValues));
							}
						}
						return conjunction;
					 });
		return map;
	}
	
	@Override
	public AmountMap<Account, BigDecimal> getTotalGroupedSumForDepartments(@NotNull Date dateAt, @NotNull Collection<DepartmentEntity> departments) {
		return getTotalSum(dateAt, SUM_BY_ACCOUNT, getDepartmentTransactionSpecification(departments));
	}	

	@Override
	public AmountMap<Product, BigDecimal> getTotalGroupedByProductSum(Date dateAt) {
		return getTotalSum(dateAt, SUM_BY_PRODUCT, getIsStoreTransactionSpecification());
	}
	
	@Override
	public AmountMap<User, BigDecimal> getTotalGroupedByUserSum(Date dateAt) {
		return getTotalSum(dateAt, SUM_BY_USER, null);
	}
	
	@Override
	public TransactionsDao getLazyDao() {
		// Non-lazy instances return their lazy twin, lazy instances return themselves.
		return lazyDao;
	}

	@Override
	public BigDecimal getTotalAmount(Date dateAt, Product product) {
		return getTotalSum(dateAt, AMOUNT_TOTAL, getStoreProductTransactionSpecification(product));
	}
	
	@Override
	public BigDecimal getTotalSum(Date dateAt, Product product) {
		return getTotalSum(dateAt, SUM_TOTAL, getStoreProductTransactionSpecification(product));
	}
	
	/**
	 * Combines the store-account subquery filter with product equality for the same part.
	 */
	protected static AccountingTransactionSpecification getStoreProductTransactionSpecification(final Product product) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            Criterion criterion = getIsStoreTransactionSpecification()
                    .getCriterion(accountProperty, counteragentProperty, productProperty, fromFlag);
            return and(criterion, productProperty.isEqualTo(product));
        };
	}
	
	/**
	 * Account and product must both match on the part; the account is not checked to be a store.
	 */
	protected static AccountingTransactionSpecification getAccountProductTransactionSpecification(final Account store, final Product product) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) ->
                and(accountProperty.isEqualTo(store), productProperty.isEqualTo(product));
	}	
	
	protected static AccountingTransactionSpecification getUserTransactionSpecification(final User user) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> counteragentProperty.isEqualTo(user);
	}
	
	/**
	 * Restricts to parts whose product is set and whose account id is among the EntityRecord rows
	 * typed with Store's simple class name, via a subquery rather than a parameter list.
	 */
	protected static AccountingTransactionSpecification getIsStoreTransactionSpecification() {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            // subquery selecting ids of all store entities
            DetachedCriteria criteria = DetachedCriteria.forClass(EntityRecord.class);
            criteria.add(EntityRecord.TYPE.isEqualTo(Store.class.getSimpleName()));
            criteria.setProjection(EntityRecord.ID.value());
            return and(productProperty.isNotNull(), accountProperty.isIn(criteria));
        };
	}
	
    protected static AccountingTransactionSpecification getStoreTransactionSpecification(@Nullable final Collection<Store> stores) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            // Product must be non-null in every case; the store filter is added only for a
            // non-empty collection.
            Criterion criterion = productProperty.isNotNull();
            if (stores != null && !stores.isEmpty()) {
                criterion = and(criterion, accountProperty.isIn(stores));
            }
            return criterion;
        };
    }

    /**
     * Four cases: stores null uses the store subquery, otherwise account in stores; products null
     * requires only a non-null product, otherwise product in products.
     */
    protected static AccountingTransactionSpecification getStoresProductsTransactionSpecification
            (@Nullable final Collection<Store> stores, @Nullable final Collection<Product> products) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
            if (stores == null) {
                Criterion isStoreCriterion = getIsStoreTransactionSpecification()
                        .getCriterion(accountProperty, counteragentProperty, productProperty, fromFlag);
                return and(isStoreCriterion, 
                        products == null ? productProperty.isNotNull() : productProperty.isIn(products));
            } else {
                return and(accountProperty.isIn(stores),
                        products == null ? productProperty.isNotNull() : productProperty.isIn(products));
            }
        };
	}
	

	/**
	 * True when scale × (store count + product count) fits within the SQL Server parameter limit
	 * from RestoProperties. For example, with a limit of 2000, 900 stores and 200 products at
	 * scale 2 give 2200 and return false.
	 */
	protected boolean isFilterProductsInDB(int scale,
            final @Nullable Collection<Store> stores, final @Nullable Collection<Product> products) {
        int maxParamsCount = RestoServiceLocator.get(RestoProperties.class).getSqlServerMaxQueryParamsCount();
        int storesSize = CollectionsUtil.tryGetSize(stores);
        int productsSize = CollectionsUtil.tryGetSize(products);
        return scale * (storesSize + productsSize) <= maxParamsCount;
    }

     protected <TValue> AmountMap<StoreProductPair, TValue> filterProductsInMemory(@NotNull AmountMap<StoreProductPair, TValue> map,
            @Nullable Collection<Product> products) {
        // A null product collection means no product filter, so the map is returned unchanged.
        if (products == null) {
            return map;
        }
        // Copied into a HashSet so each key's product lookup is a hash lookup instead of a scan.
        products = Sets.newHashSet(products);
        AmountMap<StoreProductPair, TValue> result = AmountMap.newInstance(map.getVectorSpace());
        // The key predicate applies StoreProductPair.FUNCTION_PRODUCT and then tests membership,
        // so any store is kept as long as its product is listed.
        result.addAll(Maps.filterKeys(map.getAmounts(),
                Predicates.compose(Predicates.in(products), StoreProductPair.FUNCTION_PRODUCT)));
        return result;
    }

	protected static AccountingTransactionSpecification getAccountTransactionSpecification(final Account account) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> accountProperty.isEqualTo(account);
	}

	protected static AccountingTransactionSpecification getAccountTransactionSpecification(final Collection<Account> accounts) {
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> accountProperty.isIn(accounts);
	}
	
	protected static AccountingTransactionSpecification getDepartmentTransactionSpecification(final Collection<DepartmentEntity> departments) {
        // The part properties are ignored; the department belongs to the transaction itself.
        return (accountProperty, counteragentProperty, productProperty, fromFlag) -> AT_DEPARTMENT.isIn(departments);
	}

	protected static AccountingTransactionSpecification getAccountDepartmentUserTransactionSpecification(final Account account,
			final Collection<DepartmentEntity> departments, final User user) {
		return (accountProperty, counteragentProperty, productProperty, fromFlag) ->
				and(accountProperty.isEqualTo(account), counteragentProperty.isEqualTo(user), AT_DEPARTMENT.isIn(departments));
	}

	protected static AccountingTransactionSpecification getAccountDepartmentTransactionSpecification(final Account account,
			final Collection<DepartmentEntity> departments) {
		return (accountProperty, counteragentProperty, productProperty, fromFlag) ->
				and(accountProperty.isEqualTo(account), AT_DEPARTMENT.isIn(departments));
	}

	protected static AccountingTransactionSpecification getAccountDepartmentTransactionSpecification(final Account account,
			final DepartmentEntity department) {
		// Wraps the single department in a list and delegates to the collection overload.
		return getAccountDepartmentTransactionSpecification(account, Arrays.asList(department));
	}
	
	protected static AccountingTransactionSpecification getAccountsDepartmentsUsersTransactionSpecification(
			@Nullable final Collection<Account> accounts, 
			@Nullable final Collection<DepartmentEntity> departments,
			@Nullable final Collection<User> counteragents) {
		// Always adds all three restrictions, even when a collection argument is null.
		return (accountProperty, counteragentProperty, productProperty, fromFlag) -> {
			Conjunction r = Restrictions.conjunction();
			r.add(accountProperty.isIn(accounts));
			r.add(AT_DEPARTMENT.isIn(departments));
			r.add(counteragentProperty.isIn(counteragents));
			return r;
		};		
	}	

	@Override
    public void deleteStoreCostCorrections(IntervalCriteria<Date> dateInterval, StoreProductPair storeProduct) {
        // HQL bulk delete of store cost correction transactions for one store/product pair on
        // either side within the interval. Store and product are bound twice because each
        // positional parameter is used once. Entities already loaded in the session are not
        // updated.
        HibernateUtil.executeUpdate(new QueryBuilder("DELETE FROM AccountingTransaction tr                     \n" +
                " WHERE tr.type = ?0                                      \n" +
                "   AND ((tr.from.account = ?1 AND tr.from.product = ?2)  \n" +
                "     OR (tr.to.account = ?3 AND tr.to.product = ?4))     \n" +
                "   AND " + QueryBuilder.fromIntervalCriteria("tr.date", dateInterval),
                TransactionType.STORE_COST_CORRECTION,
                storeProduct.getStore(), storeProduct.getProduct(), 
                storeProduct.getStore(), storeProduct.getProduct()));
    }
	

	@Override
	public void deleteInventoryCorrection(ProductInventoryEvent event) {
		// Deletes only the corrections linked to this event whose date equals the event's date.
		Query q = HibernateSession.get().createQuery("delete ProductInventoryCorrection pic where pic.inventoryEvent = :event and date = :date");
		q.setParameter("event", event);
		q.setParameter("date", event.getDate());
		q.executeUpdate();
	}	
	
	/**
	 * In-memory check applied to each part of a transaction fetched by SQL, deciding whether that
	 * part gets its own wrapper.
	 */
	private interface TransactionWrapperSelectCriteria {
		boolean isSatisifiedBy(AccountingTransactionPart part);
	}
	
	/**
	 * Core of every selectRange: SQL selects transactions in the interval, ordered by date, then
	 * each transaction is expanded into up to two part wrappers and passed to mergeAndSort.
	 */
	private Iterator<TransactionWrapper> selectTransactionWrappers(IntervalCriteria<Date> dateInterval,
			Criterion transactionsCriterion, final TransactionWrapperSelectCriteria selectCriteria, SortOrder sortOrder) {
		if(LOG.isTraceEnabled()) LOG.trace(String.format("selectTransactionWrappers(%s, %s, %s, %s)", dateInterval, transactionsCriterion,
				selectCriteria, sortOrder));
		RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
		// An empty interval short-circuits before any query is built.
		if (IntervalCriteria.isEmpty(dateInterval)) {
			return Collections.emptyIterator();
		}

		TypedCriteria<AccountingTransaction> typedCriteria = TypedCriteria.forClass(AccountingTransaction.class)
				.add(RestoEvent.DATE.satisfies(dateInterval))
				.add(transactionsCriterion)
				.addOrder(RestoEvent.DATE, sortOrder == SortOrder.ASCENDING);
		
		Iterator<AccountingTransaction> transactions;
		// The lazy twin iterates the criteria result directly; the default instance loads the full
		// list first.
		if(lazy) {
			transactions = typedCriteria.iterator();
		} else {
			transactions = typedCriteria.list().iterator();
		}

		// each transaction yields a wrapper for every part (from/to) matching the criteria
		Iterator<List<TransactionWrapper>> wrappers = Iterators.transform(transactions,
				new Function<AccountingTransaction, List<TransactionWrapper>>() {
					@Override
					public List<TransactionWrapper> apply(@Nullable AccountingTransaction tr) {
						List<TransactionWrapper> result = Lists.newArrayListWithExpectedSize(2);
						// The from and to parts are tested separately, so a transaction can
						// produce zero, one or two wrappers.
						if (selectCriteria.isSatisifiedBy(tr.getPart(true))) {
							result.add(new TransactionWrapperImpl(tr, true));
						}
						if (selectCriteria.isSatisifiedBy(tr.getPart(false))) {
							result.add(new TransactionWrapperImpl(tr, false));
						}
						return result;
					}
				});
		// Flattens the per-transaction lists into one wrapper stream before sorting.
		Iterator<TransactionWrapper> wrappersUnsorted = CollectionsUtil.ungroupingIterator(wrappers);
		return mergeAndSort(wrappersUnsorted, sortOrder);
	}

	@Override
	@NotNull public Collection<AccountingTransaction> getByDocumentId(@NotNull Guid documentId) {
		// The list from TypedCriteria is returned without conversion.
		return TypedCriteria.forClass(AccountingTransaction.class).add(DOCUMENT_ID.isEqualTo(documentId)).list();
	}
	
	@Override
	@NotNull public Collection<AccountingTransaction> getByDocumentAndItemIds(@NotNull Guid documentId, @Nullable Guid documentItemId) {
		// Matches the exact item id; a null item id is passed to isEqualTo unchanged.
		return TypedCriteria.forClass(AccountingTransaction.class).add(DOCUMENT_ID.isEqualTo(documentId))
				.add(DOCUMENT_ITEM_ID.isEqualTo(documentItemId)).list();
	}	
	
	@Override
	public Collection<AccountingTransaction> getByDocumentIds(Collection<Guid> documentIds) {
		// The document ids are split by PropertyUtil.split1 and queried part by part, and the rows
		// from all parts are combined.
		return PropertyUtil.split1(documentIds, documentIdsPart ->
                TypedCriteria.forClass(AccountingTransaction.class).add(DOCUMENT_ID.isIn(documentIdsPart)).list());
	}
	
    @Override
	public Collection<? extends OrderPaymentTransaction> getByOrderIds(Collection<Guid> orderIds) {
		return PropertyUtil.split1(orderIds, orderIdsPart ->
                TypedCriteria.forClass(OrderPaymentTransaction.class).add(OrderPaymentTransaction.ORDER_ID.isIn(orderIdsPart)).list());
	}
    
    @Override
	public Collection<ProductWriteoffTransaction> getByWriteoffEvent(ProductWriteoffEvent event) {
		// Looks up write-off transactions by the event's id rather than by the entity reference.
		return TypedCriteria.forClass(ProductWriteoffTransaction.class)
				.add(ProductWriteoffTransaction.WRITEOFF_EVENT_ID.isEqualTo(event.getId())).list();
	}	
    
    @Override
	public Collection<CafeSessionTransaction> getBySessionId(@NotNull Guid sessionId) {
		return TypedCriteria.forClass(CafeSessionTransaction.class)
				.add(CafeSessionTransaction.SESSION_ID.isEqualTo(sessionId)).list();
	}	
    
    @Override
	public <T extends AccountingTransaction> Collection<T> getBySessionId(Class<T> cls, @NotNull Guid sessionId) {
		// Generic variant: the query targets the given transaction subclass but filters on the
		// base SESSION_ID property.
		return TypedCriteria.forClass(cls)
				.add(AccountingTransaction.SESSION_ID.isEqualTo(sessionId)).list();
	}	
    
    @Override
	public <T extends AccountingTransaction> Collection<T> getBySessionIds(Class<T> cls, Collection<Guid> sessionIds) {
		return PropertyUtil.split1(sessionIds, sessionIdsPart ->
                TypedCriteria.forClass(cls).add(AccountingTransaction.SESSION_ID.isIn(sessionIdsPart)).list());
	}
    

	@Override
	public Collection<ProductInventoryCorrection> getByInventoryEvent(ProductInventoryEvent event) {
		// Unlike the other single-entity lookups, this one filters by the event entity itself, not
		// by its id.
		return TypedCriteria.forClass(ProductInventoryCorrection.class).add(ProductInventoryCorrection.INVENTORY_EVENT.isEqualTo(event)).list();
	}
	
    @Override
	public Collection<CounteragentTransaction> getByScheduleItem(EmployeeScheduleItem scheduleItem) {
		return TypedCriteria.forClass(CounteragentTransaction.class)
				.add(CounteragentTransaction.SCHEDULE_ITEM_ID.isEqualTo(scheduleItem.getId())).list();
	}	
    
    @Override
	public Collection<CounteragentTransaction> getByScheduleItemIds(@NotNull Collection<Guid> scheduleItemIds) {
    	return PropertyUtil.split1(scheduleItemIds, idPart ->
    			TypedCriteria.forClass(CounteragentTransaction.class)
    					.add(CounteragentTransaction.SCHEDULE_ITEM_ID.isIn(idPart)).list());
	}
    
    @Override
	public Collection<CounteragentTransaction> getByAttendanceEntry(EmployeeAttendanceEntry attendanceEntry) {
		return TypedCriteria.forClass(CounteragentTransaction.class)
				.add(CounteragentTransaction.ATTENDANCE_ENTRY_ID.isEqualTo(attendanceEntry.getId())).list();
	}

    @Override
	public Collection<CounteragentTransaction> getByAttendanceEntryIds(@NotNull Collection<Guid> attendanceEntryIds) {
    	// Same split-by-parts lookup as getByScheduleItemIds, but with
    	// RestrictionUtils.OPTION_RECOMPILE_CRITERION added to each part's query.
    	return PropertyUtil.split1(attendanceEntryIds, idPart ->
                TypedCriteria.forClass(CounteragentTransaction.class)
                        .add(CounteragentTransaction.ATTENDANCE_ENTRY_ID.isIn(idPart))
                        .add(RestrictionUtils.OPTION_RECOMPILE_CRITERION)
                        .list());
	}    
    
    
    @Override
	public Collection<ScheduledPaymentTransaction> getByScheduledPayment(@NotNull AbstractScheduledPayment payment) {
		return TypedCriteria.forClass(ScheduledPaymentTransaction.class)
				.add(ScheduledPaymentTransaction.PAYMENT_ID.isEqualTo(payment.getId()))
				.list();
	}
    
    /**
     * Shared balance entry point: aggregates every transaction dated strictly before dateAt with
     * the given strategy. A null specification passes no filter to the selector.
     */
    private static <TResult> TResult getTotalSum(@NotNull Date dateAt, TransactionAggregationStrategy<TResult> aggregationStrategy,
			@Nullable AccountingTransactionSpecification transactionSpecification) {
    	RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
    	return AccountingBalanceSelector.selectTurnoverTotal(IntervalCriteria.lessThan(dateAt), aggregationStrategy, transactionSpecification);
    }
}
