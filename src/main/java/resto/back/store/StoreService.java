/*
 * Provides the remote "store" operations: stock balances and turnover read from the transactions
 * DAO, per-product cost prices in several variants, and the store lifecycle (save, delete,
 * internal supplier, accounting method). Costs are built in layers.
 * getNonEstimatedSlidingProductCosts divides the pooled balance sum by the pooled balance amount.
 * getSlidingAvgProductCostsForProducts wraps that result and can add estimated purchase prices.
 * getIngredientWiseProductCosts rolls ingredient costs up through prepared assembly charts, and
 * getOperatingProductCosts picks one of the two per product by write-off strategy. Several reads
 * are memoised in StoreServiceCache, and store deletion is gated by emptiness checks before the
 * deleted flag changes.
 */
package resto.back.store;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.javatuples.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoAssert;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.LoadedTransactions;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentTransactionsInfo;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.employees.PenaltyOrBonusEvent;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.reports.StoreProductPair;
import resto.back.store.balance.StoresProductsBalance;
import resto.back.store.dao.LoadedAccountsStoresDao;
import resto.back.store.recompute.AccountingMethod;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartItem;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.back.store.recompute.PriceTable;
import resto.back.store.recompute.PriceTableAllIncome;
import resto.back.store.recompute.PriceTableAllIncomeItem;
import resto.back.store.recompute.PriceTableItem;
import resto.back.store.recompute.ProductValue;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.back.store.recompute.dao.IncomesDao;
import resto.back.timetable.TimeTableItem;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.dao.PriceListTable;
import resto.chain.production.GoodRecord;
import resto.config.CookingPlaceType;
import resto.config.CookingPlaceTypeSettings;
import resto.config.Group;
import resto.config.RestaurantSection;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ResultProcessor;
import resto.db.Transactional;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.edi.GlnHelper;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.front.SupplierType;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInfo;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.EvaluableDecimalValue;
import resto.utils.Exceptions;
import resto.utils.Functions;
import resto.utils.Named;
import resto.utils.caching.StoreServiceCache;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.Decimal;

@RemoteService(name = "store")
public class StoreService {

    /**
     * Used only for the log line written when an accounting method change triggers a recompute.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Максимальное количество строк в сообщении-исключении при удалении непустого склада
     */
    private static final int MAX_ITEMS_SHOW = 50;

    /** Расчет оборота указанных <code>products</code> с <code>dateFrom</code>
     * по текущий момент <b>исключая</b> движения документа <code>excludedDocumentId</code>.
     *
     * @param dateFrom дата оборота
     * @param store склад
     * @param products продукты
     * @param excludedDocumentId ид документа, который исключается, может быть null. Если null, то никакой
     *  документ не исключается
     * @return мапа продукт&rarr;оборот по количеству
     * @see TransactionsDao#getTotalAmountTurnover(java.util.Date, resto.back.store.Store, java.util.Collection)
     * @see TransactionsDao#getTotalAmountTurnover(java.util.Date, resto.back.store.Store)
     */
    @Op
    public static Map<Product, BigDecimal> getStoreTurnoverForProductsExceptDocument(
            @Arg("dateFrom") @NotNull Date dateFrom,
            @Arg("store") @NotNull Store store,
            @Arg("products") @Nullable Collection<Product> products,
            @Arg("excludedDocumentId") @Nullable Guid excludedDocumentId)
    {
        // The period check runs before any DAO call, so a dateFrom the entity manager rejects
        // never reaches the turnover query.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.assertDateInPeriod(dateFrom);

        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        // A null products collection selects the overload without a product filter, which returns
        // turnover for every product of the store; a non-null one, even an empty one, goes through
        // the filtered overload.
        final AmountMap<Product, BigDecimal> turnover = (products == null)
                ? transactionsDao.getTotalAmountTurnover(dateFrom, store)
                : transactionsDao.getTotalAmountTurnover(dateFrom, store, products);

        // Subtractions below go to this separate AmountMap, so the map the DAO returned is not
        // changed by them.
        AmountMap<Product, BigDecimal> result = AmountMap.newInstance();
        result.addAll(turnover);

        // The document is removed only when isDocumentIncludedInTurnover reports that its
        // movements were counted. Only pairs on the requested store are subtracted, and a null
        // amount counts as zero. Example: flour turnover is 10, and the excluded processed
        // document moved 3 of flour on this store and 2 on another store; the result for flour is
        // 7.
        if (excludedDocumentId != null && isDocumentIncludedInTurnover(dateFrom, excludedDocumentId)) {
            DocumentTransactionsInfo info = transactionsDao.getDocumentTransactionsInfo(excludedDocumentId,
                    Collections.emptySet());

            for (Map.Entry<StoreProductPair, ProductValue> entry : info.getProductValuesByStoreProduct().entrySet()) {
                if (store.equals(entry.getKey().getStore())) {
                    result.subtract(entry.getKey().getProduct(), DecimalUtils.guardNulls(entry.getValue().getAmount()));
                }
            }
        }

        return result.getAmounts();
    }

    /**
     * @param dateFrom    дата, от которой идет расчет, обычно получаемая из результата getStoreTurnoverForProductsExceptDocument
     * @param documentId  id документа
     * @return Возвращает <code>true</code>, если в расчет оборота уже включены транзакции переданного документа, <code>false</code> иначе;
     */
    private static boolean isDocumentIncludedInTurnover(@NotNull Date dateFrom, @NotNull Guid documentId) {
        // A document counts only when it exists, has status PROCESSED, has an incoming date
        // strictly before DateUtils.MAX_DATE, and that date is on or after dateFrom. Example: with
        // dateFrom on the 1st, a processed document dated the 5th gives true, while the same
        // document dated a month earlier gives false because it lies before the turnover window.
        AbstractDocument<?> doc = RestoServiceLocator.get(EntityManager.class).get(
                AbstractDocument.class, documentId);
        return doc != null
                && (doc.getStatus() == DocumentStatus.PROCESSED)
                && doc.getDateIncoming().before(DateUtils.MAX_DATE)
                && DateUtils.isBeforeOrEqual(dateFrom, doc.getDateIncoming());
    }

    /**
     * @param date дата, на которую получается набор
     * @param store склад
     * @return множество неудаленных продуктов, в сборочных картах которых на переданную дату используются
     * продукты с переданного склада
     */
    @Op
    @UsesDB
    public static Set<Product> getPreparedProductsOnStore(
            @Arg("date") Date date, @Arg("store") Store store) {
        // When nothing is on the store, the chart query is skipped and an immutable empty set is
        // returned.
        Set<Product> productsOnStore = getProductsOnStore(date, store);
        if (productsOnStore.isEmpty()) return Collections.emptySet();
        // PropertyUtil.split1 runs the criteria once for each part of the product set and merges
        // the results. Each query takes prepared charts valid on the date (dateFrom up to and
        // including date, DATE_TO after it) that have an item whose product is in the part, and
        // projects the distinct chart products. Deleted products are filtered out after merging.
        return PropertyUtil.split1(
                productsOnStore,
                productsPart -> ProjectionBuilder.list(
                        HibernateSession.get().createCriteria(
                                PreparedAssemblyChart.class, "ac"
                        ).add(
                                // По дате находим карты нужные на дату
                                TimeTableItem.getDateFromProperty(
                                        PreparedAssemblyChart.class
                                ).lessOrEquals(date)
                        ).add(
                                PreparedAssemblyChart.DATE_TO.greaterThan(date)
                        ).createCriteria(
                                "items", "it"
                        ).add(
                                // По продукту находим карты на дату в которых используется данный продукт
                                PreparedAssemblyChartItem.PRODUCT.tableAlias("it").isIn(productsPart)
                        ),
                        // Проекция по продуктам найденных карт
                        PreparedAssemblyChart.PRODUCT.tableAlias("ac").typedDistinctValue()
                )
        ).stream()
        .filter(p -> !p.isDeleted())
        .collect(Collectors.toSet());
    }

    /**
     * @param date дата, на которую получается набор
     * @param store склад
     * @return множество продуктов, которые были на переданном складе на переданную дату
     */
    @Op
    @UsesDB
    public static Set<Product> getProductsOnStore(
            @Arg("date") Date date, @Arg("store") Store store)
    {
        // The result is the union of two sources: every product in the grouped balance at date,
        // plus every product whose latest transaction between the period start (included) and date
        // is not an inventory correction.
        Set<Product> result = Sets.newHashSet();

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        TransactionsDao txDao = RestoServiceLocator.get(TransactionsDao.class);

        // Every key of the grouped balance is added as it stands; the loops below only add further
        // products and never remove these.
        AmountMap<Product, BigDecimal> storeBalance = txDao.getTotalGroupedAmount(date, store);
        result.addAll(storeBalance.getKeys());

        // Ascending order matters because the loop below overwrites per product, so each product
        // ends up mapped to its latest transaction in the range.
        Iterator<? extends TransactionWrapper> iterator =
                txDao.selectRange(
                        IntervalCriteria.betweenIncludingLower(
                                em.getPeriodStartDate(), date
                        ),
                        store, TransactionsDao.SortOrder.ASCENDING
                );

        Map<Product, TransactionWrapper> lastProductsTx = Maps.newHashMap();
        // Формируем мапу - для каждого продукта последняя транзакция на складе
        while (iterator.hasNext()) {
            TransactionWrapper tx = iterator.next();
            // Transactions without a product cannot be keyed and are skipped.
            if (tx.getProduct() != null)
                lastProductsTx.put(tx.getProduct(), tx);
        }

        // Если последняя транзакция по продукту (относительно даты) - не инвенторная корректировка
        // Значит продукт продавался или получался (было движение) и значит был на складе на указанную дату
        // Текущая версия алгоритма - базируется на последних движениях относительно переданной даты
        for (Map.Entry<Product, TransactionWrapper> entry : lastProductsTx.entrySet()) {
            // Example: a product sold on the 3rd and then reset by an inventory correction on the
            // 7th has the correction as its last transaction, so this loop does not add it; it is
            // still in the result if the balance map already held it.
            if (entry.getValue().getType() != TransactionType.INVENTORY_CORRECTION)
                result.add(entry.getKey());
        }

        return result;
    }

    /**
     * @param store склад
     * @return словарь продукт-последняя дата движения продукта (прихода или расхода) на данном складе
     */
    @UsesDB
    public static Map<Product, Date> getLastProductMovementDates(Store store) {
        // Two grouped queries run, one over the FROM side and one over the TO side of
        // transactions, and the max aggregator merges them so a product found on both sides keeps
        // the later date.
        Map<Product, Date> lastDatesFrom = getLastTransactionPartDates(store, AccountingTransaction.FROM),
                lastDatesTo = getLastTransactionPartDates(store, AccountingTransaction.TO);

        return Functions.aggregateValues(
                Functions.maxAggregator(), lastDatesFrom, lastDatesTo);
    }

    /**
     * @param store склад
     * @param part часть транзакции
     * @return словарь продукт-последняя дата продажи, где дата продажи - когда последний раз продукт присутствовал
     * в part для данного склада
     */
    private static Map<Product, Date> getLastTransactionPartDates(
            Store store, AccountingTransaction.Part part) {
        // Builds a projection of GROUP BY product and MAX(date); the same typed expressions are
        // used again below as keys to read each result row.
        ProjectionBuilder builder = new ProjectionBuilder();
        //берем продукты
        builder.append(part.getProduct().typedGroupValue());
        //дату максимально поздней транзакции по этому продукту
        builder.append(AccountingTransaction.DATE.typedMax());

        //выбираем все транзакции на складе (кроме корректировок остатка),
        //которые имеют ненулевое значение в количестве(amount)
        Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class);
        // Inventory corrections are excluded, and a row qualifies only when this side's account is
        // the store and this side's amount is present and non-zero. An entry with zero amount on a
        // side therefore never counts as a movement on that side.
        criteria.add(AccountingTransaction.TYPE.isNotEqualTo(TransactionType.INVENTORY_CORRECTION));
        criteria.add(part.getAccount().isEqualTo(store));
        criteria.add(part.getAmount().isNotNull());
        criteria.add(part.getAmount().isNotEqualTo(Decimal.ZERO));

        List<CriteriaResult> resultList = builder.buildAndList(criteria);
        Map<Product, Date> lastDates = new HashMap<Product, Date>();
        for (CriteriaResult result : resultList) {
            // Grouping gives one row per product, so each put adds a new key instead of replacing
            // one.
            Product product = result.get(part.getProduct().typedGroupValue());
            Date maxDate = result.get(AccountingTransaction.DATE.typedMax());
            lastDates.put(product, maxDate);
        }

