/*
 * Builds the rows of one employee's money report for a date range: an opening balance row, one row
 * per day, and a closing balance row. buildRows gathers the employee's confirmed attendances,
 * schedule items and payment settings. It ties attendances to the schedule items they overlap,
 * first per role setting and then for leftover items, and keeps the attendances no item claimed as
 * standalone by-time entries. It then collects sales and employee-liability transactions, keyed by
 * DateInfo, and hands everything to buildReportRows. That method walks the days, sums money per
 * day and per attendance, and spreads a lone schedule payment over a shift's attendances by
 * counted minutes.
 */
package resto.back.employees.reports;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.TransactionWrapperImpl;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.EmployeeTransactionsAggregatedInfo;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentTable;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.back.employees.payroll.PayrollCalculationInfoImpl;
import resto.back.employees.payroll.RoleScheduleType;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.Role;
import resto.front.User;
import resto.index.DateIntervalCriteria;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoReportResources;
import resto.utils.DateInfo;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RepeatingLogger;
import resto.utils.log4j.RestoLogger;

/**
 * One instance is bound to one employee, department filter and range; it has no mutable fields, so
 * buildRows builds fresh maps on every call.
 */
public class PersonalReportBuilder {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private final User employee;
    /**
     * Null means no department filter: attendances are queried with a null department and schedule
     * items and transactions are kept unfiltered; an empty set instead yields no attendances and
     * filters out every item and transaction.
     */
    @Nullable
    private final Set<DepartmentEntity> departments;
    /**
     * Start of the first reported day, used as the inclusive lower bound everywhere.
     */
    @NotNull
    private final Date dateFrom;
    /**
     * Set with toStartOfTheNextDay; every use treats it as exclusive (betweenIncludingLower, the
     * isBefore day loop, and the Date interval passed to the DAOs).
     */
    @NotNull
    private final Date dateTo;

    public PersonalReportBuilder(User employee, @Nullable Set<DepartmentEntity> departments, @NotNull Date dateFrom, @NotNull Date dateTo) {
        this.employee = employee;
        this.departments = departments;
        this.dateFrom = DateUtils.toStartOfTheDay(dateFrom);
        this.dateTo = DateUtils.toStartOfTheNextDay(dateTo);
    }

    /**
     * Order of steps matters: unassignedAttendances starts as every confirmed attendance in the
     * range and shrinks with each schedule pass. Only after the payment-settings loop does it hold
     * the attendances to show on their own. Transactions are gathered last because their id
     * lookups need the finished attendanceInfoMap.
     */
    public List<PersonalReportRow> buildRows() {
        // Includes dateFrom and excludes dateTo; it drives the sales queries and the transaction
        // range query but not the schedule-item or attendance queries.
        IntervalCriteria<Date> intervalCriteria = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);

        EmployeeScheduleItemDao scheduleItemDao = RestoServiceLocator.get(EmployeeScheduleItemDao.class);

        // Guava HashMultimap keeps each key–value pair once, so an equal AttendanceInfoForPeriod
        // produced twice for the same date is stored once.
        Multimap<DateInfo, AttendanceInfoForPeriod> attendanceInfoMap = HashMultimap.create();
        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        // Every setting overlapping the range is handled on its own below, after being clipped to
        // the report range.
        Collection<PaymentStrategy> paymentSettings = paymentTable.getAllByIntersection(employee, dateFrom, dateTo);

        // This set is mutable state shared across the whole loop: buildAttendancesBySessions and
        // the BYTIME branch remove claimed entries from it. Whatever survives every payment
        // setting becomes a role-less by-time row via associateAttendanceWithDate.
        DateInterval dateInterval = new DateInterval(dateFrom, dateTo);
        // используется для проверки попадания посещения в смену с любой ролью
        // или по ставке
        Set<EmployeeAttendanceEntry> unassignedAttendances = Sets.newHashSet(
                getAttendancesThatIntersect(
                        dateInterval.toBetweenExclusive(),
                        departments
                ));

