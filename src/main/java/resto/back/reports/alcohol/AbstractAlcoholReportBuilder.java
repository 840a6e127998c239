/*
 * Builds alcohol report rows from accounting transactions. First prepare loads the products of the
 * chosen alcohol types. Then, for each side of a transaction (FROM, then TO), a
 * CriteriaResultProjector defines a grouped Hibernate query over the date interval, stores,
 * products and optional transaction types. Each returned row with an alcohol class of a chosen
 * type and a store account is keyed by the subclass, merged into a map and appended to its item.
 * The items are then sorted by the subclass ordering and passed to buildReport, with amounts in
 * decaliters split into a debit and its negated credit.
 */
package resto.back.reports.alcohol;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.alcohol.AlcoholClass;
import resto.back.store.alcohol.AlcoholService;
import resto.back.store.alcohol.AlcoholType;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.SqlProperty;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.IndexedProperty;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedProjection;
import resto.event.RestoEvent;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

/**
 * Абстрактный класс для формирования алкогольных отчетов
 *
 * @param <TReport> отчет
 * @param <TKey> ключ строки
 * @param <TItem> строка
 */
abstract class AbstractAlcoholReportBuilder<TReport, TKey, TItem> {
    // Номер ТТН из приходной накладной
    public static final String TTN_SQL = "(SELECT transportInvoiceNumber FROM IncomingInvoice i WHERE i.id = documentId) AS transportInvoiceNumber";

    // Это поле есть в таблицах: IncomingInvoiceItem, IncomingInventoryItem, ReturnedInvoiceItem, TransformationDocument
    @SuppressWarnings("WeakerAccess")
    public static final String PRODUCER_SQL =
            "((SELECT producer FROM IncomingInvoiceItem iii " +
                "  WHERE iii.id = documentItemId) UNION ALL (SELECT CASE WHEN from_amount < 0 THEN producer ELSE NULL END FROM IncomingInventoryItem iii WHERE iii.id = documentItemId AND dType = 'SECOND') UNION ALL (SELECT producer FROM ReturnedInvoiceItem rii " +
                "  WHERE rii.id = documentItemId) UNION ALL (SELECT CASE WHEN from_amount IS NULL THEN producer ELSE NULL END FROM TransformationDocument td WHERE td.id = documentId)) AS producerItemStr";

    /**
     * Date range applied to AccountingTransaction.DATE in every query.
     */
    @NotNull
    private IntervalCriteria<Date> intervalCriteria;

    /**
     * Account filter for the side being queried; it is passed to isIn as is, including when null.
     */
    @Nullable
    private Collection<Store> stores;

    /**
     * Used twice: to load the product list in prepare, and again in isMatches to drop rows whose
     * class group has another type.
     */
    @NotNull
    private Set<AlcoholType> alcoholTypes;

    /**
     * Product filter for the queries; it stays empty until prepare runs.
     */
    @NotNull
    private Collection<Product> products;

    /**
     * Optional filter; an empty collection means no restriction on transaction type.
     */
    @NotNull
    private Collection<TransactionType> usedTransactionTypes;

    protected AbstractAlcoholReportBuilder(@NotNull IntervalCriteria<Date> intervalCriteria,
                                           @NotNull Set<AlcoholType> alcoholTypes,
                                           @NotNull Collection<TransactionType> usedTransactionTypes,
                                           @Nullable Collection<Store> stores) {
        // Starts empty so getProducts never returns null before prepare fills it.
        products = Collections.emptyList();

        this.intervalCriteria = intervalCriteria;
        this.stores = stores;
        this.alcoholTypes = alcoholTypes;
        this.usedTransactionTypes = usedTransactionTypes;
    }

    /**
     * Order matters: prepare must run first because listTransactions filters by products, then the
     * map merges rows by key, and sorting fixes the output order last.
     */
    protected Collection<TItem> buildItems() {
        prepare();

        // Keyed by TKey, so rows with equal keys (by its equals and hashCode) accumulate into one
        // item.
        Map<TKey, TItem> items = new HashMap<>();

        // Заполним
        fillItemsMap(items);

        // Сортируем
        List<TItem> result = Lists.newArrayList(items.values());
        // HashMap values have no defined order, so the subclass comparator alone decides the row
        // order.
        Collections.sort(result, itemOrdering());

        return result;
    }

