/*
 * Rewrites an employee's payment strategies when a role's schedule type changes, starting from a
 * date chosen once per handler. The constructor reads both roles' schedules and fixes that date;
 * handle then loads every strategy from that date on, splits them into per-role payroll records
 * and sends the records of the changed role to one of two private rebuilders. The rebuilt records
 * are turned back into payment strategies and written over the table in start-date order. One
 * handler can serve many employees, since the role pair, the date and a one-time validation flag
 * are shared across handle calls.
 */
package resto.back.employees.payroll;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentTable;
import resto.back.employees.UserValidator;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.Role;
import resto.front.User;
import resto.index.BoundedInterval;
import resto.utils.DateUtils;

/**
 * Позволяет обработать изменение роли сотрудника, при котором изменяется {@link RoleScheduleType}.
 */
public class RoleScheduleTypeChangeHandler {

    /**
     * Taken from the service locator when the handler is built; handle both reads from it and
     * writes into it.
     */
    @NotNull
    private final PaymentTable paymentTable;
    /**
     * The first date the new schedule affects; strategies, penalties and split points are all
     * measured from it.
     */
    @NotNull
    private final Date applySince;
    /**
     * Makes the date check in handle run only on the first call of this handler, even when it
     * serves several employees.
     */
    private boolean applySinceChecked;

    @NotNull
    private final Role originalRole;
    @NotNull
    private final Role updatedRole;

    /**
     * Read from the roles once in the constructor; handle does nothing when the two are the same.
     */
    @NotNull
    private final RoleScheduleType oldSchedule;
    @NotNull
    private final RoleScheduleType newSchedule;

    /**
     * Старый или новый график роли — фиксированный оклад.
     */
    private final boolean isToOrFromSteadySalary;

    /**
     * The apply date is computed here, so every employee handled by this instance gets the same
     * date.
     */
    public RoleScheduleTypeChangeHandler(@NotNull Role originalRole, @NotNull Role updatedRole) {
        this.paymentTable = RestoServiceLocator.get(PaymentTable.class);

        this.originalRole = originalRole;
        this.updatedRole = updatedRole;

        oldSchedule = originalRole.getScheduleType();
        newSchedule = updatedRole.getScheduleType();

        // A fixed salary is handled in whole months, so a change to or from it must start on a
        // month boundary.
        isToOrFromSteadySalary = newSchedule == RoleScheduleType.STEADY_SALARY
                                    || oldSchedule == RoleScheduleType.STEADY_SALARY;

        Date applySince = DateUtils.toDate(LocalDate.now());

        // For example, a change made on the 15th applies from the 1st of next month, while one
        // made on the 1st applies that same day; changes between other schedules apply today.
        if (isToOrFromSteadySalary && !DateUtils.areEqual(applySince, DateUtils.toStartOfTheMonth(applySince))) {
            applySince = DateUtils.toStartOfNextMonth(applySince);
        }

        this.applySince = applySince;
    }