        for (PaymentStrategy paymentSetting : paymentSettings) {
            // Учтём пограничные смены при расчёте зарплаты.
            // Для определения зарплатных недель, используем dateFrom и dateTo, независящие от наличия смены.
            // А дату конца ренджа для проверки наличия смен делаем расширенной, когда есть смены, выходящие за даты зарплатной недели.
            DateInterval intersection = dateInterval.intersect(new DateInterval(
                    paymentSetting.getDateFrom(),
                    paymentSetting.getDateTo()
            ));
            // Wrapped in AtomicReference because the forEach lambda below must replace the
            // criteria, and a lambda may only capture effectively final locals.
            AtomicReference<DateIntervalCriteria> dateCriteria = new AtomicReference<>(new DateIntervalCriteria(intersection.getDateFrom(), intersection.getDateTo()));
            // Items are fetched with the clipped, not yet widened, interval, so widening below
            // changes only which attendances are loaded, not which items are processed.
            Collection<EmployeeScheduleItem> allScheduleItems = scheduleItemDao.getAllByDateFrom(employee, dateCriteria.get());
            if (departments != null) {
                // Items outside the chosen departments are dropped before widening, so they never
                // stretch the attendance window.
                allScheduleItems = allScheduleItems.stream().filter($ -> departments.contains($.getDepartment())).collect(Collectors.toList());
            }
            // Расширяем конец интервала до конца смен, выходящих за рамки зарплатной недели
            allScheduleItems.forEach($ -> {
                // Keeps the start and moves the end to the latest item end. Example: the setting's
                // interval ends Monday 00:00 and a shift runs Sunday 22:00–Monday 06:00; the end
                // becomes Monday 06:00, so that night's attendance is loaded. A later item ending
                // at 05:00 doesn't shrink it again.
                if ($.getDateTo().after(dateCriteria.get().getTo())) {
                    dateCriteria.set(new DateIntervalCriteria(intersection.getDateFrom(), $.getDateTo()));
                }
            });
            // Fetched with the widened criteria; this list feeds both the per-role filtering and
            // the leftover-item matching, and also serves as the role-independent context list.
            List<EmployeeAttendanceEntry> allPeriodAttendances = getAttendancesThatIntersect(dateCriteria.get(), departments);

            // Copy of the items; items picked up by a role entry are removed below, leaving those
            // that no role entry with a schedule type matched.
            List<EmployeeScheduleItem> scheduleItemsLeft = new ArrayList<>(allScheduleItems);

            // One entry per role setting of this payment setting; each entry is matched against
            // attendances and items by PayrollCalculation.filterIntervalEntries.
            List<PayrollCalculationInfo> payrollCalculationInfos = PayrollCalculationInfoImpl.extractFrom(paymentSetting);

            // Обрабатываем индивидуальные зарплатные настройки по ролям сотрудников для текущей зарплатной недели
            for (PayrollCalculationInfo payrollCalculationInfo : payrollCalculationInfos) {
                RoleScheduleType scheduleType = payrollCalculationInfo.getScheduleType();
                // Role entries without a schedule type are skipped, so their items stay in
                // scheduleItemsLeft and go through the fallback loop.
                if (scheduleType == null) continue;

                List<EmployeeAttendanceEntry> periodAttendances = PayrollCalculation
                        .filterIntervalEntries(payrollCalculationInfo, allPeriodAttendances);
                List<EmployeeScheduleItem> scheduleItems = PayrollCalculation
                        .filterIntervalEntries(payrollCalculationInfo, allScheduleItems);
                // removeAll compares by equals, so an item claimed by any typed role entry is
                // excluded from the fallback loop.
                scheduleItemsLeft.removeAll(scheduleItems);

                // Besides returning infos, this call removes matched attendances from
                // unassignedAttendances and, for BYTIME, from periodAttendances itself, which the
                // next branch relies on.
                attendanceInfoMap.putAll(
                        buildAttendancesBySessions(periodAttendances, allPeriodAttendances, scheduleItems, unassignedAttendances, scheduleType));

                if (scheduleType == RoleScheduleType.BYTIME) {
                    // By now periodAttendances lacks entries that matched an item in the call
                    // above, and retainAll also drops those claimed earlier by other settings or
                    // roles. Only attendances still unclaimed get a standalone by-time row, with
                    // all period attendances as context.
                    periodAttendances.retainAll(unassignedAttendances);
                    attendanceInfoMap.putAll(buildAttendancesByTime(periodAttendances, allPeriodAttendances));
                    // посещения, учтённые по ставке, больше не считаются непривязанными
                    unassignedAttendances.removeAll(periodAttendances);
                }
            }

            // оставшиеся смены обрабатываем отдельно:
            // посещения для них ищем через PayrollCalculation.filterAttendances
            for (EmployeeScheduleItem scheduleItem : scheduleItemsLeft) {
                // The type is resolved in three steps: the setting's role entry whose role equals
                // the item's effective role, then that role's own schedule type, then the payment
                // setting's type. Example: a role with no entry in this setting and no type of its
                // own falls through to paymentSetting.getScheduleType().
                RoleScheduleType scheduleItemRoleScheduleType = null;
                Role scheduleItemEffectiveRole = scheduleItem.getEffectiveRole();
                // findFirst takes the first entry for the role; Objects.equals lets a null
                // effective role match an entry whose role is null.
                Optional<PayrollCalculationInfo> optionalPayrollCalculationInfo = payrollCalculationInfos.stream()
                        .filter($ -> Objects.equals($.getRole(), scheduleItemEffectiveRole))
                        .findFirst();
                if (optionalPayrollCalculationInfo.isPresent()) {
                    scheduleItemRoleScheduleType = optionalPayrollCalculationInfo.get().getScheduleType();
                }
                if (scheduleItemRoleScheduleType == null && scheduleItemEffectiveRole != null) {
                    scheduleItemRoleScheduleType = scheduleItemEffectiveRole.getScheduleType();
                }
                if (scheduleItemRoleScheduleType == null) {
                    scheduleItemRoleScheduleType = paymentSetting.getScheduleType();
                }

                // Candidates come from PayrollCalculation.filterAttendances;
                // buildAttendancesBySessions then keeps only those that overlap the item in time
                // and share its department.
                Collection<EmployeeAttendanceEntry> attendancesForScheduleItem = PayrollCalculation
                        .filterAttendances(scheduleItem, allPeriodAttendances);
                // The item is wrapped in a single-element set so the same session builder is
                // reused; this still removes matched attendances from unassignedAttendances.
                attendanceInfoMap.putAll(
                        buildAttendancesBySessions(attendancesForScheduleItem, allPeriodAttendances, Sets.newHashSet(scheduleItem),
                                unassignedAttendances, scheduleItemRoleScheduleType));
            }

        }

