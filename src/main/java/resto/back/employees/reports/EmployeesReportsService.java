/*
 * Exposes the remote service "employeesReports" as static operations for employee reports:
 * personal reports, salary reports, attendance, transaction totals, recent transactions, labor
 * costs and the employees who worked in a period. Most operations first fill in default date
 * bounds and then hand off to a report or builder object. The transaction queries build Hibernate
 * criteria in the current HibernateSession instead. Shared helpers load the non-deleted employees
 * and limit transactions to one user's entries on the employee current liabilities account.
 */
package resto.back.employees.reports;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.AllTransactions;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.EmployeeTransactionsAggregatedInfo;
import resto.back.employees.PaymentTable;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.reports.BusinessDateSettings;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.front.CafeSetup;
import resto.front.Role;
import resto.front.User;
import resto.index.BoundedInterval;
import resto.index.IntervalCriteria;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.DateInfo;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "employeesReports")
public class EmployeesReportsService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static List<PersonalReportRow> selectPersonalReportRows(
            @Arg("user") User user,
            @Arg("dateInterval") DateInterval dateInterval
    ) {
        // Each missing bound falls back to the current moment, time of day included. The builder
        // gets null as its second argument.
        Date dateFrom = dateInterval.getDateFrom() != null ? dateInterval.getDateFrom() : new Date();
        Date dateTo = dateInterval.getDateTo() != null ? dateInterval.getDateTo() : new Date();
        return new PersonalReportBuilder(user, null, dateFrom, dateTo).buildRows();
    }

    @Op
    @UsesDB
    public static PersonalReport selectPersonalReport(
            @Arg("user") User user,
            @Arg("dateInterval") DateInterval dateInterval,
            @Arg("departments") @Nullable Set<DepartmentEntity> departments
            ) {
        // With no interval, or a missing bound, the report runs from the start of the month to
        // today's date. The corporation's date format settings decide where the month starts for
        // today.
        final Date now = DateUtils.toDate(LocalDate.now());
        final Date startOfMonth = CorporationService.getCorporation()
                                                    .getDateFormatSettings().getStartOfMonth(now);

        final Date dateFrom = dateInterval != null && dateInterval.getDateFrom() != null
                ? dateInterval.getDateFrom() : startOfMonth;
        final Date dateTo = dateInterval != null && dateInterval.getDateTo() != null
                ? dateInterval.getDateTo() : now;
        // The closed interval includes both dateFrom and dateTo.
        final BoundedInterval<Date> dateRange = BoundedInterval.closed(dateFrom, dateTo);

        final BusinessDateSettings bizDateSettings = CafeSetup.getCafe().getBusinessDateSettings();
        return new PersonalReport(user, departments, dateRange, bizDateSettings);
    }


    @Op
    @UsesDB
    public static SalaryReport selectSalaryReportByDepartments(
            final @Arg("dateInterval") @NotNull DateInterval dateInterval,
            final @Arg("departmentsSet") @Nullable Set<DepartmentEntity> departmentsSet,
            final @Arg("showAllEmployees") boolean showAllEmployees
    ) { // rpc
        // The lower bound is moved to the start of its day, and the upper bound is set to 23:59:59
        // on its day. When both bounds fall on the same day, the whole of that day is covered.
        Date dateFrom = dateInterval.getDateFrom() == null
                ? DateUtils.toDate(LocalDate.now())
                : DateUtils.toStartOfTheDay(dateInterval.getDateFrom());
        Date dateTo = dateInterval.getDateTo() == null
                ? DateUtils.toDate(LocalDate.now(), LocalTime.of(23, 59, 59))
                : DateUtils.toDate(DateUtils.toLocalDate(dateInterval.getDateTo()),
                LocalTime.of(23, 59, 59));

        SalaryReport salaryReport = new SalaryReport(
                BoundedInterval.closed(dateFrom, dateTo),
                SalaryReport.getDefaultColumnDefinitions(false),
                departmentsSet
        );

        // The flag is set before build() runs, and the built report is returned.
        salaryReport.setShowAllEmployees(showAllEmployees);
        salaryReport.build();

        return salaryReport;
    }

	@Op
    @UsesDB
    public static Map<User, List<AttendanceInfoForDay>> getEmployerAttendanceInfosForRoles(
            @Arg("roles") @Nullable List<Role> rolesList,
            @Arg("dateInterval") @NotNull DateInterval interval) { // rpc
        // Only non-deleted users whose isEmployee is true are passed in. A null role list goes to
        // the builder unchanged.
        Collection<User> activeWorkers = getActiveEmployees();
        EmployeeAttendancesInfoBuilder builder =
                new EmployeeAttendancesInfoBuilder(interval, activeWorkers, rolesList);
        // Passes null as the department and returns the builder's map as it is.
        return builder.getEmployeeAttendanceInfosForDepartment(null);
    }

    @Op
    @UsesDB
    public static Map<DepartmentEntity, Map<User, List<AttendanceInfoForDay>>> getEmployerAttendanceInfosForRolesByDepartments
            (@Arg("roles") @Nullable List<Role> rolesList,
             @Arg("departments") @NotNull List<DepartmentEntity> departmentEntityList,
             @Arg("dateInterval") @NotNull DateInterval interval) { // rpc
        // Sized for one entry per department. A HashMap keeps no order, so the result does not
        // follow the order of the input list.
        Map<DepartmentEntity, Map<User, List<AttendanceInfoForDay>>> allDepartmentsInfo =
                Maps.newHashMapWithExpectedSize(departmentEntityList.size());
        Collection<User> activeWorkers = getActiveEmployees();
        // One builder, with the employee list loaded once, serves every department.
        EmployeeAttendancesInfoBuilder builder =
                new EmployeeAttendancesInfoBuilder(interval, activeWorkers, rolesList);

        for (DepartmentEntity department : departmentEntityList) {

            Map<User, List<AttendanceInfoForDay>> departmentInfo =
                    builder.getEmployeeAttendanceInfosForDepartment(department);

            // Departments with no data are left out, so a missing key means empty rather than an
            // error.
            if (!departmentInfo.isEmpty()) {
                allDepartmentsInfo.put(department, departmentInfo);
            }
        }

        return allDepartmentsInfo;
    }

    @NotNull
    private static Collection<User> getActiveEmployees() {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Loads every non-deleted user, then keeps only employees in a new list.
        Collection<User> allWorkers = entityManager.getAllNotDeletedCopy(User.class);
        return allWorkers.stream().filter(User::isEmployee).collect(Collectors.toList());
    }

    @Op
	@UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static EmployeeTransactionsAggregatedInfo getEmployeeTransactionTotalsOnDate(
            @Arg("employee") User user,
            @Arg("interval") DateInterval dateInterval
    ) { // rpc
        // The lower bound is included and the upper bound is excluded.
        final IntervalCriteria<Date> intervalFor = IntervalCriteria.betweenIncludingLower(
                dateInterval.getDateFrom(),
                dateInterval.getDateTo());
        final Account account = CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities();
        final TransactionsDao accountingTransactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        // Fetches the user's transactions on the employee current liabilities account, oldest
        // first.
        Iterator<? extends TransactionWrapper> userTransactions = accountingTransactionsDao.selectRange(intervalFor, account, user, TransactionsDao.SortOrder.ASCENDING);

        final Map<Guid, BigDecimal> salesMap = EmployeeHelper.calcDishSales(intervalFor, Collections.singleton(user), null);
        // Map.get returns null when the sales map has no entry for this user, and that null goes
        // into the result unchanged.
        final BigDecimal totalSales = salesMap.get(user.getId());
        return new EmployeeTransactionsAggregatedInfo(userTransactions, totalSales);
    }

    @Op
    @UsesDB
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
    public static List<EmployeeTransactionInfo> getLastUserTransactionsInfo(
            @Arg("employee") User user,
            @Arg("maxResults") int maxResults
    ) {
        Set<AccountingTransaction> trs = getLastUserTransactions(user, maxResults);
        return Lists.newArrayList(Iterables.transform(trs, EmployeeTransactionInfo.FUNCTION_CREATE_FROM_ACCOUNTING_TRANSACITON));
    }

    /**
     * Works in two queries. The first takes up to maxResults non-advance transactions dated before
     * trueQueryTo, newest first. The second takes every such transaction from the newest one's
     * timestamp up to the start of the business day after it. Example: maxResults is 3 and five
     * transactions share the newest timestamp; the first query returns three of them, the second
     * returns all five, and the merged set holds five.
     */
    static Set<AccountingTransaction> getLastUserTransactions(User user, int maxResults) {

        Date queryTo = DateUtils.toDate(LocalDateTime.now().plusDays(1));
        // queryTo is now plus one day. trueQueryTo is the business-day start that the cafe
        // settings give for that moment, and it is the exclusive upper bound of the first query.
        Date trueQueryTo = CafeSetup.getCafe().getBusinessDateSettings().getStartOfDay(queryTo);

        if (LOG.isTraceEnabled()) LOG.trace(String.format("will find last %s transactions with date before: %s",

                maxResults,
                trueQueryTo));
        Criterion employerTransactionsCriterion = buildEmployeeTransactionsWithoutAdvanceCriterion(user);

        // соотв. дата< го дня+1 по бизнес дате, упорядочить по убыванию времени, взять первые Х записей
        Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class);
        criteria.add(HibernateUtil.and(
                AccountingTransaction.DATE.lessThan(trueQueryTo),
                employerTransactionsCriterion
        ));
        // Because the sort is descending, element 0 of the list is the newest transaction and sets
        // the second interval.
        criteria.addOrder(AccountingTransaction.DATE.sortDesc());
        criteria.setMaxResults(maxResults);

        List<AccountingTransaction> dateAndMaxResult = criteria.list();
        if (LOG.isTraceEnabled()) LOG.trace(String.format("fetched %s transactions: %s", dateAndMaxResult.size(), dateAndMaxResult));
        // With no matching transactions the method returns an empty set and skips the second
        // query.
        if (dateAndMaxResult.isEmpty()) return Collections.emptySet();

        // +1 day for magic interval specifying only the biz date we are after
        Date latestTransactionDate = dateAndMaxResult.get(0).getDate();
        // Adding one day to the newest transaction and taking its business-day start gives the end
        // of that transaction's business day.
        Date latestTransactionLastBizDateEnd = CafeSetup.getCafe()
                .getBusinessDateSettings()
                .getStartOfDay(DateUtils.toDate(
                        DateUtils.toLocalDateTime(latestTransactionDate)
                                .plusDays(1)
                ));

        // Интервал, в который попадают транзакции последнего биз. дня (всегда полуоткрытый)
        IntervalCriteria<Date> betweenIncludingLower =
                IntervalCriteria.betweenIncludingLower(latestTransactionDate, latestTransactionLastBizDateEnd);
        if (LOG.isTraceEnabled()) LOG.trace(String.format("will find transactions of last biz date in: %s", betweenIncludingLower));

        // извлечь все транзакции на дату
        criteria = HibernateSession.get().createCriteria(AccountingTransaction.class);
        criteria.add(HibernateUtil.and(
                AccountingTransaction.DATE.satisfies(betweenIncludingLower),
                employerTransactionsCriterion
        ));
        criteria.addOrder(AccountingTransaction.DATE.sortDesc());
        List<AccountingTransaction> dateResult = criteria.list();
        if (LOG.isTraceEnabled()) LOG.trace(String.format("fetched %s transactions of last biz day: %s",
                dateResult.size(),
                dateResult
        ));

        // соединить в линкедсет, упорядоченный по time desc

        final LinkedHashSet<AccountingTransaction> accountingTransactions =
                Sets.newLinkedHashSet(dateResult);
        // The second query's rows come first. addAll appends only the first query's rows that are
        // not already present, so entries the lists share by equals appear once, at their first
        // position.
        accountingTransactions.addAll(dateAndMaxResult);
        return accountingTransactions;
    }

    private static Criterion buildEmployeeTransactionsCriterion(User user) {
        final Account account = CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities();
        // Limits the criterion to this user's transactions on the cafe's employee current
        // liabilities account, with no filter on type.
        return AllTransactions.buildTransactionsCriterionFor(user, account);
    }

    /**
     * Транзакции сотрудника без авансов.
     */
    private static Criterion buildEmployeeTransactionsWithoutAdvanceCriterion(User user) {
        final Criterion employeeTransactionsCriterion = buildEmployeeTransactionsCriterion(user);

        // This criterion is used for both queries in getLastUserTransactions.
        return HibernateUtil.and(employeeTransactionsCriterion,
                AccountingTransaction.TYPE.isNotEqualTo(TransactionType.ADVANCE));
    }

    @Op
    @UsesDB
    public static LaborCostsAggregatedInfo getEmployeesCost(
            @Arg("users") List<User> users,
            @Arg("dateFrom") DateInfo dateFrom,
            @Arg("dateTo") DateInfo dateTo)
    {
        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        LaborCostReportBuilder costReportBuilder = new LaborCostReportBuilder(paymentTable);
        // Today's date is passed as a separate argument next to the requested period.
        return costReportBuilder.build(users, dateFrom.toLocalDate(), dateTo.toLocalDate(), LocalDate.now());
    }

    @Op
    @UsesDB
    public static Set<User> getUsersWorkedInPeriod(
            @Arg("dateFrom") DateInfo dateFrom,
            @Arg("dateTo") DateInfo dateTo)
    {
        EmployeeAttendanceEntriesDao attendanceDao = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class);
        // Both ends of the interval are exclusive. The upper end is the day after dateTo, so
        // attendance during dateTo itself still falls inside.
        IntervalCriteria<Date> period = IntervalCriteria.betweenExclusive(dateFrom.toDate(), dateTo.plusDays(1).toDate());
        Collection<EmployeeAttendanceEntry> periodAttendances = attendanceDao.getAllThatIntersects(period);
        // Collecting into a set keeps each employee once, however many attendance entries that
        // employee has.
        return periodAttendances.stream()
                .map(EmployeeIntervalEntry::getEmployee)
                .collect(Collectors.toSet());
    }
}
