/*
 * Loads payment transactions for a report's orders into a multimap keyed by order id, with one
 * TransactionInfo row per transaction holding a configurable set of properties.
 * loadTransactionsInfo picks one of three sources: the in-memory LoadedTransactions state, when
 * that option is enabled and the report starts inside the open period; a single query that filters
 * by the report's own criteria as a subquery; or batched IN queries over the order ids. Every path
 * then runs cleanupPrepayAndTips. On the in-memory path, each order's remaining sum is also
 * compared with its expected sum, and orders that do not match are reloaded from the database.
 * Properties must be added before loading, and results are read through getTransactionsInfo
 * afterwards.
 */
package resto.back.reports.olap.custom.payments;

import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.dao.LoadedTransactions;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.functions.ObjectPropertyFunction;
import resto.back.sales.ItemSaleEvent;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.RestrictionUtils;
import resto.db.hibernate.TypedProjection;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Лоадер, который умеет загружать все транзакции для оплаты заказов
 * несколькими способами - из памяти, из БД через саб-запрос или из БД пачками запросов
 */
@NotThreadSafe
class OrderPaymentTransactionLoader {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Keys each row by its ORDER_ID value; a null row maps to a null key.
     */
    private static final Function<TransactionInfo, Guid> ORDER_ID_FUNCTION =
            transactionInfo -> transactionInfo != null ? transactionInfo.get(OrderPaymentTransaction.ORDER_ID) : null;

    /**
     * ORDER_ID and TYPE are always present, because rows are grouped by the first and cleanup
     * sorts them by the second. Both projection loops walk this same set, so its iteration order
     * fixes the column order.
     */
    private final Set<Property<?>> properties = Sets.newHashSet(
            OrderPaymentTransaction.ORDER_ID, AccountingTransaction.TYPE);

    /**
     * Stays null until loadTransactionsInfo runs; each call replaces it with a new map.
     */
    @Nullable
    private Multimap<Guid, TransactionInfo> transactionsInfo;

    @NotNull
    private EntityManager em = RestoServiceLocator.get(EntityManager.class);