    public void handle(User employee) {
        if (oldSchedule == newSchedule) {
            return;
        }

        // Throws from the first call if the date is rejected, so nothing is read or written for
        // that employee.
        if (!applySinceChecked) {
            UserValidator.checkPaymentSetting(applySince);
            applySinceChecked = true;
        }

        // Only strategies reaching into the period from the apply date to the max date are loaded,
        // sorted by start so the records below come out in date order.
        List<PaymentStrategy> originalPaymentStrategies
            = paymentTable
                .getAllByIntersection(employee, applySince, DateUtils.MAX_DATE)
                .stream()
                .sorted((o1, o2) -> o1.getDateFrom().compareTo(o2.getDateFrom()))
                .collect(Collectors.toList());

        // Each strategy may hold records for several roles, so one strategy can expand into
        // several records.
        List<PayrollCalculationInfo> payrollCalculationInfos
            = originalPaymentStrategies
                .stream()
                .flatMap(ps -> PayrollCalculationInfoImpl.extractFrom(ps).stream())
                .collect(Collectors.toList());

        // Зарплатные данные, начинающиеся раньше даты применения, сдвигаем на эту дату.
        // При этом проверяем, есть ли данные с изменяемой ролью.
        Iterator<resto.back.employees.payroll.PayrollCalculationInfo> iterator = payrollCalculationInfos.iterator();
        boolean anyStrategyWithUpdatedRole = false;
        while (iterator.hasNext()) {
            PayrollCalculationInfo payrollCalculationInfo = iterator.next();
            // Pulls earlier starts forward, so everything rebuilt lies at or after the apply date
            // and earlier history is left alone.
            if (payrollCalculationInfo.getDateFrom().before(applySince)) {
                payrollCalculationInfo.setDateFrom(applySince);
            }

            if (Objects.equals(payrollCalculationInfo.getRole(), originalRole)) {
                anyStrategyWithUpdatedRole = true;
            }
        }

        // Nothing is written, not even penalty cleanup, when the employee has no record for the
        // changed role in this period.
        if (!anyStrategyWithUpdatedRole) {
            return;
        }

        // Penalties from the apply date on are cleared before the new strategies are written.
        PayrollCalculation payrollCalculation = RestoServiceLocator.get(PayrollCalculation.class);

        // Очищаем штрафы начиная с даты применения.
        payrollCalculation.cleanPenalties(employee, applySince, DateUtils.MAX_DATE);

        Set<PayrollCalculationInfo> resultPayrollCalculationInfos;
        // Records of other roles pass through both branches unchanged; only the changed role's
        // records are rebuilt.
        if (newSchedule == RoleScheduleType.STEADY_SALARY) {
            resultPayrollCalculationInfos = processToSteadySalary(payrollCalculationInfos);
        } else {
            resultPayrollCalculationInfos = processNotToSteadySalary(payrollCalculationInfos);
        }

        List<PaymentStrategy> paymentStrategies
                = PayrollCalculationInfoImpl.buildPaymentStrategies(resultPayrollCalculationInfos);

        // Assumes the rebuilt set yields at least one strategy.
        PaymentStrategy firstPaymentStrategy = paymentStrategies.get(0);
        PaymentStrategy paymentStrategyOnApplyDate = paymentTable.getByDate(employee, applySince);

        // If the strategy already in force on the apply date matches the first new one in all but
        // its dates, the new one is dropped when the old one lasts at least as long. Otherwise,
        // when the EntityManager puts the old strategy's start in period, the new one is stretched
        // back to that start so the same terms stay in one strategy.
        if (paymentStrategyOnApplyDate != null
                && PaymentStrategy.areEqualExceptDates(paymentStrategies.get(0), paymentStrategyOnApplyDate)) {
            if (DateUtils.isAfterOrEqual(paymentStrategyOnApplyDate.getDateTo(), firstPaymentStrategy.getDateTo())) {
                paymentStrategies.remove(0);
            } else if (RestoServiceLocator.get(EntityManager.class).isInPeriod(paymentStrategyOnApplyDate.getDateFrom())) {
                firstPaymentStrategy.setDateFrom(paymentStrategyOnApplyDate.getDateFrom());
            }
        }

        // Writes in start-date order, each insert overriding what the table holds for its dates.
        paymentStrategies.stream()
                .sorted((ps1, ps2) -> ps1.getDateFrom().compareTo(ps2.getDateFrom()))
                .forEach(paymentTable::insertItemOver);
    }

