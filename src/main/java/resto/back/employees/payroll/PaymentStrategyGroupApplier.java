/*
 * Rebuilds the payment strategies of a group of employees from the first day of the month of a
 * given date, applying new wage items and removing items of excluded roles, and saves everything
 * in one call. The constructor derives the key dates once. doApply loads the group's existing
 * strategies from that month onward and turns the requested items into per-employee
 * PayrollCalculationInfo lists. For each employee it then cuts the timeline at every relevant
 * date, combines new and existing items on each interval, and merges the per-interval strategies.
 * No method reassigns the fields, so one instance describes a single application.
 */
package resto.back.employees.payroll;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.EmployeesService;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentStrategyItemsToSave;
import resto.back.employees.PaymentStrategySpecificationItem;
import resto.back.employees.PaymentTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.front.Role;
import resto.front.User;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

/**
 * Применяет заданные элементы стратегии оплаты к группе работников начиная с заданной даты,
 * с возможным исключением ролей.
 * <p>
 * Использование:
 * <code>new PaymentStrategyGroupApplier(employeesToUpdate, dateFrom, items, rolesToExclude).doApply();</code>
 */
public class PaymentStrategyGroupApplier {

    /**
     * Employees whose strategies are recomputed; prepared items for users outside this set are
     * never applied, because doApply loops only over this set.
     */
    @NotNull
    private Set<User> employees;
    @NotNull
    private Date dateFrom;
    /**
     * Roles whose items are dropped from dateFrom on; a non-empty set alone makes doApply
     * recompute even when no new items are given.
     */
    @NotNull
    private Set<Role> excludedRoles;

    @NotNull
    private final PaymentTable paymentTable;
    @NotNull
    private final Date firstDayOfMonth;
    /**
     * For dateFrom = 15 March this is 1 April, so steady salaries of excluded roles still run
     * through March; for dateFrom exactly 1 March it is 1 March itself.
     */
    @NotNull
    private final Date firstDayOfMonthToExcludeSteadyPaymentsSince;
    /**
     * Fixed at construction to midnight of the current day; intervals starting on or after it take
     * the employee's current main role.
     */
    @NotNull
    private final Date today;
    /**
     * Per-employee wrappers: an empty item list means "keep the existing items under the wrapper's
     * salary department", a non-empty list replaces the items of the same roles.
     */
    @NotNull
    private final List<PaymentStrategyItemsToSave> strategyItemsToSave;

    /**
     * Конструктор для группы работников.
     */
    public PaymentStrategyGroupApplier(@NotNull Set<User> employees, @NotNull Date dateFrom,
                                       @NotNull List<PaymentStrategyItemsToSave> strategyItemsToSave,
                                       @NotNull Set<Role> excludedRoles) {
        this.employees = employees;
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.excludedRoles = excludedRoles;

        // Looked up once here and used only by doApply to read existing strategies.
        paymentTable = RestoServiceLocator.get(PaymentTable.class);
        firstDayOfMonth = DateUtils.toStartOfTheMonth(dateFrom);
        firstDayOfMonthToExcludeSteadyPaymentsSince = dateFrom.equals(firstDayOfMonth) ? dateFrom : DateUtils.toStartOfNextMonth(dateFrom);
        today = DateUtils.toStartOfTheDay(new Date());
        this.strategyItemsToSave = strategyItemsToSave;
    }

    /**
     * Пересчитывает стратегии оплаты заданных работников начиная с первого дня месяца даты применения
     * и сохраняет полученные стратегии.
     */
    public void doApply() {

        // Если нечего применять и нет исключаемых ролей, ничего не делаем.
        if (strategyItemsToSave.isEmpty() && excludedRoles.isEmpty()) {
            return;
        }
        List<PaymentStrategy> paymentStrategiesToSave = new ArrayList<>();
        // Strategies are requested for the span from firstDayOfMonth to MAX_DATE and grouped by
        // employee; employees with none are absent from the map, so get() can return null.
        Map<User, List<PaymentStrategy>> paymentStrategiesByEmployees = paymentTable.getAllByIntersectionList(employees,
                firstDayOfMonth, DateUtils.MAX_DATE).stream().collect(Collectors.groupingBy(PaymentStrategy::getEmployee));
        Map<User, List<PayrollCalculationInfo>> preparedItemsByEmployees =
                preparePaymentItemsToSave(dateFrom, strategyItemsToSave, paymentStrategiesByEmployees);
        for (User employee : employees) {
            // Both lists may be null for an employee, and getPaymentStrategiesToSave treats null
            // as empty.
            paymentStrategiesToSave.addAll(getPaymentStrategiesToSave(employee, preparedItemsByEmployees.get(employee),
                    paymentStrategiesByEmployees.get(employee)));
        }
        // Saving is skipped when every employee produced nothing.
        if (!paymentStrategiesToSave.isEmpty()) {
            EmployeesService.setPaymentStrategies(paymentStrategiesToSave);
        }
    }

