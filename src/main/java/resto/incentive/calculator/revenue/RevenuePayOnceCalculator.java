/*
 * Calculates revenue-based incentive payments for one employee in a single pass, using one of four
 * KPI strategies chosen from the program's revenue calculation type and KPI type. The public
 * doCalculation filters the context items through the settings, and resolveKpiProcessor then picks
 * a processor lambda. Each processor sums revenue or paid order totals per session, writes them to
 * SessionRevenueEntry rows for the employee, deletes stale rows, and looks up the highest
 * compensation threshold not above the KPI. Bonuses come from calculateBonusSum, which may divide
 * the amount by a participant count. That count is either the program's employee set or a
 * BonusParticipantsCounter snapshot at the sale that reached a level. Entries are written before
 * the needCalculateCompensation check, so they are refreshed even when no payment results.
 */
package resto.incentive.calculator.revenue;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.MapUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.IncentiveCalculation;
import resto.back.employees.IncentivePayment;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.IncentiveBase;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.incentive.CalculationType;
import resto.incentive.IncentiveFilters;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveItemFilter;
import resto.incentive.IncentiveParticipationFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.ItemFunction;
import resto.incentive.RevenueKpiType;
import resto.incentive.SessionRevenueEntry;
import resto.incentive.context.CalculationContext;
import resto.incentive.service.LoadedIncentiveData;
import resto.incentive.settings.payment.AbstractRevenuePaymentTypeSettings;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.exceptions.EnumNotImplementedException;

/**
 * Версия калькулятора бонусов по выручке, адаптированная для разового вычисления и выплаты бонусов.
 */