    /**
     * Both sides of each transaction are read: the FROM part with TO as the other part, then the
     * reverse, so movements on either side of a store account reach the same items map.
     */
    protected void fillItemsMap(Map<TKey, TItem> items) {
        fillItemsByPart(items, AccountingTransaction.PartType.FROM, AccountingTransaction.PartType.TO);
        fillItemsByPart(items, AccountingTransaction.PartType.TO, AccountingTransaction.PartType.FROM);
    }

    /**
     * Runs one query for one side, keeps only the matching rows, and appends each row to the item
     * for its key, creating an empty item the first time a key appears.
     */
    private void fillItemsByPart(Map<TKey, TItem> items, AccountingTransaction.PartType partType, AccountingTransaction.PartType otherPartType) {
        CriteriaResultProjector projector = createProjector(partType, otherPartType);
        List<CriteriaResult> criteriaResults = listTransactions(projector, partType);

        for (CriteriaResult row: criteriaResults) {
            if (isMatches(projector, row)) {
                TKey key = getKey(projector, row);
                // The lambda ignores its argument and uses key, which is the same object.
                TItem item = items.computeIfAbsent(key, (tKey) -> createEmptyItem(key));

                appendItem(item, projector, row);
            }
        }
    }

    /**
     * Receives the items already sorted by itemOrdering.
     */
    protected abstract TReport buildReport(Collection<TItem> items);

    /**
     * Every call reruns prepare and all queries.
     */
    public TReport build() {
        return buildReport(buildItems());
    }

    /**
     * A row counts only if its product has an alcohol class, that class group's type is in
     * alcoholTypes, and the account on this side is a Store; getStore returns null for other
     * accounts, so those rows are skipped.
     */
    protected boolean isMatches(CriteriaResultProjector projector, CriteriaResult row) {
        AlcoholClass alcoholClass = projector.getAlcoholClass(row);
        return alcoholClass != null && alcoholTypes.contains(alcoholClass.getAlcoholClassGroup().getType()) && projector.getStore(row) != null;
    }
    /**
     * Получение списка всех товаров для фильтрации
     */
    protected void prepare() {
        // Replaces products on each call, so the filter follows the current alcoholTypes.
        products = AlcoholService.getProductsOfAlcoholTypes(alcoholTypes);
    }

    /**
     * Получение списка проводок, удовлетворяющих условиям
     */
    protected List<CriteriaResult> listTransactions(CriteriaResultProjector projector, final AccountingTransaction.PartType partType) {
        // Account property of the side being read, so stores restricts only that side's account.
        IndexedProperty<Account> accountProperty = partType.getPartProperty().getAccount();

        // Запрос выполняется по частям списка товаров
        List<CriteriaResult> results = PropertyUtil.split1(products, productsPart -> {
            // Each product part gets its own Criteria on the current Hibernate session, with the
            // date, account and product restrictions; split1 joins the per-part results into one
            // list.
            Criteria criteria = HibernateSession.get()
                    .createCriteria(AccountingTransaction.class)
                    .add(AccountingTransaction.DATE.satisfies(intervalCriteria))
                    .add(accountProperty.isIn(stores))
                    .add(partType.getPartProperty().getProduct().isIn(productsPart));

            // The type restriction is added only when types were given; an empty collection means
            // all types.
            if (!usedTransactionTypes.isEmpty()) {
                criteria.add(AccountingTransaction.TYPE.isIn(usedTransactionTypes));
            }

            // The projector decides which columns are selected and grouped, so subclasses can
            // extend them through createProjector.
            return projector.buildAndList(criteria);
        });

        return results;
    }

    /**
     * Override point for adding projections; the same projector instance must both build the query
     * and read its rows, as fillItemsByPart does.
     */
    protected CriteriaResultProjector createProjector(AccountingTransaction.PartType partType, AccountingTransaction.PartType otherPart) {
        return new CriteriaResultProjector(partType, otherPart);
    }

