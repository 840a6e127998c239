/*
 * Computes an employee's pay for scheduled shifts from the work schedule and attendance records,
 * and keeps the resulting transactions in step with them. Concrete strategies supply how worked
 * intervals are found, how a shift is processed and how processing of an attendance is undone. The
 * shared helpers here delete transactions tied to a shift or an attendance, reset penalty state,
 * write positive shift payments and penalty transactions through the payment table, and reassign
 * salary departments. Undoing an attendance deletes its transactions, then reruns process for
 * every intersecting shift of the same department without that attendance, so process must rebuild
 * everything those deletions removed.
 */
package resto.back.employees.payroll.strategy;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.AutoPenaltyType;
import resto.back.employees.CounteragentTransaction;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.PaymentTable;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.employees.PenaltyOverride;
import resto.back.employees.PersonalSessionClosedPayment;
import resto.back.employees.ScheduleItemState;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.back.employees.payroll.RoleScheduleType;
import resto.chain.corporation.DepartmentEntity;
import resto.db.EntityManager;
import resto.db.deleted.DeletedEntity;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.card.AuthData;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Абстракция для стратегии расчётов основываясь на рабочее время и график сотрудника.
 * Стратегии работают в рамках расчёта ЗП {@link PayrollCalculation}
 */
public abstract class PayrollStrategy {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Every payment amount here comes from this table, both the pay for a shift with attendances
     * and the preliminary pay that percentage-style penalties are derived from.
     */
    protected final PaymentTable paymentTable; // С помощью этого сервиса расчитывается оплата по графику

    // Dao
    protected EmployeeScheduleItemDao scheduleItemDao;
    protected EmployeeAttendanceEntriesDao attendanceEntriesDao;
    protected TransactionsDao transactionsDao;
    protected EntityManager entityManager;

    /**
     * All collaborators are injected once and the DAOs stay non-final, so the helpers below assume
     * they are set before any method runs.
     */
    protected PayrollStrategy(PaymentTable paymentTable, EmployeeScheduleItemDao scheduleItemDao,
                              EmployeeAttendanceEntriesDao attendanceEntriesDao, TransactionsDao transactionsDao,
                              EntityManager entityManager) {
        this.paymentTable = paymentTable;
        this.scheduleItemDao = scheduleItemDao;
        this.attendanceEntriesDao = attendanceEntriesDao;
        this.transactionsDao = transactionsDao;
        this.entityManager = entityManager;
    }

    /**
     * Возвращает посчитанные интервалы выходов сотрудника за период.
     */
    public abstract Collection<DateInterval> calculateWorkedIntervalsForNow(User employee, DepartmentEntity salaryDepartment,
                                                                            Date dateFrom, Date dateTo, @NotNull Date now);

    /**
     * Перед расчётом надо очистить существующие расчёты.
     *
     * @param employee               сотрудник
     * @param dateFrom               дата от
     * @param dateTo                 дата до
     * @param paymentStrategy        расчёт оклада, пересчёт делается по этим настройкам
     */
    public void cleanupBeforeRecalculation(User employee, Date dateFrom, Date dateTo,
                                           PayrollCalculationInfo paymentStrategy) {
        // Unlike cleanPenalties, which queries with betweenExclusive, this query uses
        // betweenIncludingLower, so the two methods can select different shifts at the period
        // boundaries.
        IntervalCriteria<Date> dateCriterion = IntervalCriteria.betweenIncludingLower(dateFrom, dateTo);
        // Only shifts kept by filterIntervalEntries for these settings are cleaned; any other
        // intersecting shift keeps its transactions.
        Collection<EmployeeScheduleItem> scheduleItems = PayrollCalculation.filterIntervalEntries(paymentStrategy,
            scheduleItemDao.getAllThatIntersects(employee, dateCriterion));

        // Only transactions are removed here; the penalty override, state and cancel marks of each
        // shift stay untouched, unlike in cleanPenalties.
        for (EmployeeScheduleItem scheduleItem : scheduleItems) {
            // Чистим штрафы
            deleteMissPenaltiesOf(scheduleItem);

        }
    }

