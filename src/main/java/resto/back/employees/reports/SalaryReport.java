/*
 * Builds a salary report for a date interval, with one leaf row for each employee and role,
 * limited to one employee or to a set of departments. The constructor lays out the fixed and
 * configurable columns. build() then loads the payroll documents that decide whether the report is
 * a final one. It gathers sales and employee-liability transactions into amount maps keyed by user
 * and role, adds opening balances and accepted work minutes, and writes the rows. periodPayrolls
 * and laterPayrolls are filled by loadPayrolls and read by the transaction queries. context must
 * be loaded before any role is resolved.
 */
package resto.back.employees.reports;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Transient;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeWorkTimeHelper;
import resto.back.employees.JurPersonDepartmentPair;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.employees.UserAndRole;
import resto.back.employees.payroll.Payroll;
import resto.back.reports.AccountCounteragentPair;
import resto.back.reports.ReportRow;
import resto.back.reports.ReportRowType;
import resto.back.reports.TextAligment;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.IndexedProperty;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.front.CafeSetup;
import resto.front.Role;
import resto.front.User;
import resto.index.BoundedInterval;
import resto.index.IntervalCriteria;
import resto.localization.generated.RestoReportResources;
import resto.localization.generated.RestoServerErrors;
import resto.utils.ColumnType;
import resto.utils.DataSetRow;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.Named;
import resto.utils.Pair;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.Decimal;

import static resto.back.accounting.AccountingTransaction.DATE;
import static resto.back.accounting.AccountingTransaction.DOCUMENT_ID;
import static resto.back.accounting.AccountingTransaction.FROM;
import static resto.back.accounting.AccountingTransaction.TO;
import static resto.back.accounting.AccountingTransaction.TYPE;
import static resto.localization.LocalizationUtil.getMessage;
import static resto.utils.DateUtils.toLocalDate;
import static resto.utils.DateUtils.toStartOfTheNextDay;
import static resto.utils.DecimalUtils.isNullOrZero;
import static resto.utils.DecimalUtils.toBigDecimal;
import static resto.utils.Util.guardNull;

@DataClass
public class SalaryReport extends EmployeeReport {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Both bounds come from the constructor's interval. Queries use betweenIncludingLower on it,
     * and dateTo is also the date used for payment strategies, main roles and later advances.
     */
    @NotNull
    private DateInterval dateInterval;

    /**
     * When set, every transaction and sales query is limited to this counteragent or waiter. Null
     * means all employees.
     */
    @Nullable
    private User employee;

    /**
     * Null means no department limit: loadPayrolls and calculateAcceptedMinutes then take every
     * department. When set, it is passed to PropertyUtil.split1 for each query.
     */
    @Nullable
    private Set<DepartmentEntity> departmentsSet;

    /**
     * && binds tighter than ||, so a null set accepts every user and an empty set rejects every
     * user. Otherwise the user must pass isAssignedToDepartments for the set.
     */
    private Predicate<User> getDepartmentPredicate() {
        return user -> departmentsSet == null || !departmentsSet.isEmpty() && user.isAssignedToDepartments(departmentsSet);
    }

    /**
     * When true, build also lists every non-deleted, non-system employee who passes the department
     * predicate, even with no data.
     */
    @DefaultBool(false)
    private boolean showAllEmployees = false;

    /**
     * Ids of payroll documents that overlap the report interval, filled by loadPayrolls. A
     * non-empty set switches buildData and getPayrollsCriterion into the final-report mode, where
     * only these documents count as payments and advances.
     */
    @Transient
    @NotNull
    private transient Collection<Guid> periodPayrolls = Sets.newLinkedHashSet();

    /**
     * Ids of fetched payroll documents that don't overlap the interval. buildData ignores their
     * transactions instead of moving them into the opening balance.
     */
    @Transient
    @NotNull
    private transient Collection<Guid> laterPayrolls = Sets.newLinkedHashSet();

    /**
     * Holds schedule, attendance, role and payment-strategy data for the interval and employee. It
     * must be loaded by build() before getEffectiveRole or the main-role lookups run.
     */
    @Transient
    @NotNull
    private final SalaryReportBuildingContext context;

    /**
     * Set at the start of build() and used by loadPayrolls and the show-all-employees listing.
     */
    @Transient
    private transient EntityManager em;

    // region columns
    private EmployeeReportColumn employeeNameColumn;
    private EmployeeReportColumn employeeCodeColumn;
    private EmployeeReportColumn employeeRoleColumn;
    /**
     * Untitled column that holds the user id; getEmployeeRow finds rows by it.
     */
    private EmployeeReportColumn employeeIdColumn;
    private EmployeeReportColumn employeeInitialBalanceColumn;
    private EmployeeReportColumn employeeSteadySalarySumColumn;
    private EmployeeReportColumn employeeAdvanceSumColumn;
    private EmployeeReportColumn employeeAcceptedHoursColumn;
    /**
     * Hidden twin of the hours column. It carries raw minute counts, while the visible hours
     * column is a STRING column holding formatted text.
     */
    private EmployeeReportColumn employeeAcceptedMinutesColumn;
    private EmployeeReportColumn employeePaymentPerHourSumColumn;
    private EmployeeReportColumn receiptsDishSumColumn;
    private EmployeeReportColumn receiptsOrderSumColumn;
    private EmployeeReportColumn receiptsPaymentColumn;
    private EmployeeReportColumn otherPaymentsColumn;
    /**
     * Sum of every non-payroll transaction credited to the employee, filled in buildData.
     */
    private EmployeeReportColumn totalEarnings;
    private EmployeeReportColumn advanceColumn;
    private EmployeeReportColumn paymentsColumn;
    /**
     * Filled in build as total earnings minus payments minus advances.
     */
    private EmployeeReportColumn totalColumn;
    /**
     * Filled in build as the opening balance plus the total column.
     */
    private EmployeeReportColumn employeeOutgoingBalanceColumn;
    // endregion

