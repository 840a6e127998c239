/*
 * Assembles a LaborCostsAggregatedInfo for a list of users over a date range, mixing booked
 * figures with forecasts. build converts the dates and stores the users in a field that every fill
 * step reads. It then fills, in order: income per date, payment strategies, booked salary
 * transactions for the part of the range before the current business day, payment estimates from
 * schedule items for the rest, and the raw schedule items. Amounts dated between the start of the
 * month and the start of the range go into single month-start totals instead of per-date entries.
 */
package resto.back.employees.reports;

import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.accounting.AccountType;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentTable;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.reports.BusinessDateSettings;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateInfo;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.collect.AmountMap;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

public class LaborCostReportBuilder {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Read when the builder is constructed, so business-day boundaries come from the cafe setup at
     * that moment.
     */
    private final BusinessDateSettings bizDateSettings = CafeSetup.getCafe().getBusinessDateSettings();

    private final PaymentTable paymentTable;
    /**
     * Set by build before any fill step; the private methods iterate over it and would throw on
     * null if called first.
     */
    private List<User> users;

    public LaborCostReportBuilder(PaymentTable paymentTable) {
        this.paymentTable = paymentTable;
    }

    /**
     * dateFrom and dateTo are converted at calendar boundaries, while currentDate is used both at
     * its calendar start and at its business-day start; the two values differ and feed different
     * steps.
     */
    public LaborCostsAggregatedInfo build(@NotNull final List<User> users,
                                          @NotNull final LocalDate dateFrom,
                                          @NotNull final LocalDate dateTo,
                                          @NotNull final LocalDate currentDate) {
        Date bizDateFrom = DateUtils.toDate(dateFrom);
        Date bizDateTo = DateUtils.toDate(dateTo);
        // getStartOfMonth takes a zero-based month, hence the minus one: a range starting in March
        // passes 2. The month comes from dateFrom, so a range spanning two months still counts
        // month-start totals from dateFrom's month.
        Date bizStartOfMonth = CorporationService.getCorporation()
                .getDateFormatSettings().getStartOfMonth(dateFrom.getYear(), dateFrom.getMonthValue() - 1);

        Date startOfCurrentDate = DateUtils.toDate(currentDate);
        Date bizStartOfCurrentDate = bizDateSettings.getStartOfDay(currentDate);
        if (LOG.isDebugEnabled()) {
            LOG.debug("will calc LaborCost for ");
            LOG.debug(String.format("   biz dates period: %s", new DateInterval(bizDateFrom, bizDateTo)));
            LOG.debug(String.format("   biz start of month: %s", bizStartOfMonth));
            LOG.debug(String.format("   start of current date: %s", startOfCurrentDate));
            LOG.debug(String.format("   biz start of current date: %s", bizStartOfCurrentDate));
        }

        this.users = users;

        LaborCostsAggregatedInfo result = new LaborCostsAggregatedInfo(bizDateSettings);

        fillProfit(bizStartOfMonth, new DateInterval(bizDateFrom, bizDateTo), result);
        fillStrategies(bizDateFrom, result);

        // Booked salary costs are read only when the current business day began after the range
        // start, and the range is cut at the earlier of that start and dateTo. For dateFrom on the
        // 1st, dateTo on the 10th and a current day of the 5th, transactions from the 1st up to
        // the start of the 5th are read.
        if (bizStartOfCurrentDate.after(bizDateFrom)) {
            DateInterval interval = new DateInterval(
                    bizDateFrom,
                    Ordering.natural().min(bizStartOfCurrentDate, bizDateTo)
            );
            fillLaborCosts(bizStartOfMonth, interval, result);
        }

        // Estimates start where the booked range above stops, at the current business day, so each
        // day of the range is counted either from bookings or from the schedule.
        evaluateLaborCosts(bizStartOfMonth, bizStartOfCurrentDate, new DateInterval(bizDateFrom, bizDateTo), result);
        // Uses the calendar start of the current date, not the business-day start, as the lower
        // bound for returned items.
        fillScheduleItems(startOfCurrentDate, new DateInterval(bizDateFrom, bizDateTo), result);

        return result;
    }