    /**
     * Пересчитывает расчёты сотрудника за период.
     *
     * @param employee               сотрудник
     * @param dateFrom               дата от
     * @param dateTo                 дата до
     * @param paymentStrategy        расчёт оклада, пересчёт делается по этим настройкам
     */
    public abstract void recalculate(@NotNull PayrollStrategyRecomputationContext recomputationContext, User employee,
                                     Date dateFrom, Date dateTo, PayrollCalculationInfo paymentStrategy);

    /**
     * Аннулирует действия, проделанные при расчёте {@link #process(EmployeeScheduleItem, Collection, Collection, PayrollCalculationInfo, Date, boolean)}
     *
     * @param attendanceEntry документ, его надо аннулировать.
     * @param now             в какое время происходит аннулирование
     */
    public abstract void undoProcess(EmployeeAttendanceEntry attendanceEntry,
                                     PayrollCalculationInfo paymentStrategy,
                                     @NotNull Date now,
                                     boolean clearPenaltyOverrides);

    /**
     * Расчёт выплат для смены {@link EmployeeScheduleItem} по графику работы и документам.
     *
     * @param scheduleItem объект, у которого надо посчитать оплату.
     * @param allAttendances все документы сотрудника за текущий период.
     * @param filteredAttendances документы сотрудника, которые учитываются в расчёте
     * @param processTime время, в которое начисление происходит.
     * @param payrollCalculationInfo информация о расчёте, из которой возьмём метод расчёта, и рассчитаем на основе этого зарплату.
     * @return Возвращает те документы, которые участвовали в расчёте зарплаты
     */
    @NotNull
    public abstract Collection<EmployeeAttendanceEntry> process(EmployeeScheduleItem scheduleItem,
                                                                Collection<EmployeeAttendanceEntry> allAttendances,
                                                                Collection<EmployeeAttendanceEntry> filteredAttendances,
                                                                @NotNull PayrollCalculationInfo payrollCalculationInfo,
                                                                Date processTime,
                                                                boolean clearPenaltyOverrides);

    /**
     * Задача процедуры очистить заранее все штрафы у указанного периода дат.
     */
    public void cleanPenalties(User employee, Date dateFrom, Date dateTo) {
        // Works on copies returned by the DAO, which is why each shift must be merged back
        // explicitly at the end of the loop.
        Collection<EmployeeScheduleItem> scheduleItems = scheduleItemDao.getAllThatIntersectsCopy(employee,
                IntervalCriteria.betweenExclusive(dateFrom, dateTo));

        for (EmployeeScheduleItem scheduleItem : scheduleItems) {

            // Чистим штрафы
            deleteMissPenaltiesOf(scheduleItem);

            // А также все видоизменения штрафов есть смысл убрать
            PenaltyOverride penaltyOverride = scheduleItem.getPenaltyOverride();
            if (penaltyOverride != null) {
                // The reference is cleared before the override is deleted, so the shift merged
                // below no longer points at a deleted override.
                scheduleItem.setPenaltyOverrideId(null);
                penaltyOverride.delete();
            }

            // State goes back to UNKNOWN and the early, late and miss cancel marks are cleared, so
            // a later process call starts without any earlier penalty decisions for this shift.
            scheduleItem.setState(ScheduleItemState.UNKNOWN);
            scheduleItem.setEarlyPenaltyCancel(null);
            scheduleItem.setLatePenaltyCancel(null);
            scheduleItem.setMissPenaltyCancel(null);

            // Сохраняем изменения
            scheduleItem.merge();

        }
    }