        // Keyed by the operational date of each attendance's start, the same way the session infos
        // are keyed by item start.
        Multimap<DateInfo, AttendanceInfoForPeriod> unassignedAttendancesByOpDate = associateAttendanceWithDate(unassignedAttendances);

        // Order sales are loaded first because the dish-sales query below takes them as an
        // argument.
        Multimap<DateInfo, PersonalReportSaleInfo> userOrderSales = PersonalReportHelper.getUserOrderSalesForPeriod(intervalCriteria, employee, this.departments);
        Multimap<DateInfo, PersonalReportSaleInfo> userSales = PersonalReportHelper.getUserDishSalesForPeriod(intervalCriteria, employee, this.departments, userOrderSales);

        //  находим все транзакции для операционной даты, которая делится на две части - дата для расписания и дата посещения
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        // Transactions from three sources end up here; HashMultimap keeps an equal wrapper only
        // once per date.
        Multimap<DateInfo, TransactionWrapper> transactionsByDate = HashMultimap.create();

        Collection<AttendanceInfoForPeriod> attendancesForPeriod = attendanceInfoMap.values();

        // May hold repeated ids, since several attendance infos of one shift share the same
        // schedule item.
        Collection<Guid> scheduledItemsIds = new ArrayList<>();
        attendancesForPeriod.stream()
                .filter($ -> $.getScheduleItem() != null)
                .forEach($ -> scheduledItemsIds.add($.getScheduleItemId()));
        Collection<CounteragentTransaction> transactionsByScheduleItem = transactionsDao.getByScheduleItemIds(scheduledItemsIds);

        for (CounteragentTransaction transaction : transactionsByScheduleItem) {
            if (transaction.getScheduleItem() != null) {
                // The flag is true when the transaction's receiving side is the employee
                // current-liabilities account. The key is the schedule item's start, not the
                // transaction date, so a payment for a shift lands on the shift's day even if
                // posted on another day. These transactions are not filtered by department here.
                Boolean toFlag = CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities().equals(transaction.getToPart().getAccount());
                transactionsByDate.put(DateInfo.of(transaction.getScheduleItem().getDateFrom()), new TransactionWrapperImpl(transaction, toFlag));
            }
        }

        // Collected into a set, so each attendance id is queried once.
        Collection<Guid> attendancesEntryIds = attendancesForPeriod.stream()
                .filter($ -> $.getAttendanceEntry() != null)
                .map($ -> $.getAttendanceEntryId())
                .collect(Collectors.toSet());
        Collection<CounteragentTransaction> transactionsByAttendanceEntry = transactionsDao.getByAttendanceEntryIds(attendancesEntryIds);

        for (CounteragentTransaction transaction : transactionsByAttendanceEntry) {
            if (transaction.getAttendanceEntry() != null) {
                Boolean toFlag = CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities().equals(transaction.getToPart().getAccount());
                // Keyed by the attendance's start, so it lands on the same day as that
                // attendance's info.
                transactionsByDate.put(DateInfo.of(transaction.getAttendanceEntry().getDateFrom()), new TransactionWrapperImpl(transaction, toFlag));
            }
        }

        // Every transaction of the employee on the current-liabilities account inside the report
        // range, oldest first.
        Iterator<? extends TransactionWrapper> transactions = transactionsDao.selectRange(
                intervalCriteria,
                CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities(),
                employee,
                TransactionsDao.SortOrder.ASCENDING
        );

        // Counteragent transactions linked to a schedule item or attendance are dropped from this
        // range query. A linked transaction therefore appears only through the id lookups above,
        // and only when its shift or attendance is in this report; everything else stays under its
        // own date after the department filter.
        transactionsByDate.putAll(
                Multimaps.filterEntries(
                        filterAndAssociateTransactionsWithDate(transactions),
                        entry -> {
                            TransactionWrapper transaction = entry.getValue();
                            return !(transaction.get() instanceof CounteragentTransaction) || (((CounteragentTransaction) transaction.get())
                                    .getScheduleItem() == null && ((CounteragentTransaction) transaction.get()).getAttendanceEntry() == null);
                        }
                )
        );

