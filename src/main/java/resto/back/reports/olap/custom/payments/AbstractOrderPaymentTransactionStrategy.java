/*
 * Column strategy for OLAP order reports that finds each result row's payment transactions and
 * turns them into one column value, optionally splitting the row into one row per payment.
 * contextPrepare registers the needed transaction properties with a loader shared through the
 * report context and adds the "order" association. getProjection groups rows by session, order and
 * order sum, and the first processCriteriaResult call makes the loader fetch transactions for all
 * rows at once. In detailed mode, orders with several payments yield OrderPayments values, which
 * preprocess later expands into per-payment rows, scaling selected numeric columns by each
 * payment's share of the order sum.
 */
package resto.back.reports.olap.custom.payments;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.reports.olap.custom.DishAmountIntAggregationStrategy;
import resto.back.reports.olap.custom.SeparatedDecimalValue;
import resto.back.reports.olap.engine.Field;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.AbstractFieldStrategy;
import resto.back.sales.OrderPaymentEvent;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.Property;
import resto.db.hibernate.TypedProjection;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentType;
import resto.index.ComparableMap;
import resto.utils.ColumnType;
import resto.utils.ComparablePair;
import resto.utils.DecimalUtils;
import resto.utils.DecimalVectorSpace;
import resto.utils.math.BigDecimalMathStrategy;
import resto.utils.math.MathStrategy;

/**
 * Операционная стратегия, разбивающая подсчёт строки отчёта по платежам/скидкам по способам оплаты
 */
public abstract class AbstractOrderPaymentTransactionStrategy extends AbstractFieldStrategy<AbstractOrderPaymentTransactionStrategy.OrderKeyData, Comparable, Field> {

    /**
     * Key under which the single loader is kept in the shared context map. Every strategy using
     * that map therefore adds its properties to, and reads from, the same loader.
     */
    private static final Object CONTEXT_KEY_PAYMENT_TRANSACTIONS = OrderPaymentTransactionLoader.class;

    /**
     * Context flag checked by isPrimaryDataSplitted; when it holds Boolean.TRUE, preprocess leaves
     * the rows unsplit.
     */
    private static final String CONTEXT_KEY_ORDER_ITEMS_SPLITTED = "@ORDER_ITEMS_SPLITTED";

    /**
     * All subclasses look up the same context map under this key, which is what lets them share
     * the loader and the split flag.
     */
    private static final Object CONTEXT_KEY = OrderPaymentTransactionStrategy.class;
    /**
     * Math strategy that getMathStrategy returns for PERCENT columns.
     */
    private static final MathStrategy<BigDecimal> PERCENT_MATH_STRATEGY = new BigDecimalMathStrategy(4);

    private static final Property<Guid> SESSION_ID_PROPERTY = OrderPaymentEvent.SESSION_ID;
    private static final Property<Guid> ORDER_ID_PROPERTY = OrderPaymentEvent.ORDER_ID;

    /**
     * Order total read through the "order" association that contextPrepare registers; it is the
     * divisor for proportional splitting in preprocess.
     */
    private static final Property<BigDecimal> ORDER_SUM_PROPERTY = new Property("order." + OrderPaymentEvent.SUM_AFTER_DISCOUNT.getName());

    /**
     * если нет своего метода уплотнения значений, по умолчанию сортируем все строковые (текст) значения и скрепляем через ", "
     */
    private static final Function<Collection<Comparable>, Comparable> DEFAULT_COLLAPSE_FUNCTION = coll -> String.join(", ", coll.stream().map(Comparable::toString).collect(Collectors.toCollection(TreeSet::new)));

    /**
     * Canonical ids of columns whose values preprocess spreads over split rows in proportion to
     * payment sums; null scales nothing.
     */
    private Set<String> valueScalingStrategyIds;

    /**
     * When true, orders with several payments yield OrderPayments instead of a collapsed value,
     * and preprocess splits their rows.
     */
    private boolean detailed = false;

    /**
     * Turns one transaction, or null when the order has none, into the column value. Its required
     * properties are passed to the loader in contextPrepare.
     */
    private TransactionResultFunction<Comparable> transactionResultFunction;

    protected AbstractOrderPaymentTransactionStrategy() {
    }

    protected AbstractOrderPaymentTransactionStrategy(String id, Field field, ColumnType columnType, @Nullable Class<Comparable> enumClass, TransactionResultFunction<Comparable> transactionResultFunction) {
        super(id, field, columnType, enumClass);
        this.transactionResultFunction = transactionResultFunction;
    }