    public static List<EmployeeReportColumnDefinition> getDefaultColumnDefinitions(
            boolean includeSchedulePenalties) {

        // Builds the default configurable columns in display order. Each definition names the
        // transaction types it collects and its caption.
        List<EmployeeReportColumnDefinition> definitions = new ArrayList<>();

        // Hourly tariff and employee payment transactions share one column.
        definitions.add(new EmployeeReportColumnDefinition(
                ImmutableSet.of(TransactionType.TARIFF_HOUR, TransactionType.EMPLOYEE_PAYMENT),
                null,
                getMessage(RestoReportResources.SalaryReport_tariff_hour)));
        definitions.add(new EmployeeReportColumnDefinition(
                TransactionType.CASH_SHORTAGE,
                null,
                getMessage(RestoReportResources.SalaryReport_shortage)));

        // The three schedule penalty columns all take PENALTY transactions and differ only in the
        // flag set on each definition.
        if (includeSchedulePenalties) {
            EmployeeReportColumnDefinition earlyLeaving = new EmployeeReportColumnDefinition(
                    TransactionType.PENALTY,
                    null,
                    getMessage(RestoReportResources.SalaryReport_early_penalty));
            earlyLeaving.setEarlyLeavingPenalty(true);
            definitions.add(earlyLeaving);
            EmployeeReportColumnDefinition lateComingPenalty = new EmployeeReportColumnDefinition(
                    TransactionType.PENALTY,
                    null,
                    getMessage(RestoReportResources.SalaryReport_late_penalty));
            lateComingPenalty.setLateComingPenalty(true);
            definitions.add(lateComingPenalty);
            EmployeeReportColumnDefinition missPenalty = new EmployeeReportColumnDefinition(
                    TransactionType.PENALTY,
                    null,
                    getMessage(RestoReportResources.SalaryReport_miss_penalty));
            missPenalty.setMissPenalty(true);
            definitions.add(missPenalty);
        }

        // One column groups PENALTY with the two outgoing revenue and service types.
        definitions.add(new EmployeeReportColumnDefinition(
                EnumSet.of(TransactionType.PENALTY, TransactionType.OUTGOING_INVOICE_REVENUE, TransactionType.OUTGOING_SERVICE),
                null,
                getMessage(RestoReportResources.SalaryReport_other_penalty)));
        definitions.add(new EmployeeReportColumnDefinition(
                TransactionType.BONUS,
                null,
                getMessage(RestoReportResources.SalaryReport_other_bonuses)));
        definitions.add(new EmployeeReportColumnDefinition(
                TransactionType.CREDIT,
                null,
                getMessage(RestoReportResources.SalaryReport_credit)));

        return definitions;
    }

    /**
     * Leaves context null. Only the public constructors create it, and build() calls
     * context.load(), so an instance made here can't be built.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected SalaryReport() {
        context = null;
    }

    /**
     * Report limited to a set of departments; the employee stays null, so all employees are
     * included.
     */
    public SalaryReport(
            @NotNull BoundedInterval<Date> dateInterval,
            @NotNull List<EmployeeReportColumnDefinition> columnDefinitions,
            @Nullable Set<DepartmentEntity> departmentsSet
    ) {
        this(dateInterval, columnDefinitions, departmentsSet, null);
    }

    /**
     * Report for one employee. departmentsSet stays null, so all departments are used.
     */
    public SalaryReport(
            @NotNull BoundedInterval<Date> dateInterval,
            @NotNull List<EmployeeReportColumnDefinition> columnDefinitions,
            @Nullable User employee
    ) {
        this(dateInterval, columnDefinitions, null, employee);
    }

    private SalaryReport(
            @NotNull BoundedInterval<Date> interval,
            @NotNull List<EmployeeReportColumnDefinition> columnDefinitions,
            @Nullable Set<DepartmentEntity> departmentsSet,
            @Nullable User employee
    ) {
        super(new Date(), "SalaryReport");
        // The building context gets the same interval bounds and employee as the report, so their
        // lookups cover the same period.
        context = new SalaryReportBuildingContext(interval.getFrom(), interval.getTo(), employee);
        setAutoWidth(true);
        this.dateInterval = new DateInterval(interval.getFrom(), interval.getTo());
        this.employee = employee;
        this.departmentsSet = departmentsSet;


        employeeNameColumn = addCol(
                getMessage(RestoReportResources.SalaryReport_employeeName),
                ColumnType.STRING,
                TextAligment.LEFT,
                EmployeeReportColumnGroup.TARIFF
        );

        employeeCodeColumn = addCol(
                getMessage(RestoReportResources.SalaryReport_employeeCode),
                ColumnType.STRING,
                TextAligment.LEFT,
                EmployeeReportColumnGroup.TARIFF
        );

        employeeRoleColumn = addCol(
                getMessage(RestoReportResources.SalaryReport_employeeMainRole),
                ColumnType.OBJECT,
                TextAligment.LEFT,
                EmployeeReportColumnGroup.TARIFF
        );

        employeeRoleColumn.setGroupIndex(0);

        // Has no caption or alignment; it only stores the user id that getEmployeeRow compares
        // against.
        employeeIdColumn = addCol(null, ColumnType.STRING, null, EmployeeReportColumnGroup.TARIFF);

        employeeInitialBalanceColumn = addCol(
                getMessage(RestoReportResources.SalaryReport_employeeInitialBalance),
                ColumnType.MONEY,
                TextAligment.RIGHT,
                EmployeeReportColumnGroup.TRANSACTIONS);

        employeeSteadySalarySumColumn = addCol(
                getMessage(RestoReportResources.SalaryReport_employeeSteadySalarySum),
                ColumnType.MONEY,
                TextAligment.RIGHT,
                EmployeeReportColumnGroup.TARIFF);

        employeeAdvanceSumColumn = addCol(
                getMessage(RestoReportResources.SalaryReport_employeeAdvanceSum),
                ColumnType.MONEY,
                TextAligment.RIGHT,
                EmployeeReportColumnGroup.TARIFF);

        employeeAcceptedHoursColumn = addCol(
                getMessage(RestoReportResources.SalaryReport_employeeAcceptedHours),
                ColumnType.STRING,
                TextAligment.RIGHT,
                EmployeeReportColumnGroup.TARIFF);

        // Uses the same caption as the hours column but is hidden. Its total, group sum and custom
        // summary flags let minute counts be summed, while the hours column shows text.
        employeeAcceptedMinutesColumn = addCol(
                getMessage(RestoReportResources.SalaryReport_employeeAcceptedHours),
                ColumnType.OBJECT,
                TextAligment.RIGHT,
                EmployeeReportColumnGroup.TARIFF);
        employeeAcceptedMinutesColumn.setDisplayable(false);
        employeeAcceptedMinutesColumn.setShowTotalSum(true);
        employeeAcceptedMinutesColumn.setShowGroupSum(true);
        employeeAcceptedMinutesColumn.setSummaryCustom(true);

        employeePaymentPerHourSumColumn = addCol(
                getMessage(RestoReportResources.SalaryReport_employeePaymentPerHourSum),
                ColumnType.MONEY,
                TextAligment.RIGHT,
                EmployeeReportColumnGroup.TARIFF);

        receiptsDishSumColumn = addCol(
                getMessage(RestoReportResources.SalaryReport_employeeDishesSales),
                ColumnType.MONEY,
                TextAligment.RIGHT,
                EmployeeReportColumnGroup.SALES);

        receiptsOrderSumColumn = addCol(
                getMessage(RestoReportResources.SalaryReport_employeeOrdersSales),
                ColumnType.MONEY,
                TextAligment.RIGHT,
                EmployeeReportColumnGroup.SALES);

        receiptsDishSumColumn.setCode("sumReceipts");

        receiptsPaymentColumn = addCol(
                getMessage(RestoReportResources.SalaryReport_salesPercent),
                ColumnType.MONEY,
                TextAligment.RIGHT,
                EmployeeReportColumnGroup.TRANSACTIONS);

        receiptsPaymentColumn.setCode("receiptsPayment");

        // Configurable columns are added here, between the sales-percent column and the
        // other-payments column. buildData reaches them through getColumn(type, penalty type).
        for (EmployeeReportColumnDefinition ecDefinition : columnDefinitions) {
            addAdditionalColumn(ecDefinition);
        }

        otherPaymentsColumn = addCol(
                getMessage(RestoReportResources.SalaryReport_otherPayments),
                ColumnType.MONEY,
                TextAligment.RIGHT,
                EmployeeReportColumnGroup.TRANSACTIONS);
        otherPaymentsColumn.setCode("otherPayment");

        totalEarnings = addCol(
                getMessage(RestoReportResources.SalaryReport_totalEarnings),
                ColumnType.MONEY,
                TextAligment.RIGHT,
                EmployeeReportColumnGroup.TRANSACTIONS);
        totalEarnings.setCode("totalEarnings");

        // The last four columns are added with explicit codes and are computed in build rather
        // than read straight from transactions.
        advanceColumn = addCol(
                "advanceColumn",
                getMessage(RestoReportResources.SalaryReport_advances),
                ColumnType.MONEY,
                TextAligment.RIGHT,
                EmployeeReportColumnGroup.TRANSACTIONS);

        paymentsColumn = addCol(
                "paymentsColumn",
                getMessage(RestoReportResources.SalaryReport_payments),
                ColumnType.MONEY,
                TextAligment.RIGHT,
                EmployeeReportColumnGroup.TRANSACTIONS);

        totalColumn = addCol(
                "total",
                getMessage(RestoReportResources.SalaryReport_total),
                ColumnType.MONEY,
                TextAligment.RIGHT,
                EmployeeReportColumnGroup.TRANSACTIONS);

        employeeOutgoingBalanceColumn = addCol(
                getMessage(RestoReportResources.SalaryReport_employeeOutgoingBalance),
                ColumnType.MONEY,
                TextAligment.RIGHT,
                EmployeeReportColumnGroup.TRANSACTIONS);
    }