    /**
     * Проставляет записям подразделение оклада по методике: подразделение методики либо, если оно не задано,
     * подразделение самой записи. Для прежнего подразделения оклада сохраняется запись об удалении.
     *
     * @param intervalEntries документ
     * @param paymentStrategy новая методика
     */
    protected <T extends EmployeeIntervalEntry> void updateAttendanceSalaryDepartmentByStrategy(
                                                     @NotNull Collection<T> intervalEntries,
                                                     @NotNull PayrollCalculationInfo paymentStrategy) {
        // Each entry is compared and saved on its own; entries whose salary department already
        // matches are left unchanged.
        for (T entry : intervalEntries) {
            final DepartmentEntity oldSalaryDepartment = entry.getSalaryDepartmentNullable();
            // Example: entry department A, current salary department B; with strategy department C
            // the entry gets C, and with no strategy department it falls back to A.
            final DepartmentEntity newSalaryDepartment = paymentStrategy.getSalaryDepartment() == null ?
                    entry.getDepartment() :
                    paymentStrategy.getSalaryDepartment();
            // When the old salary department is null this comparison fails, so an entry with no
            // salary department is always updated.
            if (!newSalaryDepartment.equals(oldSalaryDepartment)) {
                // The entry is marked as updating before the change so that the merge below
                // records it as a modification.
                entry.updating();
                entry.setSalaryDepartment(newSalaryDepartment);
                entityManager.mergeSaveOrUpdate(entry);
                // Создаем запись об удалении для предыдущего подразделения оклада
                if (!entry.getDepartment().equals(oldSalaryDepartment)) {
                    // A deletion record for the old salary department is saved only when that
                    // department differed from the entry's own; in the A/B/C example it is saved
                    // for B, while an entry whose old salary department was A gets none.
                    if (oldSalaryDepartment != null) {
                        final DeletedEntity deletedEntity = new DeletedEntity(entry, oldSalaryDepartment.getId());
                        entityManager.save(deletedEntity);
                    } else {
                        // A missing salary department is logged rather than treated as an error,
                        // and no deletion record is written because there is no department id to
                        // record.
                        LOG.warn.format("Salary department is not initialized. Assuming it is a new entry: %s", entry);
                    }
                }
            }
        }
    }

    /**
     * Delegates to EmployeeHelper; since the method is protected and non-final, a strategy may
     * replace the check.
     */
    protected boolean canProcessSalary(@NotNull PayrollCalculationInfo paymentStrategy) {
        return EmployeeHelper.canProcessSalary(paymentStrategy);
    }

    /**
     * Выбирает смены графика сотрудника, пересекающиеся с интервалом отметки, в том же подразделении, что и отметка.
     *
     * @param attendance отметка сотрудника
     * @return смены графика того же подразделения, пересекающиеся с отметкой
     */
    protected Collection<EmployeeScheduleItem> selectScheduleItemsByIntersectionWith(EmployeeAttendanceEntry attendance) {
        // The attendance interval must be closed, with both ends set, before it can be used as
        // query bounds.
        final DateInterval interval = attendance.getDateInterval();

        // В этом случае "пересечение" - это любое пересечение интервалов отметки и интервалов расписаний.
        interval.assertIsClosed();

        // Both bounds are exclusive, so a shift that only touches the attendance at an end point
        // is not selected.
        Collection<EmployeeScheduleItem> items = scheduleItemDao.getAllThatIntersectsCopy(attendance.getEmployee(),
            IntervalCriteria.betweenExclusive(interval.getDateFrom(), interval.getDateTo()));

        // Shifts of other departments are dropped even when they overlap in time, so one
        // attendance never triggers recalculation for another department's schedule.
        Iterable<EmployeeScheduleItem> scheduleItemsOfSameDepartment = Iterables.filter(items,
            scheduleItem -> attendance.getDepartment().equals(scheduleItem.getDepartment()));

        // Guava's filter gives a lazy view; copying into a new list gives callers an independent
        // collection they can iterate while DAO calls run.
        return Lists.newArrayList(scheduleItemsOfSameDepartment);
    }

    /**
     * Очищает переопределения штрафов {@link PenaltyOverride} у смены графика работы.
     * @param scheduleItem Смена графика работы
     */
    protected static void cleanPenaltyOverrides(EmployeeScheduleItem scheduleItem) {
        // Unlike cleanPenalties, the override entity is kept and only its map is emptied, so
        // createPenaltyPayment then falls back to computed sums for every penalty type.
        PenaltyOverride penaltyOverride = scheduleItem.getPenaltyOverride();
        if (penaltyOverride != null) {
            penaltyOverride.updating();
            penaltyOverride.getPenaltyMap().clear();
            penaltyOverride.mergeSaveOrUpdate();
        }
    }