    /**
     * Must run before criteria are built and transactions loaded. The loader fetches only the
     * properties registered here: the transaction sum plus what the result function requires. The
     * projection's order-sum column also depends on the "order" association added here.
     */
    @Override
    public void contextPrepare(ReportBuilder reportBuilder) {
        super.contextPrepare(reportBuilder);

        OrderPaymentTransactionLoader paymentTransactionLoader = getOrderPaymentTransactionLoader(reportBuilder);
        paymentTransactionLoader.addPropertiesToLoad(AccountingTransaction.SUM);
        paymentTransactionLoader.addPropertiesToLoad(getTransactionResultFunction().getRequiredProperties());
        reportBuilder.getUsingCriteriaAssociations().add("order");
    }

    /**
     * Находит загрузчик данных платежей по заказам в контексте отчёта, либо создаёт новый.
     *
     * @param reportBuilder РП отчёта
     * @return Объект, загружающий данные по заказам
     */
    protected OrderPaymentTransactionLoader getOrderPaymentTransactionLoader(ReportBuilder reportBuilder) {
        Map context = getContext(reportBuilder);
        OrderPaymentTransactionLoader paymentTransactionLoader
                = (OrderPaymentTransactionLoader) context.get(CONTEXT_KEY_PAYMENT_TRANSACTIONS);
        // The first caller creates and stores the loader; later callers with the same context get
        // that same instance.
        if (paymentTransactionLoader == null) {
            paymentTransactionLoader = new OrderPaymentTransactionLoader();
            context.put(CONTEXT_KEY_PAYMENT_TRANSACTIONS, paymentTransactionLoader);
        }
        return paymentTransactionLoader;
    }

    @Override
    public TypedProjection<OrderKeyData> getProjection(ReportBuilder reportBuilder) {
        ProjectionList projectionList = Projections.projectionList();

        // The three group-by columns are added in this order, and transformResult reads them back
        // by index 0, 1 and 2, so both must change together.
        projectionList.add(SESSION_ID_PROPERTY.groupBy());
        projectionList.add(ORDER_ID_PROPERTY.groupBy());
        projectionList.add(ORDER_SUM_PROPERTY.groupBy());

        return new TypedProjection<OrderKeyData>() {
            public void appendTo(ProjectionList list) {
                list.add(projectionList);
            }

            @Override
            public OrderKeyData transformResult(List<Object> resultColumns) {
                return new OrderKeyData((Guid) resultColumns.get(0), (Guid) resultColumns.get(1), (BigDecimal) resultColumns.get(2));
            }
        };
    }

    @Override
    public Comparable<?> processCriteriaResult(ReportBuilder reportBuilder, CriteriaResult criteriaResult) {
        Multimap<Guid, TransactionInfo> paymentTransactions = getOrderTransactionsMap(reportBuilder);

        // Throws if the row carries no value for this strategy's projection.
        OrderKeyData resultData = Objects.requireNonNull(criteriaResult.get(reportBuilder.getProjectionForFieldStrategy(this)));
        Guid orderId = resultData.getOrderId();


        Collection<TransactionInfo> transactions = orderId != null ? paymentTransactions.get(orderId) : null;

        TransactionResultFunction<Comparable> resultFunction = getTransactionResultFunction();

        // A null order id or no transactions gives resultFunction.apply(null), and exactly one
        // transaction gives its own value. Several transactions give, in detailed mode, an
        // OrderPayments map of per-payment values, and otherwise the collapse of all values.
        if (transactions != null && !transactions.isEmpty()) {
            if (transactions.size() <= 1) {
                return resultFunction.apply(transactions.iterator().next());
            }
            if (isDetailed()) {
                OrderPayments result = new OrderPayments(orderId, resultData.getOrderSum());
                for (TransactionInfo transaction : transactions) {
                    result.getPayments().put(transaction, resultFunction.apply(transaction));
                }
                return result;
            }
            // With the values Cash, Card, Cash the default collapse gives "Card, Cash", because
            // the TreeSet sorts and deduplicates the strings before joining.
            return getCollapseFunction().apply(transactions.stream().map(resultFunction::apply).collect(Collectors.toList()));
        } else {
            return resultFunction.apply(null);
        }
    }