     private List<PaymentStrategy> getPaymentStrategiesToSave(@NotNull User employee, @Nullable List<PayrollCalculationInfo> itemsToApply,
                                                              @Nullable List<PaymentStrategy> paymentStrategies) {

         itemsToApply = itemsToApply == null ? Collections.emptyList() : itemsToApply;
        // With no items for this employee and no roles to exclude, there is nothing to change, so
        // the existing strategies are left alone.
        if (itemsToApply.isEmpty() && excludedRoles.isEmpty()) {
            return Collections.emptyList();
        }
        paymentStrategies = paymentStrategies == null ? Collections.emptyList() : paymentStrategies;

        // Собираем границы интервалов: даты существующих стратегий и новых элементов, сегодняшняя дата,
        // дата применения и дата, с которой исключаются постоянные выплаты.
        TreeSet<Date> datesSet = new TreeSet<>();
        // Only start dates on or after dateFrom become boundaries, while every end date does, so
        // the employee's history is not split at earlier starts.
        for (PaymentStrategy ps : paymentStrategies) {
            if (DateUtils.isAfterOrEqual(ps.getDateFrom(), dateFrom)) {
                datesSet.add(ps.getDateFrom());
            }
            datesSet.add(ps.getDateTo());
        }
        for (PayrollCalculationInfo pci : itemsToApply) {
            datesSet.add(pci.getDateFrom());
            datesSet.add(pci.getDateTo());
        }
        datesSet.add(today);
        datesSet.add(dateFrom);
        datesSet.add(firstDayOfMonthToExcludeSteadyPaymentsSince);
        // MAX_DATE is always the last boundary, so the final interval is open-ended.
        datesSet.add(DateUtils.MAX_DATE);
        List<Date> dates = new ArrayList<>(datesSet);
        List<PaymentStrategy> employeePaymentStrategiesToSave = new ArrayList<>();

        // Проходимся от одной даты до другой и строим PaymentStrategy на каждом из таких интервалов.
        for (int i = 0; i < dates.size() - 1; i++) {
            Date intervalFrom = dates.get(i);
            Date intervalTo = dates.get(i + 1);
            DateInterval interval = new DateInterval(intervalFrom, intervalTo);

            // На интервале ожидается не более одной существующей стратегии.
            List<PaymentStrategy> paymentStrategiesOnInterval = paymentStrategies.stream()
                    .filter(ps -> ps.getDateInterval().isIntersects(intervalFrom, intervalTo)).collect(Collectors.toList());
            // Overlapping existing strategies would make the result ambiguous, so the whole
            // application is aborted with an exception.
            if (paymentStrategiesOnInterval.size() > 1) {
                throw RestoException.format("Not more than one payment strategy was expected on interval %s, however %d found: %s.",
                        interval, paymentStrategiesOnInterval.size(), paymentStrategiesOnInterval);
            }
            PaymentStrategy existingPaymentStrategy = null;
            if (!paymentStrategiesOnInterval.isEmpty()) {
                existingPaymentStrategy = paymentStrategiesOnInterval.get(0);
            }
            // Past intervals covered by a strategy keep the role stored on it; intervals from
            // today on, or with no strategy, use the employee's current main role.
            Role mainRoleOnInterval = DateUtils.isAfterOrEqual(intervalFrom, today) || existingPaymentStrategy == null ? employee.getMainRole() : existingPaymentStrategy.getRole();
            List<PayrollCalculationInfo> existingItemsOnInterval = existingPaymentStrategy == null ? Collections.emptyList() :
                    PayrollCalculationInfoImpl.extractFrom(existingPaymentStrategy);

            // Начиная с даты применения убираем элементы исключаемых ролей; постоянные выплаты остаются
            // до начала месяца, с которого они исключаются.
            if (!excludedRoles.isEmpty() && DateUtils.isAfterOrEqual(intervalFrom, dateFrom)) {
                existingItemsOnInterval = existingItemsOnInterval.stream()
                        .filter(ei -> !excludedRoles.contains(ei.getRole()) ||
                                ei.getScheduleType() == RoleScheduleType.STEADY_SALARY && DateUtils.isBeforeOrEqual(intervalTo, firstDayOfMonthToExcludeSteadyPaymentsSince))
                        .collect(Collectors.toList());
            }
            // New items intersecting the interval come first; an existing item is added only when
            // no new item carries its role.
            List<PayrollCalculationInfo> resultItemsOnInterval = itemsToApply.stream()
                    .filter(ie -> interval.isIntersects(ie.getDateFrom(), ie.getDateTo())).collect(Collectors.toList());

            // Добавляем существующие элементы, роли которых не заданы новыми элементами.
            for (PayrollCalculationInfo existingItem : existingItemsOnInterval) {
                Role existingItemRole = existingItem.getRole();
                List<PayrollCalculationInfo> itemsWithSameRole = resultItemsOnInterval.stream()
                        .filter(item -> Objects.equals(existingItemRole, item.getRole())).collect(Collectors.toList());
                // Two new items of one role on an interval abort the application; exactly one
                // means the existing item of that role is replaced.
                if (itemsWithSameRole.size() > 1) {
                    throw RestoException.format("Not more than one wage item was expected of having role %s, however %d such wages found: %s.",
                            existingItem.getRole(), itemsWithSameRole.size(), itemsWithSameRole);
                } else if (!itemsWithSameRole.isEmpty()) {
                    continue;
                }
                // When new items exist, a kept existing item is rebuilt under the salary
                // department of the first new item, so all items on the interval share one
                // department.
                if (!resultItemsOnInterval.isEmpty()) {

                    DepartmentEntity salaryDepartment = resultItemsOnInterval.get(0).getSalaryDepartment();
                    if (!Objects.equals(existingItem.getSalaryDepartment(), salaryDepartment)) {
                        existingItem = new PayrollCalculationInfoImpl(existingItem.getPaymentPerHour(), existingItem.getSteadySalary(), salaryDepartment,
                                existingItem.getEmployee(), existingItem.getRole(), existingItem.getScheduleType(),
                                existingItem.getDateFrom(), existingItem.getDateTo());
                    }

                }
                // An existing steady-salary item takes the amounts, department and employee of the
                // first new steady-salary item, keeps its own role, and is limited to this
                // interval; without such a new item it is kept as is.
                if (existingItem.getScheduleType() == RoleScheduleType.STEADY_SALARY) {
                    Optional<PayrollCalculationInfo> optionalSteadySalaryItem = resultItemsOnInterval.stream()
                            .filter(item -> item.getScheduleType() == RoleScheduleType.STEADY_SALARY)
                            .findFirst();
                    if (optionalSteadySalaryItem.isPresent()) {
                        PayrollCalculationInfo steadySalaryItem = optionalSteadySalaryItem.get();
                        resultItemsOnInterval.add(new PayrollCalculationInfoImpl(steadySalaryItem.getPaymentPerHour(), steadySalaryItem.getSteadySalary(),
                                steadySalaryItem.getSalaryDepartment(), steadySalaryItem.getEmployee(), existingItem.getRole(), RoleScheduleType.STEADY_SALARY,
                                intervalFrom, intervalTo));
                    } else {
                        resultItemsOnInterval.add(existingItem);
                    }
                } else {
                    resultItemsOnInterval.add(existingItem);
                }
            }

            PaymentStrategy paymentStrategyToSave;
            // An interval with no items still gets a strategy with a zero rate when some role is
            // known for it, so the saved strategies cover the timeline without gaps. Its schedule
            // type comes from the role on the interval.
            if (resultItemsOnInterval.isEmpty()) {
                // Элементов на интервале нет: стратегия с нулевой ставкой.
                Role scheduleRole = mainRoleOnInterval == null ? employee.getMainRole() : mainRoleOnInterval;
                if (scheduleRole == null && existingPaymentStrategy != null) {
                    scheduleRole = existingPaymentStrategy.getRole();
                }
                if (scheduleRole == null) {
                    continue;
                }
                RoleScheduleType scheduleType = scheduleRole.getScheduleType();
                paymentStrategyToSave = new PaymentStrategy(employee, intervalFrom, intervalTo, BigDecimal.ZERO, scheduleType);
                if (mainRoleOnInterval != null) {
                    paymentStrategyToSave.setRole(mainRoleOnInterval);
                }
            } else {
                // The items are combined into one strategy for the interval, with the interval's
                // main role.
                paymentStrategyToSave = PayrollCalculationInfoImpl.buildPaymentStrategy(resultItemsOnInterval, intervalFrom, intervalTo,
                        mainRoleOnInterval);
            }
            employeePaymentStrategiesToSave.add(paymentStrategyToSave);
        }
        // The per-interval strategies are passed to PayrollCalculationInfoImpl.merge, and its
        // result is what gets saved.
        return PayrollCalculationInfoImpl.merge(employeePaymentStrategiesToSave);
    }