    /**
     * Runs the whole build: context, payrolls, sales, both transaction sides, later advances,
     * employee list, balances, minutes, then rows. The order matters, because each step reads the
     * state or map entries that earlier steps produced.
     */
    public void build() {
        em = RestoServiceLocator.get(EntityManager.class);

        // Must come first, because role resolution in fillSalesData and buildData reads the
        // context.
        context.load();
        // May throw DisplayableException when payroll documents don't line up with the interval.
        // It must run before buildData, whose query criterion and payroll handling read
        // periodPayrolls and laterPayrolls.
        loadPayrolls();

        // Keyed by user and effective role, where the role may be null. Each value accumulates
        // amounts per report column.
        Map<UserAndRole, AmountMap<EmployeeReportColumn, BigDecimal>> transactionsData = Maps.newHashMap();

        // Чеки продаж
        fillSalesData(transactionsData);

        // Транзакции
        buildData(
                FROM.getAccount(),
                TO.getAccount(),
                FROM.getCounteragent(),
                AccountingTransaction.PartType.FROM,
                transactionsData
        );

        // Second pass with the liability account on the TO side. part.getCreditSum brings both
        // passes to one sign convention before amounts are added.
        buildData(
                TO.getAccount(),
                FROM.getAccount(),
                TO.getCounteragent(),
                AccountingTransaction.PartType.TO,
                transactionsData
        );

        // Hands the context every user who has sales or transaction data.
        context.addEmployees(
                transactionsData
                        .keySet().stream()
                        .map(UserAndRole::getUser)
                        .collect(Collectors.toSet())
        );

        // Если это не заключительный отчёт по авансам, то получаем будущие авансы и просто отображаем их.
        if (periodPayrolls.isEmpty()) {
            // Only in the non-final mode: payroll-type transactions after the interval end that
            // have no document are shown in the payments column under each user's main role at
            // dateTo.
            AmountMap<UserAndRole, BigDecimal> advanceAmounts = selectAdditionalAdvanceAmounts();
            for (UserAndRole key : advanceAmounts.getKeys()) {
                AmountMap<EmployeeReportColumn, BigDecimal> amountMap = mapByUserAndRole(transactionsData, key);
                BigDecimal advance = advanceAmounts.getAmount(key);
                amountMap.add(paymentsColumn, advance);
            }
        }

        // Distinct users in map key order; sorting by name happens below.
        List<User> employeesSorted = transactionsData.keySet().stream()
                .map(UserAndRole::getUser)
                .distinct()
                .collect(Collectors.toList());

        if (isShowAllEmployees()) {
            List<User> users = em.getAllNotDeletedCopy(User.class);
            // Adds users with no data who are employees, are not system users and pass the
            // department predicate. The allMatch check keeps users already in the list from being
            // added twice.
            employeesSorted.addAll(Collections2.filter(users, Predicates.<User>and(
                    user -> transactionsData.keySet().stream().allMatch(key -> !Objects.equals(key.getUser(), user)),
                    User.IS_EMPLOYEE_PREDICATE,
                    Predicates.not(User.IS_SYSTEM_PREDICATE),
                    getDepartmentPredicate()
            )));
        } else if (employee != null && !employeesSorted.contains(employee)) {
            // A single-employee report always shows that employee, even with no data.
            employeesSorted.add(employee);
        }
        Collections.sort(employeesSorted, LocalizableNamePersistedEntity.COMPARATOR);

        // Must run before rows are written, because it may create new user-and-role entries for
        // opening balances, which then appear as roles in the loop below.
        buildBalances(employeesSorted, transactionsData);

        // Minutes are only computed for the users that will be listed.
        Map<UserAndRole, Integer> acceptedMinutes = calculateAcceptedMinutes(Sets.newHashSet(employeesSorted));
        AmountMap<EmployeeReportColumn, BigDecimal> totalMap = AmountMap.newInstance();
        for (User user : employeesSorted) {
            // Roles for the user come from data keys and from roles with positive accepted
            // minutes, deduplicated and sorted by name. A role with zero minutes and no data gets
            // no row.
            List<Role> rolesSorted = Stream.concat(
                    transactionsData.keySet().stream()
                            .filter(key -> user.equals(key.getUser()))
                            .map(UserAndRole::getRole),
                    acceptedMinutes.entrySet().stream()
                            .filter(entry -> entry.getKey().getUser().equals(user) &&
                                    entry.getValue() != null &&
                                    entry.getValue() > 0
                            )
                            .map(Map.Entry::getKey)
                            .map(UserAndRole::getRole)
            )
                    .distinct()
                    .sorted(LocalizableNamePersistedEntity.COMPARATOR)
                    .collect(Collectors.toList());
            // A listed user with no data still gets one row, under their main role, which may be
            // null.
            if (rolesSorted.isEmpty()) {
                rolesSorted.add(user.getMainRole());
            }

            for (Role role : rolesSorted) {
                ReportRow row = addRow(new ReportRow(0, 0, ReportRowType.LEAF));

                set(row, employeeNameColumn, user.getName());
                set(row, employeeCodeColumn, user.getCode());

                setValue(row, employeeRoleColumn, role);
                set(row, employeeIdColumn, user.getId());

                // The payment strategy is taken at the interval end date.
                PaymentStrategy paymentStrategy = context.getPaymentStrategy(user, dateInterval.getDateTo());

                if (paymentStrategy != null) {
                    DepartmentEntity salaryDepartment = paymentStrategy.getSalaryDepartment();
                    // Tariff data is shown if the strategy's salary department is one of the
                    // selected departments (any when departmentsSet is null). With no salary
                    // department, it is shown if the user is assigned to the selected departments.
                    boolean userPaid = salaryDepartment != null && (
                            (departmentsSet == null) || departmentsSet.contains(paymentStrategy.getSalaryDepartment()));

                    boolean userAssigned = (salaryDepartment == null) && user.isAssignedToDepartments(departmentsSet);

                    if ((role != null) && (userPaid || userAssigned)) {
                        // From the use below, the first value of the pair is the hourly rate and
                        // the second the steady salary for this role. Null or zero values leave
                        // the cell empty.
                        Pair<BigDecimal, BigDecimal> payment = paymentStrategy.getPayment(role);

                        if (payment != null) {
                            BigDecimal steadySalary = payment.getSecond();

                            set(row, employeeSteadySalarySumColumn, isNullOrZero(steadySalary) ? null : steadySalary);

                            // The advance comes from the user, not the role, so every role row of
                            // the user repeats it.
                            BigDecimal advance = user.getAdvance();

                            set(row, employeeAdvanceSumColumn, isNullOrZero(advance) ? null : advance);

                            BigDecimal paymentPerHour = payment.getFirst();

                            set(row, employeePaymentPerHourSumColumn, isNullOrZero(paymentPerHour) ? null : paymentPerHour);
                        }
                    }
                }

                final UserAndRole userAndRole = UserAndRole.of(user, role);

                AmountMap<EmployeeReportColumn, BigDecimal> mapByEmployee = transactionsData.get(userAndRole);
                if (mapByEmployee != null) {
                    // For example, earnings 1000, payments 600 and advances 200 give a total of
                    // 200; with an opening balance of 50, the outgoing balance is 250. Missing
                    // columns read as zero through AmountMap.
                    BigDecimal employeeTotal = mapByEmployee.getAmount(totalEarnings)
                            .subtract(mapByEmployee.getAmount(paymentsColumn))
                            .subtract(mapByEmployee.getAmount(advanceColumn));
                    mapByEmployee.setAmount(totalColumn, employeeTotal);
                    mapByEmployee.setAmount(employeeOutgoingBalanceColumn,
                            mapByEmployee.getAmount(employeeInitialBalanceColumn)
                                    .add(employeeTotal));

                    // Every column present in the map, including the two just computed, is written
                    // to the row.
                    for (EmployeeReportColumn column : mapByEmployee.getKeys()) {
                        BigDecimal amount = mapByEmployee.getAmount(column);

                        totalMap.add(column, amount);
                        set(row, column, amount);
                    }
                }

                // Null when the user had no attendance for this role; then the hours cell stays
                // empty, but the hidden minutes column still gets a value.
                Integer minutes = acceptedMinutes.get(userAndRole);
                // Заполняем только непустые поля
                if (minutes != null) {
                    set(row, employeeAcceptedHoursColumn, AttendanceInfoForPeriod.formatTimeString(minutes));
                }
                setValue(row, employeeAcceptedMinutesColumn, new DurationInMinutes(minutes));
            }
        }


    }

