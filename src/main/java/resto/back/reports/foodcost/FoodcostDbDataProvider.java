/*
 * Reads foodcost source data from the database: aggregated accounting transactions for a date
 * range and the receipt lines of given sessions. getTransactionRecords runs one grouped query that
 * sums amounts and money. It maps each row's transaction type and session presence to a
 * FoodcostTransactionSource. Write-off rows go into the caller's ingredient list and size map, and
 * revenue rows go into the dish list. Ingredient rows are also limited to Store accounts, matched
 * against either a store set or a department set depending on which constructor built the
 * provider. getIseRecords loads non-deleted ItemSaleEvents for a set of session ids in a separate
 * read-only session.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductWriteoffTransaction;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.event.RestoEvent;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.Decimal;

/**
 * Поставщик данных по продажам и списаниям из базы
 */
public class FoodcostDbDataProvider implements FoodcostDataProvider {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Consulted only when useStoreFilter is false; null lets every department pass.
     */
    @Nullable
    private Collection<DepartmentEntity> departments;
    @Nullable
    private Collection<Store> stores;
    /**
     * Set only by the store constructor and never changed, so it fixes for the object's lifetime
     * which of the two collections isSatisfiedByFilter reads; the other one stays null and is
     * ignored.
     */
    private boolean useStoreFilter;

    public FoodcostDbDataProvider(@Nullable Collection<DepartmentEntity> departments) {
        this.departments = departments;
    }

    /**
     * A null set lets every Store account through, because isSatisfiedByFilter treats a null
     * collection as no restriction.
     */
    public FoodcostDbDataProvider(@Nullable Set<Store> stores) {
        this.stores = stores;
        this.useStoreFilter = true;
    }