        // The logger lives for the duration of row building and is handed to the redistribution
        // step for its warnings; try-with-resources closes it even when row building throws.
        try (RepeatingLogger rl = new RepeatingLogger()) {
            return buildReportRows(userSales, userOrderSales, attendanceInfoMap, unassignedAttendancesByOpDate, transactionsByDate, rl);
        }
    }

    /**
     * With a null set, one query is made with a null department. Otherwise one query runs per
     * department and the results are concatenated; an empty set returns an empty list.
     */
    private List<EmployeeAttendanceEntry> getAttendancesThatIntersect(IntervalCriteria<Date> criteria, Set<DepartmentEntity> departments) {
        EmployeeAttendanceEntriesDao attendanceEntriesDao = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class);

        if (departments == null) {
            return attendanceEntriesDao
                    .getConfirmedThatIntersectsCopy(employee, criteria, null);
        } else {
            List<EmployeeAttendanceEntry> attendances = new ArrayList<>();
            for (DepartmentEntity dept : departments) {
                attendances.addAll(
                        attendanceEntriesDao
                                .getConfirmedThatIntersectsCopy(employee, criteria, dept)
                );
            }
            return attendances;
        }
    }

    /**
     * The opening balance is the negated stored total; each day's transaction sums are negated and
     * added to it, giving the closing balance. Only date buckets inside the day loop contribute,
     * so transactions keyed to an operational date before periodStart or at periodEnd or later
     * never reach a row or the closing sum.
     */
    private List<PersonalReportRow> buildReportRows(
            Multimap<DateInfo, PersonalReportSaleInfo> userSalesData,
            Multimap<DateInfo, PersonalReportSaleInfo> userOrderSalesData,
            Multimap<DateInfo, AttendanceInfoForPeriod> scheduleInfo,
            Multimap<DateInfo, AttendanceInfoForPeriod> unassignedAttendancesByOpDate,
            Multimap<DateInfo, TransactionWrapper> transactionsByDate,
            @NotNull RepeatingLogger rl
    ) {
        List<PersonalReportRow> rows = Lists.newArrayList();

        LocalDate periodStart = DateUtils.toLocalDate(dateFrom);
        LocalDate periodEnd = DateUtils.toLocalDate(dateTo);

        // Добавляем строку, отражающую сумму до периода
        // Так как в getSumTotalFor считается дата dateFrom, то из него надо вычесть дельту от начала бизнес-дня(операционная дата) до dateFrom
        BigDecimal periodStartSum = getSumTotalFor(dateFrom).negate();
        // These are the transactions filed under the first operational date but timed before
        // dateFrom. Adding each sum back (subtracting its negation) cancels its negated share in
        // the opening total, because the first day's row counts it again. Example: negated total
        // 1000, such a transaction of -200: opening becomes 1000 + (-200) = 800.
        for (TransactionWrapper transaction : transactionsByDate.get(DateInfo.of(periodStart))) {
            if (transaction.getDate().before(dateFrom)) {
                periodStartSum = periodStartSum.subtract(transaction.getSum().negate());
            }
        }

        rows.add(new PersonalReportRow(
                LocalizationUtil.getMessage(RestoReportResources.PersonalReport_on_period_start),
                periodStartSum
        ));

        // Starts from the opening balance and gains the negated sum of every transaction in every
        // day bucket below.
        BigDecimal periodEndSum = periodStartSum;

        // Добавляем строки для каждого дня, в период с dateFrom до dateTo
        for (LocalDate date = periodStart; date.isBefore(periodEnd); date = date.plusDays(1)) {
            DateInfo dateInfo = DateInfo.of(date);
            // This local shadows the dateFrom field inside the loop body, so the field must be
            // reached as this.dateFrom here.
            Date dateFrom = dateInfo.toDate();
            PersonalReportRow row = new PersonalReportRow(dateFrom);
            rows.add(row);

            // Добавляем смены и посещения (которые к ним привязаны),
            // относящиеся к текущему операционному дню
            row.attendancesInfo.addAll(scheduleInfo.get(dateInfo).stream().collect(Collectors.toList()));

            // Добавляем непривязанные к сменам посещения,
            // относящиеся к текущему операционному дню
            row.attendancesInfo.addAll(unassignedAttendancesByOpDate.get(dateInfo).stream().collect(Collectors.toList()));

            // Sorting happens after both kinds are added, so shift-bound and standalone
            // attendances share one order. The first element after sorting is the fallback owner
            // of unmatched transactions and sales below.
            row.sortAttendanceInfo();

            // считаем продажи
            Collection<PersonalReportSaleInfo> userSales = userSalesData.get(dateInfo);
            BigDecimal salesSum = BigDecimal.ZERO;
            for (PersonalReportSaleInfo saleInfo : userSales) {
                salesSum = salesSum.add(saleInfo.getSum());
            }

            Collection<PersonalReportSaleInfo> userOrderSales = userOrderSalesData.get(dateInfo);
            BigDecimal orderSalesSum = BigDecimal.ZERO;
            for (PersonalReportSaleInfo sale : userOrderSales) {
                orderSalesSum = orderSalesSum.add(sale.getSum());
            }

            // Считаем итоговую сумму выплат, продаж, продаж по заказу и начислений за текущий день
            Collection<TransactionWrapper> transactions = transactionsByDate.get(dateInfo);

            // The day-level aggregate uses all of the day's transactions, whether or not any
            // attendance owns them.
            row.setMoneyInfo(new EmployeeTransactionsAggregatedInfo(transactions, salesSum, orderSalesSum));

            for (TransactionWrapper transactionWrapper : transactions) {
                periodEndSum = periodEndSum.add(transactionWrapper.getSum().negate());
            }

            // Required guard: both grouping helpers read element 0 of the list and would fail on a
            // day without attendances.
            if (!row.attendancesInfo.isEmpty()) {
                Multimap<AttendanceInfoForPeriod, TransactionWrapper> attendanceToTransactionMap = groupTransactionsByAttendanceInfos(row.attendancesInfo, transactions);
                Multimap<AttendanceInfoForPeriod, PersonalReportSaleInfo> orderSalesByAttendances = groupSalesByAttendanceInfos(row.attendancesInfo, userOrderSales);
                Multimap<AttendanceInfoForPeriod, PersonalReportSaleInfo> dishSalesByAttendances = groupSalesByAttendanceInfos(row.attendancesInfo, userSales);

                // Считаем суммы транзакций и продаж по каждой смене/посещению
                for (AttendanceInfoForPeriod attendanceInfo : row.attendancesInfo) {
                    BigDecimal attendanceOrderSalesSum = BigDecimal.ZERO;
                    for (PersonalReportSaleInfo saleInfo : orderSalesByAttendances.get(attendanceInfo)) {
                        attendanceOrderSalesSum = attendanceOrderSalesSum.add(saleInfo.getSum());
                    }

                    BigDecimal attendanceDishSalesSum = BigDecimal.ZERO;
                    for (PersonalReportSaleInfo saleInfo : dishSalesByAttendances.get(attendanceInfo)) {
                        attendanceDishSalesSum = attendanceDishSalesSum.add(saleInfo.getSum());
                    }

                    // Every info on the day gets an entry, even with no transactions or sales, so
                    // redistribution sees the whole group of each shift.
                    row.attendanceMoneyInfos.put(
                            attendanceInfo,
                            new EmployeeTransactionsAggregatedInfo(
                                    attendanceToTransactionMap.get(attendanceInfo),
                                    attendanceDishSalesSum,
                                    attendanceOrderSalesSum
                            )
                    );
                }

                // Changes the aggregates just stored in place, so this must follow the loop that
                // fills attendanceMoneyInfos.
                redistributeSumsForScheduledMoneyInfos(row.attendanceMoneyInfos, rl);
            }
        }

        rows.add(new PersonalReportRow(
                LocalizationUtil.getMessage(RestoReportResources.PersonalReport_on_period_end),
                periodEndSum
        ));

        return rows;
    }

    /**
     * Each transaction goes to exactly one info, checked in order: the info with the same
     * attendance entry id; the info with the same schedule item whose attendance window [from, to)
     * holds the transaction date; any info with that schedule item; any info whose window holds
     * the date; otherwise the first info. Non-counteragent transactions always go to the first
     * info.
     */
    private Multimap<AttendanceInfoForPeriod, TransactionWrapper> groupTransactionsByAttendanceInfos(List<AttendanceInfoForPeriod> rowAttendanceInfos, Collection<TransactionWrapper> transactions) {
        Multimap<AttendanceInfoForPeriod, TransactionWrapper> attendanceToTransactionMap = HashMultimap.create();
        AttendanceInfoForPeriod firstAttendanceInfo = rowAttendanceInfos.get(0);
        for (TransactionWrapper tran : transactions) {
            // Skips a transaction already placed so it is counted once; containsValue scans all
            // entries, so the cost grows with the square of the day's transaction count.
            if (attendanceToTransactionMap.containsValue(tran)) continue;
            AccountingTransaction at = tran.get();
            AttendanceInfoForPeriod attendanceInfo = null;
            if (at instanceof CounteragentTransaction) {
                CounteragentTransaction ct = (CounteragentTransaction) at;
                EmployeeAttendanceEntry attendanceEntry = ct.getAttendanceEntry();
                if (attendanceEntry != null) {
                    Optional<AttendanceInfoForPeriod> attendanceInfoForPeriodOptional = rowAttendanceInfos.stream()
                            .filter(($) -> Objects.equals($.getAttendanceEntryId(), attendanceEntry.getId()))
                            .findFirst();
                    if (attendanceInfoForPeriodOptional.isPresent()) {
                        attendanceInfo = attendanceInfoForPeriodOptional.get();
                    }
                }
                EmployeeScheduleItem scheduleItem = ct.getScheduleItem();
                // Example: two infos of one shift with windows 09:00–13:00 and 14:00–18:00 and a
                // payment dated 15:00 goes to the second; one dated 13:30 matches neither window
                // and goes to the first info of that shift.
                if (attendanceInfo == null && scheduleItem != null) {
                    Optional<AttendanceInfoForPeriod> attendanceInfoForPeriodOptional = rowAttendanceInfos.stream()
                            .filter($ -> Objects.equals($.getScheduleItemId(), scheduleItem.getId()) &&
                            DateUtils.isAfterOrEqual(ct.getDate(), $.getAttendancesDateFrom()) &&
                            ct.getDate().before($.getAttendancesDateTo())
                            )
                            .findFirst();
                    if (attendanceInfoForPeriodOptional.isPresent()) {
                        attendanceInfo = attendanceInfoForPeriodOptional.get();
                    } else {
                        attendanceInfoForPeriodOptional = rowAttendanceInfos.stream()
                                .filter($ -> Objects.equals($.getScheduleItemId(), scheduleItem.getId()))
                                .findFirst();
                        if (attendanceInfoForPeriodOptional.isPresent()) {
                            attendanceInfo = attendanceInfoForPeriodOptional.get();
                        }
                    }
                }
                // Reached for transactions linked to nothing in this row, or to a shift or
                // attendance not on this day; matching is then by time window alone.
                if (attendanceInfo == null) {
                    Optional<AttendanceInfoForPeriod> attendanceInfoForPeriodOptional = rowAttendanceInfos.stream()
                            .filter($ -> DateUtils.isAfterOrEqual(ct.getDate(), $.getAttendancesDateFrom()) &&
                            ct.getDate().before($.getAttendancesDateTo())
                            )
                            .findFirst();
                    if (attendanceInfoForPeriodOptional.isPresent()) {
                        attendanceInfo = attendanceInfoForPeriodOptional.get();
                    }
                }
            }
            if (attendanceInfo != null) {
                attendanceToTransactionMap.put(attendanceInfo, tran);
            } else {
                attendanceToTransactionMap.put(firstAttendanceInfo, tran);
            }
        }
        return attendanceToTransactionMap;
    }

    /**
     * A sale with no time goes to the first info. Otherwise it goes to the first info whose
     * attendance entry shares the sale's department and whose attendance interval holds the sale
     * time, with the start included and the end excluded. Infos without an attendance entry or
     * with an open interval never match, so such sales fall back to the first info.
     */
    private Multimap<AttendanceInfoForPeriod, PersonalReportSaleInfo> groupSalesByAttendanceInfos(List<AttendanceInfoForPeriod> rowAttendanceInfos, Collection<PersonalReportSaleInfo> saleInfos) {
        AttendanceInfoForPeriod firstAttendanceInfo = rowAttendanceInfos.get(0);
        Multimap<AttendanceInfoForPeriod, PersonalReportSaleInfo> orderSalesByAttendances = HashMultimap.create();
        for (PersonalReportSaleInfo saleInfo : saleInfos) {
            if (saleInfo.getSaleTime() == null) {
                orderSalesByAttendances.put(firstAttendanceInfo, saleInfo);
                continue;
            }
            List<AttendanceInfoForPeriod> attendanceInfos = rowAttendanceInfos.stream()
                    .filter($ -> $.getAttendanceEntry() != null &&
                    Objects.equals($.getAttendanceEntry().getDepartment(), saleInfo.getDepartment()) &&
                    $.getAttendanceInterval().getDateFrom() != null &&
                    DateUtils.isAfterOrEqual(saleInfo.getSaleTime(), $.getAttendanceInterval().getDateFrom()) &&
                    $.getAttendanceInterval().getDateTo() != null &&
                    DateUtils.isBefore(saleInfo.getSaleTime(), $.getAttendanceInterval().getDateTo()))
                    .collect(Collectors.toList());
            if (!attendanceInfos.isEmpty()) {
                orderSalesByAttendances.put(attendanceInfos.get(0), saleInfo);
            } else {
                orderSalesByAttendances.put(firstAttendanceInfo, saleInfo);
            }
        }
        return orderSalesByAttendances;
    }

    /**
     * Если в группе посещений одной смены выплата по расписанию привязана только к одному посещению,
     * перераспределяет её между посещениями группы пропорционально учтённым минутам
     *
     * @param attendanceMoneyInfos данные об оплатах, привязанные к посещениям
     */
    private void redistributeSumsForScheduledMoneyInfos(
            @NotNull Map<AttendanceInfoForPeriod, EmployeeTransactionsAggregatedInfo> attendanceMoneyInfos,
            @NotNull RepeatingLogger rl
    ) {
        // With fewer than two infos on the day there is nothing to spread.
        if (attendanceMoneyInfos.size() <= 1) return;

        // Groups only infos tied to a schedule item, by item id; standalone by-time attendances
        // never take part.
        Map<Guid, List<Map.Entry<AttendanceInfoForPeriod, EmployeeTransactionsAggregatedInfo>>> groups =
                attendanceMoneyInfos.entrySet().stream()
                        .filter(entry -> entry.getKey().getScheduleItem() != null)
                        .collect(Collectors.groupingBy(entry -> entry.getKey().getScheduleItemId()));

        for (List<Map.Entry<AttendanceInfoForPeriod, EmployeeTransactionsAggregatedInfo>> group : groups.values()) {
            List<Map.Entry<AttendanceInfoForPeriod, EmployeeTransactionsAggregatedInfo>> entriesWithSchedulePayments = group.stream()
                    .filter($ -> !DecimalUtils.areEqual($.getValue().getSchedulePayments(), BigDecimal.ZERO))
                    .collect(Collectors.toList());

            // в группе несколько посещений, но ненулевая выплата по расписанию только у одного
            if (entriesWithSchedulePayments.size() == 1 && group.size() != 1) {
                // Acts only when exactly one entry of a multi-entry group has a non-zero schedule
                // payment; with none or several, the group is left as is. Example: minutes 60 and
                // 30, payment 90 on the first. The rate is 1 per minute, so the new payments are
                // 60 and 30. The first total drops by 90 - 60 = 30 and the second rises by 30.
                BigDecimal sum = entriesWithSchedulePayments.get(0).getValue().getSchedulePayments();
                long totalCountedMinutes = group.stream()
                        .map($ -> $.getKey().getCountedMinutes())
                        .collect(Collectors.summarizingLong(m -> m)).getSum();
                BigDecimal totalCountedMinutesDecimal = DecimalUtils.numberToBigDecimal(totalCountedMinutes);

                // Stops a division by zero, which would make BigDecimal.divide throw
                // ArithmeticException.
                if (totalCountedMinutesDecimal.signum() == 0) {
                    // All entries share one schedule item id, so the count equals the group size
                    // only when that item's role is BYTIME; this check uses getRole, not the
                    // effective role used in buildRows.
                    final long exceptionCount = group.stream()
                            .map($ -> $.getKey().getScheduleItem())
                            .filter(Objects::nonNull)
                            .map(EmployeeScheduleItem::getRole)
                            .filter(Objects::nonNull)
                            .map(Role::getScheduleType)
                            .filter($ -> $ == RoleScheduleType.BYTIME)
                            .count();
                    if (group.size() == exceptionCount) {
                        // все смены группы с оплатой по времени
                        continue;
                    }

                    // Cannot fail, because the grouping kept only entries whose schedule item is
                    // non-null.
                    EmployeeScheduleItem scheduleItem = Objects.requireNonNull(group.get(0).getKey().getScheduleItem());
                    // The item's employee serves both as the logger's key and as the first format
                    // argument.
                    RepeatingLogger.KeySupplier ks = scheduleItem::getEmployee;

                    LOG.warn.format(rl,
                            ks,
                            "Counted minutes for all attendances of schedule item is 0. User: %s, schedule item: %s, attendances: %s",
                            ks.get(),
                            scheduleItem,
                            group.stream()
                                    .map($ -> $.getKey().getAttendanceEntry())
                                    .collect(Collectors.toList()));

                    continue;
                }
                BigDecimal paymentPerMinute = sum.divide(totalCountedMinutesDecimal, 4, RoundingMode.HALF_UP);

                for (Map.Entry<AttendanceInfoForPeriod, EmployeeTransactionsAggregatedInfo> entry : group) {
                    EmployeeTransactionsAggregatedInfo moneyInfo = entry.getValue();
                    BigDecimal countedMinutesDecimal = DecimalUtils.numberToBigDecimal(entry.getKey().getCountedMinutes());
                    // Each share is the rate times the attendance's counted minutes, rounded with
                    // the money strategy, so the shares may not add up exactly to the original
                    // payment.
                    BigDecimal newSum = DecimalUtils.MATH_MONEY_STRATEGY.round(paymentPerMinute.multiply(countedMinutesDecimal));
                    BigDecimal sumDiff = moneyInfo.getSchedulePayments().subtract(newSum);
                    moneyInfo.setSchedulePayments(newSum);
                    // The total is moved by the same difference as the schedule payment, so the
                    // other parts of the total stay as they were.
                    moneyInfo.setTotalSum(moneyInfo.getTotalSum().subtract(sumDiff));
                }
            }
        }
    }

    /**
     * Оставляет только те транзакции, которые относятся к подразделениям,
     * выбранным в пользовательском интерфейсе, и распределяет их по операционным датам
     */
    private Multimap<DateInfo, TransactionWrapper> filterAndAssociateTransactionsWithDate(Iterator<? extends TransactionWrapper> transactions) {
        // A null department set keeps every transaction; each one is filed under the operational
        // date of its own date.
        Multimap<DateInfo, TransactionWrapper> transactionsByDate = HashMultimap.create();

        while (transactions.hasNext()) {
            TransactionWrapper transaction = transactions.next();
            if (departments != null && !departments.contains(transaction.getDepartment())) continue;

            DateInfo dateInfo = DateInfo.of(transaction.getDate());
            transactionsByDate.put(dateInfo, transaction);
        }

        return transactionsByDate;
    }

    /**
     * Each leftover attendance becomes a by-time info with no schedule item and empty context
     * lists, keyed by the operational date of its start.
     */
    private static Multimap<DateInfo, AttendanceInfoForPeriod> associateAttendanceWithDate(Set<EmployeeAttendanceEntry> attendances) {
        Multimap<DateInfo, AttendanceInfoForPeriod> attendancesByOpDate = HashMultimap.create();

        for (EmployeeAttendanceEntry attendance : attendances) {
            DateInfo opDate = DateInfo.of(attendance.getDateFrom());

            attendancesByOpDate.put(
                    opDate,
                    new AttendanceInfoForPeriod(
                            attendance,
                            Collections.emptyList(),
                            Collections.emptyList(),
                            null,
                            RoleScheduleType.BYTIME
                    )
            );
        }

        return attendancesByOpDate;
    }

    // Собираем посещения, пересекающиеся со сменами расписания, в группы по сменам
    private static Multimap<DateInfo, AttendanceInfoForPeriod> buildAttendancesBySessions(
            Collection<EmployeeAttendanceEntry> attendances,
            Collection<EmployeeAttendanceEntry> allPeriodAttendances,
            Collection<EmployeeScheduleItem> scheduleItems,
            Set<EmployeeAttendanceEntry> unassignedAttendances,
            RoleScheduleType scheduleType
    ) {
        // Keys are the operational date of each item's start. An item with no overlapping
        // attendance still gets one info with a null entry, so the shift shows. Otherwise there is
        // one info per overlapping attendance, carrying the overlaps among the given attendances
        // and among all period attendances regardless of role.
        Multimap<DateInfo, AttendanceInfoForPeriod> bizDateToScheduleItemAttendanceInfo = HashMultimap.create();

        for (EmployeeScheduleItem scheduleItem : scheduleItems) {
            DateInfo opDateInfo = DateInfo.of(scheduleItem.getDateFrom());

            List<EmployeeAttendanceEntry> intersectedEntries =
                    getAttendancesThatIntersectsScheduleItem(scheduleItem, attendances);

            if (intersectedEntries.isEmpty()) {
                AttendanceInfoForPeriod attendancesInfo = new AttendanceInfoForPeriod(
                        null,
                        Collections.emptyList(),
                        Collections.emptyList(),
                        scheduleItem,
                        scheduleType
                );
                bizDateToScheduleItemAttendanceInfo.put(opDateInfo, attendancesInfo);
            } else {
                List<EmployeeAttendanceEntry> intersectedEntriesDespiteRoles =
                        getAttendancesThatIntersectsScheduleItem(scheduleItem, allPeriodAttendances);
                for (EmployeeAttendanceEntry entry : intersectedEntries) {
                    AttendanceInfoForPeriod attendancesInfo = new AttendanceInfoForPeriod(
                            entry,
                            intersectedEntries,
                            intersectedEntriesDespiteRoles,
                            scheduleItem,
                            scheduleType
                    );
                    bizDateToScheduleItemAttendanceInfo.put(opDateInfo, attendancesInfo);
                }
            }
            // при оплате по времени посещение привязывается только к одной смене
            if (scheduleType == RoleScheduleType.BYTIME) {
                // This mutates the caller's collection, so under BYTIME a later item in this call
                // cannot claim the same attendance; under other types an attendance may appear
                // under several items.
                attendances.removeAll(intersectedEntries);
            }
            // Always runs, so any attendance matched to a shift, whatever the type, stops being a
            // standalone row.
            unassignedAttendances.removeAll(intersectedEntries);

        }
        return bizDateToScheduleItemAttendanceInfo;
    }

    // Посещения с оплатой по времени, не привязанные к сменам
    private static Multimap<DateInfo, AttendanceInfoForPeriod> buildAttendancesByTime(
            List<EmployeeAttendanceEntry> attendances,
            List<EmployeeAttendanceEntry> contextAttendances
    ) {
        // Each attendance gets an info with no schedule item; the whole period list goes where
        // buildAttendancesBySessions passes the item's overlapping entries.
        Multimap<DateInfo, AttendanceInfoForPeriod> builtAttendances = HashMultimap.create();

        for (EmployeeAttendanceEntry attendance : attendances) {
            DateInfo opDateInfo = DateInfo.of(attendance.getDateFrom());

            builtAttendances.put(
                    opDateInfo,
                    new AttendanceInfoForPeriod(
                            attendance,
                            contextAttendances,
                            Collections.emptyList(),
                            null,
                            RoleScheduleType.BYTIME
                    )
            );
        }

        return builtAttendances;
    }

    /**
     * The parameter shadows the dateTo field; buildReportRows passes the field dateFrom here. The
     * total is for the employee's current-liabilities account and the department filter, which may
     * be null.
     */
    private BigDecimal getSumTotalFor(@NotNull Date dateTo) {
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        BigDecimal moneyTotal = transactionsDao.getTotalSum(
                dateTo,
                CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities(),
                departments,
                employee
        );

        return moneyTotal;
    }

    /**
     * An entry matches when it shares the item's department (Objects.equals, so two nulls match)
     * and either overlaps it per DateInterval.isIntersects, or has zero length with its start in
     * [item start, item end). Example: a 10:00–10:00 entry inside a 09:00–17:00 shift matches
     * through the second test whatever isIntersects does with empty intervals.
     */
    private static List<EmployeeAttendanceEntry> getAttendancesThatIntersectsScheduleItem(
            EmployeeScheduleItem scheduleItem,
            Collection<EmployeeAttendanceEntry> entries
    ) {
        List<EmployeeAttendanceEntry> r = new ArrayList<>();

        for (EmployeeAttendanceEntry entry : entries) {
            if ((DateInterval.isIntersects(scheduleItem.getDateInterval(), entry.getDateInterval()) ||
                    (DateUtils.areEqual(entry.getDateFrom(), entry.getDateTo()) &&
                            DateUtils.isBetweenIncludingLower(entry.getDateFrom(), scheduleItem.getDateFrom(), scheduleItem.getDateTo()))) &&
                    Objects.equals(scheduleItem.getDepartment(), entry.getDepartment())) {
                r.add(entry);
            }
        }

        return r;
    }
}