    /**
     * Converts each wrapper into items that start at dateFrom, or at the first day of its month
     * for steady salaries, and run to MAX_DATE or to the end of the existing item. The items are
     * grouped by employee; wrappers that yield no items leave the employee out of the map.
     */
    private static Map<User, List<PayrollCalculationInfo>> preparePaymentItemsToSave(@NotNull Date dateFrom,
                                                                                     @NotNull List<PaymentStrategyItemsToSave> strategyItemsToSave,
                                                                                     @NotNull Map<User, List<PaymentStrategy>> paymentStrategiesByEmployees) {
        List<PayrollCalculationInfo> result = new ArrayList<>();
        Date firstDayOfMonth = DateUtils.toStartOfTheMonth(dateFrom);
        for (PaymentStrategyItemsToSave itemsWrapper : strategyItemsToSave) {
            List<PaymentStrategySpecificationItem> specificationItems = itemsWrapper.getSpecificationItemsUnmodifiable();
            if (specificationItems.isEmpty()) {
                // a) Элементов нет: берем элементы из существующих стратегий работника,
                // а при их отсутствии - нулевую ставку по основной роли.
                User employee = itemsWrapper.getEmployee();
                List<PaymentStrategy> paymentStrategies = paymentStrategiesByEmployees.get(employee);
                // With no existing strategies and no main role, nothing is produced, and the
                // employee is handled only through excludedRoles.
                if (paymentStrategies == null || paymentStrategies.isEmpty()) {
                    Role mainRole = employee.getMainRole();
                    if (mainRole != null) {
                        RoleScheduleType scheduleType = mainRole.getScheduleType();
                        Date effectiveDateFrom = scheduleType == RoleScheduleType.STEADY_SALARY ? firstDayOfMonth : dateFrom;
                        PayrollCalculationInfoImpl pci = new PayrollCalculationInfoImpl(BigDecimal.ZERO, BigDecimal.ZERO,
                                itemsWrapper.getSalaryDepartment(), employee,
                                mainRole, scheduleType, effectiveDateFrom, DateUtils.MAX_DATE);
                        result.add(pci);
                    }
                } else {
                    // Элементы стратегий, заканчивающихся после начала месяца.
                    List<PayrollCalculationInfo> payrollCalculationInfos =
                            paymentStrategies.stream().filter(ps -> ps.getDateTo().after(firstDayOfMonth))
                            .flatMap(ps -> PayrollCalculationInfoImpl.extractFrom(ps).stream()).collect(Collectors.toList());

                    // Элементы, начинающиеся не позже даты применения:
                    List<PayrollCalculationInfo> payrollCalculationInfosThatStartBeforeDateFrom = payrollCalculationInfos.stream()
                            .filter(pci -> DateUtils.isBeforeOrEqual(pci.getDateFrom(), dateFrom)).collect(Collectors.toList());

                    // Example with dateFrom 15 Mar: if any existing item starting on or before 15
                    // Mar is a steady salary, the effective start is 1 Mar, otherwise 15 Mar.
                    Date effectiveDateFrom = payrollCalculationInfosThatStartBeforeDateFrom.stream().anyMatch(pci -> pci.getScheduleType() == RoleScheduleType.STEADY_SALARY) ? firstDayOfMonth : dateFrom;
                    // Items that end on or before the effective start no longer matter and are
                    // dropped. The rest are modified in place.
                    payrollCalculationInfos = payrollCalculationInfos.stream().filter(pci -> pci.getDateTo().after(effectiveDateFrom))
                            .collect(Collectors.toList());

                    payrollCalculationInfos.forEach(pci -> {
                        // Earlier starts are clamped to the effective start, and every kept item
                        // takes the wrapper's salary department.
                        pci.setDateFrom(pci.getDateFrom().before(effectiveDateFrom) ? effectiveDateFrom: pci.getDateFrom());
                        pci.setSalaryDepartment(itemsWrapper.getSalaryDepartment());
                    });
                    result.addAll(payrollCalculationInfos);
                }
            } else {
                // b) Элементы заданы: создаем их с даты применения, постоянные выплаты - с начала месяца.
                for (PaymentStrategySpecificationItem item : specificationItems) {
                    PayrollCalculationInfoImpl pci = new PayrollCalculationInfoImpl(item.getPaymentPerHour(),
                            item.getSteadySalary(), itemsWrapper.getSalaryDepartment(), itemsWrapper.getEmployee(),
                            item.getRole(), item.getScheduleType(), dateFrom, DateUtils.MAX_DATE);
                    // Steady salaries are always applied from the first of the month, even when
                    // dateFrom falls mid-month.
                    if (pci.getScheduleType() == RoleScheduleType.STEADY_SALARY) {
                        pci.setDateFrom(firstDayOfMonth);
                    }
                    result.add(pci);
                }
            }
        }
        // Grouping by getEmployee lets doApply fetch each employee's items with a single map
        // lookup.
        return result.stream().collect(Collectors.groupingBy(PayrollCalculationInfo::getEmployee));
    }
}