    /**
     * Функция свёртки значений нескольких транзакций заказа в одно значение для отображения в колонке
     */
    public Function<Collection<Comparable>, Comparable> getCollapseFunction() {
        // Subclasses may override this to combine values other than as sorted text.
        return DEFAULT_COLLAPSE_FUNCTION;
    }

    @NotNull
    private Multimap<Guid, TransactionInfo> getOrderTransactionsMap(ReportBuilder reportBuilder) {
        OrderPaymentTransactionLoader paymentTransactionLoader = getOrderPaymentTransactionLoader(reportBuilder);

        // Transactions are loaded once per loader, for the orders of all criteria rows together.
        // The first row's call therefore queries for the whole report, and later calls only read
        // the loaded map.
        if (!paymentTransactionLoader.isTransactionsLoaded()) {
            // Keyed by order id in row order; when several rows share an order, the sum from the
            // last such row is kept.
            Map<Guid, BigDecimal> orderIds = new LinkedHashMap<>();
            for (CriteriaResult row : reportBuilder.getCriteriaResults()) {
                OrderKeyData rowMap = Objects.requireNonNull(row.get(reportBuilder.getProjectionForFieldStrategy(this)));
                orderIds.put(rowMap.getOrderId(), rowMap.getOrderSum());
            }
            paymentTransactionLoader.loadTransactionsInfo(orderIds, reportBuilder);
        }
        return paymentTransactionLoader.getTransactionsInfo();
    }

    /**
     * Находит данные контекста по соответствующему ключу
     *
     * @param reportBuilder РП отчёта
     * @return данные контекста стратегии
     */
    private Map getContext(ReportBuilder reportBuilder) {
        return reportBuilder.getContext(CONTEXT_KEY);
    }

    public boolean isDetailed() {
        return detailed;
    }

    /**
     * Must be set before processCriteriaResult runs, since both it and preprocess read this flag.
     */
    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

    public TransactionResultFunction<Comparable> getTransactionResultFunction() {
        return transactionResultFunction;
    }