    /**
     * Обрабатывает изменение {@link RoleScheduleType} на любой график, кроме фиксированного оклада.
     *
     * @param payrollCalculationInfos Зарплатные данные сотрудника.
     *
     * @return Зарплатные данные, обработанные соответствующим образом.
     */
    private Set<PayrollCalculationInfo> processNotToSteadySalary(List<PayrollCalculationInfo> payrollCalculationInfos) {
        // Guard for the case this branch is not meant to handle: a change to a fixed salary must
        // go through processToSteadySalary.
        if (newSchedule == RoleScheduleType.STEADY_SALARY) {
            throw RestoException.format(
                    "processNotSteadySalary cannot be called in order to process a change to steady salary."
            );
        }

        Set<PayrollCalculationInfo> resultPayrollCalculationInfos = new HashSet<>();

        // Records of other roles are kept as they are.
        for (PayrollCalculationInfo calcInfo : payrollCalculationInfos) {
            if (!Objects.equals(calcInfo.getRole(), originalRole)) {
                resultPayrollCalculationInfos.add(calcInfo);
                continue;
            }

            // A record of the changed role that already starts on or after the apply date only
            // needs its schedule swapped.
            if (DateUtils.isAfterOrEqual(calcInfo.getDateFrom(), applySince)) {
                calcInfo.setScheduleType(newSchedule);
                resultPayrollCalculationInfos.add(calcInfo);
                continue;
            }

            // Отрезок оплаты разделяется на две части: до даты применения и после.
            calcInfo.setScheduleType(newSchedule);

            // A record starting earlier is cut at the apply date, for example Jan 10 to Mar 1 with
            // the date Feb 1 becomes Jan 10 to Feb 1 and Feb 1 to Mar 1. Both parts get the new
            // schedule and the same pay values.
            PayrollCalculationInfo right = createCopy(calcInfo);
            right.setDateFrom(applySince);
            right.setScheduleType(newSchedule);
            calcInfo.setDateTo(applySince);

            resultPayrollCalculationInfos.add(calcInfo);
            resultPayrollCalculationInfos.add(right);
        }

        return resultPayrollCalculationInfos;
    }

    /**
     * Builds a new record from all eight values, so later setDateFrom, setDateTo, setRole or
     * setScheduleType calls on the copy leave the source record as it was.
     */
    private PayrollCalculationInfo createCopy(PayrollCalculationInfo sourceCalcInfo) {
        return new PayrollCalculationInfoImpl(
                sourceCalcInfo.getPaymentPerHour(),
                sourceCalcInfo.getSteadySalary(),
                sourceCalcInfo.getSalaryDepartment(),
                sourceCalcInfo.getEmployee(),
                sourceCalcInfo.getRole(),
                sourceCalcInfo.getScheduleType(),
                sourceCalcInfo.getDateFrom(),
                sourceCalcInfo.getDateTo()
        );
    }