    /**
     * Resolves a role in this order: the schedule item's role, the attendance's role, then the
     * attendances on the date in the department, and finally the main role at that date. The final
     * fallback only runs when a date is given. buildData passes no date and falls back on its own.
     */
    @Nullable
    private Role getEffectiveRole(@NotNull User employee,
                                  @Nullable Guid scheduleItemId,
                                  @Nullable Guid attendanceId,
                                  @Nullable Date date,
                                  @Nullable DepartmentEntity department) {
        Role result = null;

        if (scheduleItemId != null) {
            result = context.getScheduleItem(scheduleItemId).getRole();
        }
        if (result == null && attendanceId != null) {
            result = context.getAttendance(attendanceId).getRole();
        }
        if (result == null && date != null) {
            List<EmployeeAttendanceEntry> attendancesOnDate = context.getAttendances(employee, date, department);

            // With exactly one attendance that day, its effective role wins.
            if (attendancesOnDate.size() == 1) {
                result = attendancesOnDate.get(0).getEffectiveRole();
            } else if (!attendancesOnDate.isEmpty()) {
                // With several attendances, the main role wins if any attendance used it.
                // Otherwise the role of the latest-starting attendance with a non-null role is
                // used. For example, shifts starting at 09:00 as cook and 18:00 as waiter give
                // waiter.
                Role mainRole = context.getEffectiveOrDefaultMainRole(employee, date);
                if (mainRole != null && attendancesOnDate.stream()
                        .anyMatch(att -> mainRole.equals(att.getEffectiveRole()))) {
                    result = mainRole;
                } else {
                    Optional<Role> optionalRole = attendancesOnDate.stream()
                            .sorted((att1, att2) -> att2.getDateFrom().compareTo(att1.getDateFrom()))
                            .map(EmployeeAttendanceEntry::getEffectiveRole)
                            .filter(Objects::nonNull)
                            .findFirst();
                    if (optionalRole.isPresent()) {
                        result = optionalRole.get();
                    }
                }
            }
            if (result == null) {
                result = context.getEffectiveMainRole(employee, date);
            }
        }

        return result;
    }