    /**
     * Runs after processCriteriaResult has filled primaryData. In detailed mode each row whose
     * value is OrderPayments is replaced by one row per non-discount payment, and rows without it
     * are kept as they are.
     */
    @Override
    public void preprocess(ReportBuilder reportBuilder, Collection<Map<FieldStrategy, Comparable>> primaryData) {
        // Пока данные не разбиты, разбиваем строки по транзакциям (строки оплат)
        if (isDetailed() && !isPrimaryDataSplitted(reportBuilder)) {
            // если нужно, перебьём данные на оплаты
            boolean modified = false;
            // собираем новые данные по полям
            Collection<Map<FieldStrategy, Comparable>> modifiedData = new ArrayList<>();

            // связанные детализированные стратегии транзакций оплат
            Iterable<FieldGroupStrategy> splittingOrderPaymentTransactionStrategies = Iterables.filter(reportBuilder.getFieldGroupStrategies(), fieldGroupStrategy ->
                            fieldGroupStrategy instanceof OrderPaymentTransactionStrategy && ((OrderPaymentTransactionStrategy) fieldGroupStrategy).isDetailed());

            for (Map<FieldStrategy, Comparable> dataRow : primaryData) {
                Object rowFieldValue = dataRow.get(this);
                if (rowFieldValue instanceof OrderPayments) { // разбиение тех строк, в которых OrderPayments
                    OrderPayments orderPayments = (OrderPayments) rowFieldValue;
                    BigDecimal incrementalTransactionSum = BigDecimal.ZERO;
                    Map<FieldStrategy, BigDecimal> incremetalSums = new HashMap<>(); // инкрементальные суммы масштабируемых стратегий
                    // Each scaled column starts at a cumulative share of zero; fillIncrementalSums
                    // decides which columns qualify.
                    fillIncrementalSums(incremetalSums, valueScalingStrategyIds, dataRow);

                    int part = 0; // номер строки мультиплицирования
                    for (TransactionInfo payment : orderPayments.getPayments().keySet()) {
                        Map<FieldStrategy, Comparable> newRow = new HashMap<>(dataRow); // новые данные
                        // проставляем значения связанных стратегий для текущей транзакции
                        for (FieldGroupStrategy strategy : splittingOrderPaymentTransactionStrategies) {
                            // Other detailed payment columns take their value for this same
                            // payment from their own OrderPayments map, matched by the transaction
                            // key; a value that is not such a map is copied unchanged.
                            Comparable strategyValue = dataRow.get(strategy);
                            //noinspection ChainOfInstanceofChecks
                            if (strategyValue instanceof OrderPayments) {
                                newRow.put(strategy, ((OrderPayments) dataRow.get(strategy)).getPayments().get(payment));
                            } else {
                                newRow.put(strategy, strategyValue);
                            }
                        }

                        BigDecimal sum = payment.getSum();
                        BigDecimal incrementedTransactionSum = incrementalTransactionSum.add(sum);
                        PaymentType paymentType = payment.getPaymentType();
                        // оплаты безналичным типом, проводимым как скидка, в отдельные строки не выносятся
                        boolean isDiscount = false;
                        if (paymentType instanceof NonCashPaymentType) {
                            isDiscount = ((NonCashPaymentType) paymentType).isProccessAsDiscount();
                        }
                        // A skipped payment adds no row. Because the cumulative sum is only
                        // advanced further down, its sum does not count toward the shares of later
                        // payments either.
                        if (isDiscount) {
                            continue;
                        }

                        Map<FieldStrategy, BigDecimal> incremetedSums = new HashMap<>();
                        for (Map.Entry<FieldStrategy, BigDecimal> scaleEntry : incremetalSums.entrySet()) {
                            FieldStrategy strategy = scaleEntry.getKey();
                            BigDecimal dataValue = getValueByStrategy(strategy, dataRow.get(strategy));

                            // When the order sum is null or zero nothing is scaled: each split row
                            // keeps the value copied from the source row, and the column drops out
                            // of the cumulative map for the next payment.
                            if (!DecimalUtils.isNullOrZero(orderPayments.getOrderSum())) {
                                MathStrategy<BigDecimal> mathStrategy = getMathStrategy(strategy.getColumnType());
                                // Each row gets the difference between rounded cumulative shares,
                                // so rounding never drifts from the total. For example, order sum
                                // 100, payments 30 and 70, and column value 10 give cumulative
                                // shares 10*30/100 = 3 and 10*100/100 = 10, hence rows of 3 and 7.
                                BigDecimal value = mathStrategy.divide(dataValue.multiply(incrementedTransactionSum), orderPayments.getOrderSum());
                                incremetedSums.put(strategy, value);
                                BigDecimal newValue = value.subtract(incremetalSums.get(strategy));
                                newRow.put(strategy, computeValueByStrategy(strategy, newValue, newRow, part));
                            }
                        }

                        incremetalSums = incremetedSums;
                        incrementalTransactionSum = incrementedTransactionSum;
                        modifiedData.add(newRow);
                        // part counts only emitted rows and feeds the composite key in
                        // computeValueByStrategy.
                        part++;
                    }
                    modified = true;
                } else {
                    modifiedData.add(dataRow);
                }
            }
            if (modified) {
                // The caller's collection is rewritten in place, and only when at least one row
                // was split.
                primaryData.clear();
                primaryData.addAll(modifiedData);
            }
        }
        // The base preprocessing runs whether or not rows were split.
        super.preprocess(reportBuilder, primaryData);
    }

    private boolean isPrimaryDataSplitted(ReportBuilder reportBuilder) {
        // A missing entry counts as not split.
        return Boolean.TRUE.equals(getContext(reportBuilder).get(CONTEXT_KEY_ORDER_ITEMS_SPLITTED));
    }

    private MathStrategy<BigDecimal> getMathStrategy(ColumnType columnType) {
        // Picks rounding rules by column type: AMOUNT and PERCENT have their own strategies, and
        // every other type falls back to the money strategy.
        switch (columnType) {
            case AMOUNT:
                return DecimalUtils.MATH_AMOUNT_STRATEGY;
            case PERCENT:
                return PERCENT_MATH_STRATEGY;
            default:
                return DecimalUtils.MATH_MONEY_STRATEGY;
        }
    }

    public Set<String> getValueScalingStrategyIds() {
        return valueScalingStrategyIds;
    }

    public void setValueScalingStrategyIds(Set<String> valueScalingStrategyIds) {
        this.valueScalingStrategyIds = valueScalingStrategyIds;
    }

    public void setTransactionResultFunction(TransactionResultFunction transactionResultFunction) {
        this.transactionResultFunction = transactionResultFunction;
    }