public class RevenuePayOnceCalculator<T extends IncentiveBase, K extends AbstractRevenuePaymentTypeSettings<T>>
    extends AbstractRevenueCalculator<T, K> {

    /**
     * Only passes the program and settings up. All state used later is read from these two objects
     * on each call.
     */
    public RevenuePayOnceCalculator(IncentiveProgram program, K settings) {
        super(program, settings);
    }

    @Override
    public IncentivePayment doCalculation(CalculationContext context, User employee) {
        // Applies every filter from the settings, including the employee filters. The
        // revenue-specific filters are applied later, inside the processors.
        Collection<T> itemsFromContext = settings.getItemsFromContext(context);
        Collection<T> filteredItems = IncentiveHelper.filterItems(context, itemsFromContext, settings.getFilters(), program, employee);

        // The settings' cost function turns each item into its revenue amount for the chosen
        // processor.
        return doCalculation(context, employee, settings.getCostFunction(), filteredItems);
    }

    @Nullable
    protected IncentivePayment doCalculation(CalculationContext context, User employee, ItemFunction<T, BigDecimal> costFunction, Collection<T> items) {

        // The processor is resolved on every call, so a change to the program's calculation type
        // or KPI type takes effect on the next calculation.
        final RevenueKpiProcessor<T> kpiProcessor = resolveKpiProcessor();

        return kpiProcessor.calculatePayOnce(context, employee, costFunction, items);
    }

    /**
     * Folds per-order paid sums into per-session totals by adding every order that shares a
     * session id. For example, (S, A) -> 500 and (S, B) -> 300 give S -> 800. Null sums are
     * skipped, and an empty input gives an empty map.
     */
    private Map<Guid, BigDecimal> createSessionPaidTotalMap(CalculationContext context, Map<Pair<Guid, Guid>, BigDecimal> orderPaymentMap) {
        Map<Guid, BigDecimal> sessionPaidTotalMap = new HashMap<>();
        for (Map.Entry<Pair<Guid, Guid>, BigDecimal> entry : orderPaymentMap.entrySet()) {
            final Pair<Guid, Guid> key = entry.getKey();
            final Guid sessionId = key.getFirst();
            final BigDecimal orderSum = entry.getValue();
            // Null order sums contribute nothing; the session then keeps whatever total it has
            // from its other orders.
            if (orderSum == null) {
                continue;
            }
            BigDecimal sessionSum = sessionPaidTotalMap.get(sessionId);
            if (sessionSum == null) {
                sessionSum = BigDecimal.ZERO;
            }
            sessionSum = sessionSum.add(orderSum);
            sessionPaidTotalMap.put(sessionId,sessionSum);
        }
        
        return sessionPaidTotalMap;
    }

    /**
     * Builds one paid sum per (session, order) pair from the employee's items. Several items
     * usually belong to the same order, so each order must be counted once, not once per item. For
     * example, three items of order A in session S with paid sum 500 yield a single entry (S, A)
     * -> 500.
     */
    private Map<Pair<Guid, Guid>, BigDecimal> createOrderPaymentMap(Map<Guid, Map<Guid, BigDecimal>> paymentTransactionsMap, Collection<T> employeeItemsUnfiltered) {
        Map<Pair<Guid, Guid>, BigDecimal> orderPaymentMap = new HashMap<>();
        for (T item : employeeItemsUnfiltered) {
            final Guid sessionId = item.getSessionId();
            final Guid orderId = item.getOrderId();
            final Pair<Guid, Guid> key = Pair.create(sessionId, orderId);
            // This check stops a second item of an order already taken from counting that order's
            // payment again.
            if (orderPaymentMap.containsKey(key)) {
                continue;
            }
            // Orders whose session or order id has no entry in the payment data are left out and
            // add nothing to any total.
            Map<Guid, BigDecimal> sessionMap = paymentTransactionsMap.get(sessionId);
            if (sessionMap == null) {
                continue;
            }
            BigDecimal orderSum = sessionMap.get(orderId);
            if (orderSum == null) {
                continue;
            }
            orderPaymentMap.put(key, orderSum);
        }
        return orderPaymentMap;
    }

    /**
     * Adds the cost function result of every item. An empty collection gives zero.
     */
    private BigDecimal sumRevenue(CalculationContext context, ItemFunction<T, BigDecimal> costFunction, Collection<T> revenueItems) {
        BigDecimal sessionRevenue = BigDecimal.ZERO;
        for (T revenueItem : revenueItems) {
            sessionRevenue = sessionRevenue.add(costFunction.apply(revenueItem, context));
        }
        return sessionRevenue;
    }

    /**
     * Gets or creates the entry keyed by program, session and employee, and overwrites all three
     * values. A null argument therefore clears the stored value. The returned object is what
     * callers remove from their list of stale entries.
     */
    private SessionRevenueEntry saveCalculationParameters(User employee, CloseSessionEvent lastSession, @Nullable BigDecimal revenue,
        @Nullable BigDecimal revenueUnfiltered, @Nullable Long workedMinutes) {
        final SessionRevenueEntry revenueEntry = RestoServiceLocator.get(IncentiveCalculation.class).getOrCreateRevenueEntry(program, lastSession, employee);
        revenueEntry.setRevenue(revenue);
        revenueEntry.setRevenueUnfiltered(revenueUnfiltered);
        // Worked minutes are stored as a BigDecimal. Null stays null, so processors that do not
        // measure time leave the field empty.
        revenueEntry.setWorkedMinutes(workedMinutes != null ? BigDecimal.valueOf(workedMinutes) : null);
        return revenueEntry;
    }

    /**
     * Deletes every stored revenue entry of this program and employee for the given sessions. It
     * is used when no session has any revenue left to record.
     */
    private void clearCalculationParameters(User employee, Collection<CloseSessionEvent> sessionEvents) {
        Collection<SessionRevenueEntry> revenueEntries = RestoServiceLocator.get(LoadedIncentiveData.class).getRevenueEntries(sessionEvents, program, employee);
        RestoServiceLocator.get(EntityManager.class).deleteAll(revenueEntries);
    }

    private Collection<SessionRevenueEntry> findRevenueEntries(User employee, Collection<CloseSessionEvent> sessionEvents) {
        return RestoServiceLocator.get(LoadedIncentiveData.class).getRevenueEntries(sessionEvents, program, employee);
    }

    /**
     * Sums the employee's worked minutes between the dates. With no worked intervals it returns 0.
     * When the department has a time correction interval for the employee's main role, only the
     * parts of each worked interval inside the allowed daily windows count.
     */
    private long getWorkedMinutes(User employee, DepartmentEntity department, Date fromDate, Date toDate) {
        final Collection<DateInterval> workedIntervals = RestoServiceLocator.get(PayrollCalculation.class).collectWorkedIntervals(employee, department, fromDate, toDate);
        if (workedIntervals.isEmpty()) {
            return 0;
        }
        
        // The cast requires the department passed in to be a Department instance; any other
        // DepartmentEntity would fail here.
        final Department departmentReal = (Department) department;
        final Map<Role, DateInterval> timeCorrectionMap = departmentReal.getTimeCorrectionMap();

        TreeMap<Date, DateInterval> allowedIntervalMap = null;
        if (isTimeCorrectionUsed(employee, timeCorrectionMap)) {
            // The allowed windows are built to cover the whole span of all worked intervals. They
            // are then indexed by start date so each worked interval can find its neighbours with
            // floorKey and ceilingKey.
            final List<DateInterval> allowedIntervals = getAllowedIntervals(employee, workedIntervals, Objects.requireNonNull(timeCorrectionMap));
            allowedIntervalMap = new TreeMap<>();
            for (DateInterval interval : allowedIntervals) {
                allowedIntervalMap.put(interval.getDateFrom(), interval);
            }
        }

        long minutes = 0;
        for (DateInterval workedInterval : workedIntervals) {
            long minutesCurr = 0;
            if (allowedIntervalMap != null) {
                // Takes the allowed windows from the one starting at or before the shift start up
                // to the one starting at or after the shift end, so every window that can overlap
                // the shift is tested. For example, a shift from 19:00 to 23:00 with an allowed
                // window of 20:00 to 08:00 counts only the 20:00 to 23:00 part.
                final NavigableMap<Date, DateInterval> affectedIntervals = allowedIntervalMap.subMap(allowedIntervalMap.floorKey(workedInterval.getDateFrom()), true, allowedIntervalMap.ceilingKey(workedInterval.getDateTo()), true);
                for (DateInterval goodInterval : affectedIntervals.values()) {
                    DateInterval intersection = goodInterval.intersect(workedInterval);
                    if (intersection != null) {
                        // Windows that do not touch the shift give a null intersection and add
                        // nothing.
                        minutesCurr += intersection.getLengthMinutesForLocalTimes();
                    }
                }
            } else {
                // Without time correction, the whole length of each worked interval counts.
                minutesCurr += workedInterval.getLengthMinutesForLocalTimes();
            }
            minutes += minutesCurr;
        }

        return minutes;
    }

    /**
     * Builds the daily windows that lie outside the role's correction interval, from the
     * correction end to the next correction start. For correction 08:00 to 20:00, the windows run
     * from 20:00 to 08:00 the next day. For correction 22:00 to 06:00, they run from 06:00 to
     * 22:00. The list spans two days before the earliest worked date through two days after the
     * latest.
     */
    private static List<DateInterval> getAllowedIntervals(User employee, Collection<DateInterval> workedIntervals, Map<Role, DateInterval> timeCorrectionMap) {
        List<DateInterval> allowedIntervals = new ArrayList<>();
        
        // Needs at least one worked interval; the caller returns early when there are none.
        DateInterval firstInterval = workedIntervals.iterator().next();
        Date minDate = firstInterval.getDateFrom();
        Date maxDate = firstInterval.getDateTo();
        for (DateInterval workedInterval : workedIntervals) {
            if (Objects.requireNonNull(workedInterval.getDateFrom()).before(minDate)) {
                minDate = workedInterval.getDateFrom();
            }
            if (Objects.requireNonNull(workedInterval.getDateTo()).after(maxDate)) {
                maxDate = workedInterval.getDateTo();
            }
        }
        
        // The caller checks that the employee's main role is a key of the map, so this lookup
        // finds an interval.
        DateInterval correctionInterval = timeCorrectionMap.get(employee.getMainRole());

        LocalTime ct1 = correctionInterval.getDateFrom() == null ? LocalTime.now() : DateUtils.toLocalTime(correctionInterval.getDateFrom());
        LocalTime ct2 = correctionInterval.getDateTo() == null ? LocalTime.now() : DateUtils.toLocalTime(correctionInterval.getDateTo());

        List<Date> intervals = new ArrayList<>();

        LocalDateTime startDateTime = LocalDateTime.of(DateUtils.toLocalDate(minDate), LocalTime.MIDNIGHT);
        // The two-day margins on both sides make sure every worked interval, including ones that
        // cross midnight, has a window before and after it for floorKey and ceilingKey.
        startDateTime = startDateTime.minusDays(2);
        LocalDateTime endDateTime = LocalDateTime.of(DateUtils.toLocalDate(maxDate), LocalTime.MIDNIGHT);
        endDateTime = endDateTime.plusDays(2);

        LocalTime t1;
        LocalTime t2;
        int startIndex;

        // Orders the two times of day so that t1 is always the earlier one. startIndex then
        // chooses which consecutive pairs of the list form allowed windows.
        if (ct1.isBefore(ct2)) {
            t1 = ct1;
            t2 = ct2;
            startIndex = 1;
        } else {
            t1 = ct2;
            t2 = ct1;
            startIndex = 0;
        }

        // Adds t1 and t2 of each day, from the start date through the end date inclusive. The list
        // alternates t1, t2, t1, t2 and so on.
        do {
            LocalDateTime fromTime = startDateTime.with(t1);
            LocalDateTime toTime = startDateTime.with(t2);
            intervals.add(DateUtils.toDate(fromTime));
            intervals.add(DateUtils.toDate(toTime));
            startDateTime = startDateTime.plusDays(1);
        } while (startDateTime.isBefore(endDateTime) || startDateTime.isEqual(endDateTime));

        // With startIndex 0, pairs are (t1, t2) of the same day. With startIndex 1, pairs are (t2
        // of one day, t1 of the next), so the windows cross midnight. The last unpaired element is
        // dropped.
        for (int i = startIndex; i <= intervals.size() - 2; i += 2) {
            final Date from = intervals.get(i);
            final Date to = intervals.get(i + 1);
            allowedIntervals.add(new DateInterval(from, to));
        }

        return allowedIntervals;
    }

    /**
     * True only when the map is non-empty, the employee has a main role, and that role has a
     * correction interval.
     */
    private boolean isTimeCorrectionUsed(User employee, @Nullable Map<Role, DateInterval> timeCorrectionMap) {
        return !MapUtils.isEmpty(timeCorrectionMap) && employee.getMainRole() != null && Objects.requireNonNull(timeCorrectionMap).containsKey(employee.getMainRole());
    }

    /**
     * Strategy for one revenue KPI. Each implementation records per-session parameters and returns
     * the payment, or null when nothing is due.
     */
    interface RevenueKpiProcessor<T> {

        /**
         * Возвращает выплату бонуса или null, если бонус не начислен
         */
        @Nullable
        IncentivePayment calculatePayOnce(CalculationContext context,
            User employee,
            ItemFunction<T, BigDecimal> costFunction,
            Collection<T> items);
    }

    /**
     * Records, for each bonus item, its revenue and the set of participants present at its sale
     * time. This lets a bonus be split among the people working at the moment revenue crossed a
     * level.
     */
    public class BonusParticipantsCounter {
        /**
         * Maps item to a pair of (item revenue, participants at sale time). Items are the keys, so
         * equal items share one entry.
         */
        @NotNull private HashMap<T, Pair<BigDecimal, Set<User>>> itemRevenueMap;
        @NotNull private BigDecimal allItemsRevenue = BigDecimal.ZERO;
        /**
         * Revenue reached before the current shift's items. getParticipants starts its running sum
         * from this value, so it must be set before that call.
         */
        @NotNull private BigDecimal revenueOnShiftBeginning = BigDecimal.ZERO;
        @NotNull private Function<T, Date> timeFunction;

        /**
         * Подсчитывает кол-во участников на момент каждой продажи
         *
         * @param filteredItems список бонусируемых позиций
         * @param context контекст
         * @param timeFunction функция времени продажи позиции
         * @param costFunction функция для вычисления суммы позиции
         */
        public BonusParticipantsCounter(Iterable<T> filteredItems, CalculationContext context, @NotNull Function<T, Date> timeFunction, ItemFunction<T, BigDecimal> costFunction) {
            // Every item's time and cost are read here, once. An item without a sale time stops
            // the whole calculation with an exception.
            this.timeFunction = timeFunction;
            this.itemRevenueMap = new HashMap<>();

            // The participation filter is closed when construction ends, so participant sets are
            // fetched only here and stored as unmodifiable sets.
            try (IncentiveParticipationFilter participationFilter = new IncentiveParticipationFilter(program)) {
                //noinspection ConstantConditions
                DepartmentEntity department = context.getDepartment();
                for (T item : filteredItems) {
                    BigDecimal sum = costFunction.apply(item, context);
                    Date saleTime = timeFunction.apply(item);
                    if (saleTime == null) {
                        throw RestoException.format("timeFunction could not return null for item: %s, in program: %s", item, program);
                    }
                    Set<User> participants = participationFilter.getParticipants(saleTime, department);
                    itemRevenueMap.put(item, new Pair<>(sum, Collections.unmodifiableSet(participants)));
                    this.allItemsRevenue = allItemsRevenue.add(sum);
                }
            }
        }

        /**
         * Orders items by sale time, with null times last. The constructor already rejects null
         * times, so every stored item has one.
         */
        private Comparator<T> getComparator(@NotNull Function<T, Date> toDateFunction) {
            return (o1, o2) -> {
                Date date1 = toDateFunction.apply(o1);
                Date date2 = toDateFunction.apply(o2);
                return Ordering.natural().nullsLast().compare(date1, date2);
            };
        }

        /**
         * Walks the sales in time order and adds each item's revenue to the opening revenue. It
         * returns the number of participants at the first sale where the running total reaches
         * compensationLevel. For example, an opening revenue of 1000, level 1500, and sales of 300
         * (3 people) then 400 (5 people) give 1300, then 1700, so the result is 5. If the level is
         * never reached, the result is 1.
         */
        public BigDecimal getParticipants(BigDecimal compensationLevel) {
            BigDecimal sum = this.revenueOnShiftBeginning;
            List<T> salesList = Lists.newArrayList(itemRevenueMap.keySet());
            Collections.sort(salesList, getComparator(timeFunction));
            for (T sale : salesList) {
                Pair<BigDecimal, Set<User>> priceParticipants = itemRevenueMap.get(sale);
                sum = sum.add(priceParticipants.getFirstStrict());
                if (sum.compareTo(compensationLevel) >= 0) {
                    return new BigDecimal(priceParticipants.getSecondStrict().size());
                }
            }
            return BigDecimal.ONE;
        }

        @NotNull
        public Map<T, Pair<BigDecimal, Set<User>>> getItemRevenueMap() {
            return itemRevenueMap;
        }

        @NotNull
        public BigDecimal getAllItemsRevenue() {
            return allItemsRevenue;
        }

        @NotNull
        public BigDecimal getRevenueOnShiftBeginning() {
            return revenueOnShiftBeginning;
        }

        public void setRevenueOnShiftBeginning(@NotNull BigDecimal revenueOnShiftBeginning) {
            this.revenueOnShiftBeginning = revenueOnShiftBeginning;
        }

        @NotNull
        public Function<T, Date> getTimeFunction() {
            return timeFunction;
        }
    }

    /**
     * Бонус по выручке за час отработанного сотрудником времени.
     */
    private final RevenueKpiProcessor<T> revenuePerHourKpi = (context, employee, costFunction, items) -> {
        // Revenue-per-hour KPI: uses what the employee's orders were actually paid, not the item
        // costs, divided by worked time over the context period.
        final Collection<CloseSessionEvent> sessionEvents = context.collectSessions();
        // Keeps only the employee and not-deleted filters, so every order the employee served
        // counts towards the paid total, whatever the item filters say.
        final Collection<T> employeeItemsUnfiltered = getEmployeeUnfilteredItems(context, employee);
        final Map<Pair<Guid, Guid>, BigDecimal> orderPaymentMap = createOrderPaymentMap(settings.getSessionOrderPaymentSumMap(context), employeeItemsUnfiltered);
        final Map<Guid, BigDecimal> sessionPaidTotalMap = createSessionPaidTotalMap(context, orderPaymentMap);

        // Without sessions there is nothing to record and no last session to attach a payment to.
        if (sessionEvents.isEmpty()) {
            return null;
        }
        final Collection<SessionRevenueEntry> oldEntries = findRevenueEntries(employee, sessionEvents);
        // The newest session by open date receives the single stored entry and the payment.
        final CloseSessionEvent lastSession = Collections.max(sessionEvents, Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));
        BigDecimal paidSumTotal = BigDecimal.ZERO;
        // Only sessions in the context are summed. Paid totals for sessions outside it are
        // ignored.
        for (CloseSessionEvent sessionEvent : sessionEvents) {
            final BigDecimal sessionPaidSum = sessionPaidTotalMap.get(sessionEvent.getSessionId());
            if (sessionPaidSum != null) {
                paidSumTotal = paidSumTotal.add(sessionPaidSum);
            }
        }
        final IntervalCriteria<Date> contextPeriod = context.getPeriodWithTime();
        final Date currDate = new Date();
        // Worked time is counted up to the earlier of the period end and the current moment, so a
        // period still in progress does not count future minutes.
        long workedMinutes = getWorkedMinutes(employee, context.getDepartment(), contextPeriod.getFrom(), Ordering.natural().min(contextPeriod.getTo(), currDate));
        // Removing the entry just written from the old ones means deleteAll drops only entries of
        // other sessions. This processor keeps a single entry per calculation.
        oldEntries.remove(saveCalculationParameters(employee, lastSession, paidSumTotal, null, workedMinutes));
        RestoServiceLocator.get(EntityManager.class).deleteAll(oldEntries);

        if (!needCalculateCompensation()) {
            return null;
        }

        // Zero worked minutes would make the per-hour KPI meaningless, so no bonus is paid.
        if (workedMinutes == 0) {
            return null;
        }

        BigDecimal revenuePerHour = IncentiveHelper.calculateRevenuePerHourKpi(paidSumTotal, BigDecimal.valueOf(workedMinutes));
        TreeMap<BigDecimal, BigDecimal> compensationMap = new TreeMap<>(program.getRevenueCompensationMap());

        // floorEntry picks the highest threshold not above the KPI. With thresholds {1000 -> 5,
        // 2000 -> 7}, a KPI of 1500 selects 1000 -> 5; a KPI below 1000 gives null and no payment.
        final Map.Entry<BigDecimal, BigDecimal> compensation = compensationMap.floorEntry(revenuePerHour);
        if (compensation == null) {
            return null;
        }

        final BigDecimal compensationPercent = compensation.getValue();
        final BigDecimal compensationLevel = compensation.getKey();

        // The selected value is applied to the total paid sum, not to the per-hour figure.
        BigDecimal bonus = calculateBonusSum(program.getCalculationType(), compensationPercent, paidSumTotal, null);

        if (!DecimalUtils.isNullOrZero(bonus)) {
            return IncentiveHelper.findOrCreatePayment(bonus, program, employee, compensationLevel, lastSession);
        }
        return null;
    };

    /**
     * Percent-of-total KPI: compares the revenue of items passing the revenue filters with the
     * employee's total paid order sum over all sessions in the context.
     */
    private final RevenueKpiProcessor<T> relativeRevenuePercentKpi = (context, employee, costFunction, items) -> {
        final Collection<T> revenueItems = IncentiveHelper.filterItems(context, items, settings.getRevenueItemFilters(), program, employee);

        Collection<CloseSessionEvent> sessionEvents = context.collectSessions();
        if (sessionEvents.isEmpty()) {
            return null;
        }
        final Collection<SessionRevenueEntry> oldEntries = findRevenueEntries(employee, sessionEvents);

        // Groups items by their session. Guava's Multimaps.index requires the key function to give
        // a non-null key, so every item's session must be known to the context.
        final Multimap<CloseSessionEvent, T> itemSessionMultimap = Multimaps.index(revenueItems, context::getSessionBySessionId);
        // sessionRevenueMap below is a lazy view, so each get sums that session's items again. The
        // loop reads each session once.
        Map<CloseSessionEvent, Collection<T>> itemSessionMap = itemSessionMultimap.asMap();
        // считаем выручку за все попавшие в отчет сессии
        Map<CloseSessionEvent, BigDecimal> sessionRevenueMap = Maps.transformValues(itemSessionMap, items1 -> sumRevenue(context, costFunction, items1));


        final Collection<T> employeeItemsUnfiltered = getEmployeeUnfilteredItems(context, employee);
        final Map<Pair<Guid, Guid>, BigDecimal> orderPaymentMap = createOrderPaymentMap(settings.getSessionOrderPaymentSumMap(context), employeeItemsUnfiltered);
        final Map<Guid, BigDecimal> sessionPaidTotalMap = createSessionPaidTotalMap(context, orderPaymentMap);

        BigDecimal programRevenueTotal = BigDecimal.ZERO;
        BigDecimal paidRevenueTotal = BigDecimal.ZERO;

        // Each session with either figure gets its own entry, storing program revenue as revenue
        // and paid sum as the unfiltered revenue.
        for (CloseSessionEvent sessionEvent : sessionEvents) {
            BigDecimal sessionRevenue = sessionRevenueMap.get(sessionEvent);
            final BigDecimal sessionPaidRevenue = sessionPaidTotalMap.get(sessionEvent.getSessionId());

            if (sessionRevenue != null || sessionPaidRevenue != null) {
                oldEntries.remove(saveCalculationParameters(employee, sessionEvent, sessionRevenue, sessionPaidRevenue, null));
            }

            if (sessionRevenue != null) {
                programRevenueTotal = programRevenueTotal.add(sessionRevenue);
            }
            if (sessionPaidRevenue != null) {
                paidRevenueTotal = paidRevenueTotal.add(sessionPaidRevenue);
            }
        }

        // Entries of sessions that now have neither figure are deleted.
        RestoServiceLocator.get(EntityManager.class).deleteAll(oldEntries);

        CloseSessionEvent lastSession = Collections.max(sessionEvents, Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));

        if (!needCalculateCompensation()) {
            return null;
        }

        // A zero paid total would be the divisor of the percentage KPI, so the method stops first.
        if (DecimalUtils.isZero(paidRevenueTotal)) {
            return null;
        }

        TreeMap<BigDecimal, BigDecimal> compensationMap = new TreeMap<>(program.getRevenueCompensationMap());

        // The helper's ratio of program revenue to paid revenue is the key looked up in the
        // compensation thresholds; the bonus itself is based on the paid total.
        final BigDecimal programToAllRevenuePercent = IncentiveHelper.calculateRevenuePercentKpi(programRevenueTotal, paidRevenueTotal);
        final Map.Entry<BigDecimal, BigDecimal> compensation = compensationMap.floorEntry(programToAllRevenuePercent);
        if (compensation == null) {
            return null;
        }
        final BigDecimal compensationValue = compensation.getValue();
        final BigDecimal bonus = calculateBonusSum(program.getCalculationType(), compensationValue, paidRevenueTotal, null);

        if (!DecimalUtils.isNullOrZero(bonus)) {
            final BigDecimal compensationLevel = compensation.getKey();
            return IncentiveHelper.findOrCreatePayment(bonus, program, employee, compensationLevel, lastSession);
        }

        return null;
    };

    /**
     * Direct revenue KPI for a monthly calculation: the threshold is compared with the summed
     * revenue of filtered items over all sessions.
     */
    private final RevenueKpiProcessor<T> directRevenueKpi = (context, employee, costFunction, items) -> {
        final Collection<T> revenueItems = IncentiveHelper.filterItems(context, items, settings.getRevenueItemFilters(), program, employee);
        final Multimap<CloseSessionEvent, T> itemSessionMultimap = Multimaps.index(revenueItems, context::getSessionBySessionId);
        final Map<CloseSessionEvent, Collection<T>> itemSessionMap = itemSessionMultimap.asMap();
        final Map<CloseSessionEvent, BigDecimal> sessionRevenueMap = new HashMap<>();
        for (Map.Entry<CloseSessionEvent, Collection<T>> entry : itemSessionMap.entrySet()) {
            sessionRevenueMap.put(entry.getKey(), sumRevenue(context, costFunction, entry.getValue()));
        }

        // When no item passes the revenue filters, every stored entry for the context sessions is
        // removed and no bonus is paid.
        if (sessionRevenueMap.keySet().isEmpty()) {
            clearCalculationParameters(employee, context.collectSessions());
            return null;
        }
        final Collection<SessionRevenueEntry> oldEntries = findRevenueEntries(employee, context.collectSessions());

        BigDecimal programRevenueTotal = BigDecimal.ZERO;
        for (Map.Entry<CloseSessionEvent, BigDecimal> revenueMapEntry : sessionRevenueMap.entrySet()) {
            BigDecimal sessionRevenue = revenueMapEntry.getValue();
            // One entry is written per session that has revenue, and each one is removed from the
            // deletion list so only stale entries are deleted.
            oldEntries.remove(saveCalculationParameters(employee, revenueMapEntry.getKey(), sessionRevenue, null, null));
            programRevenueTotal = programRevenueTotal.add(sessionRevenue);
        }

        RestoServiceLocator.get(EntityManager.class).deleteAll(oldEntries);

        // Only sessions with revenue are considered, so the payment attaches to the newest session
        // that produced some.
        CloseSessionEvent lastSession = Collections.max(sessionRevenueMap.keySet(), Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));

        if (!needCalculateCompensation()) {
            return null;
        }

        TreeMap<BigDecimal, BigDecimal> compensationMap = new TreeMap<>(program.getRevenueCompensationMap());

        final Map.Entry<BigDecimal, BigDecimal> compensation = compensationMap.floorEntry(programRevenueTotal);
        if (compensation == null) {
            return null;
        }
        final BigDecimal compensationValue = compensation.getValue();
        // The threshold's value is applied to the full revenue total.
        final BigDecimal bonus = calculateBonusSum(program.getCalculationType(), compensationValue, programRevenueTotal, null);

        if (!DecimalUtils.isNullOrZero(bonus)) {
            final BigDecimal compensationLevel = compensation.getKey();
            return IncentiveHelper.findOrCreatePayment(bonus, program, employee, compensationLevel, lastSession);
        }
        return null;
    };

    /**
     * Per-session pay-once KPI: pays every compensation level crossed during the current single
     * session. Levels reached before the session are not paid again.
     */
    private final RevenueKpiProcessor<T> directRevenuePayOnceKpi = (context, employee, costFunction, items) -> {
        final Collection<T> revenueItems = IncentiveHelper.filterItems(context, items, settings.getRevenueItemFilters(), program, employee);
        final BonusParticipantsCounter counter = new BonusParticipantsCounter(revenueItems, context, settings.getTimeFunction(), costFunction);

        final BigDecimal sessionRevenue = counter.getAllItemsRevenue();
        // Stores this session's revenue before any early return, even when no bonus is due.
        saveCalculationParameters(employee, context.getSingleSession(), sessionRevenue, null, null);

        if (!needCalculateCompensation()) {
            return null;
        }

        // Revenue before the shift sets the level already paid and the starting point for the
        // counter's running sum.
        final BigDecimal revenueOnShiftBeginning = getRevenueOnShiftBeginning(employee, context);
        final TreeMap<BigDecimal, BigDecimal> compensation = new TreeMap<>(program.getRevenueCompensationMap());

        // prevLevel is null when the earlier revenue is below the first threshold.
        BigDecimal prevLevel = compensation.floorKey(revenueOnShiftBeginning);
        counter.setRevenueOnShiftBeginning(revenueOnShiftBeginning);

        // For thresholds 1000, 2000 and 3000, an opening revenue of 1500 and a session revenue of
        // 1700 give 3200. currLevel is then 3000 and prevLevel 1000, so levels 2000 and 3000 are
        // paid.
        BigDecimal currRevenue = sessionRevenue.add(revenueOnShiftBeginning);
        BigDecimal currLevel = compensation.floorKey(currRevenue);

        if (currLevel != null) {
            // With no earlier session since the program became available, the range starts at the
            // lowest level inclusive, whatever the opening revenue gives.
            if (hasAvailableSessionsBeforeCurrentSession(context.getSingleSession())) {
                return calculateBonusPayOnce(context, employee, prevLevel, currLevel, counter);
            } else {
                return calculateBonusPayOnce(context, employee, null, currLevel, counter);
            }
        }

        return null;
    };

    /**
     * Sums the bonuses of every threshold above prevLevel (or from the lowest threshold, when
     * prevLevel is null) up to and including currRevLevel. Each threshold's value is applied to
     * the threshold amount itself.
     */
    @Nullable
    private IncentivePayment calculateBonusPayOnce(CalculationContext context, User employee, @Nullable BigDecimal prevLevel, BigDecimal currRevLevel, BonusParticipantsCounter counter) {
        Map<BigDecimal, BigDecimal> revenueMap = program.getRevenueCompensationMap();
        TreeSet<BigDecimal> revenueSorted = new TreeSet<>(revenueMap.keySet());

        BigDecimal fromLevel;
        boolean includeFromLevel;

        if (prevLevel != null) {
            fromLevel = prevLevel;
            includeFromLevel = false;
        } else {
            fromLevel = revenueSorted.first();
            includeFromLevel = true;
        }

        // If the level already paid is the highest one, nothing above it is left to pay.
        if (fromLevel.compareTo(revenueSorted.last()) == 0 && !includeFromLevel) {
            return null;
        }

        // Stops when the range would be empty or inverted: an inclusive start above the current
        // level, or an exclusive start at or above it.
        if (includeFromLevel && fromLevel.compareTo(currRevLevel) > 0 || !includeFromLevel && fromLevel.compareTo(currRevLevel) >= 0) {
            return null;
        }

        NavigableSet<BigDecimal> levelsToPay = revenueSorted.subSet(fromLevel, includeFromLevel, currRevLevel, true);

        if (levelsToPay.isEmpty()) {
            return null;
        }

        BigDecimal result = BigDecimal.ZERO;

        for (BigDecimal level : levelsToPay) {
            BigDecimal fixedOrPercent = revenueMap.get(level);
            // The counter is passed along so a split bonus uses the participants present when the
            // running revenue reached this level.
            BigDecimal bonus = calculateBonusSum(program.getCalculationType(), fixedOrPercent, level, counter);

            result = result.add(bonus);
        }

        if (!DecimalUtils.isNullOrZero(result)) {
            // The payment records the highest level paid. The next session's prevLevel lookup
            // relies on revenue, not on this value.
            BigDecimal lastPaidLevel = levelsToPay.last();
            return IncentiveHelper.findOrCreatePayment(result, program,
                    employee, lastPaidLevel, context.getSingleSession());
        }

        return null;
    }

    /**
     * MONTH calculations choose by KPI type, and an unknown KPI type raises an exception. Every
     * other calculation type uses the per-session pay-once processor.
     */
    private RevenueKpiProcessor<T> resolveKpiProcessor() {
        switch (program.getRevenueCalculationType()) {
            case MONTH:
                RevenueKpiType revenueKpiType = program.getRevenueKpiType();
                switch (revenueKpiType) {
                    case PERCENT_OF_TOTAL_REVENUE:
                        return relativeRevenuePercentKpi;
                    case REVENUE_PER_HOUR:
                        return revenuePerHourKpi;
                    case DIRECT_REVENUE:
                        return directRevenueKpi;
                    default:
                        throw new EnumNotImplementedException(revenueKpiType);
                }
            default:
                return directRevenuePayOnceKpi;
        }
    }

    /**
     * Keeps only those settings filters that are also in the employee and not-deleted set. If the
     * settings contain none of them, no filter is applied.
     */
    private Collection<T> getEmployeeUnfilteredItems(CalculationContext context, User employee) {
        Set<IncentiveItemFilter<T>> commonFilters = new HashSet<>(settings.getFilters());
        commonFilters.retainAll(IncentiveFilters.EMPLOYEE_AND_NOT_DELETED_FILTERS);

        Collection<T> filteredItems = IncentiveHelper.filterItems(context, settings.getItemsFromContext(context), commonFilters, program, employee);
        return filteredItems;
    }

    /**
     * True only if the department has sessions between the program's available-from date
     * (inclusive) and this session's date, and the earliest of them by open date is not this
     * session.
     */
    private boolean hasAvailableSessionsBeforeCurrentSession(CloseSessionEvent closeSessionEvent) {
        LoadedIncentiveData loadedIncentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);

        Date sessionDate = IncentiveHelper.FUNCTION_SESSION_DATE_REVENUE.apply(closeSessionEvent);

        IntervalCriteria<Date> period = IntervalCriteria.betweenIncludingLower(program.getAvailableFromDate(), sessionDate);
        Collection<CloseSessionEvent> sessionEvents = loadedIncentiveData.getSessions(closeSessionEvent.getDepartment(), period);

        if (sessionEvents.isEmpty()) {
            return false;
        }

        CloseSessionEvent minAvailableSession = Collections.min(sessionEvents, Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));

        if (minAvailableSession.equals(closeSessionEvent)) {
            return false;
        }

        return true;
    }

    /**
     * Computes the value or percentage of the base through the helper. When bonus distribution
     * applies to the program, it divides the result by the participant count.
     */
    private BigDecimal calculateBonusSum(CalculationType calculationType, BigDecimal compensationPercent, BigDecimal paidSumTotal, @Nullable BonusParticipantsCounter counter) {
        if (IncentiveHelper.isBonusDistributionApplicable(program)) {
            BigDecimal participantsCount = getParticipants(counter, paidSumTotal);
            return DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(
                    IncentiveHelper.getSumOrPercent(calculationType, compensationPercent, paidSumTotal),
                    participantsCount);
        } else {
            return IncentiveHelper.getSumOrPercent(calculationType, compensationPercent, paidSumTotal);
        }
    }

    /**
     * Without a counter, every employee of the program counts. With one, the count is taken at the
     * sale where the running revenue reached paidSumTotal, which is the threshold amount in the
     * pay-once path.
     */
    private BigDecimal getParticipants(@Nullable BonusParticipantsCounter counter, BigDecimal paidSumTotal) {
        if (counter == null) {
            final Set<User> participants = program.getEmployeesNotNull();
            return BigDecimal.valueOf(participants.size());
        }
        return counter.getParticipants(paidSumTotal);
    }
}
