/*
 * Static helpers for incentive program calculation. They match sold dishes against a program's
 * products, groups or categories, and build per-session, per-order sums of payment transactions,
 * filtered by transaction type and optionally by payment type. They also scale dish sums by the
 * share of each order actually paid by those transactions, and do the percent, fixed-amount and
 * KPI arithmetic. The session-to-order sum map from createPaymentTransactionMap feeds
 * filterOrdersWithPaymentTypes, createOrderSumMapFixed and filterAndCorrectDishSumCofeeHouse, and
 * the dish map from the last can be wrapped with createGetFromMapFunction. The class holds only
 * constants and no mutable state.
 */
package resto.incentive;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.OrderPaymentTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.event.RestoEvent;
import resto.front.User;
import resto.incentive.calculator.IncentiveCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.context.CalculationItemSaleEvent;
import resto.incentive.context.CalculationOrderPaymentEvent;
import resto.incentive.service.IncentiveData;
import resto.incentive.service.IncentiveProgramService;
import resto.incentive.service.LoadedIncentiveData;
import resto.index.IntervalCriteria;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Полезности при работе с премиальными программами.
 */
public final class IncentiveHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Transaction types counted as order payments in createPaymentTransactionMap.
     * PREPAY_CLOSED_RETURN is included so that it can be subtracted there, not added.
     */
    public static final EnumSet<TransactionType> PAYABLE_TRANSACTION_TYPES = EnumSet.of(TransactionType.CASH, TransactionType.CARD, TransactionType.CREDIT, TransactionType.PREPAY_CLOSED, TransactionType.PREPAY_CLOSED_RETURN);
    /**
     * В порядке убывания по сумме позиций меню.
     */
    public static final Ordering<CalculationItemSaleEvent> DISH_REVERSE_SUM_COMPARATOR = Ordering.natural().onResultOf(ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM).reverse();
    /**
     * Final tiebreaker in the dish sort of filterAndCorrectDishSumCofeeHouse, so dishes with equal
     * sum and equal filter status still get a fixed order.
     */
    public static final Ordering<? super CalculationItemSaleEvent> DISH_ID_COMPARATOR = Ordering.natural().onResultOf(CalculationItemSaleEvent.FUNCTION_ID);
    /**
     * Gives the full order sum held by the context, not the sum paid by the selected transactions.
     * It serves as the divisor of the price correction and as the factor for percent programs on
     * orders.
     */
    public static final ItemFunction<CalculationOrderPaymentEvent, BigDecimal> GET_ORDER_PRICE = new ItemFunction<CalculationOrderPaymentEvent, BigDecimal>() {
        @Override
        public BigDecimal apply(CalculationOrderPaymentEvent item, CalculationContext context) {
            return context.getOrderSum(item.getOrderId());
        }
    };
    /**
     * Dish sum after discount; used as the factor when a program calculates by percent.
     */
    public static final ItemFunction<CalculationItemSaleEvent, BigDecimal> GET_DISH_PRICE  = new ItemFunction<CalculationItemSaleEvent, BigDecimal>() {
        @Override
        public BigDecimal apply(CalculationItemSaleEvent item, CalculationContext context) {
            return item.getDishDiscountSum();
        }
    };
    public static final Function<CalculationItemSaleEvent, Date> GET_DISH_TIME = CalculationItemSaleEvent::getPrintTime;
    public static final Function<CalculationOrderPaymentEvent, Date> GET_ORDER_TIME = CalculationOrderPaymentEvent::getCloseTime;

    /**
     * Session event date, as opposed to FUNCTION_SESSION_OPEN_DATE below, which gives the open
     * date.
     */
    public static final Function<CloseSessionEvent, Date> FUNCTION_SESSION_DATE_REVENUE = (Function<CloseSessionEvent, Date>) RestoEvent::getDate;

    public static final Function<CloseSessionEvent, Date> FUNCTION_SESSION_OPEN_DATE = (Function<CloseSessionEvent, Date>) CloseSessionEvent::getOpenDate;

    /**
     * Only static members; no instances.
     */
    private IncentiveHelper() {
    }

    /**
     * Применима ли корректировка с начисленными бонусами. Только для выручки по типу места приготовления
     * с равномерным распределением.
     */
    public static boolean isBonusDistributionApplicable(IncentiveProgram program) {
        // True only when both conditions hold; any other incentive or distribution type gives
        // false.
        return program.getIncentiveType() == IncentiveType.COOKING_PLACE_TYPE_REVENUE && program.getDistributionType() == DistributionType.UNIFORM;
    }

    /**
     * Содержит ли заказ блюда из программы премиальной системы.
     *
     * @param program               программа
     * @param orderPaymentEvent оплата заказа
     *
     * @return содержит ли заказ блюда
     */
    public static boolean containsDish(IncentiveProgram program,
                                       CalculationOrderPaymentEvent orderPaymentEvent,
                                       CalculationContext context) {
        // Stops at the first dish that matches, so an order with no dishes gives false.
        // getMatchingObject throws for search types other than PRODUCT, GROUP and CATEGORY, so
        // this method does too.
        Collection<CalculationItemSaleEvent> orderDishList = context.getOrderDishes(orderPaymentEvent);
        for (CalculationItemSaleEvent itemSaleEvent : orderDishList) {
            if (getMatchingObject(program, itemSaleEvent) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the payment transactions of the given sessions and keeps only payable types, and also
     * only the program's payment types when it filters by them. It then sums the rest per order
     * within each session. It must run inside a data access scope, which the public overload
     * provides. Collections2.filter returns lazy views, so the predicates are evaluated when the
     * views are indexed below.
     */
    private static Map<Guid, Map<Guid, BigDecimal>> createPaymentTransactionMap(@NotNull Collection<Guid> sessionIds, @NotNull IncentiveProgram program) {
        TransactionsDao loadedTransactions = RestoServiceLocator.get(TransactionsDao.class);
        Collection<OrderPaymentTransaction> transactions = loadedTransactions.getBySessionIds(OrderPaymentTransaction.class, sessionIds);
        Collection<OrderPaymentTransaction> paymentTransactions = Collections2.filter(transactions,
                Predicates.compose(
                        Predicates.in(PAYABLE_TRANSACTION_TYPES),
                        AccountingTransaction.FUNCTION_TYPE));
        Collection<OrderPaymentTransaction> result;
        if (program.isFilteringByPaymentTypes()) {
            result = Collections2.filter(paymentTransactions,
                    Predicates.compose(
                            Predicates.in(program.getPaymentTypes()),
                            OrderPaymentTransaction.FUNCTION_PAYMENT_TYPE)
            );
        } else {
            result = paymentTransactions;
        }
        //суммируем транзакции в разрезе ордеров и по сессиям.
        Map<Guid, Map<Guid, BigDecimal>> orderSumsBySession = new HashMap<>();
        // Grouping by session and then by order means sessions and orders without a qualifying
        // transaction never get a key. Callers treat a missing key as no payment.
        Multimap<Guid, OrderPaymentTransaction> sessionIndex = Multimaps.index(result, AccountingTransaction.FUNCTION_SESSION_ID);
        for (Map.Entry<Guid, Collection<OrderPaymentTransaction>> entry : sessionIndex.asMap().entrySet()) {
            Guid sessionId = entry.getKey();
            final Collection<OrderPaymentTransaction> sessionTransactions = entry.getValue();

            BigDecimal sessionTotal = BigDecimal.ZERO;
            Multimap<Guid, OrderPaymentTransaction> orderIndex = Multimaps.index(sessionTransactions, OrderPaymentTransaction.FUNCTION_ORDER_ID);
            for (Map.Entry<Guid, Collection<OrderPaymentTransaction>> orderEntry : orderIndex.asMap().entrySet()) {
                Guid orderId = orderEntry.getKey();
                final Collection<OrderPaymentTransaction> orderTransactions = orderEntry.getValue();
                BigDecimal orderSum = BigDecimal.ZERO;
                for (OrderPaymentTransaction transaction : orderTransactions) {
                    // Returns are subtracted. For example, CASH 500 plus PREPAY_CLOSED_RETURN 200
                    // gives 300. An order sum can therefore be zero or negative.
                    orderSum = transaction.getType() == TransactionType.PREPAY_CLOSED_RETURN
                            ? orderSum.subtract(transaction.getSum())
                            : orderSum.add(transaction.getSum());
                }
                // The inner map is created only when the first order of a session is stored.
                Map<Guid, BigDecimal> sessionMap = orderSumsBySession.get(sessionId);
                if (sessionMap == null) {
                    sessionMap = new HashMap<>();
                    orderSumsBySession.put(sessionId, sessionMap);
                }

                // Order ids are unique within the grouped session, so this put never overwrites an
                // earlier sum.
                sessionMap.put(orderId, orderSum);

                sessionTotal = sessionTotal.add(orderSum);
            }
        }

        return orderSumsBySession;
    }

    /**
     * Создаем мапу заказов с суммами оплаты доступными с помощью переданных типов платежа в разрезе сессий (в том числе частичные платежи)
     */
    public static Map<Guid, Map<Guid, BigDecimal>> createPaymentTransactionMap(CalculationContext context,
                                                                               boolean loadDataFromDb,
                                                                               @NotNull IncentiveProgram program) {
        // Only sessions collected by the context are queried, so orders from other sessions will
        // find no sums.
        Collection<Guid> sessionIds = context.collectSessions().stream().map(CloseSessionEvent::getSessionId).collect(Collectors.toList());
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Если начало периода расчета не входит в период EntityManager, данные загружаем из БД
        boolean forceLoadDataFromDb = false;
        IntervalCriteria<Date> calculationPeriod = context.getPeriodWithTime();
        // Forces a database load when the period start is outside what the EntityManager holds. A
        // context without a period never forces it.
        if (calculationPeriod != null && !em.isInPeriod(calculationPeriod.getFrom())) {
            forceLoadDataFromDb = true;
        }

        final Map<Guid, Map<Guid, BigDecimal>> transactionMap;
        if (loadDataFromDb || forceLoadDataFromDb) {
            // загрузка из БД через сессию Hibernate
            transactionMap = HibernateSession.exec(() -> createPaymentTransactionMap(sessionIds, program));
        } else {
            transactionMap = em.callTransacted(() -> createPaymentTransactionMap(sessionIds, program));
        }

        return transactionMap;
    }

    /**
     * Возвращает функцию получения количества позиции.
     * <p>Если класс {@link CalculationItemSaleEvent}, то возвращаем функцию, возвращающую {@link CalculationItemSaleEvent#getDishAmount}, иначе для других классов возвращается единица.
     *
     * @param itemClass класс позиции: {@link CalculationItemSaleEvent} или {@link CalculationOrderPaymentEvent}.
     *
     * @return функция, принимающая позицию
     */
    public static <T> ItemFunction<T, BigDecimal> createQuantityFunction(Class<T> itemClass) {
        // Compares exact classes, so a subclass of CalculationItemSaleEvent gets the constant one.
        // The cast holds because in this branch T is exactly CalculationItemSaleEvent.
        if (CalculationItemSaleEvent.class.equals(itemClass)) {
            return (ItemFunction<T, BigDecimal>) new ItemFunction<CalculationItemSaleEvent, BigDecimal>() {
                @Override
                public BigDecimal apply(CalculationItemSaleEvent item, CalculationContext context) {
                    return item.getDishAmount();
                }
            };
        } else {
            // для остальных позиций количество равно единице
            return new ItemFunction<T, BigDecimal>() {
                @Override
                public BigDecimal apply(T item, CalculationContext context) {
                    return BigDecimal.ONE;
                }
            };
        }
    }

    /**
     * Продукт из списка, совпадающий с проданным блюдом.
     *
     * @param event      событие, содержащее оцениваемую позицию
     * @param products   продукты, по которым идет поиск
     *
     * @return продукт или null если его нет
     */
    @Nullable
    public static ProductTreeEntity getMatchingProduct(CalculationItemSaleEvent event, Collection<Product> products) {
        // Matches by id only and returns the first hit, or null when no product has the dish's id.
        final Guid productId = event.getDishInfo().getId();
        return products.stream().filter(p -> p.getId().equals(productId)).findFirst().orElse(null);
    }

    /**
     * Ближайшая родительская группа проданного блюда из списка групп.
     *
     * @param event         событие, содержащее оцениваемую позицию
     * @param productGroups группы, по которым идет поиск
     *
     * @return группа или null если ее нет
     */
    @Nullable
    public static ProductTreeEntity getMatchingGroup(CalculationItemSaleEvent event,
                                               Set<ProductGroup> productGroups) {
        final ProductGroup parent;
        final Product product = event.getDishInfo();
        parent = product.getParent();
        // Walks up from the direct parent, so the dish's own product is never checked and the
        // nearest listed ancestor wins. With groups A > B > dish and both listed, B is returned. A
        // dish without a parent gives null.
        for (ProductGroup productGroup = parent; productGroup != null; productGroup = productGroup.getParent()) {
            if (productGroups.contains(productGroup)) {
                return productGroup;
            }
        }
        return null;
    }

    @Nullable
    public static Object getMatchingObject(IncentiveProgram program, CalculationItemSaleEvent event) {
        // Dispatches on the program's search type. The raw casts require the elements to be
        // Products, ProductGroups in a Set, or ProductCategories, matching the branch. Any other
        // type throws RestoException.
        SearchInfo searchInfo = program.getSearchInfo();

        switch (searchInfo.getSearchType()) {
            case PRODUCT:
                return getMatchingProduct(event, (Collection) searchInfo.getElements());
            case GROUP:
                return IncentiveHelper.getMatchingGroup(event, (Set) searchInfo.getElements());
            case CATEGORY:
                return getMatchingCategory(event, (Collection) searchInfo.getElements());
            default:
                throw RestoException.format("Wrong search type for this method %s", searchInfo.getSearchType());
        }
    }

    @Nullable
    public static ProductCategory getMatchingCategory(CalculationItemSaleEvent event, Collection<ProductCategory> categories) {
        // A dish without a category never matches. Otherwise categories are compared by id, not by
        // equals.
        final ProductCategory category = event.getDishInfo().getCategory();
        if (category == null) {
            return null;
        }
        return categories.stream().filter(c -> c.getId().equals(category.getId())).findFirst().orElse(null);
    }

    /**
     * Only PERCENT moves the point two places left, so 10 percent of a sum of 250 gives 0.10 × 250
     * = 25. Any other type multiplies directly, so 5 per item for 3 items gives 15. Rounding
     * follows MATH_MONEY_STRATEGY.
     */
    public static BigDecimal getResultSum(BigDecimal fixedOrPercent, BigDecimal itemSumOrCount, CalculationType calculationType) {
        BigDecimal value = fixedOrPercent;
        if (CalculationType.PERCENT == calculationType) {
            value = fixedOrPercent.movePointLeft(2);
        }
        return DecimalUtils.MATH_MONEY_STRATEGY.multiply(value, itemSumOrCount);
    }

    /**
     * FIXED returns the amount and ignores cost. Every other type is treated as percent, unlike
     * getResultSum, which checks for PERCENT. For example, 15 with a cost of 200 gives 0.15 × 200
     * = 30.
     */
    public static BigDecimal getSumOrPercent(CalculationType calculationType,
                                             BigDecimal fixedOrPercent,
                                             BigDecimal cost) {
        if (calculationType == CalculationType.FIXED) {
            return fixedOrPercent;
        }
        return DecimalUtils.MATH_MONEY_STRATEGY.multiply(fixedOrPercent.movePointLeft(2), cost);
    }

    public static IncentivePayment findOrCreatePayment(@NotNull BigDecimal sum, IncentiveProgram program, User employee, @Nullable BigDecimal revenueLevel, @NotNull CloseSessionEvent sessionEvent) {

        // The single session is wrapped so that it can use findPayments, which takes a collection
        // of session ids.
        final Collection<CloseSessionEvent> sessionEvents = Collections.singleton(sessionEvent);

        LoadedIncentiveData loadedIncentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);
        Collection<IncentivePayment> payments = loadedIncentiveData.findPayments(Collections2.transform(sessionEvents, CloseSessionEvent::getSessionId), program, employee.getId());

        // An existing payment is updated in place with the new sum and revenue level. Otherwise a
        // new one is created and returned without being stored here. getOnlyElement throws if more
        // than one payment is found.
        if (!payments.isEmpty()) {
            final IncentivePayment payment = Iterables.getOnlyElement(payments);
            payment.setRevenueLevel(revenueLevel);
            payment.setSum(sum);
            return payment;
        }
        return new IncentivePayment(employee, sessionEvent, program, sum, revenueLevel);
    }

    /**
     * Выполняет фильтрацию списка значений с помощью фильтров.
     *
     * @param context контекст вычисления премии
     * @param items   список значений
     * @param filters список фильтров
     * @param program премиальная программа
     * @param employee сотрудник
     * @return отфильтрованный список
     */
    public static <K> Collection<K> filterItems(CalculationContext context, Collection<K> items,
                                                Collection<IncentiveItemFilter<K>> filters,
                                                IncentiveProgram program, User employee) {

        // Copies into a LinkedList so that filters, which change the collection in place, never
        // touch the caller's items. Filters run in order, and each sees what the previous one
        // left.
        Collection<K> filteringItems = new LinkedList<>(items);
        for (IncentiveItemFilter<K> filter : filters) {
            filter.filter(filteringItems, program, context, employee);
        }
        return filteringItems;
    }

    /**
     * Фильтруем и меняем сумму блюд в заказах с учетом оплаты по документу, формирует мапу блюд и скорректированных сумм
     */
    public static Map<CalculationItemSaleEvent, BigDecimal> filterAndCorrectDishSumCofeeHouse(CalculationContext context,
                                                                                              Multimap<CalculationOrderPaymentEvent, CalculationItemSaleEvent> filteredOrderDishMap,
                                                                                              Map<Guid, Map<Guid, BigDecimal>> transactionSumMap,
                                                                                              SearchType searchType) {
        // For each order, the price correction is its paid transaction sum divided by its full
        // order sum. Orders with a zero order sum, no session entry, or a missing or zero payment
        // are skipped, so their dishes are absent from the result.
        Map<CalculationItemSaleEvent, BigDecimal> dishCorrectedSums = new HashMap<>();
        for (Map.Entry<CalculationOrderPaymentEvent, Collection<CalculationItemSaleEvent>> entry : filteredOrderDishMap.asMap().entrySet()) {
            final CalculationOrderPaymentEvent payment = entry.getKey();
            // коллекция отфильтрованных блюд заказа
            final Collection<CalculationItemSaleEvent> dishes = entry.getValue();
            // берем полную сумму ордера
            final BigDecimal orderSum = GET_ORDER_PRICE.apply(payment, context);
            // если сумма ордера нулевая идем дальше
            if (DecimalUtils.isZero(orderSum)) continue;
            final Guid sessionId = payment.getSessionId();
            // мапа сумм заказов в сессии
            final Map<Guid, BigDecimal> sessionSumMap = transactionSumMap.get(sessionId);
            if (sessionSumMap == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("No payments found for session %s", sessionId));
                }
                continue;
            }

            BigDecimal transactionSum = sessionSumMap.get(payment.getOrderId());

            // сумма платежей по заказу отсутствует или нулевая, игнорируем этот ордер.
            if (DecimalUtils.isNullOrZero(transactionSum)) {
                continue;
            }

            // For example, an order of 1000 of which 600 was paid by the selected types gives a
            // correction of 0.6.
            final BigDecimal priceCorrection = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(transactionSum, orderSum);

            // For ALL_MENU every filtered dish is simply scaled by the correction, with no cap.
            if (searchType == SearchType.ALL_MENU) {
                for (CalculationItemSaleEvent dish : dishes) {
                    final BigDecimal correctedDishSum = getCorrectedSum(priceCorrection, ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM.apply(dish));
                    dishCorrectedSums.put(dish, correctedDishSum);
                }
                continue;
            }

            final Set<CalculationItemSaleEvent> filteredDishes = new HashSet<>(dishes);
            // All dishes of the order are walked, not only the filtered ones, because unfiltered
            // dishes also use up the allowed sum.
            final List<CalculationItemSaleEvent> allDishes = new ArrayList<>(context.getOrderDishes(payment));

            // сортируем блюда по убыванию суммы, при равной сумме в начале отфильтрованные
            final Comparator<CalculationItemSaleEvent> dishPriorityComparator = (o1, o2) -> -1 * Boolean.compare(filteredDishes.contains(o1), filteredDishes.contains(o2));

            Collections.sort(allDishes, Ordering.natural().onResultOf(ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM)
                            .reverse()
                            .compound(dishPriorityComparator)
                            .compound(DISH_ID_COMPARATOR)
            );

            // На сумму платежа применяем поправку
            BigDecimal sumAllowed = getCorrectedSum(priceCorrection, transactionSum);

            for (CalculationItemSaleEvent dish : allDishes) {
                // Throws NullPointerException if a dish has no discount sum.
                final BigDecimal dishSum = Objects.requireNonNull(ItemSaleEvent.FUNCTION_DISH_DISCOUNT_SUM.apply(dish));
                // Когда допустимая сумма исчерпана, пропускаем блюда ненулевой стоимости
                if (sumAllowed.signum() <= 0 && !DecimalUtils.isZero(dishSum)) {
                    continue;
                }
                final BigDecimal correctedDishSum = getCorrectedSum(priceCorrection, dishSum);
                if (filteredDishes.contains(dish)) {
                    // Continuing the example with two 500 dishes, filtered first: the filtered one
                    // gets min(300, 360) = 300 and the cap drops to 60.
                    dishCorrectedSums.put(dish, Ordering.natural().min(correctedDishSum, sumAllowed));
                }
                // Unfiltered dishes are not stored but still use up the cap. In the example, the
                // unfiltered dish takes the cap from 60 to -240.
                sumAllowed = sumAllowed.subtract(correctedDishSum);
            }
        }
        return dishCorrectedSums;
    }

    /**
     * Оставляем только ордера, которые имеют в мапе транзакции. Остальные удаляются.
     * @param transactionMap мапа с ключом сессии и вложенной мапой с ключом заказа: сумма оплаты.
     * @param orderIterator заказы
     */
    public static void filterOrdersWithPaymentTypes(Map<Guid, Map<Guid, BigDecimal>> transactionMap,
                                              Iterator<CalculationOrderPaymentEvent> orderIterator) {
        // Removes through the iterator, so the caller's collection is changed in place. An order
        // is kept whenever its session and order keys exist, even with a zero or negative sum.
        while (orderIterator.hasNext()) {
            CalculationOrderPaymentEvent item = orderIterator.next();
            Map<Guid, BigDecimal> sessionMap = transactionMap.get(item.getSessionId());
            if (sessionMap == null || sessionMap.get(item.getOrderId()) == null) {
                orderIterator.remove();
            }
        }
    }

    /**
     * Формирует мапу заказов и соответствующих им сумм оплаты
     */
    public static Map<CalculationOrderPaymentEvent, BigDecimal> createOrderSumMapFixed(Map<Guid, Map<Guid, BigDecimal>> transactionSumMap,
                                                                                       Collection<CalculationOrderPaymentEvent> orders) {
        // Orders without a session or order entry are left out of the result, with a debug log,
        // rather than removed from the input. The value stored is the sum paid by the selected
        // types, not the full order sum.
        final Iterator<CalculationOrderPaymentEvent> iterator = orders.iterator();
        Map<CalculationOrderPaymentEvent, BigDecimal> result = new HashMap<>();
        while (iterator.hasNext()) {
            final CalculationOrderPaymentEvent payment = iterator.next();
            final Guid sessionId = payment.getSessionId();
            final Map<Guid, BigDecimal> sessionMap = transactionSumMap.get(sessionId);
            if (sessionMap == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("No payments found for session=%s", sessionId));
                }
                continue;
            }

            final Guid orderId = payment.getOrderId();
            final BigDecimal allowedPaymentTypeSum = sessionMap.get(orderId);

            if (allowedPaymentTypeSum == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("No payments found for order=%s", orderId));
                }
                continue;
            }
            result.put(payment, allowedPaymentTypeSum);
        }
        return result;
    }

    private static BigDecimal getCorrectedSum(BigDecimal priceCorrection, BigDecimal dishSum) {
        // Scales a sum by the correction with money rounding.
        return DecimalUtils.MATH_MONEY_STRATEGY.multiply(dishSum, priceCorrection);
    }

    public static ItemFunction<CalculationItemSaleEvent, BigDecimal> resolveDishFactorFunction(IncentiveProgram program) {
        // FIXED programs multiply by dish amount and other programs by dish sum, matching what
        // getResultSum expects as its second argument.
        return program.getCalculationType() == CalculationType.FIXED
                ? IncentiveHelper.createQuantityFunction(CalculationItemSaleEvent.class)
                : IncentiveHelper.GET_DISH_PRICE;
    }

    public static ItemFunction<CalculationOrderPaymentEvent, BigDecimal> resolveOrderFactorFunction(IncentiveProgram program) {
        // For orders, FIXED gives a constant one per order and other types give the full order sum
        // from the context.
        return program.getCalculationType() == CalculationType.FIXED
                ? IncentiveHelper.createQuantityFunction(CalculationOrderPaymentEvent.class)
                : IncentiveHelper.GET_ORDER_PRICE;
    }

    /**
     * Продалось ли блюдо программы (блюдо этого типа).
     *
     * @param item событие продажи
     *
     * @return <tt>true</tt> -- блюдо данной программы.
     */
    public static boolean dishTypeMatched(IncentiveProgram program, CalculationItemSaleEvent item) {
        // Uses the same search-type dispatch, so it throws for search types other than PRODUCT,
        // GROUP and CATEGORY.
        return !Objects.isNull(getMatchingObject(program, item));
    }

    /**
     * Поиск зависимых программ (всех уровней вложенности по основной программе) для корневой.
     *
     * @param root основная программа премиальной системы
     */
    public static Set<IncentiveProgram> findDependentPrograms(IncentiveProgram root) {
        // Walks main-program links among calculable programs level by level from the root. For
        // example, with A under R and B under A, the result for R is {A, B}.
        IncentiveProgramService service = RestoServiceLocator.get(IncentiveProgramService.class);
        final Collection<IncentiveProgram> programs = service.findCalculablePrograms();

        // Programs without a main program are dropped first, since Multimaps.index does not accept
        // null keys.
        final Multimap<IncentiveProgram, IncentiveProgram> rootChildrenMultimap =  Multimaps.index(
                programs.stream().filter(p -> p.getMainProgram() != null).collect(Collectors.toList()),
        IncentiveProgram::getMainProgram);
        // Все дочерние программы
        Set<IncentiveProgram> result = new HashSet<>(rootChildrenMultimap.get(root));
        // Новые подпрограммы
        Set<IncentiveProgram> current = new HashSet<>(rootChildrenMultimap.get(root));


        while (!current.isEmpty()) {
            Set<IncentiveProgram> next = new HashSet<>();
            for (IncentiveProgram program : current) {
                Collection<IncentiveProgram> dependentPrograms = rootChildrenMultimap.get(program);
                next.addAll(dependentPrograms);
            }
            // Drops programs already collected, so each program is expanded once and a cycle in
            // main-program links still ends the loop.
            next.removeAll(result);

            result.addAll(next);
            current = next;
        }
        return result;
    }

    public static BigDecimal calculateRevenuePerHourKpi(BigDecimal revenue, BigDecimal workedMinutes) {
        // Zero worked minutes gives zero instead of dividing by zero.
        if (DecimalUtils.isZero(workedMinutes)) {
            return BigDecimal.ZERO;
        }
        // Minutes are cut to a whole number and turned into hours. For example, revenue 3000 over
        // 90 minutes gives 3000 / 1.5 = 2000 per hour.
        BigDecimal revenuePerHour = DecimalUtils.MATH_MONEY_STRATEGY.divide(
                revenue,
                DecimalUtils.MATH_MONEY_STRATEGY.divide(
                        // переводим минуты в часы
                        BigDecimal.valueOf(workedMinutes.longValue()), BigDecimal.valueOf(60))
        );
        return revenuePerHour;
    }

    public static BigDecimal calculateRevenuePercentKpi(BigDecimal revenue, BigDecimal revenueUnfiltered) {
        // Zero unfiltered revenue gives zero. Otherwise 250 of 1000 gives 100 × 0.25 = 25.
        if (DecimalUtils.isZero(revenueUnfiltered)) {
            return BigDecimal.ZERO;
        }
        return DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(BigDecimal.valueOf(100), DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(
                revenue, revenueUnfiltered));
    }

    public static boolean checkAvailability(IncentiveCalculator calculator, CalculationContext context, IncentiveProgram program) {
        // Without sessions the program is unavailable. Otherwise only the date of the first
        // session returned is checked against the availability period.
        final Collection<CloseSessionEvent> sessionEvents = context.collectSessions();
        final Iterator<CloseSessionEvent> iterator = sessionEvents.iterator();
        if (!iterator.hasNext()) {
            return false;
        }
        // проверяем по дате любой из сессий
        CloseSessionEvent anySession = iterator.next();
        Date sessionDate = anySession.getDate();
        // Monthly revenue programs check a period rounded to whole months. Others fail outside the
        // period unless the calculator only updates revenue. In every case the context's
        // department must be one of the program's departments.
        if (program.isRevenueMonthly()) {
            // для ежемесячной выручки период доступности округляется до месяца
            if (!IntervalCriteria.contains(program.getAvailabilityPeriodRoundMonth(), sessionDate)) {
                return false;
            }
        } else {
            boolean containsDate = IntervalCriteria.contains(program.getAvailabilityPeriod(), sessionDate);

            // при обновлении только выручки дата сессии может быть вне периода доступности
            if (!calculator.isUpdateRevenueOnly() && !containsDate) {
                return false;
            }
        }
        return program.getDepartments().contains(context.getDepartment());
    }

    /**
     * The returned function reads the given map at call time, so later changes are visible. Items
     * without an entry give null.
     */
    public static <T> ItemFunction<T, BigDecimal> createGetFromMapFunction(final Map<T, BigDecimal> dishCorrectedSums) {
        return new ItemFunction<T, BigDecimal>() {
            @Override
            public BigDecimal apply(T item, CalculationContext context) {
                return dishCorrectedSums.get(item);
            }
        };
    }

    /**
     * A null incentiveData gives an empty list. Each context is calculated for the employee, null
     * results are dropped, and the rest are sorted by payment date.
     */
    public static Collection<IncentivePayment> collectInformationalProgramPayments(IncentiveData incentiveData, User employee) {
        List<IncentivePayment> payments = new ArrayList<>();
        // расчет премии
        if (incentiveData != null) {
            IncentiveCalculator calculator = incentiveData.getCalculator();
            for (CalculationContext context : incentiveData.getContexts()) {
                IncentivePayment bonusPayment = calculator.doCalculation(context, employee);
                if (bonusPayment != null) {
                    payments.add(bonusPayment);
                }
            }
            Collections.sort(payments, IncentivePayment.PAYMENT_DATE_COMPARATOR);
        }
        return payments;
    }
}