    /**
     * Marks the columns of a row that get proportional scaling by putting them into the map at
     * zero; a null id set marks nothing.
     */
    public static void fillIncrementalSums(@NotNull Map<FieldStrategy, BigDecimal> incremetalSums, @Nullable Set<String> valueScalingStrategyIds, @NotNull Map<FieldStrategy, Comparable> dataRow) {
        if (valueScalingStrategyIds != null) {
            for (Map.Entry<FieldStrategy, Comparable> dataRowEntry : dataRow.entrySet()) {
                String strategyId = dataRowEntry.getKey().getCanonicalId();
                Comparable value = dataRowEntry.getValue();
                // A BigDecimal value qualifies when its strategy id is listed and the value is
                // non-zero. Because && binds tighter than ||, a SeparatedDecimalValue with a
                // non-zero amount qualifies whatever its id.
                if (valueScalingStrategyIds.contains(strategyId)
                        && value instanceof BigDecimal && !(DecimalVectorSpace.DECIMALS.isZero((BigDecimal) value))
                        || value instanceof SeparatedDecimalValue  && !(((SeparatedDecimalValue) value).isAmountZero())) {
                    incremetalSums.put(dataRowEntry.getKey(), BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * For DishAmountIntAggregationStrategy columns, wraps the new amount in a
     * SeparatedDecimalValue whose part key appends the split row number to the old pair's second
     * element: second "7" and part 1 give "7.1". Other columns get the plain BigDecimal.
     */
    public static Comparable<?> computeValueByStrategy(@NotNull FieldStrategy strategy, @NotNull BigDecimal newValue, Map<FieldStrategy, Comparable> row, int part) {
        if (strategy instanceof DishAmountIntAggregationStrategy) {
            SeparatedDecimalValue oldValue = (SeparatedDecimalValue) row.get(strategy);
            String compositePart = String.format("%s.%d", ((ComparablePair) oldValue.getFirstStrict()).getSecond(), part);
            return SeparatedDecimalValue.newPartFrom(oldValue.getIseId(), compositePart, newValue);
        } else {
            return newValue;
        }
    }

    /**
     * Reverse of computeValueByStrategy: reads the amount of a SeparatedDecimalValue, and
     * otherwise casts the value to BigDecimal, so a non-decimal value fails with
     * ClassCastException.
     */
    public static BigDecimal getValueByStrategy(@NotNull FieldStrategy strategy, Comparable value) {
        if (strategy instanceof DishAmountIntAggregationStrategy) {
            SeparatedDecimalValue amount = (SeparatedDecimalValue) value;
            return amount.getSecondStrict();
        } else {
            return (BigDecimal) value;
        }
    }

    /**
     * Ключевые данные заказа: сессия, заказ и его сумма
     */
    protected static class OrderKeyData {
        private Guid sessionId;
        private Guid orderId;
        private BigDecimal orderSum;

        /**
         * Values come from projection indexes 0, 1 and 2 in getProjection.
         */
        public OrderKeyData(Guid sessionId, Guid orderId, BigDecimal orderSum) {
            this.sessionId = sessionId;
            this.orderId = orderId;
            this.orderSum = orderSum;
        }

        public Guid getOrderId() {
            return orderId;
        }

        public Guid getSessionId() {
            return sessionId;
        }

        public BigDecimal getOrderSum() {
            return orderSum;
        }
    }

    /**
     * Данные всех платежей заказа
     */
    protected static final class OrderPayments implements Comparable<OrderPayments> {
        private final Guid orderId;
        private BigDecimal orderSum; // для пропорционального разбивания сумм в разных строках
        /**
         * Per-payment column values keyed by transaction; preprocess uses the same keys to match
         * values across columns.
         */
        private Map<TransactionInfo, Comparable> payments = new ComparableMap();

        public OrderPayments(Guid orderId, BigDecimal orderSum) {
            this.orderId = orderId;
            this.orderSum = orderSum;
        }

        public Map<TransactionInfo, Comparable> getPayments() {
            return payments;
        }

        /**
         * Ordering and equality use only the order id, so two instances for the same order are
         * equal whatever payments they hold.
         */
        @Override
        public int compareTo(@NotNull OrderPayments o) {
            //noinspection UnstableApiUsage
            return Ordering.<Guid>natural().compare(orderId, o.orderId);
        }

        public BigDecimal getOrderSum() {
            return orderSum;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof OrderPayments
                    && orderId.equals(((OrderPayments) obj).orderId);
        }
    }
}