    /**
     * Получает ингредиенты, списанные в производство или реализованные (в зависимости от типа транзакции) и
     * блюда, списанные в счет или проданные без предварительной сборки (в зависимости от типа транзакции)
     */
    @Override
    public void getTransactionRecords(@NotNull Date dateFrom,
                                      @NotNull Date dateTo,
                                      @NotNull List<FoodcostIngredientTransactionRecord> ingredientRecords,
                                      @NotNull List<FoodcostDishTransactionRecord> dishRecords,
                                      @NotNull Map<Guid, ProductSize> dishSizes,
                                      @NotNull Collection<FoodcostTransactionSource> sources) {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Get transactions");
        }
        // All reads run inside one read-only session, and rows are appended to the caller's lists
        // and map, which are never cleared here, so a second call adds to what the first left.
        HibernateSession.execReadonly(() -> {
            // Rows are grouped by date, type, account, product, target size, session and document
            // item, with amount and sum totalled, so one record can stand for several transactions
            // that share all grouped values.
            List<CriteriaResult> queryResult = createTransactionProjectionBuilder()
                    .buildAndList(createTransactionCriteria(dateFrom, dateTo, sources));
            for (CriteriaResult result : queryResult) {
                TransactionType type = result.get(AccountingTransaction.TYPE.typedGroupValue());

                // The query only returns the four types tested below, so source is always set.
                // Sales types split into AUTO when a session id is present and MANUAL when it is
                // absent.
                FoodcostTransactionSource source = null;
                if (type == TransactionType.SESSION_WRITEOFF || type == TransactionType.SALES_REVENUE) {
                    Guid sessionId = result.get(AccountingTransaction.SESSION_ID.typedGroupValue());
                    source = (sessionId == null) ? FoodcostTransactionSource.SALES_DOCUMENT_MANUAL :
                            FoodcostTransactionSource.SALES_DOCUMENT_AUTO;
                } else if (type == TransactionType.OUTGOING_INVOICE || type == TransactionType.OUTGOING_INVOICE_REVENUE) {
                    source = FoodcostTransactionSource.OUTGOING_INVOICE;
                }
                // The query cannot always exclude unwanted sales rows: with sources
                // {SALES_DOCUMENT_AUTO, OUTGOING_INVOICE} no session restriction is added, so
                // session-less sales rows come back as MANUAL and are dropped here.
                if(!sources.contains(source)) {
                    continue;
                }
                if (type == TransactionType.SESSION_WRITEOFF || type == TransactionType.OUTGOING_INVOICE) {
                    FoodcostIngredientTransactionRecord ingredientRecord = buildIngredientRecord(result);
                    if (ingredientRecord == null) {
                        continue;
                    }
                    ingredientRecords.add(ingredientRecord);
                    // The dish size the ingredient went into is kept per document item;
                    // putIfAbsent keeps the first size seen, so later rows for the same item never
                    // replace it.
                    ProductSize dishSize = result.get(ProductWriteoffTransaction.TO_PRODUCT_SIZE.typedGroupValue());
                    if (dishSize != null) {
                        dishSizes.putIfAbsent(ingredientRecord.getDocumentItemId(), dishSize);
                    }
                } else if (type == TransactionType.SALES_REVENUE || type == TransactionType.OUTGOING_INVOICE_REVENUE) {
                    // Unlike ingredient rows, dish rows are not checked against the store or
                    // department filter.
                    FoodcostDishTransactionRecord dishRecord = buildDishRecord(result);
                    if (dishRecord != null) {
                        dishRecords.add(dishRecord);
                    }
                }
            }
            if(LOG.isDebugEnabled()) {
                LOG.debug(String.format("Found %d transactions", ingredientRecords.size() + dishRecords.size()));
            }
        });
    }

    /**
     * Получает строки чеков
     *
     * @param sessions идентификаторы смен
     */
    @NotNull
    @Override
    public List<FoodcostIseRecord> getIseRecords(@NotNull Set<Guid> sessions) {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Get ItemSaleEvents");
        }
        // The session ids are handed to PropertyUtil.split1, which runs the query for portions of
        // the set (sessionIdsPart) and yields one combined list of events.
        return HibernateSession.execReadonly(() -> {
            List<ItemSaleEvent> events = PropertyUtil.split1(sessions,
                    sessionIdsPart -> TypedCriteria.forClass(ItemSaleEvent.class)
                    .add(ItemSaleEvent.CRITERION_NOT_DELETED)
                    .add(ItemSaleEvent.SESSION_ID.isIn(sessionIdsPart))
                    .list());
            //noinspection Convert2MethodRef
            List<FoodcostIseRecord> result = events.stream().map(ise -> new FoodcostIseRecord(ise))
                    .collect(Collectors.toList());
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Found %d ItemSaleEvent(s)", result.size()));
            }
            return result;
        });
    }

    /**
     * Every key read later through CriteriaResult.get must be appended here, and with the same
     * group or sum form, or the build methods cannot read it.
     */
    @NotNull
    private static ProjectionBuilder createTransactionProjectionBuilder() {
        //noinspection ConstantConditions
        return new ProjectionBuilder()
                .append(RestoEvent.DATE.typedGroupValue())
                .append(AccountingTransaction.TYPE.typedGroupValue())
                .append(AccountingTransaction.FROM.getAccount().typedGroupValue())
                .append(AccountingTransaction.FROM.getProduct().typedGroupValue())
                .append(ProductWriteoffTransaction.TO_PRODUCT_SIZE.typedGroupValue())
                .append(AccountingTransaction.FROM.getAmount().typedSum())
                .append(AccountingTransaction.SUM.typedSum())
                .append(AccountingTransaction.SESSION_ID.typedGroupValue())
                .append(AccountingTransaction.DOCUMENT_ITEM_ID.typedGroupValue());
    }

    /**
     * Example: sources {SALES_DOCUMENT_AUTO} adds SESSION_WRITEOFF and SALES_REVENUE and also
     * requires a non-null session id. Sources {OUTGOING_INVOICE} adds both invoice types and no
     * session restriction.
     */
    @NotNull
    private static Criteria createTransactionCriteria(@NotNull Date dateFrom, @NotNull Date dateTo,
                                                      @NotNull Collection<FoodcostTransactionSource> sources) {
        // Date bounds come from DateUtils.getBizDaysCriteria, so the filtered range follows that
        // business-day interval rather than the raw dateFrom and dateTo values.
        IntervalCriteria<Date> dateInterval = DateUtils.getBizDaysCriteria(dateFrom, dateTo);
        EnumSet<TransactionType> transactionTypes = EnumSet.noneOf(TransactionType.class);
        if(sources.contains(FoodcostTransactionSource.OUTGOING_INVOICE)) {
            transactionTypes.add(TransactionType.OUTGOING_INVOICE);
            transactionTypes.add(TransactionType.OUTGOING_INVOICE_REVENUE);
        }
        if(sources.contains(FoodcostTransactionSource.SALES_DOCUMENT_AUTO) ||
                sources.contains(FoodcostTransactionSource.SALES_DOCUMENT_MANUAL)) {
            transactionTypes.add(TransactionType.SESSION_WRITEOFF);
            transactionTypes.add(TransactionType.SALES_REVENUE);
        }
        Criteria result = HibernateSession.get().createCriteria(AccountingTransaction.class)
                .add(RestoEvent.DATE.satisfies(dateInterval))
                .add(AccountingTransaction.TYPE.isIn(Collections.unmodifiableSet(transactionTypes)));
        // The session restriction is added only when neither manual sales documents (rows without
        // a session) nor invoices are wanted; otherwise session-less rows must be kept and sorted
        // out by the caller loop.
        if(!sources.contains(FoodcostTransactionSource.OUTGOING_INVOICE) &&
                !sources.contains(FoodcostTransactionSource.SALES_DOCUMENT_MANUAL)) {
            result.add(AccountingTransaction.SESSION_ID.isNotNull());
        }
        return result;
    }

    /**
     * Строит запись ингредиента. Если запись не подходит под фильтр, будет возвращен null
     */
    @Nullable
    private FoodcostIngredientTransactionRecord buildIngredientRecord(@NotNull CriteriaResult result) {
        // The account filter runs first, so rows whose account is null or not a Store never reach
        // the product and item checks.
        Account account = result.get(AccountingTransaction.FROM.getAccount().typedGroupValue());
        if(!isSatisfiedByFilter(account)) {
            return null;
        }
        Product ingredient = result.get(AccountingTransaction.FROM.getProduct().typedGroupValue());
        if (ingredient == null) {
            return null;
        }
        Guid documentItemId = result.get(AccountingTransaction.DOCUMENT_ITEM_ID.typedGroupValue());
        // Without a document item the record could not be keyed in the dishSizes map, so such rows
        // are dropped.
        if(documentItemId == null) {
            return null;
        }
        // guardNulls turns a missing aggregate into a Decimal before conversion, so amount and sum
        // are never null in the record.
        BigDecimal amount = DecimalUtils.guardNulls(result.<Decimal>get(AccountingTransaction.FROM.getAmount().typedSum()))
                .toBigDecimal();
        BigDecimal sum = DecimalUtils.guardNulls(result.<Decimal>get(AccountingTransaction.SUM.typedSum())).toBigDecimal();
        Guid sessionId = result.get(AccountingTransaction.SESSION_ID.typedGroupValue());
        Date date = DateUtils.copyDate(result.get(RestoEvent.DATE.typedGroupValue()));
        // The argument order here is amount then sum, while the dish record constructor takes sum
        // then amount.
        return new FoodcostIngredientTransactionRecord(ingredient, amount, sum, sessionId, documentItemId, date);
    }

    /**
     * Строит запись блюда. Если в записи нет строки документа или блюда, будет возвращен null
     */
    @Nullable
    private static FoodcostDishTransactionRecord buildDishRecord(@NotNull CriteriaResult result) {
        Guid documentItemId = result.get(AccountingTransaction.DOCUMENT_ITEM_ID.typedGroupValue());
        if(documentItemId == null) {
            return null;
        }
        Product dish = result.get(AccountingTransaction.FROM.getProduct().typedGroupValue());
        if(dish == null) {
            return null;
        }
        BigDecimal sum = DecimalUtils.guardNulls(result.<Decimal>get(AccountingTransaction.SUM.typedSum())).toBigDecimal();
        // A missing session is passed on as null, and the dish record turns it into Guid.EMPTY.
        Guid sessionId = result.get(AccountingTransaction.SESSION_ID.typedGroupValue());
        BigDecimal amount = DecimalUtils.guardNulls(result.<Decimal>get(AccountingTransaction.FROM.getAmount().typedSum()))
                .toBigDecimal();
        return new FoodcostDishTransactionRecord(dish, sum, amount, sessionId, documentItemId);
    }

    /**
     * Returns true only for Store accounts that pass the active filter. Example: with
     * useStoreFilter false and departments {D1}, a store belonging to D2 returns false, and a null
     * departments collection returns true for any store.
     */
    private boolean isSatisfiedByFilter(@Nullable Account account) {
        if(account == null) {
            return false;
        }
        if(account instanceof Store) {
            return useStoreFilter ?
                    (stores == null || stores.contains(account)) :
                    (departments == null || departments.contains(((Store) account).getDepartment()));
        }
        return false;
    }
}