    /**
     * Fetches NEW and PROCESSED payroll documents for the departments (all non-deleted ones when
     * departmentsSet is null) and sorts their ids into periodPayrolls or laterPayrolls. It returns
     * quietly if no payroll overlaps the interval, or if every department has a payroll starting
     * exactly on the first day and ending exactly on the last. In every other case it throws a
     * DisplayableException describing the mismatch.
     */
    private void loadPayrolls() {
        DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        Set<DepartmentEntity> departments = departmentsSet != null ?
                departmentsSet :
                Sets.newHashSet(em.getAllNotDeletedCopy(DepartmentEntity.class));
        Collection<Payroll> payrolls = documentsDao.getDocumentsByDepartmentsAndStatus(
                Payroll.class,
                IntervalCriteria.greaterOrEqualsThan(dateInterval.getDateFrom()),
                departments,
                EnumSet.of(DocumentStatus.NEW, DocumentStatus.PROCESSED)
        );

        if (payrolls.isEmpty())
            return;

        // Throws first if two payrolls of one department overlap, before any classification.
        final Map<DepartmentEntity, NavigableMap<LocalDate, Payroll>> periodsMap = buildPeriodsMap(payrolls);
        final Multimap<LocalDate, DepartmentEntity> periodStarts = HashMultimap.create();
        final Multimap<LocalDate, DepartmentEntity> periodEnds = HashMultimap.create();

        for (Payroll payroll : payrolls) {
            // A payroll overlaps when it starts before dateTo and doesn't end before dateFrom. For
            // an interval of 1–31 March, a payroll for 1–15 March overlaps, while one starting 1
            // April goes to laterPayrolls.
            if (payroll.getDateFrom().before(dateInterval.getDateTo()) && !payroll.getDateTo().before(dateInterval.getDateFrom())) {
                DepartmentEntity department = payroll.getDepartment();
                periodStarts.put(toLocalDate(payroll.getDateFrom()), department);
                periodEnds.put(toLocalDate(payroll.getDateTo()), department);
                periodPayrolls.add(payroll.getId());
            } else {
                laterPayrolls.add(payroll.getId());
            }
        }
        // No overlapping payroll means this is not a final report, so any payroll placement is
        // accepted.
        if (periodPayrolls.isEmpty())
            return;

        final LocalDate from = toLocalDate(dateInterval.getDateFrom());
        final LocalDate to = toLocalDate(dateInterval.getDateTo());

        // Departments whose payroll starts exactly on the report's first day or ends exactly on
        // its last day. The early return needs both sets to equal the full department set.
        final Collection<DepartmentEntity> departmentsWithPayrollsAtStart = periodStarts.get(from);
        final Collection<DepartmentEntity> departmentsWithPayrollsAtEnd = periodEnds.get(to);
        // подходят все
        if (departments.equals(departmentsWithPayrollsAtStart)
                && departments.equals(departmentsWithPayrollsAtEnd)) {
            return;
        }

        // A date is suggested only when the departments with a payroll boundary on it are exactly
        // all the report's departments.
        final com.google.common.base.Predicate<Collection<DepartmentEntity>> areAllDepartmentsPresent = Predicates.equalTo(departments);

        final Set<LocalDate> validStartDates =
                Sets.newTreeSet(Maps.filterValues(periodStarts.asMap(), areAllDepartmentsPresent).keySet());
        final Set<LocalDate> validEndDates =
                Sets.newTreeSet(Maps.filterValues(periodEnds.asMap(), areAllDepartmentsPresent).keySet());

        // Sorted by PeriodDepartmentKey.COMPARATOR, so the gap lines are joined into the message
        // in a stable order.
        final Map<PeriodDepartmentKey, String> periodsWithoutPayrolls = new TreeMap<>(PeriodDepartmentKey.COMPARATOR);
        for (DepartmentEntity department : departments) {
            NavigableMap<LocalDate, Payroll> periods = periodsMap.get(department);
            // A department with no payroll, none starting on or after the first day, or none
            // starting on or before the last day has its whole interval reported as uncovered.
            if (periods == null || periods.ceilingKey(from) == null || periods.floorEntry(to) == null) {
                periodsWithoutPayrolls.putAll(convertToPeriodMessageMap(department, from, to));
            } else {
                LocalDate firstPayrollStart = periods.ceilingKey(from);
                Map.Entry<LocalDate, Payroll> lastPayrollEntry = periods.floorEntry(to);

                LocalDate lastPayrollEnd = toLocalDate(lastPayrollEntry.getValue().getDateTo());

                // For example, from 1 March with the first payroll starting 3 March, 1 March is
                // before 3 March, so a gap is reported.
                if (from.isBefore(firstPayrollStart) || lastPayrollEnd.isBefore(to)) {
                    periodsWithoutPayrolls.putAll(getPeriodsWithoutPayrollsInDepartment(
                            department,
                            from,
                            to,
                            firstPayrollStart,
                            lastPayrollEnd));
                }
            }
        }

        // When some dates exist where all departments start or end a payroll, they are listed as
        // suggestions ahead of the per-department gaps.
        if (!validStartDates.isEmpty() && !validEndDates.isEmpty()) {
            throw new DisplayableException(
                    getMessage(
                            RestoServerErrors.SalaryReport_wrong_period_with_applicable_dates,
                            DateUtils.DATE_FORMATTER.format(from),
                            DateUtils.DATE_FORMATTER.format(to),
                            validStartDates.stream()
                                    .map(DateUtils.DATE_FORMATTER::format)
                                    .collect(Collectors.joining(", ")),
                            validEndDates.stream()
                                    .map(DateUtils.DATE_FORMATTER::format)
                                    .collect(Collectors.joining(", "))
                    ) +
                            (periodsWithoutPayrolls.isEmpty() ? "" : "\n" + Joiner.on("\n").join(periodsWithoutPayrolls.values()))
            );
        }
        // Reached whenever the checks above didn't return, so a final report with a mismatched
        // interval always fails here.
        throw new DisplayableException(
                getMessage(
                        RestoServerErrors.SalaryReport_wrong_period,
                        DateUtils.DATE_FORMATTER.format(from),
                        DateUtils.DATE_FORMATTER.format(to)) +
                        (periodsWithoutPayrolls.isEmpty() ? "" : "\n" + Joiner.on("\n").join(periodsWithoutPayrolls.values())
                        ));
    }

    private static String formatWrongPeriodItem(Named department, LocalDate from, LocalDate to) {
        return getMessage(
                RestoServerErrors.SalaryReport_wrong_period_item,
                DateUtils.DATE_FORMATTER.format(from),
                DateUtils.DATE_FORMATTER.format(to),
                department.getName());
    }

    /**
     * The gap before the first payroll runs from the report start to the day before that payroll.
     * The gap after runs from the day after the last payroll to the report end. For example, with
     * 1–31 March and payrolls covering 5–20 March, the gaps are 1–4 March and 21–31 March.
     */
    private static Map<PeriodDepartmentKey, String> getPeriodsWithoutPayrollsInDepartment(
            Named department,
            LocalDate from,
            LocalDate to,
            LocalDate startPeriod,
            LocalDate endPeriod) {
        final Map<PeriodDepartmentKey, String> periodsWithoutPayrolls = new HashMap<>();
        if (from.isBefore(startPeriod)) {
            periodsWithoutPayrolls.putAll(convertToPeriodMessageMap(department, from, startPeriod.minusDays(1)));
        }

        if (endPeriod.isBefore(to)) {
            periodsWithoutPayrolls.putAll(convertToPeriodMessageMap(department, endPeriod.plusDays(1), to));
        }

        return periodsWithoutPayrolls;
    }

    /**
     * Keys the message by both dates and the department name, so that the caller's TreeMap can
     * order and combine the gaps.
     */
    private static Map<PeriodDepartmentKey, String> convertToPeriodMessageMap(Named department, LocalDate from, LocalDate to) {
        final PeriodDepartmentKey key = new PeriodDepartmentKey(from, to, department.getName());
        final String message = formatWrongPeriodItem(department, from, to);
        return Collections.singletonMap(key, message);
    }

