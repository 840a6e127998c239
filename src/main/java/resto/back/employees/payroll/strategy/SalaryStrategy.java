/*
 * Spreads a fixed monthly salary over an employee's regular shifts in each calendar month and
 * keeps one salary payment transaction per shift. Every entry point widens its dates to whole
 * months, starting no earlier than the accounting period start, then walks those months one at a
 * time through recalculateFor. Each month can first delete the shifts' existing transactions,
 * hands overtime shift types to the session strategy, and divides the month's salary by the total
 * scheduled minutes to get a per-minute price. Regular shifts are then paid in start order, scaled
 * by the best pay rate among their attendances.
 */
package resto.back.employees.payroll.strategy;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.PaymentTable;
import resto.back.employees.PersonalSessionClosedPayment;
import resto.back.employees.SalarySettings;
import resto.back.employees.ScheduleType;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.dao.SalarySettingsDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.front.User;
import resto.index.DateIntervalCriteria;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DayTime;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

public class SalaryStrategy extends PayrollStrategy {
  
  private static final RestoLogger LOG = RestoLogger.getLogger();
  
  /**
   * Used only to turn the per-minute price into an hourly price for the transaction comment text.
   */
  private static final BigDecimal MINUTES_IN_HOUR  = new BigDecimal(60);

  private final SalarySettingsDao  salarySettingsDao;
  /**
   * Receives overtime shifts, which are paid per session rather than out of the monthly salary.
   */
  private final SessionStrategy sessionStrategy;
  
  public SalaryStrategy(PaymentTable paymentTable,
                        EmployeeScheduleItemDao scheduleItemDao,
                        EmployeeAttendanceEntriesDao attendanceEntriesDao,
                        TransactionsDao transactionsDao,
                        EntityManager entityManager,
                        SalarySettingsDao salarySettingsDao,
                        SessionStrategy sessionStrategy) {
    super(paymentTable, scheduleItemDao, attendanceEntriesDao, transactionsDao, entityManager);
    this.sessionStrategy = sessionStrategy;
    this.salarySettingsDao = salarySettingsDao;
  }

  @Override
  public void cleanupBeforeRecalculation(final User employee, final Date dateFrom, final Date dateTo, 
      final PayrollCalculationInfo payrollCalculationInfo) {
    // Widening to whole months makes the deleted range match the range a later recalculation
    // rebuilds, e.g. the 10th of one month to the 20th of the next becomes the 1st of the first
    // month to the 1st of the month after the second.
    LocalDate from = adjustDateFrom(DateUtils.toLocalDate(dateFrom));
    LocalDate to = adjustDateTo(DateUtils.toLocalDate(dateTo));
    cleanup(employee, DateUtils.toDate(from), DateUtils.toDate(to), payrollCalculationInfo);
  }

  private void cleanup(final User employee, @NotNull final Date dateFrom, @NotNull final Date dateTo,
                      final PayrollCalculationInfo payrollCalculationInfo) {
    final DateIntervalCriteria intervalCriteria = new DateIntervalCriteria(dateFrom, dateTo);
    // Only schedule items that pass the payment-settings filter lose their transactions, so items
    // handled by other strategies keep theirs.
    Collection<EmployeeScheduleItem> scheduleItems = PayrollCalculation.filterIntervalEntries(payrollCalculationInfo,
        scheduleItemDao.getAllByDateFrom(employee, intervalCriteria));
    for (EmployeeScheduleItem scheduleItem : scheduleItems) {
      PayrollCalculation.deleteTransactionsOf(scheduleItem, true, transactionsDao, attendanceEntriesDao);
    }
  }