    /**
     * Аннулирует расчёт по документу и пересчитывает пересекающиеся с ним смены графика.
     *
     * @param attendanceEntry документ
     * @param now             дата.
     */
    protected void undoProcessAttendanceEntry(@NotNull EmployeeAttendanceEntry attendanceEntry,
                                              PayrollCalculationInfo paymentSettings,
                                              @NotNull Date now,
                                              boolean clearPenaltyOverrides) {
        // The trace message is built only when tracing is on, avoiding the formatting cost
        // otherwise.
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("undoProcessAttendanceEntry(%s, %s)", attendanceEntry, now));
        }

        // Удаляем транзакции, у которых указан документ
        PayrollCalculation.deleteTransactionsOf(transactionsDao, attendanceEntry);

        // The attendance's own transactions are already gone at this point, even when there is no
        // schedule type and nothing is recalculated.
        final RoleScheduleType scheduleType = paymentSettings.getScheduleType();
        if (scheduleType == null) {
            // Нет типа графика - пересчитывать по расписанию нечего
            return;
        }

        // An unconfirmed attendance only loses its own transactions; shifts are recalculated only
        // for confirmed ones.
        if (attendanceEntry.isConfirmed()) {

            Collection<EmployeeScheduleItem> scheduleItems = selectScheduleItemsByIntersectionWith(attendanceEntry);
            for (EmployeeScheduleItem scheduleItem : scheduleItems) {

                // The BYTIME flag decides which of the shift's transactions deleteTransactionsOf
                // removes before the shift is reprocessed.
                boolean byTime = scheduleType == RoleScheduleType.BYTIME;

                // Удаляем ранее записанные транзакции
                PayrollCalculation.deleteTransactionsOf(scheduleItem, byTime, transactionsDao, attendanceEntriesDao);

                // Получаем табели, с помощью них теперь посчитаем транзакции снова.
                Collection<EmployeeAttendanceEntry> allAttendances = PayrollCalculation.selectAllAttendancesFor(attendanceEntriesDao, scheduleItem);
                // The attendance being undone is removed so that the rerun of process computes the
                // shift as if that attendance did not exist.
                allAttendances.remove(attendanceEntry);

                // No filtering is applied here, so both collections start with the same entries,
                // yet process gets two separate lists and may change one without affecting the
                // other.
                Collection<EmployeeAttendanceEntry> filteredAttendances = Lists.newArrayList(allAttendances);

                PayrollCalculationInfo scheduleItemPayrollCalcInfo = PayrollCalculation.getPaymentSettings(paymentTable, scheduleItem);
                // With no payment settings for the shift there is nothing to reprocess, and its
                // transactions stay deleted.
                if (scheduleItemPayrollCalcInfo == null) {

                    // Предупреждаем только для однодневных отметки и смены
                    if (DateUtils.toStartOfTheDay(attendanceEntry.getDateFrom()).equals(DateUtils.toStartOfTheDay(attendanceEntry.getDateTo())) &&
                            DateUtils.toStartOfTheDay(scheduleItem.getDateFrom()).equals(DateUtils.toStartOfTheDay(scheduleItem.getDateTo()))) {

                        // The warning is logged only when both the attendance and the shift start
                        // and end on the same calendar day; multi-day cases are skipped silently.
                        LOG.warn.format("Payroll calculation info not found for schedule %s that intersects with attendance %s",
                                scheduleItem, attendanceEntry);
                    }
                    // Skipping this shift does not stop the loop; the remaining intersecting
                    // shifts are still recalculated.
                    continue;
                }

                // Пересчитываем транзакции
                process(scheduleItem, allAttendances, filteredAttendances, scheduleItemPayrollCalcInfo, now, clearPenaltyOverrides);

            }
        }
    }


    /**
     * Создаёт транзакцию выплаты за смену по документам.
     * Транзакция пишется, только если сумма к оплате положительна.
     *
     * @param scheduleItem            расписание, для которого будут обновлены транзакции
     * @param attendances             документы, по которым считается оплата
     */
    protected void updatePaymentsForScheduleItem(EmployeeScheduleItem scheduleItem, List<EmployeeAttendanceEntry> attendances) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("updatePaymentsForScheduleItem(%s)", scheduleItem));
        }

        // The date comes from the shift's salary department business day, so all of a shift's
        // payments land on one day regardless of when they are computed.
        Date transactionDate = getTransactionDate(scheduleItem);

        // The whole sum comes from the payment table for these attendances; this method only
        // decides whether to record it.
        BigDecimal paymentSum = paymentTable.evaluatePaymentFor(scheduleItem, attendances);
        // A zero or negative sum writes nothing, and no earlier payment is removed here, so
        // callers delete old transactions before calling.
        if (paymentSum.signum() > 0) {

            // Делаем пояснительное сообщение по отработке
            final StringBuilder comment = new StringBuilder();

            // Отработано
            long workedMinutes = scheduleItem.getWorkedMinutesFor(attendances);
            // The comment is assembled from localized fragments: worked time, then unpaid time if
            // any, then the shift type notation if one is set.
            comment.append(String.format(LocalizationUtil.getMessage(RestoServerResources.PC_COUNTED),
                formatHourAndMinuteString(workedMinutes)));

            // Неоплачиваемое время
            long nonPaidMinutes = scheduleItem.getNonPaidMinutes();
            // Unpaid time is mentioned only when it is strictly positive.
            if (nonPaidMinutes > 0) {
                comment.append(String.format(LocalizationUtil.getMessage(RestoServerResources.PC_UNPAID_TIME),
                    formatHourAndMinuteString(nonPaidMinutes)));
            }

            // В какую смену
            if (scheduleItem.getScheduleType() != null) {
                comment.append(String.format(LocalizationUtil.getMessage(RestoServerResources.PC_SHIFT),
                    scheduleItem.getScheduleType().getNotationLocal()));
            }

            // The payment is tied to the shift, which lets the shift-based transaction lookups
            // used in deleteMissPenaltiesOf and PayrollCalculation.deleteTransactionsOf find it.
            PersonalSessionClosedPayment transaction = new PersonalSessionClosedPayment(transactionDate, paymentSum, comment.toString(), scheduleItem);
            transaction.mergeSaveOrUpdate();
        }
    }

    /**
     * Получить строку, описывающую выплату X час Y минут.
     *
     * @param minutes минуты
     * @return строку, описывающую выплату X час Y минут.
     */
    protected static String formatHourAndMinuteString(long minutes) {
        // Integer division and remainder split the minutes; for example 135 gives 2 and 15, and a
        // negative value such as -75 gives -1 and -15.
        return String.format(LocalizationUtil.getMessage(RestoServerResources.PC_HOURS_AND_MINUTES), minutes / 60, minutes % 60);
    }

    /**
     * Возвращает количество выплаченных минут для расписания {@link EmployeeScheduleItem}.
     *
     * @param scheduleItem            какое расписание
     * @param attendances             по каким документам считаем
     * @return количество выплаченных минут для документа.
     */
    protected final BigDecimal calculatePaidMinuteForScheduleItem(EmployeeScheduleItem scheduleItem, List<EmployeeAttendanceEntry> attendances) {
        // Returns the coefficient-weighted worked minutes computed by the shift itself, as a
        // BigDecimal rather than a whole count.
        return scheduleItem.getWorkedMinutesWithKoeff(attendances);
    }

    /**
     * Возвращает транзакцию штрафа.
     *
     * @param scheduleItem объект, для которого мы будем получать штраф.
     * @param penaltyType  тип штрафа.
     * @param attendance   документ, к которому привязывается штраф; может отсутствовать
     * @return транзакцию штрафа.
     */
    @Nullable
    protected PenaltyOrBonusTransaction createPenaltyPayment(@NotNull EmployeeScheduleItem scheduleItem,
                                                             @NotNull AutoPenaltyType penaltyType,
                                                             @Nullable EmployeeAttendanceEntry attendance) {
        BigDecimal sum;
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("createPenaltyPayment(%s, %s, %s)", scheduleItem, penaltyType, attendance));
        }

        // An override applies only to the penalty types present in its map; every other type is
        // computed normally.
        PenaltyOverride penaltyOverride = scheduleItem.getPenaltyOverride();

        // С помощью penalty override можно изменить значения некоторых типов штрафов
        // Таким образом, изменить значение, которое они обычно бы принимали.
        if (penaltyOverride != null && penaltyOverride.getPenaltyMap().containsKey(penaltyType)) {
            // The absolute value is taken, so an override stored as 300 or -300 both yield a
            // penalty of 300.
            sum = penaltyOverride.getPenaltyMap().get(penaltyType).abs(); // Используем override
        } else {
            // Preliminary pay is evaluated with no attendances, so the penalty is based on the
            // shift as scheduled rather than as worked.
            BigDecimal preliminaryPay = paymentTable.evaluatePaymentFor(scheduleItem, null);
            // Считаем штраф.
            sum = penaltyType.calculcateSumFor(preliminaryPay);
        }

        // A zero result, from an override or from the calculation, creates no transaction, and the
        // method returns null.
        if (sum.signum() > 0) {

            // The sum is negated, so a penalty of 300 is stored as -300; the close event id is
            // passed only when an attendance is given.
            PenaltyOrBonusTransaction transaction = new PenaltyOrBonusTransaction(getTransactionDate(scheduleItem),
                scheduleItem.getEmployee(),
                sum.negate(),
                penaltyType,
                CafeSetup.getCafe().getSystemUser(),
                AuthData.createSystem(), attendance != null ? attendance.getCloseEventId() : null);

            // Привязываем транзакцию и к смене, и к отметке
            transaction.setAttendanceEntry(attendance);
            transaction.setScheduleItem(scheduleItem);
            // The penalty is charged to the shift's salary department, matching where
            // getTransactionDate takes the business day from.
            transaction.setDepartment(scheduleItem.getSalaryDepartment());

            // В зависимости от передаваемых параметров, мы можем часть информации написать или не написать
            String comment = String.format(LocalizationUtil.getMessage(RestoServerResources.PC_FEE_FOR_SHIFT),
                penaltyType.getNotationLocal(),
                scheduleItem.getScheduleType() != null ? scheduleItem.getScheduleType().getNotationLocal() : "",
                DateUtils.DATETIME_FORMAT.format(scheduleItem.getDateInterval().getDateFrom()),
                DateUtils.DATETIME_FORMAT.format(scheduleItem.getDateInterval().getDateTo()));

            // The attendance interval is appended to the comment only when an attendance is
            // present, so shift-only penalties describe just the shift.
            if (attendance != null) {
                comment = comment + " " + String.format(LocalizationUtil.getMessage(RestoServerResources.PC_IN_ATTENDANCE),
                    DateUtils.DATETIME_FORMAT.format(attendance.getDateInterval().getDateFrom()),
                    DateUtils.DATETIME_FORMAT.format(attendance.getDateInterval().getDateTo()));
            }

            transaction.setComment(comment);
            transaction.mergeSaveOrUpdate();

            return transaction;
        }

        // Callers must handle null, which means no penalty was due and nothing was saved.
        return null;


    }

    /**
     * The business-day start for the entry's first date comes from its salary department's
     * settings; it is then adjusted by the entity manager and truncated to the start of the
     * calendar day.
     */
    public Date getTransactionDate(EmployeeIntervalEntry attendanceEntry) {
        // Транзакции писать в начале суток
        Date day = attendanceEntry.getSalaryDepartment().getBusinessDateSettings().getStartOfDay(attendanceEntry.getDateFrom());
        return DateUtils.toStartOfTheDay(entityManager.fixDate(day));
    }

    /**
     * Удаляет все транзакции, связанные со сменой графика.
     *
     * @param scheduleItem смена графика работы
     * @return результат удаления транзакций
     */
    public int deleteMissPenaltiesOf(EmployeeScheduleItem scheduleItem) {
        // Deletes every transaction getByScheduleItem returns for the shift, whatever its kind,
        // and returns the int result of deleteAll.
        Collection<CounteragentTransaction> transactionsToDelete = transactionsDao.getByScheduleItem(scheduleItem);
        return transactionsDao.deleteAll(transactionsToDelete);
    }
}