    /**
     * Обрабатывает изменение {@link RoleScheduleType} на фиксированный оклад.
     *
     * <p>Отрезки изменяемой роли разбиваются на целые месяцы с фиксированным окладом.
     *
     * @param payrollCalculationInfos Зарплатные данные сотрудника.
     * @return Зарплатные данные: для изменяемой роли - с фиксированным окладом по месяцам, для остальных ролей -
     * без изменений.
     */
    private Set<PayrollCalculationInfo> processToSteadySalary(
            List<PayrollCalculationInfo> payrollCalculationInfos
    ) {
        // Records of the changed role are never added as they are; they come back only as
        // fixed-salary month records built below.
        Set<PayrollCalculationInfo> result = new HashSet<>();
        List<PayrollCalculationInfo> steadyInfos = new ArrayList<>();

        // A record with a fixed salary, of any role, becomes a source of salary values for the
        // changed role's months within its dates.
        for (PayrollCalculationInfo payrollCalculationInfo : payrollCalculationInfos) {
            if (!Objects.equals(payrollCalculationInfo.getRole(), originalRole)) {
                result.add(payrollCalculationInfo);
            }
            if (payrollCalculationInfo.getScheduleType() == RoleScheduleType.STEADY_SALARY) {
                steadyInfos.add(payrollCalculationInfo);
            }
        }

        List<BoundedInterval<Date>> steadyIntervals = new ArrayList<>();

        // For each fixed-salary record, the changed role's records that intersect it are widened
        // to whole months, clipped to its bounds and merged. Each merged range becomes a copy of
        // that fixed-salary record, moved to the changed role, so it takes that record's pay
        // values.
        for (PayrollCalculationInfo steadyInfo : steadyInfos) {
            List<BoundedInterval<Date>> updatedRolePayrollIntervals
                = DateUtils.merge(
                    payrollCalculationInfos
                        .stream()
                        .filter(pci -> Objects.equals(pci.getRole(), originalRole))
                        .filter(pci -> {
                            // Two ranges count as intersecting when either one's start falls
                            // inside the other.
                            return DateUtils.isBetweenIncludingLower(pci.getDateFrom(),
                                                                        steadyInfo.getDateFrom(),
                                                                        steadyInfo.getDateTo())
                                    || DateUtils.isBetweenIncludingLower(steadyInfo.getDateFrom(),
                                                                        pci.getDateFrom(),
                                                                        pci.getDateTo());
                        })
                        .map(pci -> {
                            // For example, a record from Mar 10 to Apr 20 inside a fixed-salary
                            // record from Jan 1 to Jun 1 becomes Mar 1 to May 1; an end already on
                            // a month's first day is not moved.
                            Date dateFrom = DateUtils.toStartOfTheMonth(pci.getDateFrom());
                            Date dateTo = pci.getDateTo();
                            if (!DateUtils.areEqual(dateTo, DateUtils.toStartOfTheMonth(dateTo))) {
                                dateTo = DateUtils.toStartOfNextMonth(dateTo);
                            }
                            if (dateFrom.before(steadyInfo.getDateFrom())) {
                                dateFrom = steadyInfo.getDateFrom();
                            }
                            if (dateTo.after(steadyInfo.getDateTo())) {
                                dateTo = steadyInfo.getDateTo();
                            }

                            return BoundedInterval.rightOpen(dateFrom, dateTo);
                        })
                        .collect(Collectors.toList())
                  );

            // Each merged month range is added as its own record.
            for (BoundedInterval<Date> interval : updatedRolePayrollIntervals) {
                PayrollCalculationInfo newCalcInfo = createCopy(steadyInfo);

                newCalcInfo.setRole(originalRole);
                newCalcInfo.setDateFrom(interval.getFrom());
                newCalcInfo.setDateTo(interval.getTo());

                result.add(newCalcInfo);
            }

            steadyIntervals.addAll(updatedRolePayrollIntervals);
        }

        // Whatever the fixed-salary records did not cover, from the apply date to the max date, is
        // rebuilt from the changed role's own records.
        BoundedInterval<Date> baseInterval = BoundedInterval.rightOpen(applySince, DateUtils.MAX_DATE);
        List<BoundedInterval<Date>> uncoveredIntervals
            = DateUtils.invertIntervals(baseInterval, steadyIntervals);

        for (BoundedInterval<Date> uncoveredInterval : uncoveredIntervals) {
            Date uncoveredFrom = uncoveredInterval.getFrom();
            Date uncoveredTo = uncoveredInterval.getTo();

            // Copies of the changed role's records in this range, clipped to it; the clipping does
            // not alter the records passed in.
            List<PayrollCalculationInfo> uncoveredCalcInfos
                = payrollCalculationInfos.stream()
                    .filter(pci -> Objects.equals(pci.getRole(), originalRole))
                    .filter(pci -> {
                        return DateUtils.isBetweenIncludingLower(pci.getDateFrom(), uncoveredFrom, uncoveredTo)
                                || DateUtils.isBetweenIncludingLower(uncoveredFrom, pci.getDateFrom(), pci.getDateTo());
                    })
                    .map(pci -> {
                        PayrollCalculationInfo copy = createCopy(pci);
                        if (copy.getDateFrom().before(uncoveredFrom)) {
                            copy.setDateFrom(uncoveredFrom);
                        }
                        if (copy.getDateTo().after(uncoveredTo)) {
                            copy.setDateTo(uncoveredTo);
                        }
                        return copy;
                    })
                    .collect(Collectors.toList());

            for (PayrollCalculationInfo uncoveredCalcInfo : uncoveredCalcInfos) {
                // Each clipped record yields a first month, an optional last month and the whole
                // months between, all with a fixed salary.
                Date startOfDateFromMonth = DateUtils.toStartOfTheMonth(uncoveredCalcInfo.getDateFrom());
                Date startOfDateFromNextMonth = DateUtils.toStartOfNextMonth(uncoveredCalcInfo.getDateFrom());
                List<PayrollCalculationInfo> firstMonthPayrollCalcInfos
                    = getIntersectingInterval(uncoveredCalcInfos, startOfDateFromMonth, startOfDateFromNextMonth);

                // When several records share a month, only the one starting latest in it emits
                // that month, so each month is written once with that record's values.
                if (!firstMonthPayrollCalcInfos.get(firstMonthPayrollCalcInfos.size() - 1).equals(uncoveredCalcInfo)) {
                    continue;
                }
                // The first month always spans the full calendar month, even if the record starts
                // mid-month.
                PayrollCalculationInfo copy = createCopy(uncoveredCalcInfo);
                copy.setScheduleType(RoleScheduleType.STEADY_SALARY);
                copy.setDateFrom(startOfDateFromMonth);
                copy.setDateTo(startOfDateFromNextMonth);
                result.add(copy);

                // A record ending within its first month, or on the next month's first day, has no
                // further months.
                if (DateUtils.areEqual(startOfDateFromNextMonth, uncoveredCalcInfo.getDateTo())
                        || uncoveredCalcInfo.getDateTo().before(startOfDateFromNextMonth)) {
                    continue;
                }

                // For example, a record from Jan 15 to Apr 10 gives Jan 1 to Feb 1 here, Apr 1 to
                // May 1 as its last month, and Feb 1 to Apr 1 between them.
                Date startOfDateToMonth = DateUtils.toStartOfTheMonth(uncoveredCalcInfo.getDateTo());
                Date startOfDateToNextMonth = DateUtils.toStartOfNextMonth(uncoveredCalcInfo.getDateTo());

                // The last month is skipped if its end would pass the max date.
                if (DateUtils.isBeforeOrEqual(startOfDateToNextMonth, DateUtils.MAX_DATE)) {
                    List<PayrollCalculationInfo> lastMonthPayrollCalcInfos
                            = getIntersectingInterval(uncoveredCalcInfos,
                                startOfDateToMonth, startOfDateToNextMonth);

                    // The same latest-start rule as the first month decides which record owns the
                    // last month.
                    if (lastMonthPayrollCalcInfos.get(lastMonthPayrollCalcInfos.size() - 1).equals(uncoveredCalcInfo)) {
                        copy = createCopy(uncoveredCalcInfo);
                        copy.setScheduleType(RoleScheduleType.STEADY_SALARY);
                        copy.setDateFrom(startOfDateToMonth);
                        copy.setDateTo(startOfDateToNextMonth);
                        result.add(copy);
                    }
                }

                // Целые месяцы между первым и последним месяцем отрезка, если они есть.
                if (startOfDateToMonth.after(startOfDateFromNextMonth)) {
                    // Added only when at least one full month lies between the first and last
                    // month.
                    copy = createCopy(uncoveredCalcInfo);
                    copy.setScheduleType(RoleScheduleType.STEADY_SALARY);
                    copy.setDateFrom(startOfDateFromNextMonth);
                    copy.setDateTo(startOfDateToMonth);
                    result.add(copy);
                }
            }
        }

        return result;
    }

    /**
     * Возвращает отрезки зарплатных данных, пересекающиеся с переданным отрезком,
     * упорядоченные по дате начала.
     *
     * @param allPayrollCalculationInfos Все отрезки зарплатных данных для сотрудника.
     * @param from Начало интересующего отрезка.
     * @param to Конец интересующего отрезка (не включается).
     * @return Список отрезков зарплатных данных, пересекающихся с отрезком.
     */
    private List<PayrollCalculationInfo> getIntersectingInterval(
            List<PayrollCalculationInfo> allPayrollCalculationInfos,
            Date from, Date to
    ) {
        // Uses the same intersection test as processToSteadySalary and sorts by start, so the last
        // element is the record starting latest in the range.
        return allPayrollCalculationInfos.stream()
                .filter(pci -> {
                    return DateUtils.isBetweenIncludingLower(pci.getDateFrom(), from, to)
                            || DateUtils.isBetweenIncludingLower(from, pci.getDateFrom(), pci.getDateTo());
                })
                .sorted((pci1, pci2) -> pci1.getDateFrom().compareTo(pci2.getDateFrom()))
                .collect(Collectors.toList());
    }
}