    /**
     * Indexes payrolls per department by start date. Because only non-overlapping payrolls are
     * stored, checking the nearest neighbour on each side is enough to detect overlap. The payroll
     * seen first is kept and the later one is recorded as conflicting. Any conflict throws one
     * DisplayableException listing every pair.
     */
    @VisibleForTesting
    @SuppressWarnings("unused")
    protected static Map<DepartmentEntity, NavigableMap<LocalDate, Payroll>> buildPeriodsMap(
            @NotNull Collection<Payroll> payrolls) throws RestoException {
        final Map<DepartmentEntity, NavigableMap<LocalDate, Payroll>> periodsMap = new HashMap<>();
        final Collection<org.javatuples.Pair<Payroll, Payroll>> conflictingPayrolls = new ArrayList<>();
        for (Payroll payroll : payrolls) {
            LocalDate from = toLocalDate(payroll.getDateFrom());
            LocalDate to = toLocalDate(payroll.getDateTo());

            NavigableMap<LocalDate, Payroll> periods = periodsMap.computeIfAbsent(
                    payroll.getDepartment(), d -> new TreeMap<>());

            // floorEntry(to) is the latest stored payroll starting on or before the new end. It
            // overlaps if it ends on or after the new start: for example, stored 1–15 March
            // against new 10–20 March.
            Map.Entry<LocalDate, Payroll> lowerEntry = periods.floorEntry(to);
            Map.Entry<LocalDate, Payroll> higherEntry = periods.ceilingEntry(from);

            if (lowerEntry != null && !toLocalDate(lowerEntry.getValue().getDateTo()).isBefore(from)) {
                Payroll existing = lowerEntry.getValue();
                conflictingPayrolls.add(org.javatuples.Pair.with(existing, payroll));
            } else if (higherEntry != null && !higherEntry.getKey().isAfter(to)) {
                Payroll existing = higherEntry.getValue();
                conflictingPayrolls.add(org.javatuples.Pair.with(existing, payroll));
            } else {
                periods.put(from, payroll);
            }
        }

        StringBuilder sb = new StringBuilder();

        for (org.javatuples.Pair<Payroll, Payroll> pair : conflictingPayrolls) {
            sb.append(getMessage(RestoServerErrors.SalaryReport_payroll_dup_item,
                    pair.getValue0().getDepartment().getName(),
                    pair.getValue0().getDepartment().getShortName(),
                    pair.getValue0().getDocumentNumber(),
                    DateUtils.DATE_FORMAT.format(pair.getValue0().getDateFrom()),
                    DateUtils.DATE_FORMAT.format(pair.getValue0().getDateTo()),
                    pair.getValue1().getDocumentNumber(),
                    DateUtils.DATE_FORMAT.format(pair.getValue1().getDateFrom()),
                    DateUtils.DATE_FORMAT.format(pair.getValue1().getDateTo())
            ));
            sb.append("\n");
        }

        if (conflictingPayrolls.isEmpty()) {
            return periodsMap;
        } else {
            throw new DisplayableException(getMessage(RestoServerErrors.SalaryReport_payroll_dup) + "\n" + sb);
        }
    }

    /**
     * Sums accepted minutes per user and role across all departments. Departments come from
     * getAllCopy when departmentsSet is null. Only users in the given set are counted.
     */
    private Map<UserAndRole, Integer> calculateAcceptedMinutes(Set<User> employees) {
        Map<UserAndRole, Integer> attendanceInfos = Maps.newHashMap();

        Collection<DepartmentEntity> departments = departmentsSet == null
                ? Sets.newHashSet(RestoServiceLocator.get(EntityManager.class).getAllCopy(DepartmentEntity.class))
                : departmentsSet;
        Map<JurPersonDepartmentPair, Map<UserAndRole, List<AttendanceInfoForDay>>> attendanceInfoByDepartments =
                EmployeeWorkTimeHelper
                        .buildWorkedTimeInfoByRolesForDepartments(context, departments,
                                new DateInterval(
                                        dateInterval.getDateFrom(),
                                        toStartOfTheNextDay(dateInterval.getDateTo())
                                )
                        );

        for (Map<UserAndRole, List<AttendanceInfoForDay>> forDepartment : attendanceInfoByDepartments.values()) {
            for (Map.Entry<UserAndRole, List<AttendanceInfoForDay>> entry : forDepartment.entrySet()) {
                User user = entry.getKey().getUser();
                if (employees.contains(user)) {
                    // The same user and role can appear under several departments, so minutes are
                    // added to any earlier total rather than replacing it.
                    int minutes = guardNull(attendanceInfos.get(entry.getKey()), 0);
                    for (AttendanceInfoForDay infoForDay : entry.getValue()) {
                        minutes += infoForDay.getTotalMinutes();
                    }
                    attendanceInfos.put(entry.getKey(), minutes);
                }
            }
        }
        return attendanceInfos;
    }

    /**
     * Opening balance per employee: the negated amount on the employee liability account up to
     * dateFrom, for the selected departments. It is added, not set, because buildData may already
     * have moved payroll amounts from outside the period into the same column.
     */
    private void buildBalances(Iterable<User> employees, Map<UserAndRole, AmountMap<EmployeeReportColumn, BigDecimal>> transactionsData) {
        TransactionsDao dao = RestoServiceLocator.get(TransactionsDao.class);
        Account employeeCurrentLiabilities = CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities();
        AmountMap<AccountCounteragentPair, BigDecimal> initial = dao.getTotalGroupedDetailedSumByDepartments(dateInterval.getDateFrom(), departmentsSet);
        for (User employee : employees) {
            // The balance is filed under the main role at the start of the interval.
            Role role = context.getEffectiveMainRole(employee, dateInterval.getDateFrom());

            BigDecimal balance = initial.getAmount(AccountCounteragentPair.create(employeeCurrentLiabilities, employee)).negate();
            // Skipped only when the balance is zero, the user has no main role and there is no
            // data under a null role. This avoids creating empty rows.
            if (balance.signum() != 0 || role != null || transactionsData.containsKey(UserAndRole.of(employee, null))) {
                AmountMap<EmployeeReportColumn, BigDecimal> amountMap = mapByUserAndRole(transactionsData, UserAndRole.of(employee, role));
                amountMap.add(employeeInitialBalanceColumn, balance);
            }
        }
    }

    /**
     * Sums payroll-type transactions with no document, dated on or after dateTo, that move money
     * out of (negative sum) or into (positive sum) the employee liability account. They are
     * grouped per account and counteragent.
     */
    private AmountMap<UserAndRole, BigDecimal> selectAdditionalAdvanceAmounts() {
        final Account employeeCurrentLiabilities = CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities();
        List<Object[]> dataList = PropertyUtil.split1(
                departmentsSet,
                (PropertyValues<DepartmentEntity> departmentsSetPart) -> {
                    Criteria criteria = HibernateSession.get().createCriteria(AccountingTransaction.class)
                            .add(AccountingTransaction.TYPE.isIn(DocumentType.PAYROLL.getTransactionTypes()))
                            .add(AccountingTransaction.DEPARTMENT.isIn(departmentsSetPart))
                            .add(HibernateUtil.or(
                                    HibernateUtil.and(
                                            AccountingTransaction.SUM.lessThan(Decimal.ZERO),
                                            FROM.getAccount().isEqualTo(employeeCurrentLiabilities),
                                            employee == null ? FROM.getCounteragent().isNotNull() : FROM.getCounteragent().isEqualTo(employee)
                                    ),
                                    HibernateUtil.and(
                                            AccountingTransaction.SUM.greaterThan(Decimal.ZERO),
                                            TO.getAccount().isEqualTo(employeeCurrentLiabilities),
                                            employee == null ? TO.getCounteragent().isNotNull() : TO.getCounteragent().isEqualTo(employee)
                                    )
                            ))
                            .add(AccountingTransaction.DATE.greaterOrEquals(dateInterval.getDateTo()))
                            .add(AccountingTransaction.DOCUMENT_ID.isNull());

                    criteria.setProjection(Projections.projectionList()
                            .add(AccountingTransaction.TYPE.groupBy())
                            .add(AccountingTransaction.SUM.sum())
                            .add(FROM.getAccount().groupBy())
                            .add(TO.getAccount().groupBy())
                            .add(FROM.getCounteragent().groupBy())
                            .add(TO.getCounteragent().groupBy())
                    );

                    return criteria.list();
                });
        if (LOG.isTraceEnabled())
            LOG.trace(String.format("got %s advance avances rows from db", dataList.size()));

        AmountMap<UserAndRole, BigDecimal> futureEmployeeAdvanceAmounts = AmountMap.newInstance();

        for (Object[] dataRow : dataList) {
            BigDecimal sum = toBigDecimal((Decimal) dataRow[1]);
            Account accountFrom = (Account) dataRow[2];
            Account accountTo = (Account) dataRow[3];
            User counteragentFrom = (User) dataRow[4];
            User counteragentTo = (User) dataRow[5];

            // A FROM-side row adds the negated sum, so a sum of −300 becomes +300. A TO-side row
            // adds the sum as is. Both are keyed by the main role at dateTo.
            if (sum != null) {
                if (accountFrom.equals(employeeCurrentLiabilities) && !shouldSkipCounteragent(counteragentFrom)) {
                    Role role = context.getEffectiveMainRole(counteragentFrom, dateInterval.getDateTo());
                    futureEmployeeAdvanceAmounts.add(UserAndRole.of(counteragentFrom, role), sum.negate());
                }

                if (accountTo.equals(employeeCurrentLiabilities) && !shouldSkipCounteragent(counteragentTo)) {
                    Role role = context.getEffectiveMainRole(counteragentTo, dateInterval.getDateTo());
                    futureEmployeeAdvanceAmounts.add(UserAndRole.of(counteragentTo, role), sum);
                }
            }
        }

        return futureEmployeeAdvanceAmounts;
    }