  @Override
  public void recalculate(@NotNull PayrollStrategyRecomputationContext context, User employee, Date dateFrom, Date dateTo,
      PayrollCalculationInfo paymentStrategy) {

    final LocalDate from = DateUtils.toLocalDate(dateFrom);
    final LocalDate to = DateUtils.toLocalDate(dateTo);
    
    // Both ends are inclusive here; the range is widened to whole months later, inside
    // correctTransactionsFor.
    IntervalCriteria<Date> dateCriterion = IntervalCriteria.betweenInclusive(DateUtils.toDate(from), DateUtils.toDate(to));
    Collection<EmployeeScheduleItem> scheduleItems = Lists.newArrayList(scheduleItemDao.getAllThatIntersects(employee, dateCriterion));
    Collection<EmployeeAttendanceEntry> attendances = Lists.newArrayList(attendanceEntriesDao.getAllByDateFrom(employee, dateCriterion));
    // Salary departments are updated on both shifts and attendances before any payment is built,
    // because new transactions take their date from the shift's salary department.
    updateAttendanceSalaryDepartmentByStrategy(scheduleItems, paymentStrategy);
    updateAttendanceSalaryDepartmentByStrategy(attendances, paymentStrategy);

    // Runs without cleanup, so existing transactions are updated in place. The attendance being
    // unprocessed, if any, is excluded so its pay rate no longer counts.
    correctTransactionsFor(
        employee, 
        paymentStrategy,
        context.getAttendanceBeingUnprocessed() != null ? Arrays.asList(context.getAttendanceBeingUnprocessed()) : Collections.emptyList(),
        from, 
        to, 
        false);
  }

