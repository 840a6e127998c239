/*
 * Keeps each employee's payment strategies as a timetable of dated intervals and turns worked
 * minutes into money. evaluatePaymentFor takes the worked minutes of a schedule item and either
 * prices them by an hourly rate or returns a fixed tariff. The hourly rate comes from the item's
 * schedule type when that carries a positive tariff; otherwise it comes from the strategy valid on
 * the item's start date, narrowed to the item's role. Every insert is followed by a check that no
 * month touched by a partial-month interval ends up with two different steady salaries. The static
 * main-role helpers work against any PaymentStrategyProvider, and the instance versions pass this
 * table to them.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.back.employees.payroll.PayrollCalculationInfoImpl;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDaoFactory;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

public class PaymentTable extends TimeTable<User, PaymentStrategy> implements PaymentStrategyProvider {

    private static final RestoLogger LOG = RestoLogger.getLogger();


    public PaymentTable(TimeTableItemDaoFactory itemDaoFactory) {
        super(PaymentStrategy.class, PaymentStrategy.EMPLOYEE, itemDaoFactory);
    }

    /**
     * Decides whether replacing oldItem with newItem changes pay. The same reference needs
     * nothing, and adding or removing a strategy always does. Otherwise any change in rate,
     * schedule type, role, salary department or specification items counts, with the item lists
     * compared element by element through PaymentStrategySpecificationItem.equals.
     */
    @Override
    protected boolean isRecomputeNeeded(@Nullable PaymentStrategy newItem, @Nullable PaymentStrategy oldItem) {
        if (newItem == oldItem) {
            return false;
        }
        if (newItem == null || oldItem == null) {
            return true;
        }
        return !DecimalUtils.areEqual(newItem.getPaymentPerHour(), oldItem.getPaymentPerHour())
                || newItem.getScheduleType() != oldItem.getScheduleType()
                || !Objects.equals(newItem.getRole(), oldItem.getRole())
                || !Objects.equals(newItem.getSalaryDepartment(), oldItem.getSalaryDepartment())
                || !Objects.equals(newItem.getSpecification().getItems(), oldItem.getSpecification().getItems());
    }

    /**
     * Uses the rate stored in the calculation info and takes the minute count as an exact decimal;
     * for example, 45 minutes at 80 per hour gives 80*45/60 = 60.
     */
    public BigDecimal calcPaymentSumFor(PayrollCalculationInfo payrollCalculationInfo, long workedMinutes) {
        BigDecimal paymentPerHour = payrollCalculationInfo.getPaymentPerHour();
        return calcPaymentSum(new BigDecimal(workedMinutes), paymentPerHour);
    }

    public BigDecimal evaluatePaymentFor(@NotNull EmployeeScheduleItem scheduleItem,
                                         @Nullable List<EmployeeAttendanceEntry> attendanceEntriesPayFor) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("evaluating payment for: %s", scheduleItem));
        }
        ScheduleType scheduleType = scheduleItem.getScheduleType();
        BigDecimal minutesWorked;
        int attendanceNumber = 0;
        // A null list means no explicit attendances, so minutes come from the default attendance
        // type and attendanceNumber stays 0 for the trace. An empty list still takes this first
        // branch.
        if (attendanceEntriesPayFor != null) {
            minutesWorked = scheduleItem.getWorkedMinutesWithKoeff(attendanceEntriesPayFor);
            attendanceNumber = attendanceEntriesPayFor.size();
        } else {
            minutesWorked = scheduleItem.getWorkedMinutesWithKoeffFromDefaultAttendanceType();
        }
        // A missing schedule type is priced the same way as a per-hour one.
        if (scheduleType == null || scheduleType.getTariffType() == ScheduleTariffType.PER_HOUR) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("calculated %s paid minutes by schedule item with %s and for %s attendances",
                        minutesWorked, scheduleItem.getDateInterval(), attendanceNumber));
            }
            BigDecimal paymentPerHour = getPaymentPerHourFor(scheduleItem.getDateFrom(), scheduleItem);
            return calcPaymentSum(minutesWorked, paymentPerHour);
        } else if (scheduleType.getTariffType() == ScheduleTariffType.FIXED) {
            // A fixed tariff is paid in full for any nonzero worked minutes and not at all for
            // zero, so the amount does not scale with minutes. A null tariff makes
            // Validate.notNull throw.
            if (DecimalUtils.isZero(minutesWorked)) {
                return BigDecimal.ZERO;
            }
            return Validate.notNull(scheduleType.getTariff());
        }
        // Any other tariff type is rejected with an exception rather than priced as zero.
        throw RestoException.format("Unknown tariff type: %s", scheduleType.getTariffType());
    }

    public static BigDecimal calcPaymentSum(@NotNull BigDecimal paidMinutes,
                                            @NotNull BigDecimal paymentPerHour) {
        // The multiplication is exact in BigDecimal, so only the division by 60 goes through
        // MATH_MONEY_STRATEGY; for example, 90 minutes at 200 per hour gives 18000/60 = 300.
        BigDecimal resultingSum = DecimalUtils.MATH_MONEY_STRATEGY.divide(paymentPerHour.multiply(paidMinutes),
                new BigDecimal(TimeUnit.HOURS.toMinutes(1)));
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("calculated resulting sum %s from %s paid minutes and paymentPerHour=%s",
                    resultingSum, paidMinutes, paymentPerHour));
        }
        return resultingSum;
    }

    private BigDecimal getPaymentPerHourFor(Date date, EmployeeScheduleItem scheduleItem) {

        BigDecimal paymentPerHour;
        ScheduleType scheduleType = scheduleItem.getScheduleType();
        // A schedule type's tariff overrides the employee's strategy only when it is present and
        // positive. A zero or null tariff falls back to the strategy rate for the item's employee
        // and role.
        if (scheduleType != null && DecimalUtils.isNotNullAndPositive(scheduleType.getTariff())) {
            paymentPerHour = scheduleType.getTariff();
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("will use paymentPerHour %s from %s", paymentPerHour, scheduleType));
            }
        } else {
            paymentPerHour = getPaymentPerHourFor(scheduleItem.getEmployee(), scheduleItem.getRole(), date);
        }
        return paymentPerHour;
    }

    @Override
    public void insertItemOver(PaymentStrategy itemToInsert) {
        // The steady-salary check runs after the parent has inserted the item, so the new strategy
        // is among those found by intersection. A failing check throws after that insert.
        super.insertItemOver(itemToInsert);
        checkSteadySalariesAfterInsert(itemToInsert);
    }

    private void checkSteadySalariesAfterInsert(PaymentStrategy paymentStrategy) {
        User employee = paymentStrategy.getEmployee();
        Date dateFrom = paymentStrategy.getDateFrom();
        Date dateTo = paymentStrategy.getDateTo();

        // Intervals that start on a month start and end either on a month start or at MAX_DATE
        // cover whole months and are not checked.
        if (DateUtils.isStartOfTheMonth(dateFrom)
                && (dateTo.equals(DateUtils.MAX_DATE) || DateUtils.isStartOfTheMonth(dateTo))) {
            return;
        }

        // There is nothing to check when neither the strategy itself nor any of its specification
        // items is a steady salary.
        if (paymentStrategy.getScheduleType() != RoleScheduleType.STEADY_SALARY &&
                (paymentStrategy.getSpecification() == null || paymentStrategy.getSpecification().getItems().stream()
                        .allMatch(item -> item.getScheduleType() != RoleScheduleType.STEADY_SALARY))) {
            return;
        }

        // Widens the checked range to whole months. For example, an interval from the 10th to the
        // 20th of a month is checked from the first of that month to the first of the next.
        Date checkedDateTo = DateUtils.isStartOfTheMonth(dateTo) ? dateTo : DateUtils.toStartOfNextMonth(dateTo);
        // Each steady salary amount is read through getPaymentPerHour of its calculation info.
        // Collecting into a set means repeats of the same amount pass, and only more than one
        // distinct amount fails.
        Set<BigDecimal> steadySalariesOnInterval =
                getAllByIntersection(
                        employee,
                        DateUtils.toStartOfTheMonth(dateFrom),
                        checkedDateTo)
                        .stream()
                        .map(PayrollCalculationInfoImpl::extractFrom)
                        .flatMap(List::stream)
                        .filter(pci -> pci.getScheduleType() == RoleScheduleType.STEADY_SALARY)
                        .map(PayrollCalculationInfo::getPaymentPerHour)
                        .collect(Collectors.toSet());

        if (steadySalariesOnInterval.size() > 1) {
            throw RestoException.format("There is more than one steady salary on interval from %s to %s for employee %s: %s",
                    dateFrom, checkedDateTo, employee, steadySalariesOnInterval);
        }
    }

    private BigDecimal getPaymentPerHourFor(User employee, Role role, Date date) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("getPaymentPerHourFor(%s, %s)", date, employee));
        }
        // Finds the strategy valid for the employee on the given date, which may be none.
        PaymentStrategy strategy = getByDate(employee, date);
        BigDecimal paymentPerHour = null;
        if (strategy != null) {
            // Without a role, the strategy's own rate is used. With a role, the first calculation
            // info for that role wins, and a role the strategy does not cover leaves the rate
            // null.
            if (role == null) {
                paymentPerHour = strategy.getPaymentPerHour();
            } else {
                List<PayrollCalculationInfo> payrollCalculationInfos = PayrollCalculationInfoImpl.extractFrom(strategy)
                        .stream()
                        .filter(pc -> Objects.equals(pc.getRole(), role))
                        .collect(Collectors.toList());
                if (!payrollCalculationInfos.isEmpty()) {
                    paymentPerHour = payrollCalculationInfos.get(0).getPaymentPerHour();
                }
            }

            if (LOG.isTraceEnabled() && paymentPerHour != null) {
                LOG.trace(String.format("will use paymentPerHour %s from %s", paymentPerHour, strategy));
            }
        }
        // No strategy or no matching role yields zero rather than null, so minutes priced with it
        // come to a zero sum.
        if (paymentPerHour == null) {
            paymentPerHour = BigDecimal.ZERO;
        }
        return paymentPerHour;
    }

    @Nullable
    @Override
    public PaymentStrategy getPaymentStrategy(User key, Date date) {
        return getByDate(key, date);
    }

    @Nullable
    public Role getEffectiveMainRole(@NotNull User employee,
                                     @NotNull Date date) {
        return getEffectiveMainRole(this, employee, date);
    }

    @Nullable
    public static Role getEffectiveMainRole(@NotNull PaymentStrategyProvider paymentStrategyProvider,
                                            @NotNull User employee,
                                            @NotNull Date date) {

        // No strategy on that date means no effective role; otherwise the role is read from the
        // strategy's specification.
        PaymentStrategy paymentStrategy = paymentStrategyProvider.getPaymentStrategy(employee, date);

        if (paymentStrategy == null) {
            return null;
        }

        PaymentStrategySpecification specification = paymentStrategy.getSpecification();
        return specification.getMainRole();
    }

    @Nullable
    public Role getEffectiveOrDefaultMainRole(@NotNull User employee, @NotNull Date date) {
        return getEffectiveOrDefaultMainRole(this, employee, date);
    }

    @Nullable
    public static Role getEffectiveOrDefaultMainRole(@NotNull PaymentStrategyProvider paymentStrategyProvider,
                                                     @NotNull User employee,
                                                     @NotNull Date date) {

        // For today and later dates, the employee's own main role wins when it is set. For earlier
        // dates, the role from the strategy in force at that date wins, falling back to the
        // employee's main role, which may itself be null. The comparison is against the start of
        // the current day, so any time today counts as today.
        Date today = DateUtils.toStartOfTheDay(new Date());

        if (employee.getMainRole() != null && DateUtils.isAfterOrEqual(date, today)) {
            return employee.getMainRole();
        } else {
            Role paymentStrategyRole = getEffectiveMainRole(paymentStrategyProvider, employee, date);
            return paymentStrategyRole != null ? paymentStrategyRole : employee.getMainRole();
        }
    }

}