    /**
     * Handles one side of the transactions, where the liability account is on the given side.
     * Amounts go into the map under the counteragent and role. Payroll-type transactions become
     * payments, advances or opening balance; all other types count as earnings and also fill their
     * configured column.
     */
    private void buildData(
            IndexedProperty<Account> accountProperty,
            Property<Account> secondaryAccountProperty,
            Property<User> counteragentProperty,
            AccountingTransaction.PartType part,
            Map<UserAndRole,
                    AmountMap<EmployeeReportColumn, BigDecimal>> dataToPopulate
    ) {

        List<Object[]> transactionDataList = listTransactions(
                accountProperty,
                secondaryAccountProperty,
                counteragentProperty
        );

        if (LOG.isDebugEnabled()) LOG.debug(String.format("got %s rows from db", transactionDataList.size()));

        for (Object[] dataRow : transactionDataList) {
            // Row layout follows listTransactions: type, penalty or bonus type, sum, counteragent,
            // other account, document, attendance entry, schedule item.
            final TransactionType trType = (TransactionType) dataRow[0];
            final PenaltyOrBonusType penType = (PenaltyOrBonusType) dataRow[1];
            BigDecimal sum = toBigDecimal((Decimal) dataRow[2]);
            final User counteragent = (User) dataRow[3];
            final Guid documentId = (Guid) dataRow[5];
            final Guid attendanceEntryId = (Guid) dataRow[6];
            final Guid scheduleItemId = (Guid) dataRow[7];

            // Rows without an employee counteragent or without a sum are dropped.
            if (shouldSkipCounteragent(counteragent) || (sum == null)) {
                continue;
            }

            sum = part.getCreditSum(sum);

            // Only the schedule item and attendance ids are used here, with no date; without them,
            // the main role at the interval end is used.
            Role role = getEffectiveRole(counteragent, scheduleItemId, attendanceEntryId, null, null);
            if (role == null) {
                role = context.getEffectiveMainRole(counteragent, dateInterval.getDateTo());
            }

            AmountMap<EmployeeReportColumn, BigDecimal> mapByUserAndRole = mapByUserAndRole(dataToPopulate, UserAndRole.of(counteragent, role));

            if (DocumentType.PAYROLL
                    .getTransactionTypes().contains(trType)) {
                // In the non-final mode, every payroll transaction counts. In the final mode, only
                // those from period payrolls count, and transactions of payrolls outside the
                // period that aren't later payrolls (including ones with no document) go into the
                // opening balance.
                if (periodPayrolls.isEmpty() || (documentId != null && periodPayrolls.contains(documentId))) {
                    // ADVANCE goes to the advance column and the other payroll types go to
                    // payments; both are stored negated.
                    EmployeeReportColumn column = (trType == TransactionType.ADVANCE) ? advanceColumn : paymentsColumn;
                    mapByUserAndRole.add(column, sum.negate());
                } else if (!laterPayrolls.contains(documentId)) {
                    mapByUserAndRole.add(employeeInitialBalanceColumn, sum);
                }
            } else {
                // Each non-payroll amount is counted twice, once in total earnings and once in its
                // specific column.
                mapByUserAndRole.add(totalEarnings, sum);

                final EmployeeReportColumn reportColumn = getColumn(trType, penType);

                mapByUserAndRole.add(reportColumn, sum);
            }
        }
    }

    /**
     * Adds dish sales and order sales per waiter to the two sales columns. The role is resolved
     * from the sale date and department. These sums don't enter total earnings.
     */
    private void fillSalesData(Map<UserAndRole, AmountMap<EmployeeReportColumn, BigDecimal>> dataToPopulate) {
        // чеки продаж
        List<Object[]> dishSales = listDishesSales();

        for (Object[] dataRow : dishSales) {
            final User waiter = (User) dataRow[0];
            final Date saleDate = (Date) dataRow[1];
            final DepartmentEntity department = (DepartmentEntity) dataRow[2];
            final BigDecimal salesSum = (BigDecimal) dataRow[3];

            if (salesSum != null) {
                Role role = getEffectiveRole(waiter, null, null, saleDate, department);

                mapByUserAndRole(dataToPopulate, UserAndRole.of(waiter, role)).add(receiptsDishSumColumn, salesSum);
            }
        }

        List<Object[]> orderSales = listOrdersSales();

        for (Object[] dataRow : orderSales) {
            final User waiter = (User) dataRow[0];
            final Date saleDate = (Date) dataRow[1];
            final DepartmentEntity department = (DepartmentEntity) dataRow[2];
            final BigDecimal salesSum = (BigDecimal) dataRow[3];

            if (salesSum != null) {
                Role role = getEffectiveRole(waiter, null, null, saleDate, department);

                mapByUserAndRole(dataToPopulate, UserAndRole.of(waiter, role)).add(receiptsOrderSumColumn, salesSum);
            }
        }
    }

    /**
     * Get-or-create: returns the map for the key, first storing an empty one if there was none.
     */
    private static AmountMap<EmployeeReportColumn, BigDecimal> mapByUserAndRole(
            Map<UserAndRole, AmountMap<EmployeeReportColumn, BigDecimal>> dataToPopulate,
            UserAndRole userAndRole) {
        AmountMap<EmployeeReportColumn, BigDecimal> mapByUser = dataToPopulate.get(userAndRole);

        if (mapByUser == null) {
            mapByUser = AmountMap.newInstance();
            dataToPopulate.put(userAndRole, mapByUser);
        }

        return mapByUser;
    }