    @NotNull
    private RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);

    /**
     * Must be called before loadTransactionsInfo to take effect. Duplicates collapse because the
     * set holds each property once.
     */
    public void addPropertiesToLoad(Collection<Property<?>> addProperties) {
        this.properties.addAll(addProperties);
    }

    public void addPropertiesToLoad(Property<?>... addProperties) {
        this.addPropertiesToLoad(Arrays.asList(addProperties));
    }

    @NotNull
    public Multimap<Guid, TransactionInfo> getTransactionsInfo() {
        // Throws NullPointerException with this message if no load has run yet.
        return Objects.requireNonNull(transactionsInfo, "Order payment transactions are not yet loaded");
    }

    public boolean isTransactionsLoaded() {
        return transactionsInfo != null;
    }

    /**
     * Метод для загрузки транзакций для переданных заказов
     */
    public void loadTransactionsInfo(Map<Guid, BigDecimal> orderIds, ReportBuilder reportBuilder) {
        // The projection's columns and the mapping back from columns both follow the order of the
        // properties set, so the Nth column is stored under the Nth property.
        TypedProjection<TransactionInfo> projection = new TypedProjection<TransactionInfo>() {
            public void appendTo(ProjectionList list) {
                for (Property<?> property : properties) {
                    list.add(property.value());
                }
            }

            @Override
            public TransactionInfo transformResult(List<Object> resultColumns) {
                TransactionInfo transactionInfo = new TransactionInfo();
                Iterator<Object> resultIterator = resultColumns.iterator();
                for (Property<?> property : properties) {
                    if (resultIterator.hasNext()) {
                        // Columns beyond the property count are ignored; too few columns throw
                        // below.
                        transactionInfo.put(property, resultIterator.next());
                    } else {
                        throw Exceptions.illegalState("Unexpected columns count");
                    }
                }
                return transactionInfo;
            }
        };

        // A fresh map on each call, so rows from an earlier load are dropped.
        transactionsInfo = ArrayListMultimap.create();

        LOG.debug.format("Payment transactions: need to load for %d orders", orderIds.size());

        // Если возможно, загружаем транзакции из памяти
        if (loadFromMemoryIfPossible(transactionsInfo, orderIds.keySet(), reportBuilder)) {
            // Cleanup runs before the sum check, so tips and matched prepay closings do not count
            // toward the sum compared with the expected order sum.
            cleanupPrepayAndTips(transactionsInfo);

            // Получаем заказы, сумма транзакций которых в памяти не совпадает с суммой заказа;
            // транзакции по этим заказам удаляются из `transactionsInfo`
            Collection<Guid> inconsistentOrderIds = removeAllInconsistentOrderIds(transactionsInfo, orderIds);

            // Если расхождений нет, то догружать из БД ничего не нужно
            if (inconsistentOrderIds.isEmpty()) {
                LOG.debug.format("Payment transactions: no need to load prepays before open period: %d of %d orders",
                        transactionsInfo.keySet().size(), orderIds.size());
            }

            // Если расхождения были, то загрузить транзакции по этим заказам из БД
            else {
                LOG.debug.format(
                        "Payment transactions: loading before open period for %d of %d orders (%d in memory)",
                        inconsistentOrderIds.size(), orderIds.size(), transactionsInfo.keySet().size());

                // Reloaded rows are collected and cleaned in a separate map, because the in-memory
                // rows of these orders were already removed; after cleanup they are merged into
                // the main map.
                Multimap<Guid, TransactionInfo> inconsistentOrders = ArrayListMultimap.create();
                loadFromDbUsingBatchQueries(inconsistentOrders, projection, inconsistentOrderIds);
                cleanupPrepayAndTips(inconsistentOrders);
                transactionsInfo.putAll(inconsistentOrders);
            }
        } else if (restoProperties.isEnableOlapPaytypesOptimizationSubquery()) {
            // Only the order count is passed here; the subquery takes its set of orders from the
            // report's own criteria.
            loadFromDbUsingSubQuery(transactionsInfo, orderIds.size(), projection, reportBuilder);
            cleanupPrepayAndTips(transactionsInfo);
        }

        // Иначе - загрузить из БД пачками запросов
        else {
            // Reached when the memory path is off or not applicable and the subquery option is
            // off.
            loadFromDbUsingBatchQueries(transactionsInfo, projection, orderIds.keySet());
            cleanupPrepayAndTips(transactionsInfo);
        }

        LOG.debug.format("Payment transactions: total loaded: %d for %d of %d orders",
                transactionsInfo.size(), transactionsInfo.keySet().size(), orderIds.size());
    }

    private boolean isCanLoadFromMemory(ReportBuilder reportBuilder) {
        Date dateFrom = reportBuilder.resolveMinDateFrom();
        // Memory can be used only when the open period starts on or before the earliest report
        // date, as the comparison below checks.
        Date periodStart = em.getPeriodStartDate();

        // Если начало открытого периода меньше либо равно начальной дате - транзакции можно получить из памяти
        return DateUtils.DATE_NULL_FIRST_ORDERING.compare(periodStart, dateFrom) <= 0;
    }

    /**
     * Используя `in-memory`-кэш получить все транзакции для переданных заказов из памяти (без запроса в БД),
     * если эта оптимизация включена и отчет целиком попадает в открытый период
     *
     * @return boolean флаг - удалось выполнить загрузку из памяти - <tt>true</tt> или нет - <tt>false</tt>
     */
    private boolean loadFromMemoryIfPossible(@NotNull Multimap<Guid, TransactionInfo> transactionsInfoMap,
                                             @NotNull Collection<Guid> orderIds,
                                             @NotNull ReportBuilder reportBuilder) {
        // The check and the read both run inside em.callTransacted. Returning false leaves the map
        // untouched, so the caller falls back to a database source.
        return em.callTransacted(() -> {

            // Using `in-memory`-cache only if the optimization is enabled and
            // Start Period is not after Min Date From, i.e., open period
            if (restoProperties.isEnableOlapPaytypesOptimizationMemory()
                    && isCanLoadFromMemory(reportBuilder)) {

                LOG.debug.format("Payment transactions: using in-memory state inside open period (for %d orders)",
                        orderIds.size());

                // Составляем Map функций для всех properties, которые мы должны возвращать
                Map<Property<?>, ObjectPropertyFunction> propertyFunctions = new LinkedHashMap<>();
                // One ObjectPropertyFunction per property, built from the property's name and kept
                // in the set's order.
                for (Property<?> property : properties) {
                    propertyFunctions.put(property, new ObjectPropertyFunction(property.getName()));
                }

                LoadedTransactions loadedTransactions = RestoServiceLocator.get(LoadedTransactions.class);
                loadedTransactions.getByOrderIds(orderIds)
                        .forEach(transaction -> {
                            TransactionInfo info = new TransactionInfo();
                            propertyFunctions.forEach(
                                    (property, function) -> info.put(property, function.apply(transaction)));

                            // Keyed by the transaction's own order id, matching how the database
                            // paths key rows by the ORDER_ID column.
                            transactionsInfoMap.put(transaction.getOrderId(), info);
                        });

                return true;
            }

            return false;
        });
    }

    @NotNull
    private static Collection<Guid> removeAllInconsistentOrderIds(
            @NotNull Multimap<Guid, TransactionInfo> transactionsInfoMap, @NotNull Map<Guid, BigDecimal> orderIds) {

        // Получить такие заказы, у которых сумма транзакций не совпадает
        // с ожидаемой суммой самого заказа
        Collection<Guid> inconsistentOrderIds = new HashSet<>();
        for (Map.Entry<Guid, BigDecimal> orderEntry : orderIds.entrySet()) {
            Guid orderId = orderEntry.getKey();
            BigDecimal expectedSum = orderEntry.getValue();

            // For an order with nothing in memory the collection is empty and the sum below
            // becomes zero through orElse. Such an order counts as inconsistent unless its
            // expected sum is also zero.
            Collection<TransactionInfo> transactions = transactionsInfoMap.get(orderId);

            if (transactions == null) {
                inconsistentOrderIds.add(orderId);
                continue;
            }

            BigDecimal transactionsSum = transactions.stream()
                    .map(TransactionInfo::getSum)
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);

            // Example: the expected sum is 500 and the rows hold 300 and 150, giving 450. The
            // order is listed and its rows are removed, so it is later reloaded whole from the
            // database.
            if (!DecimalUtils.areEqual(transactionsSum, expectedSum)) {
                inconsistentOrderIds.add(orderId);
                transactionsInfoMap.removeAll(orderId);
            }
        }

        return inconsistentOrderIds;
    }

    /**
     * Загрузить из БД все транзакции для заданных заказов, используя запрос с ограничением
     * на подзапрос (вместо того, чтобы делать IN по всем orderIds)
     */
    private static void loadFromDbUsingSubQuery(
            @NotNull Multimap<Guid, TransactionInfo> transactionsInfoMap,
            int orderIdsSize, TypedProjection<TransactionInfo> projection, ReportBuilder reportBuilder) {
        LOG.debug.format("Payment transactions: loading from DB using subquery (for %d orders)", orderIdsSize);

        // The report's detached criteria, projected to ItemSaleEvent.ORDER_ID, becomes the inner
        // query of an ORDER_ID IN (subquery) filter, so no order ids are sent as parameters.
        DetachedCriteria innerCriteria = reportBuilder.buildDetachedCriteria();
        innerCriteria.add(RestrictionUtils.OPTION_RECOMPILE_CRITERION);
        innerCriteria.setProjection(Projections.property(ItemSaleEvent.ORDER_ID.getName()));
        Criterion criterion = OrderPaymentTransaction.ORDER_ID.isIn(innerCriteria);
        List<TransactionInfo> transactionInfos = HibernateUtil.fetchAll(
                OrderPaymentTransaction.class, criterion, projection);
        transactionsInfoMap.putAll(Multimaps.index(transactionInfos, ORDER_ID_FUNCTION));
    }

    /**
     * Метод для загрузки транзакций оплат для всех заказов из БД пачками
     */
    private void loadFromDbUsingBatchQueries(@NotNull Multimap<Guid, TransactionInfo> transactionsInfoMap,
                                             TypedProjection<TransactionInfo> projection, Collection<Guid> orderIds) {
        final int splittingValuesCount = restoProperties.getSqlServerMaxQueryParamsCount() - 10;

        LOG.debug.format("Payment transactions: loading from DB, batch size %d(%d) (for %d orders)",
                splittingValuesCount, restoProperties.getSqlServerMaxQueryParamsCount(), orderIds.size());

        // split1 splits orderIds into parts, runs one ORDER_ID IN query per part and returns the
        // combined rows, which are then grouped by order id.
        List<TransactionInfo> transactionInfos = PropertyUtil.split1(orderIds, orderIdsPart ->
                HibernateUtil.fetchAll(OrderPaymentTransaction.class,
                        OrderPaymentTransaction.ORDER_ID.isIn(orderIdsPart), projection));
        transactionsInfoMap.putAll(Multimaps.index(transactionInfos, ORDER_ID_FUNCTION));
    }

    /**
     * Удаляет транзакции закрытия аванса, совпадающие с открытием аванса по методу оплаты и сумме,
     * взаимно гасящиеся пары открытия аванса и его возврата, а также все транзакции чаевых
     */
    private static void cleanupPrepayAndTips(@NotNull Multimap<Guid, TransactionInfo> transactionsInfo) {
        // These per-order buckets are reused across orders and cleared at the end of each loop.
        // Removals are only collected in toRemove and applied after the loop, because the multimap
        // is being walked through its asMap view.
        Collection<TransactionInfo> prepayClosingTransactions = Lists.newArrayList();
        Collection<TransactionInfo> prepayClosingReturnTransactions = Lists.newArrayList();
        Collection<TransactionInfo> prepayTransactions = Lists.newArrayList();
        Collection<TransactionInfo> prepayReturnTransactions = Lists.newArrayList();
        Collection<TransactionInfo> tipsTransactions = Lists.newArrayList();
        Collection<Pair<Guid, TransactionInfo>> toRemove = Lists.newLinkedList();

        // Для каждого заказа раскладываем транзакции по типам
        for (Map.Entry<Guid, Collection<TransactionInfo>> orderEntry : transactionsInfo.asMap().entrySet()) {
            Collection<TransactionInfo> orderTransactions = orderEntry.getValue();

            for (TransactionInfo transactionInfo : orderTransactions) {
                // Transactions of any other type stay in the map untouched.
                switch (transactionInfo.getTransactionType()) {
                    case PREPAY:
                        prepayTransactions.add(transactionInfo);
                        break;
                    case PREPAY_CLOSED:
                        prepayClosingTransactions.add(transactionInfo);
                        break;
                    case PREPAY_RETURN:
                        prepayReturnTransactions.add(transactionInfo);
                        break;
                    case PREPAY_CLOSED_RETURN:
                        prepayClosingReturnTransactions.add(transactionInfo);
                        break;
                    case TIPS:
                        tipsTransactions.add(transactionInfo);
                        break;
                }
            }

            // Считаем, что для одного заказа может быть сколько угодно открытий аванса
            for (TransactionInfo prepay : prepayTransactions) {

                // Если найдена транзакция закрытия аванса (PREPAY_CLOSED) тем же методом и с той же суммой,
                // то транзакцию закрытия нужно удалить
                Iterator<TransactionInfo> iter = prepayClosingTransactions.iterator();
                // Each prepay removes at most one closing with the same payment type and an equal
                // sum, and that closing leaves the bucket. Example: two 100 card prepays and one
                // 100 card closing remove only that one closing.
                while (iter.hasNext()) {
                    TransactionInfo closing = iter.next();
                    if (Objects.equals(closing.getPaymentType(), prepay.getPaymentType()) &&
                            DecimalUtils.areEqual(closing.getSum(), prepay.getSum())) {
                        iter.remove();
                        toRemove.add(new Pair<>(orderEntry.getKey(), closing));
                        break;
                    }
                }

                // Если найдена транзакция возврата закрытия аванса (PREPAY_CLOSED_RETURN) тем же методом и с той же
                // суммой с минусом, то транзакцию возврата закрытия аванса тоже нужно удалить
                iter = prepayClosingReturnTransactions.iterator();
                // A closing return matches when its negated sum equals the prepay sum; for
                // example, a -100 card closing return matches a 100 card prepay.
                while (iter.hasNext()) {
                    TransactionInfo closingReturn = iter.next();
                    if (Objects.equals(closingReturn.getPaymentType(), prepay.getPaymentType()) &&
                            DecimalUtils.areEqual(closingReturn.getSum().negate(), prepay.getSum())) {
                        iter.remove();
                        toRemove.add(new Pair<>(orderEntry.getKey(), closingReturn));
                        break;
                    }
                }
            }

            // Если найдена транзакция возврата открытия аванса (PREPAY_RETURN) тем же методом и с теми же точно
            // с минусом суммами, то обе транзакции тоже нужно удалить
            Iterator<TransactionInfo> returnTransIter = prepayReturnTransactions.iterator();
            // Runs after closing matching, against all of the order's prepays, since closing
            // matching never takes prepays out of their bucket. A 200 cash prepay and a -200 cash
            // return add up to zero, so both rows are removed.
            while (returnTransIter.hasNext()) {
                TransactionInfo prepayReturnTrans = returnTransIter.next();
                for (TransactionInfo prepayTrans : prepayTransactions) {
                    BigDecimal prepaySum = prepayTrans.getSum();
                    BigDecimal returnSum = prepayReturnTrans.getSum();

                    if (Objects.equals(prepayTrans.getPaymentType(), prepayReturnTrans.getPaymentType())
                            && (BigDecimal.ZERO.compareTo(prepaySum.add(returnSum)) == 0)) {
                        toRemove.add(new Pair<>(orderEntry.getKey(), prepayTrans));
                        toRemove.add(new Pair<>(orderEntry.getKey(), prepayReturnTrans));
                        // The removal from the list being iterated is followed straight away by
                        // break, so the for-each loop never advances past the change. A matched
                        // prepay cannot cancel a second return.
                        prepayTransactions.remove(prepayTrans);
                        returnTransIter.remove();
                        break;
                    }
                }
            }

            // Удалить все транзакции, которые связаны с чаевыми
            for (TransactionInfo tipsTransaction : tipsTransactions) {
                // Every tips row is removed, whatever its sum.
                toRemove.add(new Pair<>(orderEntry.getKey(), tipsTransaction));
            }

            // Очистить списки перед следующим заказом
            prepayClosingTransactions.clear();
            prepayClosingReturnTransactions.clear();
            prepayTransactions.clear();
            prepayReturnTransactions.clear();
            tipsTransactions.clear();
        }

        // Удалить все собранные транзакции из мапы
        for (Pair<Guid, TransactionInfo> pair : toRemove) {
            // Removes one matching key-value pair per entry; a pair that is not present changes
            // nothing.
            transactionsInfo.remove(pair.getFirst(), pair.getSecond());
        }
    }
}