    protected abstract TKey getKey(CriteriaResultProjector projector, CriteriaResult row);

    protected abstract TItem createEmptyItem(TKey key);

    protected abstract Comparator<TItem> itemOrdering();

    protected abstract void appendItem(TItem item, CriteriaResultProjector projector, CriteriaResult row);

    /**
     * Builds one transaction entry from a grouped row. The summed amount, already in decaliters,
     * goes through the part type's getDebetSum, and the credit is its negation, so debit plus
     * credit is always zero. Product, producer, supplier, date and type come from the same row.
     */
    protected AlcoholTransactionInfoItem createTransactionInfoItem(CriteriaResultProjector resultProjector, CriteriaResult criteriaResult) {
        TransactionType transactionType = resultProjector.getTransactionType(criteriaResult);

        Decimal debitAmount = Decimal.valueOf(resultProjector.getPartType().getDebetSum(resultProjector.getAmount(criteriaResult).toBigDecimal()));
        Decimal creditAmount = debitAmount.negate();

        User supplier = resultProjector.getSupplier(criteriaResult);
        User producer = resultProjector.getProducer(criteriaResult);

        Date date = resultProjector.getDate(criteriaResult);

        Product product = resultProjector.getProduct(criteriaResult);
        AlcoholTransactionInfoItem result = new AlcoholTransactionInfoItem(transactionType, product, producer, supplier, date, debitAmount, creditAmount);

        return result;
    }

    @NotNull
    public IntervalCriteria<Date> getIntervalCriteria() {
        return intervalCriteria;
    }

    @Nullable
    public Collection<Store> getStores() {
        return stores;
    }

    @NotNull
    public Set<AlcoholType> getAlcoholTypes() {
        return alcoholTypes;
    }

    /**
     * Получение списка всех товаров для фильтрации
     */
    @NotNull
    public Collection<Product> getProducts() {
        return products;
    }

    /**
     * Переводит количество усл. товара в декалитры
     * @param product товар
     * @param amount количество в усл. единицах
     * @return количество в декалитрах
     */
    protected static Decimal toDecaliters(Product product, Decimal amount) {
        // Определить объем одной единицы товара
        if (product != null) {
            // Example: 12 units with capacity 0.5 give 6, and dividing by ten gives 0.6
            // decaliters. Without a positive capacity the unit weight is used instead, and when
            // product is null the amount is divided as is.
            BigDecimal unitCapacity = product.getUnitCapacity();
            amount = DecimalUtils.isNotNullAndPositive(unitCapacity) ?
                    /* Используем объем "бутылки" */
                    amount.multiply(unitCapacity) :
                    /* Используем вес упаковки */
                    amount.multiply(product.getUnitWeight());
        }
        // Перевести в декалитры.
        return DecimalUtils.guardNulls(amount).divide(Decimal.TEN);
    }

    /**
     * Defines the projected columns of a query and reads typed values back from its rows. partType
     * is the side read for account, product and amount, while the counteragent comes from the
     * secondary part.
     */
    protected static class CriteriaResultProjector {
        protected AccountingTransaction.PartType partType;
        protected AccountingTransaction.PartType otherPartType;
        protected TypedProjection<TransactionType> transactionTypeProjection;
        protected TypedProjection<Account> storeProjection;
        protected TypedProjection<Product> productProjection;
        protected TypedProjection<User> supplierProjection;
        protected TypedProjection<Date> dateProjection;
        protected TypedProjection<Decimal> amountProjection;
        /**
         * Producer id as a string, taken from a UNION ALL over incoming invoice items, inventory
         * items of dType SECOND (only when from_amount is negative), returned invoice items, and
         * transformation documents (only when from_amount is null).
         */
        protected TypedProjection<String> producerIdProjection = new SqlProperty(
                "producerItemStr", PRODUCER_SQL,
                "documentItemId, documentId, from_amount").typedGroupValue();

        public CriteriaResultProjector() { }