        return lastDates;
    }

    /**
     * Возвращает день последней инвентаризации продукта для подразделения
     *
     * @param department подразделение
     * @return мапа "продукт"-"последний день инвентаризации".
     * Если подразделение не указано, возвращаем все.
     */
    @UsesDB
    public @NotNull static Map<Product, Date> getLastInventoryDatesForDepartment(@Nullable DepartmentEntity department) {
        // With a department, each of its stores gets its own cached last-inventory map, and the
        // maps are merged keeping the later date per product. Example: flour inventoried on store
        // A on the 3rd and on store B on the 9th gives the 9th. Without a department, the
        // all-stores variant is used.
        if (department != null) {
            Collection<Store> stores = CorporationService.getStores(Collections.singleton(department), false);
            Map<Product, Date> result = stores.stream().map(StoreService::getLastInventoryDates)
                    .flatMap(storeInventoryDates -> storeInventoryDates.entrySet().stream())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, DateUtils::max));
            return result;
        }
        return getLastInventoryDates(null);
    }

    /**
     * Возвращает день последней инвентаризации продукта
     *
     * @param store склад
     * @return мапа "продукт"-"последний день инвентаризации". Если склад не указан, возвращаем все.
     */
    @UsesDB
    public @NotNull static Map<Product, Date> getLastInventoryDates(@Arg("store") @Nullable Store store) {
        // A null from the cache means the value has not been computed. The computed map is stored
        // even when it is empty, so the next call with the same store, including null for all
        // stores, is served from the cache.
        final StoreServiceCache cache = RestoServiceLocator.get(StoreServiceCache.class);
        Map<Product, Date> result = cache.getLastInventory(store);
        if (result == null) {
            result = getLastInventoryDatesImpl(store);
            cache.putLastInventory(store, result);
        }
        return result;
    }

    /**
     * Groups ProductInventoryEvent rows by product and takes the maximum event date, restricted to
     * the store when one is given; with a null store, a product's date is its latest inventory on
     * any store.
     */
    private @NotNull static Map<Product, Date> getLastInventoryDatesImpl(@Nullable Store store) {
        ProjectionBuilder builder = new ProjectionBuilder();
        builder.append(ProductInventoryEvent.PRODUCT.typedGroupValue());
        builder.append(ProductInventoryEvent.DATE.typedMax());

        Criteria criteria = HibernateSession.get().createCriteria(ProductInventoryEvent.class);
        if (store != null) {
            criteria.add(ProductInventoryEvent.STORE.isEqualTo(store));
        }

        List<CriteriaResult> resultList = builder.buildAndList(criteria);
        HashMap<Product, Date> lastDates = new HashMap<Product, Date>();
        for (CriteriaResult result : resultList) {
            Product product = result.get(ProductInventoryEvent.PRODUCT.typedGroupValue());
            Date maxDate = result.get(ProductInventoryEvent.DATE.typedMax());
            lastDates.put(product, maxDate);
        }

        return lastDates;
    }

    /**
     * One day is added so the balance is taken at the moment DateInfo gives for the next day,
     * which includes every movement of the requested date. Example: a date of the 10th is
     * evaluated at the timestamp of the 11th.
     */
    @Op
    @UsesDB
    public static StoresProductsBalance getStoresProductsBalanceReportForDate(@Arg("date") DateInfo date) {
        final Date timestamp = date.plusDays(1).toDate();
        return getStoresProductsBalance(timestamp);
    }

    /** Построение отчета на остатки складов для указанного {@code timestamp} с учётом переданных коллекций
     * {@code storesList} и {@code productsList}. Если коллекции указаны, то в выборке
     * будут присутствовать только транзакции, которые относятся к переданным складам/продуктам.
     *
     * @param timestamp момент времени
     * @param storesList коллекция складов, по которым будет строиться отчет, если null, то по всем
     * @param productsList коллекция продуктов по которым будет строиться отчет, если null, то по всем
     * @return отчет по складам
     */
    @Op
    @UsesDB(requiresSync = false)
    public static @NotNull StoresProductsBalance getStoresProductsBalanceForStoresProducts(
            @Arg("timestamp") @NotNull Date timestamp,
            @Arg("stores") @Nullable Collection<Store> storesList,
            @Arg("products") @Nullable Collection<Product> productsList) {
        // достанем транзакции по складам и по продуктам в пределах одного DAO для согласованности данных
        final TransactionsDao dao = RestoServiceLocator.get(TransactionsDao.class);

        // Both maps are keyed by store-product pairs and read with the same filters, so
        // StoresProductsBalance can pair each amount with its sum; a null stores or products
        // argument means no restriction on that side.
        final AmountMap<StoreProductPair, BigDecimal> amountMap =
                dao.getTotalDetailedAmountByStoresProducts(timestamp, storesList, productsList);
        final AmountMap<StoreProductPair, BigDecimal> sumMap = dao.getTotalDetailedSumByStoresProducts(timestamp, storesList, productsList);

        return new StoresProductsBalance(timestamp, amountMap, sumMap);
    }

    /** Построение отчета на остатки всех складов для указанного {@code timestamp}
     *
     * @param timestamp момент времени
     * @return отчет по складам
     */
    @Op
    @UsesDB(requiresSync = false)
    public static StoresProductsBalance getStoresProductsBalance(@Arg("timestamp") @NotNull Date timestamp) {
        // Null for both filters means every store and every product.
        return getStoresProductsBalanceForStoresProducts(timestamp, null, null);
    }

    /**
     * @param timestamp момент времени
     * @param store склад
     * @return остаток на складе на переданный момент времени
     */
    @Op
    @UsesDB(requiresSync = false)
    public static @NotNull StoreBalance getStoreBalance(@Arg("timestamp") @NotNull Date timestamp,
                                                        @Arg("store") @NotNull Store store) {
        // A null product filter asks for the whole store balance.
        return getStoreProductsBalance(timestamp, store, null);
    }

    /** Вычисляет остаток для склада с учетом переданной коллекции {@code products}. Если коллекция указана, то в выборке
     * будут присутствовать только транзакции, которые относятся к продуктам, указанным в ней.
     *
     * @param timestamp момент времени
     * @param store склад
     * @param products коллекция продуктов по которым будет строиться отчет, если null, то по всем
     * @return {@code StoreBalance} для переданного склада
     */
    @Op
    @UsesDB(requiresSync = false)
    public static @NotNull StoreBalance getStoreProductsBalance(@Arg("timestamp") @NotNull Date timestamp,
                                                                @Arg("store") @NotNull Store store,
                                                                @Arg("products") @Nullable Collection<Product> products) {
        // The report is built for a one-element store collection. When the report has no balance
        // for that store, an empty StoreBalance for the store is returned instead, so this method
        // never returns null.
        final Collection<Store> stores = Collections.singleton(store);
        final StoreBalance balance = getStoresProductsBalanceForStoresProducts(timestamp, stores, products).getBalance(store);
        final StoreBalance result = balance == null ? new StoreBalance(store) : balance;

        return result;
    }

    /** Добавляет в {@code typeToStore} склады по умолчанию секций из {@code placeMap} по типам мест приготовления.
     *
     * @param typeToStore целевой hashmap
     * @param placeMap секции по типам мест приготовления
     */
    private static void addPlaceMap(Map<CookingPlaceType, Set<Store>> typeToStore, Map<CookingPlaceType, RestaurantSection> placeMap) {
        // Null sections and sections without a default store are skipped. computeIfAbsent creates
        // the set for a cooking place type on first use, so several sections of one type add into
        // the same set, and a repeated store is kept once.
        for (Map.Entry<CookingPlaceType, RestaurantSection> entry : placeMap.entrySet()) {
            RestaurantSection section = entry.getValue();
            if (section != null && section.getDefaultStore() != null) {
                Set<Store> stores = typeToStore.computeIfAbsent(entry.getKey(), k -> new HashSet<Store>());
                stores.add(section.getDefaultStore());
            }
        }
    }

    /** Получает остатки по всем складам, но не учитывает движения из документа {@code documentId}.
     *
     * @param timestamp момент времени
     * @param documentId документ, транзакций из которого включаться не будут
     */
    @Op
    @UsesDB
    public static StoresProductsBalance getStoresBalanceExceptDocument(@Arg("timestamp") Date timestamp,
                                                                       @Arg("documentId") Guid documentId) {
        return getStoresBalanceExceptDocumentForProducts(timestamp, documentId, null, null);
    }

    /** Получает остатки с учетом переданных складов и продуктов, но не учитывает движения из документа {@code documentId}.
     *
     * @param timestamp момент времени
     * @param documentId документ, транзакций из которого включаться не будут
     * @param stores коллекция складов, по которым будет строиться отчет, если null, то по всем
     * @param products коллекция продуктов по которым будет строиться отчет, если null, то по всем
     */
    @Op
    @UsesDB
    public static StoresProductsBalance getStoresBalanceExceptDocumentForProducts(@Arg("timestamp") Date timestamp,
                                                                       @Arg("documentId") Guid documentId,
                                                                       @Arg("stores") @Nullable Collection<Store> stores,
                                                                       @Arg("products") @Nullable Collection<Product> products) {
        // Unlike the turnover variant, this method has no period assertion and no check that the
        // document is processed before subtracting it.
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);

        // The timestamp is replaced by HibernateUtil.nextDateStrict before querying, and that
        // adjusted value is also the timestamp stored in the returned report.
        timestamp = HibernateUtil.nextDateStrict(timestamp);

        // устанавливаем параметры по складам и продуктам
        final AmountMap<StoreProductPair, BigDecimal> amountMap =
                transactionsDao.getTotalDetailedAmountByStoresProducts(timestamp, stores, products);
        final AmountMap<StoreProductPair, BigDecimal> sumMap =
                transactionsDao.getTotalDetailedSumByStoresProducts(timestamp, stores, products);

        // With a document id, the amount the document moved for each store-product pair is
        // subtracted from the amount map, whichever stores were requested; the sum map stays as
        // read. Example: sugar on store A has a balance of 12 and the document received 5 there,
        // so the amount becomes 7 while the sum is unchanged.
        if (documentId != null) {
            final DocumentTransactionsInfo info =
                transactionsDao.getDocumentTransactionsInfo(documentId, Collections.emptySet());

            for (Map.Entry<StoreProductPair, ProductValue> entry : info.getProductValuesByStoreProduct().entrySet()) {
                final StoreProductPair storeProductPair = entry.getKey();
                final ProductValue productValue = entry.getValue();

                amountMap.subtract(storeProductPair, productValue.getAmount());
            }
        }
        return new StoresProductsBalance(timestamp, amountMap, sumMap);
    }

    /**
     * Возвращает для каждого продукта его остаток на всех складах на конец дня {@code date}.
     *
     * @param date дата, на которую ищется информация
     * @return Мапа<Продукт, остаток> для каждого продукта
     */
    @ApiVisibleMethod
    @Op
    @UsesDB
    public static @NotNull Map<Product, BigDecimal> getProductsBalanceForDate(@Arg("date") @NotNull DateInfo date) {
        // A null department selects the all-stores balance inside the cached helper.
        return getProductsBalanceForDateDepartment(date, null);
    }

    /**
     * Возвращает для каждого продукта его остаток на складах подразделения {@code department} на дату {@code date}.
     * Результат кэшируется.
     * <p/>
     * Если подразделение не указано, остаток считается по всем складам на конец дня.
     *
     * @param date дата, на которую ищется информация
     * @param department подразделение
     * @return Мапа<Продукт, остаток> для каждого продукта
     */
    @UsesDB
    public @NotNull static Map<Product, BigDecimal> getProductsBalanceForDateDepartment(@NotNull DateInfo date,
                                                                                       @Nullable DepartmentEntity department) {
        // The cache has two levels: a map per LocalDate, and inside it entries keyed by Optional
        // of the department, where Optional.empty() stands for all stores. containsKey is used, so
        // a cached empty map still counts as a hit.
        final StoreServiceCache cache = RestoServiceLocator.get(StoreServiceCache.class);
        LocalDate localDate = date.toLocalDate();
        Map<Optional<DepartmentEntity>, Map<Product, BigDecimal>> dateCache = cache.getProductBalance(localDate);

        Optional<DepartmentEntity> departmentOptional = Optional.ofNullable(department);
        Map<Product, BigDecimal> result;
        if (dateCache != null && dateCache.containsKey(departmentOptional)) {
            result = dateCache.get(departmentOptional);
        } else {
            result = computeProductsBalanceForDateDepartment(date, department);
            // When the date has no inner map yet, a new one is created. The inner map is put back
            // with putProductBalance after each insert, so it holds every department computed for
            // that date so far.
            if (dateCache == null) dateCache = new HashMap<>();

            dateCache.put(departmentOptional, result);
            cache.putProductBalance(localDate, dateCache);
        }

        return result;
    }


    private @NotNull static Map<Product, BigDecimal> computeProductsBalanceForDateDepartment(
            @NotNull DateInfo date,
            @Nullable DepartmentEntity department) {
        // Both branches take the balance at the end of the day. With a department, it is taken
        // over the department's stores, and amounts are summed per product with BigDecimal::add.
        // Example: flour 4 on store A and 6 on store B gives 10.
        if (department == null)
            return computeProductsBalanceForDate(date);

        Collection<Store> stores = CorporationService.getStores(Collections.singleton(department), false);
        StoresProductsBalance storesProductsBalance = getStoresProductsBalanceForStoresProducts(date.plusDays(1).toDate(), stores, null);

        Map<Product, BigDecimal> result = new HashMap<>();

        stores.forEach(store -> {
            StoreBalance balance = storesProductsBalance.getBalance(store);
            if (balance != null) {
                Map<Product, BigDecimal> amounts = balance.getAmounts();
                for(Map.Entry<Product, BigDecimal> entry : amounts.entrySet()) {
                    result.merge(entry.getKey(), entry.getValue(), BigDecimal::add);
                }
            }
        });

        return result;
    }


    /**
     * Возвращает для каждого продукта его остаток на всех складах на конец дня {@code date}.
     *
     * @param date дата, на которую ищется информация
     * @return Мапа<Продукт, остаток> для каждого продукта
     */
    public @NotNull static Map<Product, BigDecimal> computeProductsBalanceForDate(@NotNull DateInfo date) {
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        //+1, чтобы получить остатки на конец дня
        Date timestamp = date.plusDays(1).toDate();
        return transactionsDao.getTotalGroupedAmount(timestamp).getAmounts();
    }


    /**
     * Builds the usage report for productToFind. It contains a tree of assembly charts that use
     * the product, the cost prices of the product and of the dishes at the first level of that
     * tree, and price-list items when exactly one department is involved. Cost prices are taken at
     * the start of the following day, while the chart tree uses the report date.
     */
    @Op
    @UsesDB(requiresSync = false)
    public static ProductEntryReport getProductUsagesByProduct(@Arg("date") @NotNull DateInfo date,
            @Arg("product") @NotNull Product productToFind,
            @Arg("departments") @Nullable Set<DepartmentEntity> departments) {
        Collection<Product> products = Collections.singleton(productToFind);
        // Stores are derived from the departments argument as passed, before the default below may
        // replace it, so a null argument leaves cost prices unrestricted by store even when the
        // tree and price list use the default department.
        Collection<Store> stores = departments != null ? CorporationService.getStores(departments, false) : null;

        Date reportDate = date.toDate();
        // чтобы получить себестоимость необходимо отсечь время dateTo, поэтому переходим к следующему дню
        Date costPriceDate = date.plusDays(1).toDate();

        // Outside chain edition, a null departments set is replaced by the single department of
        // the corporate hierarchy.
        if (departments == null && !EditionManager.INSTANCE.current().isChain()) {
            departments = Collections.singleton(CorporationService.getRMSCorporatedHierarchy().getDepartment());
        }

        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        AssemblyChartItemNode root = new AssemblyChartItemNode(null, productToFind);
        final AssemblyChartItemTreeRecursiveBuilder treeBuilder = new AssemblyChartItemTreeRecursiveBuilder(reportDate, departments);
        // When the report date is in the open period, the tree is filled inside runTransacted; for
        // a date outside it, the builder runs without that wrapper.
        if (entityManager.isInPeriod(reportDate)) {
            entityManager.runTransacted(() -> treeBuilder.fillAssemblyChartItemNodeRecursive(root));
        } else {
            treeBuilder.fillAssemblyChartItemNodeRecursive(root);
        }

        AssemblyChartItemTree tree = new AssemblyChartItemTree(root);
        // Product costs are sliding averages at costPriceDate without estimated prices; allPrices
        // receives them before the dish roll-up adds anything to costPrices.
        Map<Product, EvaluableDecimalValue> costPrices = getSlidingAvgProductCostsForProducts(costPriceDate, stores, products, false);
        Map<Product, EvaluableDecimalValue> allPrices = new HashMap<>();
        allPrices.putAll(costPrices);

        Collection<Product> dishes =
                root.getNodeItems().stream().map( item -> item.getChart().getProduct()).collect(Collectors.toList());

        // Dish costs come from the ingredient roll-up with estimates on and
        // allNeedProductCostsEvaluated false. Ingredients without a cost are therefore fetched and
        // added into costPrices itself, and any still missing fall back to their estimated
        // purchase price.
        Map<Product, EvaluableDecimalValue> dishesCostPrices =
                getIngredientWiseProductCosts(costPriceDate, stores, dishes, costPrices, departments, true, false);
        // Dish costs are put after the product costs, so a product present in both maps ends with
        // its ingredient-wise value.
        allPrices.putAll(dishesCostPrices);

        Map<Product, PriceListItem> priceListItems = new HashMap<>();
        // Price-list items are fetched only for exactly one department; in every other case the
        // report gets an empty map.
        if (departments != null && departments.size() == 1) {
            priceListItems = ProductsService.getPriceListItemsByDepartmentBase(reportDate, departments.iterator().next());
        }
        return new ProductEntryReport(productToFind, reportDate, tree, allPrices, priceListItems);
    }

    @Op
    @UsesDB(requiresSync = false)
    public static Collection<Product> getProductUsages( @Arg("date") @NotNull Date date,
                                                        @Arg("products") @NotNull Collection<Product> products,
                                                        @Arg("departments") @Nullable Set<DepartmentEntity> departments) {
        // Same default as the single-product report: outside chain edition, a null departments set
        // becomes the corporate hierarchy's department.
        if (departments == null && !EditionManager.INSTANCE.current().isChain()) {
            departments = Collections.singleton(CorporationService.getRMSCorporatedHierarchy().getDepartment());
        }
        final AssemblyChartItemTreeRecursiveBuilder treeBuilder = new AssemblyChartItemTreeRecursiveBuilder(date, departments);

        // All products share one tree builder and one transaction. The chart products at the first
        // level of each product's tree are merged into a set, so a dish that uses several of the
        // products appears once.
        return RestoServiceLocator.get(EntityManager.class).callTransacted( () -> {

            Set<Product> dishesResult = new HashSet<>();

            for (Product productToFind : products) {
                AssemblyChartItemNode root = new AssemblyChartItemNode(null, productToFind);
                treeBuilder.fillAssemblyChartItemNodeRecursive(root);

                Collection<Product> dishes =
                        root.getNodeItems().stream()
                                           .map( item -> item.getChart().getProduct())
                                           .collect(Collectors.toList());
                dishesResult.addAll(dishes);
            }

            return dishesResult;
        });
    }

    /** Вычисляет себестоимость для набора пар продукт-склад на определенную дату
     *
     * @param keys нужные (продукт, данные о размере, склад)-ключи
     * @param date дата, на которую проходит расчет
     * @param withEstimatedPurchasePrices флаг использования оценочных себестоимостей
     * @return словарь ключ-себестоимость
     */
    @Op
    @UsesDB
    public static Map<ProductSizeStoreKey, EvaluableDecimalValue> getCostPricesByDateForPairs(
            @Arg("keys") Set<ProductSizeStoreKey> keys,
            @Arg("date") Date date,
            @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {
        // Works in three passes. The first sorts the keys: a product whose prepared chart on the
        // date has ASSEMBLE write-off for the key's store is remembered with its chart, and the
        // chart's ingredients are queued for that store; any other product is queued itself. The
        // second pass prices every queued store-product pair. The third rolls ingredient prices up
        // through each remembered chart.
        final Map<ProductSizeStoreKey, EvaluableDecimalValue> result = new HashMap<>();
        final Map<Store, Map<Product, EvaluableDecimalValue>> ingredientsByStores = new HashMap<>();
        final Map<ProductSizeStoreKey, PreparedAssemblyChart> preparedAssemblyChartCache = new HashMap<>();

        // Keys of the prepared chart table are read once, so getByDate is only called for products
        // that have some prepared chart.
        final Collection<Product> productsWithCharts = PreparedAssemblyChartTable.getInstance().getAllKeys();

        for (ProductSizeStoreKey key : keys) {
            final Store store = key.getStore();
            final PreparedAssemblyChart preparedAssemblyChart =
                    productsWithCharts.contains(key.getProduct()) ? PreparedAssemblyChartTable.getInstance().getByDate(key.getProduct(), date) : null;
            if (preparedAssemblyChart != null &&
                    preparedAssemblyChart.getWriteoffStrategyFor(store) ==
                            ProductWriteoffStrategy.ASSEMBLE) {
                preparedAssemblyChartCache.put(key, preparedAssemblyChart);
                // A chart with no items is still remembered for the third pass, which then prices
                // it from an empty amount map, but it queues no ingredients.
                if (preparedAssemblyChart.getItems().isEmpty()) {
                    continue;
                }

                final Map<Product, EvaluableDecimalValue> storeIngredients =
                        ingredientsByStores.computeIfAbsent(store, s -> new HashMap<>());
                // Ingredients come from the chart's product map for the key's size and amount
                // factor. The values are null placeholders: the map works as a set of products to
                // price, and the second pass fills it in place.
                preparedAssemblyChart.getProductsMap(store)
                        .getFor(key.getProductSize(), key.getAmountFactor())
                        .getKeys()
                        .forEach(product -> storeIngredients.put(product, null));
            } else {
                ingredientsByStores.computeIfAbsent(store, s -> new HashMap<>()).put(key.getProduct(), null);
            }
        }

        for (Map.Entry<Store, Map<Product, EvaluableDecimalValue>> entry : ingredientsByStores.entrySet()) {
            final Store store = entry.getKey();
            final Map<Product, EvaluableDecimalValue> storeIngredients = entry.getValue();
            for (Product product : storeIngredients.keySet()) {
                final StoreProductPair storeProductPair = new StoreProductPair(store, product);
                final PriceTableItem costPriceItem = PriceTable.getInstance().getByDate(storeProductPair, date);
                EvaluableDecimalValue productCost;
                // Without a price-table entry for the pair, the product's estimated purchase price
                // is used, marked evaluative, when the flag is set, and EVAL_ZERO otherwise. With
                // an entry, the cost is the stored value's average sum for one unit.
                if (costPriceItem == null) {
                    productCost = (withEstimatedPurchasePrices ?
                            new EvaluableDecimalValue(product.getEstimatedPurchasePrice(), true) :
                            EvaluableDecimalValue.EVAL_ZERO);
                } else {
                    final ProductValue productValue = costPriceItem.getValue();
                    productCost =
                            new EvaluableDecimalValue(productValue.getAverageProductSum(BigDecimal.ONE));
                }

                storeIngredients.put(product, productCost);
                // A directly priced product is returned only when the caller asked for it with the
                // default size and default amount factor. Ingredients queued only for a chart are
                // priced but not returned unless they were also requested that way.
                final ProductSizeStoreKey key =
                        ProductSizeStoreKey.of(store, product,
                                ProductSizeConstants.DEFAULT_PRODUCT_SIZE,
                                ProductSizeConstants.DEFAULT_AMOUNT_FACTOR);
                if (keys.contains(key)) {
                    result.put(key, productCost);
                }
            }
        }

        // Each remembered chart is priced from the ingredient costs of its own store, recomputing
        // the product map for the key's size and amount factor as in the first pass.
        for (Map.Entry<ProductSizeStoreKey, PreparedAssemblyChart> entry :
                preparedAssemblyChartCache.entrySet()) {
            Store store = entry.getKey().getStore();
            AmountMap<Product, BigDecimal> productMap = entry.getValue().getProductsMap(store)
                    .getFor(entry.getKey().getProductSize(), entry.getKey().getAmountFactor());

            EvaluableDecimalValue productCost =
                    computeProductIngredientWiseCosInternal(ingredientsByStores.get(store),
                            withEstimatedPurchasePrices,
                            productMap);

            // This put replaces any direct cost stored for the same key in the second pass, so an
            // ASSEMBLE key always ends with its rolled-up value.
            result.put(entry.getKey(), productCost);
        }
        return result;
    }

    /**
     * Метод возвращающий расчет и сравнение себестоимости продуктов (прайс-листа) на разные даты для подразделений
     * @param dateOne Первая дата периода
     * @param dateTwo Вторая дата периода
     * @param departments список подразделений, по которым будет строиться отчет, если null то по всем
     * @param withEstimatedPurchasePrices флаг использования оценочных себестоимостей
     * @return Список мап <Продукт, себестоимость + цена блюд и изменение себестоимости и цены + подразделение>.
     * При этом элемент списка - для определенного подразделения.
     */
    @Op
    @UsesDB
    public static List<Map<Product, CostPriceChangeItem>> getCostPricesByDepartments(@Arg("dateOne") Date dateOne,
                                                                                     @Arg("dateTwo") Date dateTwo,
                                                                                     @Arg("departments")
                                                                                     @Nullable Set<DepartmentEntity> departments,
                                                                                     @Arg("withEstimatedPurchasePrices")
                                                                                     boolean withEstimatedPurchasePrices) {
        // A null departments set means every non-deleted department; the list holds one map per
        // department in iteration order.
        List<Map<Product, CostPriceChangeItem>> result = Lists.newArrayList();
        Collection<DepartmentEntity> resultDepartments = departments != null ? departments :
                RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DepartmentEntity.class);
        for(DepartmentEntity department : resultDepartments) {
            result.add(getCostPricesByDepartment(dateOne, dateTwo, department, withEstimatedPurchasePrices));
        }
        return result;
    }

    /**
     * Метод возвращающий расчет и сравнение себестоимости продуктов (прайс-листа) на разные даты для подразделения
     * @param dateOne Первая дата периода
     * @param dateTwo Вторая дата периода
     * @param department Указанное подразделение
     * @param withEstimatedPurchasePrices флаг использования оценочных себестоимостей
     * @return Мапа <Продукт, себестоимость + цена блюд и изменение себестоимости и цены>
     */
    private static Map<Product, CostPriceChangeItem> getCostPricesByDepartment(@Arg("dateOne") Date dateOne,
                                                                              @Arg("dateTwo") Date dateTwo,
                                                                              @Arg("department") @NotNull DepartmentEntity department,
                                                                              @Arg("withEstimatedPurchasePrices")
                                                                              boolean withEstimatedPurchasePrices) {
        // getBizDaysCriteria turns the two dates into an interval. Costs are computed at its lower
        // and upper bounds, while sale prices for the second date are taken at the start of
        // dateTwo's calendar day.
        IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(dateOne, dateTwo);
        Date dateFrom = dateCriteria.getFrom();
        Date costPriceDateTo = dateCriteria.getTo();
        Date salePriceDateTo = DateUtils.toStartOfTheDay(dateTwo);

        List<Store> stores;
        // In chain edition only the department's stores are used; otherwise every non-deleted
        // store is used, whatever its department.
        if(EditionManager.INSTANCE.current().isChain()) {
            stores = CorporationService.getStores(department);
        } else {
            stores = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Store.class);
        }

        Map<Product, CostPriceChangeItem> result = new HashMap<>();
        // The empty check applies only to a non-null list; a null list is passed on, and the cost
        // helpers treat null as all stores.
        if (stores != null && stores.isEmpty()) {
            // если склада нет, то и продуктов нет
            return result;
        }

        // первая дата for_one
        Map<Product, EvaluableDecimalValue> slidingAvgProductCostsDateOne = getSlidingAvgProductCosts(
                dateFrom, stores, withEstimatedPurchasePrices);
        // The roll-ups for both dates are told that all costs are already evaluated (true), so
        // they fetch nothing. An ingredient missing from the sliding map counts at its estimated
        // price or zero, depending on the flag.
        Map<Product, EvaluableDecimalValue> ingredientWiseSlidingCostsOnDateOne = getIngredientWiseProductCosts(
                dateFrom, stores, null, slidingAvgProductCostsDateOne, department, withEstimatedPurchasePrices, true);

        // вторая дата for_two
        Map<Product, EvaluableDecimalValue> slidingAvgProductCostsDateTwo = getSlidingAvgProductCosts(
                costPriceDateTo, stores, withEstimatedPurchasePrices);
        Map<Product, EvaluableDecimalValue> ingredientWiseSlidingCostsOnDateTwo = getIngredientWiseProductCosts(
                costPriceDateTo, stores, null, slidingAvgProductCostsDateTwo, department, withEstimatedPurchasePrices, true);

        // добавляем в отчет продукты + себестоимость по первой дате
        for (Map.Entry<Product, EvaluableDecimalValue> entry : ingredientWiseSlidingCostsOnDateOne.entrySet()) {
            // Ingredient-wise costs for date one go in first. Their date-two cost and both sale
            // prices start at zero and are set by the loops below.
            result.put(entry.getKey(), new CostPriceChangeItem(entry.getKey(), dateFrom, costPriceDateTo,
                    entry.getValue(), EvaluableDecimalValue.EVAL_ZERO, BigDecimal.ZERO, BigDecimal.ZERO, department));
        }

        // теперь поле costPriceOnDateTwo
        for (Map.Entry<Product, EvaluableDecimalValue> entry : ingredientWiseSlidingCostsOnDateTwo.entrySet()) {
            if (result.containsKey(entry.getKey())) {
                result.get(entry.getKey()).setCostPriceOnDateTwo(entry.getValue());
            } else {
                result.put(entry.getKey(), new CostPriceChangeItem(entry.getKey(), dateFrom, costPriceDateTo,
                        EvaluableDecimalValue.EVAL_ZERO, entry.getValue(), BigDecimal.ZERO, BigDecimal.ZERO, department));
            }
        }

        // теперь средневзвешенная себестоимость на первую дату для продуктов, которых еще нет в отчете
        for (Map.Entry<Product, EvaluableDecimalValue> entry : slidingAvgProductCostsDateOne.entrySet()) {
            // Sliding costs for date one only fill products still missing, so an existing
            // ingredient-wise value for date one is kept.
            if (!result.containsKey(entry.getKey())) {
                result.put(entry.getKey(), new CostPriceChangeItem(entry.getKey(), dateFrom, costPriceDateTo,
                        entry.getValue(), EvaluableDecimalValue.EVAL_ZERO, BigDecimal.ZERO, BigDecimal.ZERO, department));
            }
        }

        // теперь поле costPriceOnDateTwo
        for (Map.Entry<Product, EvaluableDecimalValue> entry : slidingAvgProductCostsDateTwo.entrySet()) {
            // Here a sliding cost for date two replaces an ingredient-wise one set earlier.
            // Example: a dish with an ingredient-wise cost of 40 and a sliding cost of 35 on both
            // dates reports 40 for date one and 35 for date two.
            if (result.containsKey(entry.getKey())) {
                result.get(entry.getKey()).setCostPriceOnDateTwo(entry.getValue());
            } else {
                result.put(entry.getKey(), new CostPriceChangeItem(entry.getKey(), dateFrom, costPriceDateTo,
                        EvaluableDecimalValue.EVAL_ZERO, entry.getValue(), BigDecimal.ZERO, BigDecimal.ZERO, department));
            }
        }

        // добавляем цены продажи
        // таблица цен по первой дате
        Map<Product, BigDecimal> salePricesOnDateOne = PriceListTable.getInstance().getProductsPricesByDate(
                dateFrom, department);
        // таблица цен на начало дня второй даты
        Map<Product, BigDecimal> salePricesOnDateTwo = PriceListTable.getInstance().getProductsPricesByDate(
                salePriceDateTo, department);

        // установим цену продажи на первую дату
        for (Map.Entry<Product, CostPriceChangeItem> entry : result.entrySet()) {
            // A price-list entry holding null counts as zero, and a product with no entry at all
            // falls back to its default sale price; the loop for date two follows the same rule.
            if (salePricesOnDateOne.containsKey(entry.getKey())) {
                // цена продажи на первую дату
                BigDecimal salePrice = salePricesOnDateOne.get(entry.getKey());
                if (salePrice == null) {
                    salePrice = BigDecimal.ZERO;
                }
                entry.getValue().setSalePriceOnDateOne(salePrice);
            } else {
                entry.getValue().setSalePriceOnDateOne(entry.getKey().getDefaultSalePrice());
            }
        }

        // установим цену продажи на вторую дату
        for (Map.Entry<Product, CostPriceChangeItem> entry : result.entrySet()) {
            // цена продажи на последнюю дату
            if (salePricesOnDateTwo.containsKey(entry.getKey())) {
                BigDecimal salePrice = salePricesOnDateTwo.get(entry.getKey());
                if (salePrice == null) {
                    salePrice = BigDecimal.ZERO;
                }
                entry.getValue().setSalePriceOnDateTwo(salePrice);
            } else {
                entry.getValue().setSalePriceOnDateTwo(entry.getKey().getDefaultSalePrice());
            }
        }
        return result;
    }

    /** Возвращает себестоимость продуктов на заданном складе (складах) относительно переданной даты.
     * Просто обертка над {@link #getCostPricesByDateForProducts}, где {@code products} == null.
     */
    public static Map<Product, EvaluableDecimalValue> getCostPricesByDate(
        @Arg("date") Date date,
        @Arg("store") @Nullable Store store,
        @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {
        return getCostPricesByDateForProducts(date, store, null, withEstimatedPurchasePrices);
    }

    /** Возвращает себестоимость для списка продуктов
     * на заданном складе относительно переданной даты.
     * В зависимости от стратегии списания продукта используется средневзвешенная
     * либо ингредиентная себестоимость.
     *
     * @param date дата
     * @param store склад, либо <code>null</code>, если расчет идет по всем складам
     * @param products список продуктов, либо <code>null</code>, если по всем
     * @param withEstimatedPurchasePrices флаг использования оценочных себестоимостей
     * @return результат
     */
    @Op
    @UsesDB
    public static Map<Product, EvaluableDecimalValue> getCostPricesByDateForProducts(
        @Arg("date") Date date,
        @Arg("store") @Nullable Store store,
        @Arg("products") @Nullable Collection<Product> products,
        @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {

        // A single store becomes a one-element list and also supplies the department for the chart
        // roll-up; a null store means all stores and a null department. Passing products == null
        // as allNeedProductCostsEvaluated means that, when a product list is given, missing
        // ingredient costs are fetched and added into slidingAvgProductCosts before the operating
        // choice.
        List<Store> stores = (store == null) ? null : Lists.newArrayList(store);
        DepartmentEntity department = (store == null) ? null : store.getDepartment();

        // рассчитываем средне-скользящую себестоимость
        Map<Product, EvaluableDecimalValue> slidingAvgProductCosts = getSlidingAvgProductCostsForProducts(
                date, stores, products, withEstimatedPurchasePrices);

        // рассчитываем ингридиент-based себестоимость - всегда
        Map<Product, EvaluableDecimalValue> ingredientWiseSlidingCosts =
                getIngredientWiseProductCosts(date, stores, products, slidingAvgProductCosts,
                        department, withEstimatedPurchasePrices, products == null);

        // теперь возвращаем полученный результат
        return getOperatingProductCosts(date, slidingAvgProductCosts,
                ingredientWiseSlidingCosts, store);
    }

    /**
     * Adds, for each product returned by getAll that has no entry yet, its estimated purchase
     * price marked evaluative. Products whose estimate is null or zero are skipped, and existing
     * entries are never replaced. The loop runs inside runTransacted.
     */
    private static void addEstimatedProductCosts(final Map<Product, EvaluableDecimalValue> r) {
        RestoServiceLocator.get(EntityManager.class).runTransacted(
                () -> {
                    for (Product product : RestoServiceLocator.get(EntityManager.class).getAll(Product.class)) {
                        if (!r.containsKey(product) && product.getEstimatedPurchasePrice() != null &&
                                product.getEstimatedPurchasePrice().signum() != 0) {
                            r.put(product, new EvaluableDecimalValue(product.getEstimatedPurchasePrice(), true));
                        }
                    }
                }
        );
    }

    /** Возвращает отчет о "средних ценах продукта"
     * на заданном складе (складах) относительно переданной даты.
     * Себестоимость рассчитывается исключительно на основе средневзвешенной себестоимости,
     * без учета оценочных себестоимостей.
     *
     * @param date дата
     * @param stores список складов, относительно которых проходит расчет; пустой или null - все склады
     *
     * @return результат
     */
    @Op
    @UsesDB
    public static Map<Product, BigDecimal> getNonEstimatedSlidingProductCosts(
            @Arg("date") Date date,
            @Arg("stores") @Nullable Collection<Store> stores) {

        // An empty stores collection is turned into null, so it means all stores rather than none.
        if(stores != null && stores.isEmpty()) {
            stores = null;
        }

        return getNonEstimatedSlidingProductCostsForProducts(date, stores, null);
    }

    /**
     * Возвращает отчет о "средних ценах продукта"
     * на заданном складе (складах) относительно переданной даты для переданного списка продуктов.
     * Себестоимость рассчитывается исключительно на основе средневзвешенной себестоимости,
     * без учета оценочных себестоимостей.
     *
     * @param date дата
     * @param stores список складов, относительно которых проходит расчет
     * @param products список продуктов, для которых проходит расчет
     *
     * @return результат
     */
    @Op
    @UsesDB
    public static Map<Product, BigDecimal> getNonEstimatedSlidingProductCostsForProducts(
            @Arg("date") Date date,
            @Arg("stores") @Nullable Collection<Store> stores,
            @Arg("products") @Nullable Collection<Product> products) {

        // считаем на момент за миллисекунду до даты
        Date dateJustBefore = new Date(date.getTime() - 1);

        // FUNCTION_PRODUCT maps every store-product pair to its product, so balances from all
        // selected stores are pooled into one cost per product; products that get no cost this way
        // are then filled from the price table.
        Map<Product, BigDecimal> result =
                getNonEstimatedSlidingProductCosts(dateJustBefore, stores, products,
                        StoreProductPair.FUNCTION_PRODUCT);

        addCostsForProductsWithZeroBalance(dateJustBefore, stores, products, result);
        return result;
    }

    /**
     * Computes an average cost as total sum over total amount for each key, after mapping each
     * store-product pair to a key. Pairs with a positive amount and the other pairs are pooled
     * separately, and a key uses the second pool only when it has no positive pair at all.
     * Example: store A holds 10 units worth 50 and store B holds -2 units worth -12, so the key
     * costs 50 / 10 = 5 and B is ignored; with only B, the key costs -12 / -2 = 6.
     */
    @UsesDB
    private static <TKey> Map<TKey, BigDecimal> getNonEstimatedSlidingProductCosts(
            Date date,
            @Nullable Collection<Store> stores,
            @Nullable Collection<Product> products,
            Function<StoreProductPair,TKey> keyFunction
    ){
        final AmountMap<TKey, BigDecimal> totalAmount = AmountMap.newInstance();
        final AmountMap<TKey, BigDecimal> totalSum = AmountMap.newInstance();

        final AmountMap<TKey, BigDecimal> totalAmountNegative = AmountMap.newInstance();
        final AmountMap<TKey, BigDecimal> totalSumNegative = AmountMap.newInstance();

        final AmountMap<StoreProductPair, BigDecimal> totalGroupedAmount =
                RestoServiceLocator.get(TransactionsDao.class).getTotalDetailedAmountByStoresProducts(date, stores, products);

        final AmountMap<StoreProductPair, BigDecimal> totalGroupedSum =
                RestoServiceLocator.get(TransactionsDao.class).getTotalDetailedSumByStoresProducts(date, stores, products);

        for (StoreProductPair pair : totalGroupedAmount.getKeys()) {
            final BigDecimal amount = totalGroupedAmount.getAmount(pair);
            final BigDecimal sum = totalGroupedSum.getAmount(pair);

            boolean positive = (amount.signum() > 0);
            TKey key = keyFunction.apply(pair);

            (positive ? totalAmount : totalAmountNegative).add(key, amount);
            (positive ? totalSum : totalSumNegative).add(key, sum);
        }
        for (TKey key : totalAmountNegative.getKeys()) {
            if (!totalAmount.contains(key)) {
                totalAmount.setAmount(key, totalAmountNegative.getAmount(key));
                totalSum.setAmount(key, totalSumNegative.getAmount(key));
            }
        }
        Map<TKey, BigDecimal> result = Maps.newHashMap();
        for (TKey key : totalAmount.getKeys()) {
            // A key gets a result only when a sum exists for it; the division uses the money
            // strategy of DecimalUtils.
            if (totalSum.contains(key)) {
                result.put(key,
                        DecimalUtils.MATH_MONEY_STRATEGY.divide(totalSum.getAmount(key), totalAmount.getAmount(key)));
            }
        }
        return result;
    }

    /** Возвращает отчет о "средних ценах продукта"
     * на заданном складе (складах) относительно переданной даты.
     * Себестоимость рассчитывается на основе средневзвешенной себестоимости.
     *
     * @param date дата
     * @param stores список складов, относительно которых проходит расчет; пустой или null - все склады
     * @param withEstimatedPurchasePrices флаг использования оценочных себестоимостей
     *
     * @return результат
     */
    @Op
    @UsesDB
    public static Map<Product, EvaluableDecimalValue> getSlidingAvgProductCosts(
            @Arg("date") Date date,
            @Arg("stores") @Nullable Collection<Store> stores,
            @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {

        // An empty stores collection means all stores, the same as null.
        if(stores != null && stores.isEmpty()) {
            stores = null;
        }

        return getSlidingAvgProductCostsForProducts(date, stores, null, withEstimatedPurchasePrices);
    }

    /**
     * Non-estimated sliding costs are wrapped in EvaluableDecimalValue. With the flag set,
     * estimated purchase prices are added only for products that still have no cost, each marked
     * evaluative, so a real cost always takes precedence over an estimate.
     */
    @IgnoreUsageCheck(value = "Сейчас backOffice использует неоптимизированную функцию getSlidingAvgProductCosts. " +
            "Нужно переписать, чтобы использовал getSlidingAvgProductCostsForProducts (RMS-35860)")
    @Op
    @UsesDB
    public static Map<Product, EvaluableDecimalValue> getSlidingAvgProductCostsForProducts(
            @Arg("date") Date date,
            @Arg("stores") @Nullable Collection<Store> stores,
            @Arg("products") @Nullable Collection<Product> products,
            @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {

        Map<Product, BigDecimal> nonEstimatedCosts =
                getNonEstimatedSlidingProductCostsForProducts(date, stores, products);
        Map<Product, EvaluableDecimalValue> r = convertToEvaluableMap(nonEstimatedCosts);

        if (withEstimatedPurchasePrices)
            addEstimatedProductCosts(r);

        return r;
    }

    /**
     * Each value is wrapped with the one-argument constructor, unlike estimated prices, which pass
     * true; there is one output entry per input entry.
     */
    private static <T> Map<T, EvaluableDecimalValue> convertToEvaluableMap(
            Map<T, BigDecimal> map) {
        Map<T, EvaluableDecimalValue> r = Maps.newHashMap();
        for (Map.Entry<T, BigDecimal> e : map.entrySet()) {
            r.put(e.getKey(), new EvaluableDecimalValue(e.getValue()));
        }

        return r;
    }

    /**
     * Fills r for products that have no cost from balances. With a product list, only products not
     * yet in r are requested, and the method returns early when all are covered; without a list,
     * every product is requested and those already in r are skipped in the loop. Values of one
     * product from several stores are combined with ProductValue.add before the per-unit average
     * is taken.
     */
    private static void addCostsForProductsWithZeroBalance(
            Date date, @Nullable Collection<Store> stores, @Nullable Collection<Product> products,
            @NotNull final Map<Product, BigDecimal> r
    ) {
        Collection<Product> productsToCalculate = products == null ? null
            : Collections2.filter(products, Predicates.not(Predicates.in(r.keySet())));
        if (productsToCalculate != null && productsToCalculate.isEmpty()) {
            return;
        }
        final Map<StoreProductPair, ProductValue> costs =
            RestoServiceLocator.get(PriceTable.class).getProductsValues(
                stores, productsToCalculate, date);
        Map<Product, ProductValue> productCosts = Maps.newHashMap();
        for (Map.Entry<StoreProductPair, ProductValue> entry : costs.entrySet()) {
            if (r.containsKey(entry.getKey().getProduct()))
                continue;

            if (!productCosts.containsKey(entry.getKey().getProduct())) {
                productCosts.put(entry.getKey().getProduct(), entry.getValue());
            } else
                productCosts.get(entry.getKey().getProduct()).add(entry.getValue());
        }
        // Себестоимость продуктов без остатка определяем как средне-взвешенную по всем складам
        r.putAll(productCosts.entrySet().stream().collect(
                Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> entry.getValue().getAverageProductSum(BigDecimal.ONE))));
    }

    /** Возвращает себестоимость по последнему приходу на указанную дату в пределах переданных складов.
     * @param date дата
     * @param stores список складов
     */
    @UsesDB
    public @NotNull static Map<Product, EvaluableDecimalValue> getLastProductCosts(Date date,
                                                                                   @Nullable Collection<Store> stores) {
        // Costs come from the last incomes within the given stores; null stores are passed
        // straight to PriceTableAllIncome.
        return getLastValuesWithinStores(date, stores);
    }

    /** Возвращает себестоимость по последнему приходу на указанную дату, в группировке по складам.
     * @param date дата
     * @param stores список складов
     */
    @Op
    @UsesDB
    public @NotNull static Map<Store, Map<Product, EvaluableDecimalValue>> getLastProductCostsByStores(
           @Arg("date") Date date,
           @Arg("stores") @NotNull Collection<Store> stores) {
        // Each store is queried on its own with a one-element collection, so each inner map
        // reflects only that store's last incomes.
        Map<Store, Map<Product, EvaluableDecimalValue>> result = new HashMap<>();
        for (Store store : stores) {
            Collection<Store> lastProductCosts = new ArrayList<>();
            lastProductCosts.add(store);
            result.put(store, getLastValuesWithinStores(date, lastProductCosts));
        }

        return result;
    }

    private static Map<Product, EvaluableDecimalValue> getLastValuesWithinStores(
            Date date, @Nullable Collection<Store> stores) {
        // Cost per product is the last income's sum divided by its amount with money rounding.
        // Incomes with a zero or negative amount are skipped, so the division always has a
        // positive divisor. Example: a last income of 8 units for 100 gives 12.5 before rounding.
        // When several incomes of one product are returned, the one met later replaces the earlier
        // one.
        final Collection<PriceTableAllIncomeItem> lastIncomes =
                RestoServiceLocator.get(PriceTableAllIncome.class).getStoreLastIncomes(stores, date);

        final Map<Product, EvaluableDecimalValue> result = new HashMap<>();
        lastIncomes.forEach(incomeItem -> {
            Product product = incomeItem.getStoreProduct().getProduct();
            BigDecimal amount = incomeItem.getValue().getAmount();
            if (amount.signum() > 0) {
                BigDecimal sum = incomeItem.getValue().getSum();
                result.put(product, new EvaluableDecimalValue(DecimalUtils.MATH_MONEY_STRATEGY.divide(sum, amount)));
            }
        });
        return result;
    }

    /**
     * Возвращает "ингридиент-based себестоимость" (вариант 2) продуктов на заданном складе (складах) относительно
     * переданной даты и для переданного списка продуктов
     *
     * @param date дата
     * @param store склад
     * @param products список продуктов
     * @param withEstimatedPurchasePrices  флаг использования оценочных себестоимостей
     * @return результат
     */
    @Op
    @UsesDB
    public static Map<Product, EvaluableDecimalValue> getIngredientWiseProductCostsForProducts(
            @Arg("date") Date date,
            @Arg("store") @Nullable Store store,
            @Arg("products") @Nullable Collection<Product> products,
            @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {
        // A null store means all stores and no department. allNeedProductCostsEvaluated is false,
        // so ingredient costs missing from the sliding map are fetched without estimates and added
        // to it before the roll-up.
        Collection<Store> stores = (store == null) ? null : Sets.newHashSet(store);
        DepartmentEntity department = (store == null) ? null : store.getDepartment();

        Map<Product, EvaluableDecimalValue> slidingAvgProductCosts = getSlidingAvgProductCostsForProducts(
                date, stores, products, withEstimatedPurchasePrices);

        return getIngredientWiseProductCosts(date, stores, products, slidingAvgProductCosts, department,
                withEstimatedPurchasePrices, false);
    }

    /**
     * Возвращает "ингридиент-based себестоимость" (вариант 2) продуктов на заданном складе (складах) относительно
     * переданной даты и для переданного списка продуктов
     *
     * @param date дата
     * @param stores склады, по которым досчитываются недостающие себестоимости ингредиентов
     * @param products список продуктов
     * @param evaluatedProductCosts себестоимости ингредиентов
     * @param allNeedProductCostsEvaluated флаг того, что список {@code evaluatedProductCosts} уже содержит
     *                                     себестоимости всех ингр-тов
     * @return результат
     */
    @UsesDB
    private static Map<Product, EvaluableDecimalValue> getIngredientWiseProductCosts(
            Date date,
            @Nullable Collection<Store> stores,
            @Nullable Collection<Product> products,
            Map<Product, EvaluableDecimalValue> evaluatedProductCosts,
            @Nullable Set<DepartmentEntity> departments,
            boolean withEstimatedPurchasePrices,
            boolean allNeedProductCostsEvaluated
    ) {
        // Everything runs inside the callback that processAllByDate gives with every prepared
        // chart valid on the date. Charts are filtered to the requested products, each chart's
        // ingredient amounts for the departments are taken, and ingredients without a cost are
        // collected. They can be priced in one batch before any chart is costed, because the
        // roll-up loop reads evaluatedProductCosts.
        Map<Product, EvaluableDecimalValue> result = new HashMap<>();
        PreparedAssemblyChartTable.getInstance().processAllByDate(date,
            charts -> {
                Map<Product, Pair<PreparedAssemblyChart, AmountMap<Product, BigDecimal>>> chartsMap =
                        new HashMap<>();
                Set<Product> ingredientsCostsReq = new HashSet<>();

                    for (Map.Entry<Product, PreparedAssemblyChart> entry : charts.entrySet()) {
                        Product product = entry.getKey();
                        PreparedAssemblyChart chart = entry.getValue();
                        if (products != null && !products.contains(product))
                            continue;
                        // The ingredient amount map for the departments is kept with its chart in
                        // chartsMap, so the roll-up loop reuses it instead of asking the chart
                        // again.
                        AmountMap<Product, BigDecimal> ingredientsMap = chart.getProductsMapFor(departments);
                        for (Product ingredient : ingredientsMap.getKeys()) {
                            if (!evaluatedProductCosts.containsKey(ingredient)) {
                                ingredientsCostsReq.add(ingredient);
                            }
                        }
                        chartsMap.put(product, new Pair<>(chart, ingredientsMap));
                    }

                    // With false, the missing ingredient costs are fetched as sliding averages
                    // without estimates and put into the caller's evaluatedProductCosts map, which
                    // is therefore changed by this call. With true, that map is taken as complete
                    // and not changed.
                    if (!allNeedProductCostsEvaluated) {
                        evaluatedProductCosts.putAll(
                                getSlidingAvgProductCostsForProducts(date, stores, ingredientsCostsReq, false));
                    }

                for (Map.Entry<Product, Pair<PreparedAssemblyChart, AmountMap<Product, BigDecimal>>> entry :
                        chartsMap.entrySet()) {
                    Product product = entry.getKey();
                    AmountMap<Product, BigDecimal> amountMap = entry.getValue().getValue1();
                    result.put(product,
                            computeProductIngredientWiseCosInternal(evaluatedProductCosts,
                                withEstimatedPurchasePrices, amountMap));
                }
        });

        return result;
    }

    /**
     * Wraps the single department in a singleton set; a null department gives a set containing
     * null, which is passed on to getProductsMapFor unchanged.
     */
    private static Map<Product, EvaluableDecimalValue> getIngredientWiseProductCosts(
            Date date,
            @Nullable Collection<Store> stores,
            @Nullable Collection<Product> products,
            Map<Product, EvaluableDecimalValue> evaluatedProductCosts,
            @Nullable DepartmentEntity department,
            boolean withEstimatedPurchasePrices,
            boolean allNeedProductCostsEvaluated
    ) {
        return getIngredientWiseProductCosts(date, stores, products, evaluatedProductCosts,
                Collections.singleton(department),
                withEstimatedPurchasePrices, allNeedProductCostsEvaluated);
    }

    /**
     * Sums ingredient cost times chart amount over the chart's ingredients, then rounds with the
     * money strategy and keeps the evaluative mark of the sum. An ingredient without a cost adds
     * its estimated purchase price times its amount, marked evaluative, when the flag is set, and
     * EVAL_ZERO otherwise. Example: 0.2 of flour at 50 plus 0.05 of butter at 400 gives 10 + 20 =
     * 30. An empty amount map gives EVAL_ZERO.
     */
    private static EvaluableDecimalValue computeProductIngredientWiseCosInternal(
            Map<Product, EvaluableDecimalValue> ingredientCosts,
            boolean withEstimatedPurchasePrices,
            AmountMap<Product, BigDecimal> amountMap) {
        EvaluableDecimalValue value;

        if (!amountMap.isEmpty()) {
            value = EvaluableDecimalValue.ZERO;
            for (Product chartProduct : amountMap.getKeys()) {
                BigDecimal chartAmount = amountMap.getAmount(chartProduct);
                if (ingredientCosts.containsKey(chartProduct)) {
                    value = value.add(
                            ingredientCosts.get(chartProduct).multiply(chartAmount));
                } else if (withEstimatedPurchasePrices) {
                    value = value.
                            add(new EvaluableDecimalValue(
                                    chartProduct.getEstimatedPurchasePrice().multiply(chartAmount), true));
                } else {
                    value = value.add(EvaluableDecimalValue.EVAL_ZERO);
                }
            }
        } else {
            value = EvaluableDecimalValue.EVAL_ZERO;
        }
        return new EvaluableDecimalValue(
                DecimalUtils.MATH_MONEY_STRATEGY.round(value.toBigDecimal()),
                value.isEvaluative());
    }

    /** Возвращает себестоимость продуктов на заданном складе (складах) относительно
     * переданной даты.
     *
     * Себестоимость берется как средне-взвешенная, либо как
     * "ингридиент-based себестоимость" в зависимости от стратегии списания,
     * заданной в сборочной карте продукта для склада.
     *
     * @param date дата
     * @param slidingAvgProductCosts средне-взвешенные себестоимости
     * @param ingredientWiseCosts ингридиент-based себестоимости
     * @param store склад, для которого определяется стратегия списания
     * @return результат
     */
    @UsesDB
    private static Map<Product, EvaluableDecimalValue> getOperatingProductCosts(
        final @NotNull Date date,
        final @NotNull Map<Product, EvaluableDecimalValue> slidingAvgProductCosts,
        final @NotNull Map<Product, EvaluableDecimalValue> ingredientWiseCosts,
        final @Nullable Store store) {

        // For each product in either input map, the assembly chart valid on the date decides the
        // write-off strategy for the store (a null store is passed through), and a missing chart
        // means DIRECT. DIRECT takes the sliding-average cost and ASSEMBLE the ingredient-wise
        // cost. A product absent from the chosen map is left out, without falling back to the
        // other map. Example: an ASSEMBLE dish with no ingredient-wise cost gets no entry even
        // when a sliding cost exists.
        final ConcurrentMap<Product, EvaluableDecimalValue> result = new ConcurrentHashMap<>();

        final ImmutableSet<Product> products =
            ImmutableSet.<Product>builder()
                .addAll(slidingAvgProductCosts.keySet())
                .addAll(ingredientWiseCosts.keySet())
                .build();

        // Strategies are read from AssemblyChartTable, while the ingredient roll-up uses
        // PreparedAssemblyChartTable.
        AssemblyChartTable.getInstance().processAllByDate(
            date, new ResultProcessor<Map<Product, AssemblyChart>>() {
                 @Override
                 public void process(Map<Product, AssemblyChart> assemblyCharts) {
                     for (Product product : products) {
                         final AssemblyChart assemblyChart = assemblyCharts.get(product);
                         final ProductWriteoffStrategy writeoffStrategy = assemblyChart != null ?
                                assemblyChart.getWriteoffStrategyFor(store) : ProductWriteoffStrategy.DIRECT;

                         switch (writeoffStrategy) {
                            case DIRECT:
                                putIfCostExists(product, slidingAvgProductCosts, result);
                                 break;

                            case ASSEMBLE:
                                putIfCostExists(product, ingredientWiseCosts, result);
                                 break;

                            // Any strategy value other than DIRECT and ASSEMBLE throws the
                            // exception built by Exceptions.illegalArgument, naming the value.
                            default:
                                throw Exceptions.illegalArgument(
                                    "Unknown value of ProductWriteoffStrategy %s",
                                    writeoffStrategy);
                        }
                     }
                 }

                private void putIfCostExists(
                        @NotNull Product product,
                        @NotNull Map<Product, EvaluableDecimalValue> costs,
                        @NotNull ConcurrentMap<Product, EvaluableDecimalValue> target) {
                     if (costs.containsKey(product)) {
                         target.put(product, costs.get(product));
                     }
                 }
        });

        return result;
    }

    /**
     * Cached per department and estimate flag. A null from the cache means not yet computed, and
     * the computed map is stored even when it is empty. On a miss, costs are computed at the
     * current moment, so a cached entry keeps the values from the time it was computed.
     */
    @ApiVisibleMethod
    @Op
    @UsesDB
    public static @NotNull Map<Product, ProductCostAndOutput> getProductCostPricesByDepartment(
        @Arg("department") @Nullable DepartmentEntity department,
        @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {
        final StoreServiceCache cache = RestoServiceLocator.get(StoreServiceCache.class);
        final StoreServiceCache.DepartmentEstimatedPriceKey key = new StoreServiceCache.DepartmentEstimatedPriceKey(department, withEstimatedPurchasePrices);
        Map<Product, ProductCostAndOutput> result = cache.getProductCostPrices(key);
        if (result == null) {
            result = computeProductCostPricesByDepartment(department, withEstimatedPurchasePrices);
            cache.putProductCostPrices(key, result);
        }
        return result;
    }

    /** Возвращает себестоимость продуктов подразделения на текущий момент (если подразделение не указано - по всем складам).
     *
     * @return MAP[продукт-себестоимость]. Себестоимость рассчитывается через {@link #getOperatingProductCosts}
     * @see #getOperatingProductCosts(java.util.Date, java.util.Map, java.util.Map, resto.back.store.Store)
     */
    @Op
    @UsesDB
    public static Map<Product, ProductCostAndOutput> computeProductCostPricesByDepartment(
            @Arg("department") @Nullable DepartmentEntity department,
            @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {
        // A null department means all stores; otherwise the department's stores from
        // CorporationService are used.
        return getProductCostPricesByDate(
                new Date(), department, (department == null) ? null : CorporationService.getStores(department), withEstimatedPurchasePrices);
    }

    /** Возвращает себестоимость продуктов для заданного списка продуктов
     *
     * @param department подразделение
     * @param products список продуктов
     * @param date дата
     * @param withEstimatedPurchasePrices флаг использования оценочных себестоимостей
     * @return мап [Продукт-Себестоимость]
     */
    @UsesDB
    public static Map<Product, ProductCostAndOutput> getProductCostPricesByProductsAndDate(
            @Arg("department") DepartmentEntity department,
            @Arg("products") Collection<Product> products,
            @Arg("date") Date date,
            @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {
        // Costs for all products are computed at the date, and Maps.filterKeys then returns a view
        // of the full map restricted to the requested products, not a separate copy.
        Map<Product, ProductCostAndOutput> allCostPrices = getProductCostPricesByDate(date,
                department,
                department == null ? null : CorporationService.getStores(department),
                withEstimatedPurchasePrices);

        return Maps.filterKeys(allCostPrices, Predicates.in(products));
    }

    /**
     * Возвращает себестоимость продуктов, участвующих в списке технологических карт с учетом даты
     *
     * @param department подразделение
     * @param assemblyChart технологическая карта
     * @param date дата
     * @param withEstimatedPurchasePrices флаг использования оценочных себестоимостей
     * @return мап [Продукт-Себестоимость]
     */
    @Op
    @UsesDB
    public static Map<Product, ProductCostAndOutput> getProductCostPricesByAssemblyChartsAndDate(
            @Arg("department") DepartmentEntity department,
            @Arg("assemblyChart") AssemblyChart assemblyChart,
            @Arg("date") Date date,
            @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {

        // The products are every product reached through the chart and, recursively, its nested
        // charts.
        Collection<Product> products = ProductsAssemblyChartService
                .getAllAssemblyChartsRecursive(assemblyChart)
                .getAllProductsRecursive();

        return getProductCostPricesByProductsAndDate(
                department, products, date, withEstimatedPurchasePrices);
    }

    /**
     * Возвращает себестоимость продуктов для заданного списка складов на текущий момент.
     * Если все склады относятся к одному подразделению, расчет идет с учетом этого подразделения,
     * иначе подразделение не задается.
     *
     * @param stores список складов для расчета
     * @param withEstimatedPurchasePrices флаг использования оценочных себестоимостей
     * @return мап [Продукт-Себестоимость]
     */
    public static Map<Product, ProductCostAndOutput> getProductCostPrices(@Arg("stores")
                                                                          Collection<Store> stores,
                                                                          @Arg("withEstimatedPurchasePrices") boolean withEstimatedPurchasePrices) {

        // Each store's department is taken with DEPARTMENT_FUNCTION. The department is used only
        // when exactly one distinct department results; several departments, or a null stores
        // collection giving an empty set, leave it null. Example: two stores of department A give
        // A, while stores of A and B give null.
        Set<DepartmentEntity> departments =
                stores != null ? Sets.newHashSet(Iterables.transform(stores, Store.DEPARTMENT_FUNCTION))
                        : Collections.emptySet();
        DepartmentEntity department =
                (departments.size() == 1 ? Iterables.getOnlyElement(departments) : null);

        return getProductCostPricesByDate(new Date(), department, stores, withEstimatedPurchasePrices);
    }

    /**
     * @return Для каждого подразделения - продукты, которые имеют ненулевую себестоимость на переданную дату,
     *  рассчитанную без участия оценочных себестоимостей.
     */
    @Op
    @UsesDB
    public static Map<DepartmentEntity, Map<Product, EvaluableDecimalValue>> getNonEstimatedProductsCost(@Arg("date") Date date) {
        // Departments, products and the store index are loaded in one task through
        // RestoExecutor.execNow, and the synchronized sets receive their contents inside that
        // task. Each department is then costed separately from its own stores, and a department
        // without stores gets an empty store set.
        final Map<DepartmentEntity, Map<Product, EvaluableDecimalValue>> result = Maps.newHashMap();

        final Set<DepartmentEntity> departmentEntities = Collections.synchronizedSet(Sets.<DepartmentEntity>newHashSet());
        final Set<Product> products = Collections.synchronizedSet(Sets.<Product>newHashSet());
        final Multimap<DepartmentEntity, Store> storesByDepartment = RestoServiceLocator.get(RestoExecutor.class).execNow(() -> {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            departmentEntities.addAll(em.getAllNotDeletedCopy(DepartmentEntity.class));
            products.addAll(em.getAllNotDeletedCopy(Product.class));
            return Multimaps.index(em.getAllNotDeletedCopy(Store.class), Store.DEPARTMENT_FUNCTION);
        });

        for (DepartmentEntity departmentEntity : departmentEntities) {
            final Set<Store> stores = Sets.newHashSet(storesByDepartment.get(departmentEntity));
            result.put(departmentEntity, getNonEstimatedProductsCost(stores, departmentEntity, products, date));
        }

        return result;
    }

    /**
     * Возвращает себестоимость, которая не оценочная
     * @param stores склад для расчета себестоимости
     * @param department сеть для расчета себестоимости
     * @param products список продуктов (если null, все)
     * @param date дата расчета себестоимости
     * @return карта продукт-себестоимость
     */
    @UsesDB
    public @NotNull static Map<Product, EvaluableDecimalValue> getNonEstimatedProductsCost(
            Set<Store> stores, DepartmentEntity department, Set<Product> products, Date date) {
        // Ingredient-wise costs take precedence when they are non-zero. Sliding costs then fill
        // products not yet in the result, including those whose ingredient-wise cost was zero.
        // Both steps are limited to products when a list is given. Example: a dish with an
        // ingredient-wise cost of 0 and a sliding cost of 12 reports 12; with an ingredient-wise
        // cost of 15, it reports 15.
        final Map<Product, EvaluableDecimalValue> costs = convertToEvaluableMap(
                                                            getNonEstimatedSlidingProductCostsForProducts(date, stores, products));
        final Map<Product, EvaluableDecimalValue> ingredientWiseCosts =
                getIngredientWiseProductCosts(date, stores, products, costs, department, false, products == null);

        Map<Product, EvaluableDecimalValue> result = Maps.newHashMap();

        for( Map.Entry<Product, EvaluableDecimalValue> entry : ingredientWiseCosts.entrySet()) {
            final Product product = entry.getKey();
            if ((products == null || products.contains(product)) && !DecimalUtils.isNullOrZero(entry.getValue().toBigDecimal())) {
                result.put(product, entry.getValue());
            }
        }

        for(Map.Entry<Product, EvaluableDecimalValue> entry : costs.entrySet()) {
            if ((products == null || products.contains(entry.getKey())) && !result.containsKey(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }

        return result;
    }

    /**
     * Builds a ProductCostAndOutput for each product with five costs: sliding average, last
     * income, the ingredient-wise versions of both, and the operating cost chosen by write-off
     * strategy, plus an output comment from ProductsAssemblyInfoService.
     */
    private static Map<Product, ProductCostAndOutput> getProductCostPricesByDate(Date date,
                                                                                 @Nullable DepartmentEntity department,
                                                                                 @Nullable Collection<Store> stores,
                                                                                 boolean withEstimatedPurchasePrices) {

        Map<Product, ProductCostAndOutput> result = new HashMap<>();

        // estimatedOnly holds when estimates are wanted and a department has a non-null, empty
        // store list. In that case only estimated purchase prices serve as sliding costs, and
        // last-income costs are not queried. Example: a department with no stores and the flag set
        // lists every product with a non-zero estimate.
        boolean estimatedOnly =
                withEstimatedPurchasePrices && department != null && stores != null && stores.isEmpty();

        Map<Product, EvaluableDecimalValue> slidingAvgProductCosts;
        if (estimatedOnly) {
            slidingAvgProductCosts = Maps.newHashMap();
            addEstimatedProductCosts(slidingAvgProductCosts);
        } else {
            // вычисляем скользящую среднюю себестоимость (с оценочными, если задан флаг)
            slidingAvgProductCosts = getSlidingAvgProductCosts(date, stores, withEstimatedPurchasePrices);
        }

        // ... и ингридиент-based себестоимость
        Map<Product, EvaluableDecimalValue> ingredientWiseSlidingCosts =
                getIngredientWiseProductCosts(date, stores, null, slidingAvgProductCosts, department,
                        withEstimatedPurchasePrices, true);

        final Map<Product, EvaluableDecimalValue> lastProductCosts;
        final Map<Product, EvaluableDecimalValue> ingredientWiseLastCosts;
        // Last-income costs are computed unless RestoProperties disables FIFO costs or
        // estimatedOnly holds. In those cases the sliding maps are reused as the last-cost maps,
        // so both columns carry the same values.
        if (!RestoServiceLocator.get(RestoProperties.class).isDisableFifoCosts() && !estimatedOnly) {
            lastProductCosts = getLastProductCosts(date, stores);
            ingredientWiseLastCosts =
                    getIngredientWiseProductCosts(date, stores, null, lastProductCosts, department,
                            withEstimatedPurchasePrices, true);
        } else {
            lastProductCosts = slidingAvgProductCosts;
            ingredientWiseLastCosts = ingredientWiseSlidingCosts;
        }

        // выбираем себестоимость по стратегии списания продукта
        final Map<Product, EvaluableDecimalValue> operatingProductCosts =
                getOperatingProductCosts(date, slidingAvgProductCosts, ingredientWiseSlidingCosts, null);

        // Собираем полный набор продуктов
        Set<Product> products = new HashSet<>();

        // The product set is the union of the keys of all five maps, including the operating
        // costs, which were chosen with a null store. A product priced by any method appears in
        // the result, and values missing from a map reach ProductCostAndOutput as null.
        products.addAll(slidingAvgProductCosts.keySet());
        products.addAll(lastProductCosts.keySet());
        products.addAll(ingredientWiseSlidingCosts.keySet());
        products.addAll(ingredientWiseLastCosts.keySet());
        products.addAll(operatingProductCosts.keySet());

        // Среди ключей может оказаться null - отфильтровываем
        Collection<Product> notNullProducts =
                Sets.filter(products, Predicates.<Product>notNull());
        Map<Product, String> productOutputComments =
                ProductsAssemblyInfoService.getProductOutputComments(date, notNullProducts);

        for (Product product : notNullProducts) {
            // Only the last-income cost is unwrapped to BigDecimal, with null when it is absent;
            // the other costs are passed as EvaluableDecimalValue or null.
            ProductCostAndOutput productCostAndOutput =
                    new ProductCostAndOutput(product,
                            date,
                            slidingAvgProductCosts.get(product),
                            lastProductCosts.containsKey(product) ? lastProductCosts.get(product).toBigDecimal() : null,
                            ingredientWiseSlidingCosts.get(product),
                            ingredientWiseLastCosts.get(product),
                            operatingProductCosts.get(product),
                            productOutputComments.get(product)
                    );
            result.put(product, productCostAndOutput);
        }
        return result;
    }

    /**
     * Получает себестоимость продуктов за одну дату для переданных подразделений.
     *
     * @param date дата
     * @param departments подразделения
     */
    @Op
    @UsesDB
    public static Map<DepartmentEntity, Map<Product, EvaluableDecimalValue>> getOperatingCostsForDateAndDepartments(
            @Arg("date") @NotNull Date date, @Arg("departments") @NotNull Collection<DepartmentEntity> departments) {
        // For each department, costs are computed over all stores (null) with estimates included,
        // and only products with a non-null operating cost are kept. The department affects only
        // the chart ingredient maps, not the store selection.
        Map<DepartmentEntity, Map<Product, EvaluableDecimalValue>> result = Maps.newHashMap();
        for(DepartmentEntity department : departments) {
            Map<Product, EvaluableDecimalValue> departmentCosts =
            getProductCostPricesByDate(date, department, null, true)
                    .entrySet()
                    .stream()
                    .filter( pair -> pair.getValue().getOperatingCost() != null)
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            e -> e.getValue().getOperatingCost()));

            result.put(department, departmentCosts);
        }
        return result;
    }

    /**
     * Returns non-deleted sections whose default store equals the store. Iterables.filter is lazy,
     * so the predicate runs while the caller iterates.
     */
    private static Iterable<RestaurantSection> getAllSectionsWithDefaultStoreCopy(Store store) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        List<RestaurantSection> allNotDeletedSections =
                entityManager.getAllNotDeletedCopy(RestaurantSection.class);
        Iterable<RestaurantSection> relatedSections =
                Iterables.filter(
                        allNotDeletedSections,
                        Predicates.compose(
                                Predicates.equalTo(store),
                                RestaurantSection.FUNCTION_DEFAULT_STORE
                        )
                );
        return relatedSections;
    }


    /**
     * Checks run in order: an empty GLN becomes null, responsible users and roles must have no
     * duplicates, the code must be unique, and the GLN must be valid. Only then is the entity
     * saved, the chain supplier synced and the update event fired, so a failed check leaves
     * nothing saved by this method.
     */
    public static Store saveOrUpdateStore(@Arg("store") ByValue<Store> store) {
        Store storeToSave = store.value();
        filterStringValues(store.value());

        RestoAssert.assertNoDuplicates(storeToSave.getResponsibleUsers());
        RestoAssert.assertNoDuplicates(storeToSave.getResponsibleRoles());

        LoadedAccountsStoresDao storesDao = RestoServiceLocator.get(LoadedAccountsStoresDao.class);
        String code = storeToSave.getCode();
        // A non-blank code must belong to no store or to exactly this store (same id). Two stores
        // with the code, or one store with a different id, raise STORE_CODE_NOT_UNIQUE. Example:
        // saving store X with code 01 while store Y holds 01 fails, and saving X again with its
        // own code passes.
        if (StringUtils.hasText(code)) {
            Set<Store> storesByCode = storesDao.getStoresByCode(code);
            if (!CollectionUtils.isEmpty(storesByCode)) {
                if (storesByCode.size() != 1) {
                    throw DisplayableException.error(RestoServerErrors.STORE_CODE_NOT_UNIQUE, code);
                }
                Store firstStore = storesByCode.iterator().next();
                if (!firstStore.getId().equals(storeToSave.getId())) {
                    throw DisplayableException.error(RestoServerErrors.STORE_CODE_NOT_UNIQUE, code);
                }
            }
        }

        // The GLN check runs after filterStringValues, so an empty string has already become null
        // and is not validated.
        if (storeToSave.getGln() != null) {
            final boolean glnValid = GlnHelper.isGlnValid(storeToSave.getGln());
            if (!glnValid) {
                throw DisplayableException.error(RestoServerErrors.BadGlnFormat, storeToSave.getName(), storeToSave.getGln());
            }
        }

        // The attached entity returned by saveOrUpdateEntity, not the passed value, is used for
        // the supplier sync, the event and the return value.
        final Store attachedStore = EntityUtil.saveOrUpdateEntity(store);
        // In chain edition, an existing representative supplier gets its name and deleted flag
        // synced; no supplier is created on this path.
        if (EditionManager.INSTANCE.current().isChain()) {
            if (attachedStore.getRepresentativeSupplier() != null){
                updateInternalSupplierForStore(attachedStore);
            }
        }
        BackEvents.fireStoreUpdated(attachedStore);
        return attachedStore;
    }

    @Op
    public static StoreInfo saveOrUpdateStoreInfo(@Arg("storeInfo") @NotNull StoreInfo storeInfo) {
        // The StoreInfo passed in is returned as is, after updateStore has run on it.
        updateStore(storeInfo);
        return storeInfo;
    }

    @Op
    public static void deleteStore(@Arg("store") Store store) {
        changeDeletedFlag(store, true);
    }

    @Op
    public static void undeleteStore(@Arg("store") Store store) {
        changeDeletedFlag(store, false);
    }

    /**
     * Deleting requires an empty store first, since assertStoreIsEmpty throws otherwise;
     * undeleting skips that check. In chain edition, sections whose default store is this store
     * follow the store's deleted flag both ways, and on delete the representative supplier is
     * marked deleted by passing false. The store flag is set last, then the event is fired.
     */
    private static void changeDeletedFlag(Store store, boolean deleted) {
        if (deleted) {
            assertStoreIsEmpty(store);
        }

        if (EditionManager.INSTANCE.current().isChain()) {
            for (RestaurantSection section : getAllSectionsWithDefaultStoreCopy(store)) {
                section.setDeleted(deleted);
            }

            if (deleted && store.getRepresentativeSupplier() != null)
                updateInternalSupplierForStore(store, false);
        }

        store.setDeleted(deleted);
        BackEvents.fireStoreDeleted(store, deleted);
    }


    /**
     * Collects messages in two parts and throws one DisplayableException if either part is
     * non-empty. Part one lists products with a non-zero amount or sum at the start of the
     * operation day, sorted by name. Part two walks transactions from that day on in ascending
     * order. Transactions without a loaded document get one line each, and those with a document
     * get one line per document with a transaction count.
     */
    private static void assertStoreIsEmpty(Store store) {
        // 1. Проверяем остаток на текущую дату
        final Date today = DateUtils.toStartOfTheDay(TerminalSessionImpl.getOpDate());
        final StoreBalance balanceForNow = getStoreBalance(today, store);

        // Keys of both the amounts and the sums are collected, so a product with zero amount but a
        // non-zero sum still gets a line.
        final Set<Product> productsNowSorted = new TreeSet<Product>(Named.ORDERING_BY_NAME.compound(Entity.ENTITY_CLASS_ID_COMPARATOR));
        productsNowSorted.addAll(balanceForNow.getAmounts().keySet());
        productsNowSorted.addAll(balanceForNow.getSums().keySet());
        int linesCount = 0;
        final List<String> messageNowItems = new ArrayList<>();
        for (Product product : productsNowSorted) {
            if (!DecimalUtils.isZero(balanceForNow.getAmount(product)) || !DecimalUtils.isZero(balanceForNow.getSum(product))) {
                messageNowItems.add(LocalizationUtil.getMessage(
                        RestoServerErrors.Unable_to_delete_not_empty_store_item,
                        DateUtils.DATE_FORMAT.format(today),
                        product.getName(),
                        product.getNum(),
                        balanceForNow.getSum(product),
                        balanceForNow.getAmount(product)));
                // The counter is checked after each increment, so part one can emit MAX_ITEMS_SHOW
                // + 1 lines before stopping. Example: with 50, the 51st line makes the count 51
                // and breaks the loop, and part two then adds nothing because its loop needs a
                // count below 50.
                if (++linesCount > MAX_ITEMS_SHOW) {
                    break;
                }
            }
        }

        // 2. Проверяем транзакции и документы начиная с текущей даты
        final Map<Guid, Pair<String, Integer>> messageDocumentItemsCounts = new LinkedHashMap<>();
        final Map<Guid, String> messageTransactionItems = new LinkedHashMap<>();

        final Iterator<? extends TransactionWrapper> transactionWrapperIterator =
                RestoServiceLocator.get(LoadedTransactions.class).selectRange(
                        IntervalCriteria.greaterOrEqualsThan(today), store, TransactionsDao.SortOrder.ASCENDING);
        // Further transactions of a document already listed only raise its count and do not add to
        // linesCount, so a large document takes one line of the budget.
        while (transactionWrapperIterator.hasNext() && linesCount < MAX_ITEMS_SHOW) {
            final TransactionWrapper transactionWrapper = transactionWrapperIterator.next();
            Product product = transactionWrapper.getProduct();
            Guid documentId = transactionWrapper.get().getDocumentId();
            AbstractDocument document = documentId == null
                    ? null : RestoServiceLocator.get(LoadedDocuments.class).getDocument(AbstractDocument.class, documentId);
            // A transaction with no document id, or whose document LoadedDocuments cannot return,
            // is reported on its own and keyed by transaction id, so it is listed once.
            if (document == null) {
                Guid transactionId = transactionWrapper.getId();
                if (!messageTransactionItems.containsKey(transactionId)) {
                    messageTransactionItems.put(
                            transactionId,
                            LocalizationUtil.getMessage(
                                    RestoServerErrors.Unable_to_delete_check_documents_in_the_future_transaction_item,
                                    DateUtils.DATE_FORMAT.format(transactionWrapper.getDate()),
                                    LocalizationUtil.getEnumName(transactionWrapper.getType()),
                                    transactionWrapper.get().getNum(),
                                    product == null ? null : product.getName(),
                                    product == null ? null : product.getNum(),
                                    transactionWrapper.getSum(),
                                    transactionWrapper.getAmount()
                            )
                    );
                    ++linesCount;
                }
                continue;
            }
            // The document line keeps the product, sum and amount of its first transaction, and
            // later transactions only raise the count. Pair.setAt1 returns a new pair, which is
            // put back. Example: a document with three transactions on this store yields one line
            // with count 3.
            Pair<String, Integer> pair = messageDocumentItemsCounts.get(document.getId());
            if (pair == null) {
                // Пишем только если первый раз добавляем документ
                String message = LocalizationUtil.getMessage(
                        RestoServerErrors.Unable_to_delete_check_documents_in_the_future_document_item,
                        DateUtils.DATE_FORMAT.format(document.getDateIncoming()),
                        LocalizationUtil.getEnumName(document.getType()),
                        document.getDocumentNumber(),
                        product == null ? null : product.getName(),
                        product == null ? null : product.getNum(),
                        transactionWrapper.getSum(),
                        transactionWrapper.getAmount()
                );
                messageDocumentItemsCounts.put(document.getId(), Pair.with(message, 1));
                ++linesCount;
            } else
                // Если работаем с уже существующим документом, то просто считаем количество транзакций по нему
                messageDocumentItemsCounts.put(document.getId(), pair.setAt1(pair.getValue1() + 1));
        }
        // Counts are folded into the final per-document messages only after the walk, so each
        // message shows its full count.
        Collection<String> messageDocumentItems = messageDocumentItemsCounts.values()
                .stream()
                .map(p -> LocalizationUtil.getMessage(
                        RestoServerErrors.Unable_to_delete_check_documents_in_the_future_document_item_with_count,
                        p.getValue0(), p.getValue1()))
                .collect(Collectors.toList());

        if (!messageNowItems.isEmpty() || !messageDocumentItems.isEmpty() || !messageTransactionItems.isEmpty()) {
            // The header says the store is simply not empty when there are no future document or
            // transaction lines, and points to future documents otherwise. The English text with
            // the three counts becomes the exception details, and the localized lines joined by
            // newlines form the body.
            final RestoServerErrors headerResId =
                    (messageDocumentItems.isEmpty() && messageTransactionItems.isEmpty()) ?
                            RestoServerErrors.Unable_to_delete_not_empty_store :
                            RestoServerErrors.Unable_to_delete_check_documents_in_the_future;
            RestoException details = RestoException.format("Cannot delete not empty store %s: at least %d products have non zero balance, at least %d documents and %d transactions are in future",
                    store, messageNowItems.size(), messageDocumentItems.size(), messageTransactionItems.size());
            String body = Joiner.on("\n").join(messageNowItems) + "\n" +
                    Joiner.on("\n").join(messageDocumentItems) + "\n" +
                    Joiner.on("\n").join(messageTransactionItems.values());
            throw DisplayableException.build(details, false, body, headerResId, store.getName());
        }
    }

    @Op
    @UsesDB
    public static List<PenaltyOrBonusTransaction> getInventoryPenalties(@Arg("inventoryId") Guid inventoryId) {
        // Returns every penalty or bonus transaction whose document id is the inventory's id.
        return TypedCriteria.forClass(PenaltyOrBonusTransaction.class).add(
                AccountingTransaction.DOCUMENT_ID.isEqualTo(inventoryId)).list();
    }

    /**
     * Создает для каждого сотрудника штраф за недостачу по инвентаризации
     * @param inventoryId Гуид инвентаризации
     * @param users сотрудник - сумма штрафа
     * @param comment Комментарий
     */
    @Op
    public static void distributeInventoryShortage(@Arg("inventoryId") Guid inventoryId,
                                                   @Arg("users") Map<User, BigDecimal> users,
                                                   @Arg("comment") String comment) {

        // The inventory is loaded with getStrict, and its transactions are copied into a list.
        // Existing penalty or bonus transactions of the inventory are deleted first, so a repeated
        // call replaces an earlier distribution rather than adding to it.
        IncomingInventory inventory = RestoServiceLocator.get(EntityManager.class).getStrict(IncomingInventory.class, inventoryId);
        ArrayList<AccountingTransaction> transactions =
                Lists.newArrayList(RestoServiceLocator.get(TransactionsDao.class).getByDocument(inventory));
        for (AccountingTransaction tr : transactions) {
            if (tr instanceof PenaltyOrBonusTransaction) {
                tr.delete();
            }
        }

        PenaltyOrBonusType penaltyType = CafeSetup.getCafe().getInventoryShortagePenaltyType();
        for(Map.Entry<User, BigDecimal> userSumEntry : users.entrySet() ) {
            BigDecimal sum = userSumEntry.getValue();
            User user = userSumEntry.getKey();

            // Each amount is negated, so a shortage given as a positive sum becomes a negative
            // value. Example: a user given 300 gets an event and a transaction of -300, both dated
            // at the inventory's incoming date. The event is saved before the transaction, which
            // refers to it by id, and the transaction takes its department from the inventory's
            // store.
            BackEvents.firePenaltyOrBonusAssigned(null, sum.negate(), user, comment, penaltyType);
            PenaltyOrBonusEvent event = new PenaltyOrBonusEvent(inventory.getDateIncoming(), null, sum.negate(),
                    user, comment, penaltyType);
            event.save();
            PenaltyOrBonusTransaction transaction = new PenaltyOrBonusTransaction(inventory.getDateIncoming(), user,
                    sum.negate(), penaltyType, TerminalSessionImpl.getUserSafe(), null, event.getId(), inventory);
            transaction.setComment(comment);
            transaction.setDepartment(inventory.getStore().getDepartment());
            transaction.save();
        }
    }


    /**
     * Создает перемещение на складе defaultStore для продуктов из goodRecords с положительным количеством
     * за вычетом остатка
     * @param goodRecords - список продуктов, которые перемещаются
     * @param department - подразделение для которого создаем перемещения
     * @param defaultStore - склад перемещения
     * @return - [склад-перемещение]
     */
    @Op
    public static Map<Store,InternalTransfer> createInternalTransfersForStores(
            @Arg("goodRecords") List<GoodRecord> goodRecords, @Arg("department") DepartmentEntity department,
            @Arg("defaultStore") Store defaultStore) {
        // At most one transfer is created. It is keyed by defaultStore and gets defaultStore for
        // both store arguments of the constructor and a number from DocumentNumberManager when
        // first created. Each record whose amount minus remainder is positive adds an item, with a
        // null remainder counting as zero, and numberMap numbers the items 1, 2, 3 in record
        // order. Example: amounts 5, 2, 7 with remainders 1, 3, null give items of 4 and 7, and
        // the second record is skipped.
        Map<Store, InternalTransfer> result = new HashMap<>();
        Map<InternalTransfer, Integer> numberMap = new HashMap<>();
        for(GoodRecord rec : goodRecords) {
            BigDecimal amount = rec.getAmount().subtract(DecimalUtils.guardNulls(rec.getRemainder()));
            if (amount.signum() <= 0) {
                continue;
            }
            InternalTransfer internalTransfer;
            if (result.containsKey(defaultStore)) {
                internalTransfer = result.get(defaultStore);
            } else {
                internalTransfer = new InternalTransfer(new Date(),
                        "",
                        defaultStore, defaultStore);
                DocumentNumberManager numberManager = RestoServiceLocator.get(DocumentNumberManager.class);
                internalTransfer.setDocumentNumber(numberManager.generateNew(internalTransfer));

                result.put(defaultStore, internalTransfer);
                numberMap.put(internalTransfer, 0);
            }
            Integer num = numberMap.get(internalTransfer) + 1;
            numberMap.put(internalTransfer, num);
            InternalTransferItem item = new InternalTransferItem(internalTransfer, num,
                    rec.getProduct(), amount, rec.getProduct().getMainUnit());
            internalTransfer.getModifiableItems().add(item);
        }
        return result;
    }

    /**
     * Runs in one transaction. A given GLN is copied onto the store value, and the store is saved
     * with all of saveOrUpdateStore's checks. The requested deleted flag is then compared with the
     * attached store's flag, and only a change to deleted requires an empty store that no cooking
     * place setting uses.
     */
    @Transactional
    public static void updateStore(@NotNull StoreInfo storeInfo) {
        if (storeInfo.getGln() != null) {
            storeInfo.getStore().value().setGln(storeInfo.getGln());
        }

        Store store = saveOrUpdateStore(storeInfo.getStore());

        final boolean deleted = storeInfo.getStore().value().isDeleted();
        if (deleted && !store.isDeleted()) {
            assertStoreIsEmpty(store);
            assertStoreIsNotUsedInCafeSettings(store);
        }

        store.setDeleted(deleted);

        if (ServerInstance.isChain()) {
            // An active supplier is wanted when the store is not deleted and is marked for
            // internal transfers. An existing supplier is synced to that state, and a missing one
            // is created only when it is wanted. Example: deleting a store marks its supplier
            // deleted, while enabling transfers on a store with no supplier creates one.
            final boolean shouldHasActiveSupplier = !store.isDeleted() && storeInfo.isUseForInternalTransfers();
            if (store.getRepresentativeSupplier() != null){
                updateInternalSupplierForStore(store, shouldHasActiveSupplier);
            } else if (shouldHasActiveSupplier) {
                createInternalSupplierForStore(store);
            }
        }
    }

    /**
     * Throws on the first non-deleted section, then on the first non-deleted group, whose cooking
     * place map or override map reaches a cooking place with this store as its default store.
     */
    private static void assertStoreIsNotUsedInCafeSettings(Store store) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // 1. Проверяем секции
        final List<RestaurantSection> sections = em.getAllNotDeletedCopy(RestaurantSection.class);
        for (RestaurantSection section : sections) {
            if (isStoreUsedInCookingPlaceSettings(store, section.getCookingPlaceMap().values()))
                throw DisplayableException.error(RestoServerErrors.StoreIsUsedForRestaurantSectionCookingPlace, store.getName(), section.getName());

            if (isStoreUsedInCookingPlaceSettings(store, section.getCookingPlaceOverride().values()))
                throw DisplayableException.error(RestoServerErrors.StoreIsUsedForRestaurantSectionCookingPlace, store.getName(), section.getName());
        }

        // 2. Проверяем категории
        final List<Group> groups = em.getAllNotDeletedCopy(Group.class);
        for (Group group : groups) {
            if (isStoreUsedInCookingPlaceSettings(store, group.getDefaultCookingPlaceMap().values()))
                throw DisplayableException.error(RestoServerErrors.StoreIsUsedForGroupCookingPlace, store.getName(), group.getName());

            if (isStoreUsedInCookingPlaceSettings(store, group.getCookingPlaceOverride().values()))
                throw DisplayableException.error(RestoServerErrors.StoreIsUsedForGroupCookingPlace, store.getName(), group.getName());
        }
    }

    /**
     * Null cooking places and those without a default store are skipped, and the first match
     * returns true.
     */
    private static boolean isStoreUsedInCookingPlaceSettings(final Store store,
                                                             final Collection<CookingPlaceTypeSettings> settingsCollection) {
        for (CookingPlaceTypeSettings settings : settingsCollection) {
            for (RestaurantSection cookingPlace : settings.getAllCookingPlaces()) {
                if (cookingPlace == null || cookingPlace.getDefaultStore() == null)
                   continue;

                if (cookingPlace.getDefaultStore().equals(store))
                    return true;
            }
        }

        return false;
    }

    /**
     * Works only in chain edition and only for a non-deleted store. It creates a system supplier
     * user named by the store's department-qualified name, marked as representing a store and
     * using a price list, saves it, and sets it as the store's representative supplier.
     */
    public static void createInternalSupplierForStore(@NotNull Store store) {
        if (!ServerInstance.isChain()) {
            throw RestoException.format("System supplier for store can be created only in Chain: %s", store);
        }
        if (store.isDeleted()) {
            throw RestoException.format("Cannot create system supplier for deleted store: %s", store);
        }

        final User supplier = new User(Guid.next(), store.getDepartmentQualifiedName());
        supplier.setSupplier(true);
        supplier.setSystem(true);
        supplier.setRepresentsStore(true);
        supplier.setUsePriceList(true);
        supplier.setSupplierType(SupplierType.SUPPLIER);

        final User persisted = EntityUtil.saveEntity(new ByValue<>(supplier));
        store.setRepresentativeSupplier(persisted);
    }

    /**
     * Requires chain edition and an existing supplier. The supplier is renamed to the
     * department-qualified store name when the two differ. Its deleted flag becomes true when the
     * store is deleted or not used for internal transfers and false otherwise, and a flag that
     * already matches is left untouched.
     */
    public static void updateInternalSupplierForStore(@NotNull Store store, boolean useForInternalTransfers) {
        if (!ServerInstance.isChain()) {
            throw RestoException.format("System supplier for store \"%s\" can be updated only in Chain.", store);
        }

        final User representativeSupplier = store.getRepresentativeSupplier();
        if (representativeSupplier == null) {
            throw RestoException.format("System supplier for store \"%s\" is not specified.", store);
        }
        final String fullStoreName = store.getDepartmentQualifiedName();

        if (!fullStoreName.equals(representativeSupplier.getName())) {
            representativeSupplier.setNameLocal(fullStoreName);
        }

        final boolean shouldDeleteSupplier = store.isDeleted() || !useForInternalTransfers;
        if (representativeSupplier.isDeleted() != shouldDeleteSupplier) {
            representativeSupplier.setDeleted(shouldDeleteSupplier);
        }
    }

    /**
     * Uses the store's own isUsedForInternalTransfers flag as the target state.
     */
    public static void updateInternalSupplierForStore(@NotNull Store store) {
        updateInternalSupplierForStore(store, store.isUsedForInternalTransfers());
    }

    /**
     * Проверяет, что метод списания подразделения можно изменить, устанавливает его и запускает перерасчёт себестоимости
     */
    public static void setAccountingMethod(DepartmentEntity department, AccountingMethod method) {
        // IncomesDao decides whether the method may change; a refusal throws a displayable error
        // naming the department before anything is modified.
        IncomesDao incomesDao = RestoServiceLocator.get(IncomesDao.class);
        if (!incomesDao.isAccountingMethodChangeable(department)) {
            throw DisplayableException.error(
                    RestoServerErrors.Accounting_method_cant_be_changed_for_department,
                    department.getName()
            );
        }

        setAccountingMethodAndRecompute(department, method);
    }

    /**
     * Устанавливает метод списания и запускает перерасчёт себестоимости (всех складов сети и всех продуктов)
     */
    public static void setAccountingMethodAndRecompute(DepartmentEntity department, AccountingMethod method) {
        // The method is set on the department before the recompute. Inside one store session,
        // every product from getAll on every department store is reported as changed from the
        // period start, so the number of calls is stores times products. Example: 3 stores and 500
        // products give 1500 onBalanceChanged calls.
        LOG.info("Recomputing all stores for " + department + " using method " + method);
        department.setAccountingMethod(method);

        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        StoreSessionTemplate.create()
                .exec(() -> {
                    for (Store store : CorporationService.getStores(department)) {
                        for (Product product : entityManager.getAll(Product.class)) {
                            RestoServiceLocator.get(StoreSessionAccessor.class)
                                    .get()
                                    .onBalanceChanged(entityManager.getPeriodStartDate(), store, product);
                        }
                    }
                 });
    }

    @Op
    @IgnoreUsageCheck("Reserved fof RMS-24263")
    public static void deleteCertificate(@Arg("certificate") Certificate certificate,
                                         @Arg("delete") boolean delete) {
        // The same operation both deletes and restores, depending on the flag passed.
        certificate.setDeleted(delete);
    }

    @Op
    @IgnoreUsageCheck("Reserved fof RMS-24263")
    public static void createOrUpdateCertificate(@Arg("certificate") ByValue<Certificate> certificate) {
        // A null wrapper is ignored, and nothing is saved.
        if (certificate != null) {
            EntityUtil.saveOrUpdateEntity(certificate);
        }
    }

    /**
     * Spring's StringUtils.isEmpty is true for null and for an empty string, so only those become
     * null, and a whitespace-only GLN is kept and then checked by GlnHelper.
     */
    private static void filterStringValues(@NotNull Store store) {
        if (StringUtils.isEmpty(store.getGln())) {
            store.setGln(null);
        }
    }
}