    /**
     * Looks up each user's strategy at the last second of the range's first day (bizDateFrom plus
     * one day minus one second); users with no strategy at that moment are left out, so the result
     * may hold fewer strategies than users.
     */
    private void fillStrategies(final Date bizDateFrom, final LaborCostsAggregatedInfo result) {
        Date timeToDetermineStrategy = DateUtils.toDate(DateUtils.toLocalDateTime(bizDateFrom).plusDays(1).minusSeconds(1));
        for (User user : users) {
            PaymentStrategy paymentStrategy = paymentTable.getByDate(user, timeToDetermineStrategy);
            if (paymentStrategy != null) {
                result.addPaymentStrategy(paymentStrategy);
            }
        }
    }

    private void fillProfit(Date bizMonthStart, DateInterval bizDateInteval, LaborCostsAggregatedInfo result) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("fill profits for start of month: %s, interval: %s",
                    bizMonthStart, bizDateInteval));
        }

        List<Account> incomeAccounts = new ArrayList<>();
        // Loads every account and keeps only the INCOME ones; each is then queried separately.
        for (Account ac : RestoServiceLocator.get(EntityManager.class).getAll(Account.class)) {
            if (ac.getType() == AccountType.INCOME) {
                incomeAccounts.add(ac);
            }
        }
        // Sums for all income accounts go into this one map first, because addToProfit replaces
        // entries per date instead of adding; passing each account separately would drop earlier
        // accounts' amounts for the same date.
        AmountMap<DateInfo, BigDecimal> incomeByDate = AmountMap.empty();
        for (Account ac : incomeAccounts) {
            Collection<? extends TransactionWrapper> txs =
                CollectionsUtil.collect(RestoServiceLocator.get(TransactionsDao.class).selectRange(
                        IntervalCriteria.betweenIncludingLower(bizMonthStart, bizDateInteval.getDateTo()),
                        ac,
                        TransactionsDao.SortOrder.ASCENDING
                    )
                );
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("%s income txs selected", txs.size()));
            }
            for (TransactionWrapper tx : txs) {
                // Transactions from the month start up to the range start count toward the
                // month-start profit; the rest are grouped by the DateInfo of their date. The sign
                // of every sum is flipped in both branches.
                if (tx.getDate().before(bizDateInteval.getDateFrom())) {
                    result.incProfitFromMonthStart(tx.getSum().negate());
                } else {
                    DateInfo bizDate = DateInfo.of(tx.getDate());
                    incomeByDate.add(bizDate, tx.getSum().negate());
                }
            }
        }
        result.addToProfit(incomeByDate);
    }

    /**
     * Reads all salary-expense transactions once, from the month start to the interval end, then
     * splits them per user by the counteragent of each transaction's secondary part; transactions
     * whose counteragent is not in users are ignored.
     */
    private void fillLaborCosts(Date bizDateStartOfMonth, DateInterval bizDateInterval, LaborCostsAggregatedInfo result) {
        Collection<? extends TransactionWrapper> transactions =
            CollectionsUtil.collect(RestoServiceLocator.get(TransactionsDao.class).selectRange(
                    IntervalCriteria.betweenIncludingLower(bizDateStartOfMonth, bizDateInterval.getDateTo()),
                    CafeSetup.getCafe().getAccounts().getSalaryExpense(),
                    TransactionsDao.SortOrder.ASCENDING
                )
            );
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("%s labor cost txs selected", transactions.size()));
        }
        for (User user : users) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("fill labor cost for user %s, start of month: %s, interval: %s",
                        user, bizDateStartOfMonth, bizDateInterval));
            }
            // transactions whose counteragent is this user
            Iterable<? extends TransactionWrapper> userTransactions =
                Iterables.filter(transactions, transaction -> user.equals(transaction.getSecondaryPart().getCounteragent()));
            int userTransactionsCount = 0;
            for (TransactionWrapper tx : userTransactions) {
                // Earlier transactions go into one month-start total with no user attached; later
                // ones are recorded per user and date. Sums are taken as they are, unlike the
                // negated income sums.
                if (tx.getDate().before(bizDateInterval.getDateFrom())) {
                    result.incLaborCostFromMonthStart(tx.getSum());
                } else {
                    result.incLaborCostFor(user, tx.getDate(), tx.getSum());
                }
                ++userTransactionsCount;
            }
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("%s labor cost txs for user %s was processed", userTransactionsCount, user));
            }
        }
    }

    private void evaluateLaborCosts(Date bizStartOfMonth, Date bizCurDate, DateInterval bizDateInterval,
            LaborCostsAggregatedInfo result) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(
                    String.format("eval labor cost for start of month: %s, current date: %s, interval: %s",
                            bizStartOfMonth, bizCurDate, bizDateInterval)
            );
        }
        // Returns when the current business day starts at or after dateTo, since no part of the
        // range lies ahead to estimate.
        if (!bizCurDate.before(bizDateInterval.getDateTo())) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("all interval in the past, labor cost will not be evaluated");
            }
            return;
        }
        // only schedule items starting from the later of month start and current date are evaluated
        IntervalCriteria<Date> selectionInterval =
                IntervalCriteria.betweenIncludingLower(
                        Ordering.natural().max(bizStartOfMonth, bizCurDate),
                        bizDateInterval.getDateTo()
                );
        for (User user : users) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("eval labor cost for user %s", user));
            }
            Collection<EmployeeScheduleItem> scheduleItems =
                RestoServiceLocator.get(EmployeeScheduleItemDao.class).getAllByDateFrom(
                    user,
                    selectionInterval
                );
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("%s schedule items selected", scheduleItems.size()));
            }
            for (EmployeeScheduleItem scheduleItem : scheduleItems) {
                // Each scheduled item is priced by paymentTable with null as the second argument.
                // Items starting before dateFrom go to the month-start total: for a month start on
                // the 1st, a current day of the 5th and a range from the 10th to the 20th, items
                // from the 5th to the 9th land there, and items from the 10th on are recorded per
                // employee and start date.
                BigDecimal payment = paymentTable.evaluatePaymentFor(scheduleItem, null);
                if (DateUtils.isAfterOrEqual(scheduleItem.getDateFrom(), bizDateInterval.getDateFrom())) {
                    result.incLaborCostFor(scheduleItem, payment);
                } else {
                    result.incLaborCostFromMonthStart(payment);
                }
            }
        }
    }

    /**
     * Collects each user's schedule items without pricing them, for items starting between the
     * later of the interval start and curDate and the interval end; returns early when curDate is
     * not before the end.
     */
    private void fillScheduleItems(Date curDate, DateInterval dateInterval, LaborCostsAggregatedInfo result) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("fill schedule items for current date: %s, interval: %s", curDate, dateInterval));
        }
        if (!curDate.before(dateInterval.getDateTo())) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("all interval in the past, no schedule items should be returned");
            }
            return;
        }
        IntervalCriteria<Date> selectionInterval =
                IntervalCriteria.betweenIncludingLower(
                        Ordering.natural().max(dateInterval.getDateFrom(), curDate),
                        dateInterval.getDateTo()
                );
        for (User user : users) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("fill schedule items for user %s", user));
            }
            Collection<EmployeeScheduleItem> scheduleItems =
                RestoServiceLocator.get(EmployeeScheduleItemDao.class)
                    .getAllByDateFrom(
                        user,
                        selectionInterval
                    );
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("%s schedule items selected", scheduleItems.size()));
            }
            result.addScheduleItems(scheduleItems);
        }
    }

}