        public CriteriaResultProjector(AccountingTransaction.PartType partType, AccountingTransaction.PartType otherPartType) {
            this.partType = partType;
            this.otherPartType = otherPartType;
            // Every projection is grouped except amount, which is summed, so each result row is a
            // total for one distinct combination of grouped values.
            storeProjection = partType.getPartProperty().getAccount().typedGroupValue();
            productProjection = partType.getPartProperty().getProduct().typedGroupValue();
            // The supplier comes from the counteragent on the secondary part, not from partType's
            // own part.
            supplierProjection = partType.getSecondaryPartProperty().getCounteragent().typedGroupValue();
            dateProjection = RestoEvent.DATE.typedGroupValue();
            amountProjection = partType.getPartProperty().getAmount().typedSum();
            transactionTypeProjection = AccountingTransaction.TYPE.typedGroupValue();
        }

        @Nullable
        public AlcoholClass getAlcoholClass(CriteriaResult criteriaResult) {
            Product product = getProduct(criteriaResult);
            return (product != null) ? product.getAlcoholClass() : null;
        }

        @Nullable
        public Product getProduct(CriteriaResult criteriaResult) {
            return criteriaResult.get(productProjection);
        }

        @Nullable
        public User getProducer(CriteriaResult criteriaResult) {
            // Prefers the producer recorded on the document; otherwise it falls back to the
            // product's producer only when the product has exactly one, and returns null for none
            // or several.
            String producerItemStr = criteriaResult.get(producerIdProjection);

            if (producerItemStr != null) {
                // The string id is parsed and the user loaded through the EntityManager from the
                // service locator.
                Guid producerId = Guid.parseUUID(producerItemStr);
                EntityManager em = RestoServiceLocator.get(EntityManager.class);

                return em.get(User.class, producerId);
            } else {
                Product product = this.getProduct(criteriaResult);

                if (product != null && product.getProducers() != null && product.getProducers().size() == 1) {
                    return product.getProducers().iterator().next();
                }
            }

            return null;
        }

        @NotNull
        public TransactionType getTransactionType(CriteriaResult criteriaResult) {
            // Throws NullPointerException at once if the type column is null.
            return Objects.requireNonNull(criteriaResult.get(transactionTypeProjection));
        }

        @NotNull
        public Decimal getAmount(CriteriaResult criteriaResult) {
            Product product = getProduct(criteriaResult);
            Decimal amount = criteriaResult.get(amountProjection);
            // Summed units are converted to decaliters using the product's capacity or weight.
            return toDecaliters(product, amount);
        }

        @Nullable
        public User getSupplier(CriteriaResult criteriaResult) {
            User supplier = criteriaResult.get(supplierProjection);
            // Counteragents that are not suppliers are reported as no supplier.
            return (supplier != null && supplier.isSupplier()) ? supplier : null;
        }

        @Nullable
        public Store getStore(CriteriaResult criteriaResult) {
            Account account = criteriaResult.get(storeProjection);
            // Any non-store account gives null, which isMatches treats as a non-matching row.
            return (account instanceof Store) ? (Store) account : null;
        }

        public AccountingTransaction.PartType getPartType() {
            return partType;
        }

        @NotNull
        public Date getDate(CriteriaResult criteriaResult) {
            // Throws NullPointerException at once if the date column is null.
            return Objects.requireNonNull(criteriaResult.get(dateProjection));
        }

        public List<CriteriaResult> buildAndList(Criteria criteria) {
            return createProjectionBuilder().buildAndList(criteria);
        }

        public ProjectionBuilder createProjectionBuilder() {
            // The amount sign is grouped too, so positive and negative amounts for the same
            // combination are summed separately; subclasses append more columns after these.
            return new ProjectionBuilder()
                    .append(transactionTypeProjection)
                    .append(partType.getPartProperty().getAmountSign().typedGroupValue())
                    .append(storeProjection)
                    .append(productProjection)
                    .append(producerIdProjection)
                    .append(supplierProjection)
                    .append(dateProjection)
                    .append(amountProjection);
        }

    }
}