    @SuppressWarnings("HibernateCriteriaInspection")
    @NotNull
    private List<Object[]> listTransactions(
            IndexedProperty<Account> accountProperty,
            Property<Account> secondaryAccountProperty,
            Property<User> counteragentProperty
    ) {
        List<Object[]> result = PropertyUtil.split1(
                departmentsSet,
                (PropertyValues<DepartmentEntity> departmentsSetPart) -> {
                    Criteria transactionCriteria = HibernateSession.get().createCriteria(AccountingTransaction.class)
                            .add(accountProperty.isEqualTo(CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities()))
                            .add(AccountingTransaction.DEPARTMENT.isIn(departmentsSetPart))
                            .add(getPayrollsCriterion());
                    // The counteragent on this side must be the chosen employee, or at least
                    // present when no employee is set.
                    if (employee != null) {
                        transactionCriteria.add(counteragentProperty.isEqualTo(employee));
                    } else {
                        transactionCriteria.add(counteragentProperty.isNotNull());
                    }
                    transactionCriteria.setProjection(Projections.projectionList()
                            .add(AccountingTransaction.TYPE.groupBy())
                            .add(PenaltyOrBonusTransaction.PENALTY_OR_BONUS_TYPE.groupBy())
                            .add(AccountingTransaction.SUM.sum())
                            .add(counteragentProperty.groupBy())
                            .add(secondaryAccountProperty.groupBy())
                            .add(AccountingTransaction.DOCUMENT_ID.groupBy())
                            .add(CounteragentTransaction.ATTENDANCE_ENTRY_ID.groupBy())
                            .add(CounteragentTransaction.SCHEDULE_ITEM_ID.groupBy())
                    );
                    return transactionCriteria.list();
                });
        return result;
    }

    @SuppressWarnings("HibernateCriteriaInspection")
    private List<Object[]> listDishesSales() {
        List<Object[]> result = PropertyUtil.split1(
                departmentsSet,
                (PropertyValues<DepartmentEntity> departmentsSetPart) -> {
                    Criteria criteria =
                            HibernateSession.get().createCriteria(ItemSaleEvent.class)
                                    .add(ItemSaleEvent.DATE.betweenIncludingLower(dateInterval.getDateFrom(), dateInterval.getDateTo()))
                                    .add(ItemSaleEvent.WAITER.isOptionalEqualTo(this.employee))
                                    .add(ItemSaleEvent.DEPARTMENT.isIn(departmentsSetPart))
                                    .add(ItemSaleEvent.CRITERION_NOT_DELETED)
                                    .add(ItemSaleEvent.DISH_DISCOUNT_SUM.greaterThan(BigDecimal.ZERO))
                                    .createAlias(ItemSaleEvent.ORDER.getName(), "ope").add(
                                            Restrictions.disjunction()
                                                    .add(Restrictions.isNull("ope." + OrderPaymentEvent.STORNED.getName()))
                                                    .add(Restrictions.eq("ope." + OrderPaymentEvent.STORNED.getName(), false))
                                    );

                    criteria.setProjection(Projections.projectionList()
                            .add(ItemSaleEvent.WAITER.groupBy())
                            .add(ItemSaleEvent.PRINT_TIME.groupBy())
                            .add(ItemSaleEvent.DEPARTMENT.groupBy())
                            .add(ItemSaleEvent.DISH_DISCOUNT_SUM.sum()));

                    return criteria.list();
                });
        return result;
    }

    @SuppressWarnings("HibernateCriteriaInspection")
    private List<Object[]> listOrdersSales() {
        List<Object[]> result = PropertyUtil.split1(
                departmentsSet,
                (PropertyValues<DepartmentEntity> departmentsSetPart) -> {
                    Criteria criteria =
                            HibernateSession.get().createCriteria(OrderPaymentEvent.class)
                                    .add(OrderPaymentEvent.DATE.betweenIncludingLower(dateInterval.getDateFrom(), dateInterval.getDateTo()))
                                    .add(OrderPaymentEvent.WAITER.isOptionalEqualTo(this.employee))
                                    .add(OrderPaymentEvent.DEPARTMENT.isIn(departmentsSetPart))
                                    .add(OrderPaymentEvent.CRITERION_NOT_DELETED)
                                    .add(OrderPaymentEvent.CRITERION_ORDER_NOT_STORNED)
                                    .add(OrderPaymentEvent.SUM_AFTER_DISCOUNT.greaterThan(BigDecimal.ZERO));

                    criteria.setProjection(Projections.projectionList()
                            .add(OrderPaymentEvent.WAITER.groupBy())
                            .add(OrderPaymentEvent.CLOSE_TIME.groupBy())
                            .add(OrderPaymentEvent.DEPARTMENT.groupBy())
                            .add(OrderPaymentEvent.SUM_AFTER_DISCOUNT.sum())
                    );

                    return criteria.list();
                });
        return result;
    }

    /**
     * Always takes transactions inside the interval. In the final mode it also takes payroll-type
     * transactions that have a document and are dated on or after the interval end; buildData then
     * keeps only those from period payrolls.
     */
    private Criterion getPayrollsCriterion() {
        Criterion inPeriod = DATE.betweenIncludingLower(dateInterval.getDateFrom(), dateInterval.getDateTo());
        return periodPayrolls.isEmpty() ? inPeriod : Restrictions.or(
                inPeriod,
                Restrictions.conjunction()
                        .add(DOCUMENT_ID.isNotNull())
                        .add(DATE.greaterOrEquals(dateInterval.getDateTo()))
                        .add(TYPE.isIn(DocumentType.PAYROLL.getTransactionTypes()))
        );
    }

    /**
     * Only counteragents that are employees enter the report.
     */
    private static boolean shouldSkipCounteragent(@Nullable User counteragent) {
        return (counteragent == null) || !counteragent.isEmployee();
    }

    @Override
    public EmployeeReportColumn getOtherPaymentsColumn() {
        return otherPaymentsColumn;
    }

    @Override
    public EmployeeReportColumn getColumnReceiptsPayment() {
        return receiptsPaymentColumn;
    }

    public EmployeeReportColumn getAdvanceColumn() {
        return advanceColumn;
    }

    public EmployeeReportColumn getPaymentsColumn() {
        return paymentsColumn;
    }

    public EmployeeReportColumn getTotalEarnings() {
        return totalEarnings;
    }

    public EmployeeReportColumn getTotalColumn() {
        return totalColumn;
    }

    /**
     * Linear scan on the id column. A user with several role rows gets only the first matching
     * row.
     */
    @Nullable
    public DataSetRow getEmployeeRow(User user) {
        for (DataSetRow row : getRows()) {
            if (user.getId().equals(getGuid(row, employeeIdColumn))) return row;
        }

        return null;
    }

    public boolean isShowAllEmployees() {
        return showAllEmployees;
    }

    public void setShowAllEmployees(boolean showAllEmployees) {
        this.showAllEmployees = showAllEmployees;
    }

    /**
     * Shows the interval, employee and departments that define this report.
     */
    protected String toStringOverride() {
        return String.format("SalaryReport{dateInterval=%s, employee=%s, departmentsSet=%s}", dateInterval, employee, departmentsSet);
    }
}