  @Override
  public Collection<DateInterval> calculateWorkedIntervalsForNow(User user, DepartmentEntity department, Date dateFrom, Date dateTo,
      @NotNull Date currTime) {
    // The lower bound is inclusive and the upper is not. Only shifts of the given department are
    // kept.
    IntervalCriteria<Date> period = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);
    Collection<EmployeeScheduleItem> scheduleItems = Collections2.filter(
        scheduleItemDao.getAllByDateFrom(user, period),
        Predicates.compose(Predicates.equalTo(department), EmployeeScheduleItem.FUNCTION_DEPARTMENT));
    Collection<DateInterval> result = new ArrayList<>(scheduleItems.size());
    DateInterval interval;
    for (EmployeeScheduleItem scheduleItem : scheduleItems) {

      DateInterval scheduleInterval = scheduleItem.getDateInterval();
      Collection<EmployeeAttendanceEntry> attendanceEntries = attendanceEntriesDao.getAllThatIntersects(
          scheduleItem.getEmployee(), scheduleInterval.toBetweenExclusive());

      for (EmployeeAttendanceEntry attendanceEntry : attendanceEntries) {
        if (attendanceEntry.isConfirmed()) {
          // Confirmed attendances use their main interval; unconfirmed ones use the interval the
          // employee recorded personally.
          interval = EmployeeAttendanceEntry.FUNCTION_DATE_INTERVAL.apply(attendanceEntry);
        } else {
          interval = EmployeeAttendanceEntry.FUNCTION_PERSONAL_DATE_INTERVAL.apply(attendanceEntry);
        }
        if (interval.getDateTo() == null) {
          // An attendance still open is treated as running until currTime, so a shift in progress
          // counts as worked.
          interval.setTo(currTime);
        }
        // The shift's scheduled interval is returned, not the attendance interval, so the result
        // reflects planned time for any shift touched by an attendance.
        if (interval.isIntersects(scheduleInterval)) {
          result.add(scheduleInterval);
          break;
        }
      }
    }
    return result;
  }

  @Override
  public void undoProcess(EmployeeAttendanceEntry attendanceEntry, PayrollCalculationInfo paymentSettings, @NotNull Date now, boolean clearPenaltyOverrides) {
    // now and clearPenaltyOverrides are not used; undoing always rebuilds whole months with
    // cleanup.
    undoProcessAttendanceEntry(attendanceEntry, paymentSettings);
  }

  @Override
  @NotNull
  public List<EmployeeAttendanceEntry> process(EmployeeScheduleItem scheduleItem,
        Collection<EmployeeAttendanceEntry> allAttendances, Collection<EmployeeAttendanceEntry> filteredAttendances,
        @NotNull PayrollCalculationInfo paymentSettings, Date now, boolean clearPenaltyOverrides) {
    // The whole month or months the shift touches are rebuilt, because changing one shift shifts
    // the share of every other shift in the month.
    correctTransactionsFor(scheduleItem, paymentSettings);
    // Salary processing never reports attendances back to the caller.
    return Collections.emptyList();
  }
  
  /**
   * Пересчитывает начисления оклада за месяцы, которые затрагивает запись, с предварительной очисткой.
   */
  public void correctTransactionsFor(EmployeeIntervalEntry entry, PayrollCalculationInfo paymentSettings) {

    LocalDate from = DateUtils.toLocalDate(entry.getDateFrom());
    LocalDate to = DateUtils.toLocalDate(entry.getDateTo());
    User employee = entry.getEmployee();
    // No attendances are excluded, so every attendance of a shift takes part in choosing its pay
    // rate.
    correctTransactionsFor(employee, paymentSettings, Collections.emptyList(), from, to, true);
    
  }
  
  private void undoProcessAttendanceEntry(EmployeeAttendanceEntry entry, PayrollCalculationInfo paymentSettings) {

    LocalDate from = DateUtils.toLocalDate(entry.getDateFrom());
    LocalDate to = DateUtils.toLocalDate(entry.getDateTo());
    User employee = entry.getEmployee();
    // The undone entry is excluded, so a shift whose only attendance it was gets a zero rate and a
    // zero payment.
    correctTransactionsFor(
        employee, 
        paymentSettings, 
        Arrays.asList(entry),
        from, 
        to, 
        true);
    
  }
  
  /**
   * Returns how many regular-shift transactions were written; overtime shifts are not counted.
   */
  @Transactional
  public int correctTransactionsFor(User employee, PayrollCalculationInfo paymentSettings, @NotNull List<EmployeeAttendanceEntry> excludedAttendances, LocalDate from, LocalDate to, boolean withCleanup) {

    if (LOG.isTraceEnabled()) {
      LOG.trace(String.format("correctTransactionsFor(%s, %s)", from, to));
    }
    
    int txUpdateCount = 0;
    
    // From is widened down to a month start and to up to the next month start, so the loop below
    // covers whole months only.
    LocalDate tmpFrom = adjustDateFrom(from);
    to = adjustDateTo(to);
    
    if (LOG.isTraceEnabled()) {
      LOG.trace(String.format("will recalculate steady salary for [%s, %s)", tmpFrom, to));
    }
    
    from = tmpFrom;
    // Each pass covers the half-open month [from, from2). For example, the 15th of one month to
    // the 10th of the month two later gives three passes; if the period start lies after to, no
    // pass runs.
    LocalDate from2 = from.plusMonths(1);
    
    while (from.isBefore(to)) {
      
      if (LOG.isTraceEnabled()) {
        LOG.trace(String.format("recalculate salary in [%s, %s)", from, from2));
      }
      
      txUpdateCount += recalculateFor(employee, DateUtils.toDate(from), DateUtils.toDate(from2), excludedAttendances, paymentSettings, withCleanup);
      from = from2;
      from2 = from2.plusMonths(1);
      
    }
    
    return txUpdateCount;    
    
  }

  // Первое число месяца, но не раньше начала учётного периода
  private LocalDate adjustDateFrom(LocalDate from) {
    
    // Stepping by whole months keeps the result on a first day, e.g. a period start on the 10th of
    // the next month moves the 1st of this month forward two months, not one.
    from = from.withDayOfMonth(1);
    LocalDate periodStart = DateUtils.toLocalDate(entityManager.getPeriodStartDate());
    
    while (from.isBefore(periodStart)) {
      from = from.plusMonths(1);
    }
    
    return from;
    
  }
  
  private static LocalDate adjustDateTo(LocalDate to) {

    // A first-of-month date is kept as an exclusive end; any other day rounds up, so the 2nd of a
    // month becomes the 1st of the following month.
    return to.withDayOfMonth(1).equals(to) ? to : to.plusMonths(1).withDayOfMonth(1);      
    
  }
  
  private int recalculateFor(User employee, @NotNull Date dateFrom, @NotNull Date dateTo, List<EmployeeAttendanceEntry> excludedAttendances, @NotNull PayrollCalculationInfo paymentSettings, boolean withCleanup) {

    int txUpdateCount = 0;

    final DateIntervalCriteria intervalCriteria = new DateIntervalCriteria(dateFrom, dateTo);
    
    if (withCleanup) {
      // Cleanup comes before the canProcessSalary check, so old salary transactions are removed
      // even when these settings no longer pay a salary.
      cleanup(employee, dateFrom, dateTo, paymentSettings);
    }

    if (!canProcessSalary(paymentSettings)) {
      return txUpdateCount;
    }

    SalarySettings settings = salarySettingsDao.getOrCreateSingleton();

    BigDecimal monthlySalary;
    // With hours and rate, e.g. 160 working hours at 200 per hour, the month's salary is 32000;
    // otherwise the fixed amount from the payment settings is used.
    if (settings.isEvaluateSteadySalaryByHoursAndRate()) {
      final BigDecimal workHourPerMonth = new BigDecimal(settings.getWorkingHoursPerMonth());
      LOG.trace.format(
          "will evaluate steady salary by working hours per month (%s) and hour rate", 
          workHourPerMonth);
      monthlySalary = DecimalUtils.MATH_MONEY_STRATEGY.multiply(workHourPerMonth, paymentSettings.getPaymentPerHour());
    } else {
      LOG.trace("will use steady salary from payment strategy");
      monthlySalary = paymentSettings.getSteadySalary();
    }

    final List<ScheduleType> allScheduleTypes = entityManager.getAllCopy(ScheduleType.class);
    final Set<ScheduleType> overtimeTypes = new HashSet<>();
    final Set<ScheduleType> notOvertimeTypes = new HashSet<>();
    // Each schedule type lands in exactly one of the two sets, so an item matches at most one of
    // the filters below.
    for (ScheduleType scheduleType : allScheduleTypes) { 
      if (ScheduleType.PREDICATE_IS_OVERTIME.apply(scheduleType)) {
        overtimeTypes.add(scheduleType);
      } else {
        notOvertimeTypes.add(scheduleType);
      }
    }

    Collection<EmployeeScheduleItem> scheduleItems = PayrollCalculation.filterIntervalEntries(paymentSettings,
            scheduleItemDao.getAllByDateFrom(employee, intervalCriteria));

    // Copied into lists because Guava's filtered collections are live views that would run the
    // predicate again on every pass.
    final Collection<EmployeeScheduleItem> scheduleItemsOvertime = new ArrayList<>(Collections2.filter(scheduleItems,
        Predicates.compose(Predicates.in(overtimeTypes), EmployeeScheduleItem.FUNCTION_SCHEDULE_TYPE)));
    final Collection<EmployeeScheduleItem> scheduleItemsNotOvertime = new ArrayList<>(Collections2.filter(scheduleItems,
        Predicates.compose(Predicates.in(notOvertimeTypes), EmployeeScheduleItem.FUNCTION_SCHEDULE_TYPE)));
    
    // Overtime shifts are paid before and apart from the monthly salary, and their minutes do not
    // reduce the per-minute price.
    processOvertimeShifts(paymentSettings, scheduleItemsOvertime, excludedAttendances, withCleanup);
    
    // Ordering by start date makes payments chronological, so the last shift of the month absorbs
    // any rounding remainder.
    final Map<EmployeeScheduleItem, BigDecimal> itemToWorkMinutesSortedByDateFrom = Maps.newTreeMap(
        EmployeeIntervalEntry.ORDERING_DATE_FROM);

    BigDecimal minutesToWorkInMonth = BigDecimal.ZERO;
    for (EmployeeScheduleItem scheduleItem : scheduleItemsNotOvertime) {
      final BigDecimal minutesToWork = scheduleItem.getWorkedMinutes();
      itemToWorkMinutesSortedByDateFrom.put(scheduleItem, minutesToWork);
      minutesToWorkInMonth = minutesToWorkInMonth.add(minutesToWork);
    }

    BigDecimal remainingWorkedMinutes = minutesToWorkInMonth;
    BigDecimal remainingMoneyToPayInMonth = monthlySalary;

    // With no scheduled minutes the price is zero instead of a division by zero.
    final BigDecimal payPerMinute = DecimalUtils.isNullOrZero(minutesToWorkInMonth) ? 
        BigDecimal.ZERO : DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(monthlySalary, minutesToWorkInMonth);

    for (Map.Entry<EmployeeScheduleItem, BigDecimal> entry : itemToWorkMinutesSortedByDateFrom.entrySet()) {

      EmployeeScheduleItem scheduleItem = entry.getKey();
      BigDecimal workedMinutes = entry.getValue();

      // Each shift's share is the money left before it minus the price of the minutes left after
      // it. If money rounds to two decimals, 1000 over three shifts of 480 minutes gives 333.33,
      // 333.34 and 333.33. The last shift leaves zero minutes and zero money, so the shares sum
      // exactly to the month's salary.
      BigDecimal remainingWorkedMinutesAfter = remainingWorkedMinutes.subtract(workedMinutes);
      BigDecimal remainingMoneyToPayInMonthAfter =
          DecimalUtils.MATH_MONEY_STRATEGY.multiply(payPerMinute, remainingWorkedMinutesAfter);
      BigDecimal payRate = getPayRateFor(scheduleItem, excludedAttendances);
      BigDecimal paymentSum = remainingMoneyToPayInMonth.subtract(remainingMoneyToPayInMonthAfter);
      // The rate scales only this shift's share; a zero rate still writes a transaction, with a
      // zero sum.
      BigDecimal ratedPaymentSum = paymentSum.multiply(payRate);

      updateTransactionsOfScheduleItem(monthlySalary, payPerMinute, scheduleItem, workedMinutes, payRate, ratedPaymentSum);

      txUpdateCount++;
      
      // The remainders carry the rounded figures forward, which is what lets the shares add up
      // exactly.
      remainingWorkedMinutes = remainingWorkedMinutesAfter;
      remainingMoneyToPayInMonth = remainingMoneyToPayInMonthAfter;
      
    }

    return txUpdateCount;

  }

  private void processOvertimeShifts(
      @NotNull PayrollCalculationInfo paymentSettings,
      Collection<EmployeeScheduleItem> scheduleItemsOvertime,
      @NotNull List<EmployeeAttendanceEntry> excludedAttendances, 
      boolean withCleanup) 
  {
    // One timestamp is shared by all overtime shifts of this month.
    final Date now = new java.util.Date();
    
    for (EmployeeScheduleItem scheduleItem : scheduleItemsOvertime) {
      // withCleanup is passed through so overtime shifts follow the same delete-or-update choice
      // as regular ones.
      sessionStrategy.process(scheduleItem, paymentSettings, excludedAttendances, now, false, withCleanup);
    }
  }

  private BigDecimal getPayRateFor(EmployeeScheduleItem scheduleItem, Collection<EmployeeAttendanceEntry> excludedAttendances) {

    Iterable<EmployeeAttendanceEntry> currAttendances = PayrollCalculation.getAttendancesFor(scheduleItem);

    List<EmployeeAttendanceEntry> actualAttendances = new ArrayList<>();
    Iterables.addAll(actualAttendances, currAttendances);
    // Excluded attendances are removed by equality, so the attendance being undone cannot set the
    // rate.
    actualAttendances.removeAll(excludedAttendances);
    
    if (Iterables.isEmpty(actualAttendances)) {
      //Возможно это может случиться, если исключены все явки, которые нам хотелось бы найти для рассчёта стоимости часа
      return BigDecimal.ZERO;
    }

    final Iterable<BigDecimal> rates = Iterables.transform(actualAttendances, EmployeeAttendanceEntry.FUNCTION_PAY_RATE);
    
    // The highest rate among the remaining attendances is used, e.g. rates 1 and 1.5 give 1.5.
    return Ordering.natural().max(rates);
    
  }
  
  private void updateTransactionsOfScheduleItem(BigDecimal monthlySalary, 
      BigDecimal payPerMinute, 
      EmployeeScheduleItem scheduleItem,
      BigDecimal paidMinutes,
      BigDecimal payRate,
      BigDecimal paymentSum) 
    {

    if (LOG.isTraceEnabled()) {
      LOG.trace(String.format("updatePaymentsForScheduleItem(monthlySalary=%s, payPerMinute=%s, %s, paidMinutes=%s, payRate=%s, paymentSum=%s)", 
        monthlySalary, payPerMinute, scheduleItem, paidMinutes, payRate, paymentSum));
    }
    
    Collection<CounteragentTransaction> counteragentTransactions = transactionsDao.getByScheduleItem(scheduleItem);
    // Only salary payment transactions of this shift are considered; other transaction types
    // linked to the shift are left alone.
    Iterable<CounteragentTransaction> paymentTransactions = Iterables.filter(counteragentTransactions,
        transaction -> PersonalSessionClosedPayment.class.isAssignableFrom(transaction.getClass()));

    StringBuilder comment = new StringBuilder();
    comment.append(
        String.format(
            LocalizationUtil.getMessage(RestoServerResources.SSPS_PART_MONTHLY_SALARY_APPLYED),
            new DayTime(paidMinutes.intValue()).format(
                LocalizationUtil.getMessage(RestoServerResources.SSPS_HOURS),
                LocalizationUtil.getMessage(RestoServerResources.SSPS_MINUTES))
        )
    );

    // The unpaid-time part is added only when the shift has unpaid minutes.
    if (scheduleItem.getNonPaidMinutes() > 0) {
      comment.append(
          String.format(
              LocalizationUtil.getMessage(RestoServerResources.SSPS_UNPAID_TIME),
              new DayTime(scheduleItem.getNonPaidMinutes()).format(
                  LocalizationUtil.getMessage(RestoServerResources.SSPS_HOURS),
                  LocalizationUtil.getMessage(RestoServerResources.SSPS_MINUTES))
          )
      );
    }

    String currencyShortName = CorporationService.getCorporation().getCurrency().getShortName();
    comment.append(
        String.format(
            LocalizationUtil.getMessage(RestoServerResources.SSPS_ADJUSTMENT_SALARY_HOURLY_MONTHLY),
            payRate,
            DecimalUtils.MATH_MONEY_STRATEGY.round(DecimalUtils.MATH_MONEY_STRATEGY.multiply(payPerMinute, MINUTES_IN_HOUR)),
            currencyShortName,
            monthlySalary,
            currencyShortName,
            scheduleItem.getScheduleType().getNotationLocal()
        )
    );

    final PersonalSessionClosedPayment txToCorrect;

    if (Iterables.isEmpty(paymentTransactions)) {
      // A new transaction is dated at the start of the business day of the shift's start, as set
      // by the shift's salary department.
      Date txDate = scheduleItem.getSalaryDepartment().getBusinessDateSettings().getStartOfDay(scheduleItem.getDateFrom());
      txToCorrect = new PersonalSessionClosedPayment(
              txDate,
              paymentSum,
              comment.toString(),
              scheduleItem);
    } else {
      // getOnlyElement throws if more than one payment transaction is linked to the shift; an
      // existing one keeps its date and gets a new sum and comment.
      txToCorrect = (PersonalSessionClosedPayment) Iterables.getOnlyElement(paymentTransactions);
      txToCorrect.setSum(paymentSum);
      txToCorrect.setComment(comment.toString());
    }

    // The same call stores both a newly built transaction and an updated existing one.
    entityManager.mergeSaveOrUpdate(txToCorrect);
    
  }

}
