/*
 * Static helpers for employee payroll records: assigning, changing and cancelling penalties and
 * bonuses, adding and deleting attendance entries, and keeping salary-department rules in line
 * with accounting transactions. Most operations run in the same order: check the period and
 * permissions first, then change payroll state through PayrollCalculation or PaymentTable, then
 * save or delete entities, and fire a BackEvents notification last if the caller asks for it.
 * Changing a payment strategy can move existing transactions to the employee's new salary
 * department. The change is refused when cash payouts already sit outside that department.
 * calcDishSales totals waiter discount sums straight from Hibernate criteria.
 */
package resto.back.employees;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountRegisterRecord;
import resto.back.accounting.AccountingHelper;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CreditOrderTransaction;
import resto.back.accounting.ModifiableAccountingTransactionPart;
import resto.back.accounting.TransactionWrapper;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.employees.dao.SalarySettingsDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.reports.BusinessDateSettings;
import resto.back.sales.ItemSaleEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyUtil;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.front.Role;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.replication.ServerInstance;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

public final class EmployeeHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * At most this many blocking payouts are listed in the salary-department error body. When there
     * are more, the body ends with an extra "..." line.
     */
    private static final int ERROR_MESSAGE_MAX_TRANSACTION_COUNT = 10;

    private EmployeeHelper() {
    }

    /**
     * Throws if the transaction is not found. A penalty linked to a schedule item also gets its
     * cancel marked on that item, so the schedule stops showing it. Types other than miss, early
     * or late penalties leave the item's cancel fields as they were, but the item is still merged.
     */
    public static PenaltyOrBonusInfo cancelPenaltyOrBonusTransaction(Guid id, String comment, boolean createEvent) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        PenaltyOrBonusTransaction transaction = em.get(PenaltyOrBonusTransaction.class, id);
        if (transaction == null) {
            throw DisplayableException.error(RestoServerErrors.Employee_finance_transaction_is_not_found);
        }

        // Carries the operation date, the acting user and the comment, and is stored on the
        // schedule item as the cancel record.
        OperationInfoCommented cancelOfPenalty = new OperationInfoCommented(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe(), comment);

        EmployeeScheduleItem scheduleItem = transaction.getScheduleItem();
        if (scheduleItem != null) {
            PenaltyOrBonusType penaltyOrBonusType = transaction.getPenaltyOrBonusType();
            if (penaltyOrBonusType instanceof MissPenalty) {
                scheduleItem.setMissPenaltyCancel(cancelOfPenalty);
            } else if (penaltyOrBonusType instanceof SchedulePenalty) {
                SchedulePenalty schedulePenalty = (SchedulePenalty) penaltyOrBonusType;
                if (schedulePenalty.getType() == SchedulePenaltyType.EARLY) {
                    scheduleItem.setEarlyPenaltyCancel(cancelOfPenalty);
                } else if (schedulePenalty.getType() == SchedulePenaltyType.LATE) {
                    scheduleItem.setLatePenaltyCancel(cancelOfPenalty);
                }
            }
            scheduleItem.merge();
        }

        OperationInfoCommented operationInfoCommented = new OperationInfoCommented(TerminalSessionImpl.getOperationInfo(), comment);
        // The cancel event is saved before the delete, so the journal keeps a record of what was
        // removed.
        new PenaltyOrBonusCancelEvent(transaction, operationInfoCommented).save();
        transaction.delete();
        if (createEvent) {
            // updatePenaltyOrBonusTransaction passes false here, because it fires its own update
            // event after re-creating the transaction.
            BackEvents.firePenaltyOrBonusCanceled(transaction, operationInfoCommented);
        }
        // Built from the in-memory transaction object after its delete, so the caller still gets
        // the sum, type and ids of the removed entry.
        return new PenaltyOrBonusInfoExtended(transaction);
    }

    /**
     * An unknown id does nothing and fires no event.
     */
    public static void deleteAttendanceEntry(Guid attendanceEntryId, boolean fireEvent) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        EmployeeAttendanceEntry attendanceEntry = em.get(EmployeeAttendanceEntry.class, attendanceEntryId);
        if (attendanceEntry != null) {
            // Both period checks run before any payroll change, so a rejected date leaves the
            // payroll calculation untouched.
            em.assertDateInPeriod(attendanceEntry.getDateFrom());
            assertDateInSalaryClosingPeriod(attendanceEntry.getDateFrom());
            PayrollCalculation calculationService = RestoServiceLocator.get(PayrollCalculation.class);
            // Payroll effects of the entry are undone before the entry itself is deleted, while
            // its data is still available.
            calculationService.undoProcessAttendanceEntry(attendanceEntry, TerminalSessionImpl.getOpDate(), true);

            attendanceEntry.delete();

            if (fireEvent) {
                BackEvents.fireAttendanceEntryDeleted(attendanceEntry);
            }
        }
    }

    /**
     * Both ends of the interval must be in an open period, but only the start date is checked
     * against the salary closing date.
     */
    public static void addAttendanceEntry(EmployeeAttendanceEntry attendanceEntry, boolean fireEvent) {
        PayrollCalculation calculationService = RestoServiceLocator.get(PayrollCalculation.class);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.assertDateInPeriod(attendanceEntry.getDateFrom());
        em.assertDateInPeriod(attendanceEntry.getDateTo());
        assertDateInSalaryClosingPeriod(attendanceEntry.getDateFrom());

        attendanceEntry.setModifiedInfo(TerminalSessionImpl.getOperationInfo());

        attendanceEntry.setCreated(TerminalSessionImpl.getOpDate());
        // The entry is saved before processNewAttendanceEntry runs, so payroll processing sees a
        // persisted entry.
        attendanceEntry.save();

        calculationService.processNewAttendanceEntry(attendanceEntry);

        if (fireEvent) {
            BackEvents.fireAttendanceEntryCreated(attendanceEntry);
        }
    }

    /**
     * Проверяет наличие полномочий для редактирования расписания и посещений, если дата date попадает
     * в закрытый (с помощью функции закрытия периода расчета зарплаты) период или не задана.
     *
     * @param date     дата
     */
    public static void assertDateInSalaryClosingPeriod(@Nullable Date date) {
        // With no closing date set, every date passes. A date equal to the closing date is not
        // "before" it and also needs no permission.
        SalarySettings salarySettings = RestoServiceLocator.get(SalarySettingsDao.class).getOrCreateSingleton();
        Date closingDate = salarySettings.getSalaryPeriodClosingDate();
        if (closingDate == null) {
            return;
        }
        if (date == null || date.before(closingDate)) {
            PermissionHelper.checkPermission(Permission.CAN_EDIT_EMPLOYEES_JOURNAL_IN_CLOSING_PERIOD);
        }
    }

    /**
     * Uses the current node's single department, or null when it has none. A null department makes
     * the check pass.
     */
    public static boolean canProcessSalary(@NotNull PayrollCalculationInfo paymentStrategy) {
        DepartmentEntity currentDepartment = ServerInstance.getCurrentUnsafe().getCurrentNode().getSingleDepartmentOrNull();
        return EmployeeHelper.canProcessSalary(paymentStrategy, currentDepartment);
    }

    /**
     * True when the strategy has no fixed salary department, when no current department is known,
     * or when the two are equal.
     */
    public static boolean canProcessSalary(@NotNull PayrollCalculationInfo paymentStrategy, @Nullable DepartmentEntity currentDepartment) {
        DepartmentEntity salaryDepartment = paymentStrategy.getSalaryDepartment();
        return salaryDepartment == null || currentDepartment == null || salaryDepartment.equals(currentDepartment);
    }

    /**
     * On a chain node every transaction is kept. Elsewhere only transactions with no origin
     * department, or whose origin equals their current department, are kept. Transactions moved in
     * from another department are therefore dropped. The input set is not changed; a new set is
     * returned.
     */
    public static <T extends AccountingTransaction> Set<T> filterDeletableTransactions(@NotNull Set<T> transactions, EntityManager em) {
        boolean isChain = em.getSingleton(ServerInstance.class).getCurrentNode().isChainNode();
        Set<T> result = transactions.stream().filter(t -> isChain ||
                t.getOriginDepartment() == null || t.getOriginDepartment().equals(t.getDepartment())).collect(Collectors.toSet());
        return result;
    }

    /**
     * Passes silently with no employee, no payment strategy at the given date, or no fixed salary
     * department. Otherwise the target department, if given, must equal the salary department. Off
     * a chain node, the salary department must also be this server's RMS department. Any other
     * case is logged and rejected with a displayable error.
     */
    public static void assertEmployeeSalaryDepartment(@Nullable DepartmentEntity targetDepartment, @Nullable User employee, @NotNull Date dateTo) {
        if (employee == null) return;

        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);

        PaymentStrategy paymentStrategy = PayrollCalculation.getPaymentSettings(paymentTable, employee, dateTo);

        if (paymentStrategy == null) return;

        DepartmentEntity salaryDepartment = paymentStrategy.getSalaryDepartment();
        if (salaryDepartment == null) return;
        if ((targetDepartment == null || salaryDepartment.equals(targetDepartment)) &&
                (ServerInstance.isChain() || salaryDepartment.equals(ServerInstance.getCurrent().getRmsDepartment()))) return;

        LOG.warn.format("%s: rejecting salary operation in %s for employee %s having fixed salary department %s at date %tF %<tT", ServerInstance.isChain() ? "Chain" : ServerInstance.getCurrent().getRmsDepartment().getDepartmentId(), targetDepartment, employee, salaryDepartment, dateTo);

        throw DisplayableException.error(RestoServerErrors.Employee_has_different_salary_department,
                employee.getName(), employee.getCode(), salaryDepartment.getName(), salaryDepartment.getDepartmentId());
    }

    public static <T extends EmployeeIntervalEntry> T restoreSalaryDepartment(T entry) {
        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        return restoreSalaryDepartment(entry, paymentTable);
    }

    public static <T extends EmployeeIntervalEntry> T restoreSalaryDepartment(T entry, PaymentTable paymentTable) {
        // The end date is preferred and the start date is the fallback. An entry with both dates
        // null fails here with a NullPointerException that names the entry.
        Date date = Objects.requireNonNull(CollectionsUtil.firstNotNull(entry.getDateTo(), entry.getDateFrom()),
                String.format("Cannot restore salary department of %s with null dates", entry));
        PaymentStrategy paymentStrategy = PayrollCalculation.getPaymentSettings(paymentTable, entry.getEmployee(), date);
        // Without a strategy or a fixed salary department, the salary department becomes the
        // entry's own department.
        if (paymentStrategy == null || paymentStrategy.getSalaryDepartment() == null) {
            // revert to entry department
            entry.setSalaryDepartment(entry.getDepartment());
            if (LOG.isDebugEnabled()) LOG.debug(String.format("Reverting salary department of entry %s.", entry));
        } else {
            entry.setSalaryDepartment(paymentStrategy.getSalaryDepartment());
            if (LOG.isDebugEnabled()) LOG.debug(String.format("Restoring salary department for entry %s: %s", entry, entry.getSalaryDepartment()));
        }
        return entry;
    }

    @Nullable
    public static Role getEffectiveOrDefaultMainRole(@NotNull User employee, @NotNull Date date) {
        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        return paymentTable.getEffectiveOrDefaultMainRole(employee, date);
    }

    /**
     * Добавляет транзакцию по информации о взыскании или премии,
     * {@link PenaltyOrBonusTransaction} и
     * {@link PenaltyOrBonusEvent}.
     *
     * @param user               сотрудник, на которого накладываются транзакции
     * @param bizDate            бизнес-дата
     * @param type               тип взыскания (премии)
     * @param sum                сумма
     * @param comment            произвольный комментарий
     * @param department         отдел, по которому впоследствии пройдет транзакция (может быть {@code null})
     * @param fireEvent          сгенерировать событие о назначении взыскания (премии)
     *
     * @return сформированную информацию о созданной транзакции
     */
    public static PenaltyOrBonusInfo addPenaltyOrBonusTransaction(User user, LocalDate bizDate, PenaltyOrBonusType type, BigDecimal sum, String comment,
                                                                  DepartmentEntity department, boolean fireEvent) {
        // The sign follows the type, not the input. For a penalty, 50 and -50 both become -50. For
        // a bonus, both become 50.
        BigDecimal penaltyOrBonusSum = type.isPenalty() ? sum.abs().negate() : sum.abs();
        if (fireEvent) {
            // The notification is fired before anything is saved, with null in the first argument.
            BackEvents.firePenaltyOrBonusAssigned(null, penaltyOrBonusSum, user, comment, type);
        }
        // The event id is passed into the transaction below, which links the transaction back to
        // this event.
        PenaltyOrBonusEvent event = new PenaltyOrBonusEvent(TerminalSessionImpl.getOpDate(), null, penaltyOrBonusSum, user, comment, type);
        if (LOG.isTraceEnabled()) LOG.trace(String.format("saving %s", event));
        event.save();

        // The business day comes from the target department's settings, or from the cafe settings
        // when no department is given. Its start moment becomes the transaction date.
        BusinessDateSettings bizDateSettings = department != null ? department.getBusinessDateSettings() : CafeSetup.getCafe().getBusinessDateSettings();
        Date startOfBizDate = bizDateSettings.getStartOfDay(bizDate);

        PenaltyOrBonusTransaction transaction = new PenaltyOrBonusTransaction(startOfBizDate, user,
                penaltyOrBonusSum, type, TerminalSessionImpl.getUserSafe(), null, event.getId());
        transaction.setComment(comment);
        transaction.setDepartment(department);
        if (LOG.isTraceEnabled()) LOG.trace(String.format("saving %s", transaction));
        transaction.save();

        return new PenaltyOrBonusInfoExtended(transaction);
    }

    @NotNull
    public static Pair<PenaltyOrBonusInfo, PenaltyOrBonusTransaction> updatePenaltyOrBonusTransactionByRecord(@NotNull PenaltyOrBonusTransaction transaction, @NotNull AccountRegisterRecord record, boolean fireEvent) {
        Pair<PenaltyOrBonusInfo, PenaltyOrBonusTransaction> result;

        result = updatePenaltyOrBonusTransaction(transaction,
                record.getSum(), record.getDepartment(), record.getComment(), false);

        PenaltyOrBonusTransaction resultTransaction = Objects.requireNonNull(result.getSecond());
        resultTransaction.setConception(record.getConception());
        resultTransaction.setNum(record.getNumber());
        resultTransaction.setDate(record.getDate());
        resultTransaction.setDateSecondary(record.getDateSecondary());

        // The account is written to the part on the side opposite to the record's to-flag. The
        // modifiable copy must be set back with setPart for the change to apply.
        ModifiableAccountingTransactionPart toPart = resultTransaction.getPart(!record.isToFlag()).getModifiable();
        toPart.setAccount(record.getAccount());
        resultTransaction.setPart(!record.isToFlag(), toPart);

        if (fireEvent) {
            BackEvents.firePenaltyOrBonusUpdated(resultTransaction);
        }
        return result;
    }

    /**
     * Order matters here. First the start date is normalized and validated. Then the open end is
     * filled in and penalties in the range are cleaned. Then transactions are moved, which may
     * throw, and only then is the strategy inserted into the payment table. A rejected
     * salary-department change therefore leaves the table as it was.
     */
    public static void setPaymentStrategy(@NotNull PaymentStrategy strategy) {
        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
        PayrollCalculation payrollCalculation = RestoServiceLocator.get(PayrollCalculation.class);

        Date dateFrom = strategy.getDateFrom();
        User user = strategy.getEmployee();
        Date periodStartDate = CafeSetup.getCafe().getPeriodStartDate();

        if (dateFrom == null) {
            // A strategy without a start date is applied from the cafe period start date.
            dateFrom = periodStartDate;
        } else {
            dateFrom = DateUtils.toStartOfTheDay(dateFrom);
        }

        // for steady salary without specification items, normalize the start date to the first day of the month
        PaymentStrategy prevStrategy = paymentTable.getByDate(user, dateFrom);
        // Applies when the old or the new strategy is a steady salary, and neither has
        // specification items. A start on the 17th then becomes the 1st of the same month.
        if ((prevStrategy != null && prevStrategy.getScheduleType() == RoleScheduleType.STEADY_SALARY ||
                strategy.getScheduleType() == RoleScheduleType.STEADY_SALARY) &&
                (prevStrategy == null || prevStrategy.getSpecification().getItems().isEmpty()) &&
                strategy.getSpecification().getItems().isEmpty()) {
            dateFrom = DateUtils.toDate(DateUtils.toLocalDate(dateFrom).withDayOfMonth(1));
        }

        UserValidator.checkPaymentSetting(dateFrom);

        strategy.setDateFrom(dateFrom);
        if (strategy.getDateTo() == null) {
            // An open end date is stored as DateUtils.MAX_DATE, so the strategy covers every later
            // date.
            strategy.setDateTo(DateUtils.MAX_DATE);
        }

        payrollCalculation.cleanPenalties(user, strategy.getDateFrom(), strategy.getDateTo());

        processSalaryDepartmentChange(strategy);

        paymentTable.insertItemOver(strategy);
    }

    @Nullable
    public static DepartmentEntity findSalaryDepartmentForTransaction(@NotNull PaymentTable paymentTable, @NotNull AccountingTransaction transaction) {
        User employee;
        switch (transaction.getType()) {
            case CREDIT:
                if (transaction instanceof CreditOrderTransaction) {
                    employee = ((CreditOrderTransaction)transaction).getCounteragent();
                    break;
                }
            default:
                return transaction.getDepartment();
            case EMPLOYEE_PAYMENT:
            case PENALTY:
            case BONUS:
            case INCENTIVE_PAYMENT:
                if (transaction instanceof CounteragentTransaction) {
                    employee = ((CounteragentTransaction)transaction).getCounteragent();
                }
                else {
                    LOG.warn.format("Unexpected transaction class %s for type %s: %s", transaction.getClass().getSimpleName(), transaction.getType(), transaction);
                    employee = null;
                }
                break;
        }

        if (employee == null) {
            if (LOG.isDebugEnabled()) LOG.debug(String.format("Cannot find salary department for transaction of type %s without counteragent: %s", transaction.getType(), transaction));
            return transaction.getDepartment();
        }

        PaymentStrategy paymentStrategy = paymentTable.getByDate(employee, transaction.getDate());
        return getSalaryDepartmentForTransaction(paymentStrategy, transaction);
    }

    @Nullable
    public static DepartmentEntity getSalaryDepartmentForTransaction(@Nullable PaymentStrategy paymentStrategy, @NotNull AccountingTransaction transaction) {
        if (paymentStrategy != null) {
            DepartmentEntity salaryDepartment = paymentStrategy.getSalaryDepartment();
            if (salaryDepartment != null) {
                Set<DepartmentEntity> allowedDepartments = transaction.getAllowedDepartments();
                if (allowedDepartments != null && !allowedDepartments.contains(salaryDepartment)) {
                    LOG.warn.format("Cannot move transaction %s to department %s, it restricted to: %s", transaction, salaryDepartment, allowedDepartments);

                    return CollectionsUtil.firstNotNull(transaction.getOriginDepartment(), transaction.getDepartment());
                }
                return salaryDepartment;
            }
            else {
                return CollectionsUtil.firstNotNull(transaction.getOriginDepartment(), transaction.getDepartment());
            }
        }
        else {
            return transaction.getDepartment();
        }
    }

    /**
     * Scans the employee's transactions from the strategy start date to its end date in ascending
     * order. Counteragent-type transactions are collected for a move to their computed salary
     * department. Payins, payouts and advances on the employee liability account in another
     * department block the change. All moves are applied only after the checks pass, so a
     * rejection moves nothing.
     */
    public static void processSalaryDepartmentChange(@NotNull PaymentStrategy paymentStrategy) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        Account employeesAccount = CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities();

        DepartmentEntity salaryDepartment = paymentStrategy.getSalaryDepartment();

        // transactions to move to their new salary department
        Map<AccountingTransaction, DepartmentEntity> transactionsToMove = new LinkedHashMap<AccountingTransaction, DepartmentEntity>();
        // employee payouts made outside the salary department
        Collection<AccountingTransaction> payouts = new LinkedHashSet<AccountingTransaction>();
        // Sorted by name, so each blocking department is listed once and in a stable order in the
        // error text.
        Collection<DepartmentEntity> payoutDepartments = new TreeSet<DepartmentEntity>(LocalizableNamePersistedEntity.ORDERING_BY_NAME);

        Iterator<? extends TransactionWrapper> transactionWrappers = transactionsDao.selectRange(
                IntervalCriteria.betweenIncludingLower(paymentStrategy.getDateFrom(), paymentStrategy.getDateTo()),
                paymentStrategy.getEmployee(), TransactionsDao.SortOrder.ASCENDING);

        while (transactionWrappers.hasNext()) {
            TransactionWrapper transactionWrapper = transactionWrappers.next();
            AccountingTransaction transaction = transactionWrapper.get();
            DepartmentEntity transactionDepartment = transaction.getDepartment();
            // Transactions without a department are left where they are.
            if (transactionDepartment == null) {
                if (LOG.isDebugEnabled()) LOG.debug(String.format("Ignoring Chain transaction: %s", transaction));
                continue;
            }

            // Worked out for every transaction, though only the move-candidate types use the
            // result.
            DepartmentEntity transactionNewSalaryDepartment = getSalaryDepartmentForTransaction(paymentStrategy, transaction);

            switch (transaction.getType()) {
                case CREDIT:
                case EMPLOYEE_PAYMENT:
                case PENALTY:
                case BONUS:
                case INCENTIVE_PAYMENT:
                    if (transaction instanceof CreditOrderTransaction || transaction instanceof CounteragentTransaction) {
                        transactionsToMove.put(transaction, transactionNewSalaryDepartment);
                    }
                    break;
                case PAYIN:
                case PAYOUT:
                case ADVANCE:
                    // The department is compared through the wrapper, and the payout is only a
                    // blocker when the strategy has a fixed salary department.
                    if (employeesAccount.equals(transactionWrapper.getAccount()) && salaryDepartment != null && !salaryDepartment.equals(transactionWrapper.getDepartment())) {
                        payouts.add(transaction);
                        payoutDepartments.add(transaction.getDepartment());
                    }
                    break;
            }
        }

        if (!payouts.isEmpty()) {
            if (salaryDepartment == null) {
                throw new IllegalStateException(String.format("No payout can prevent employee to disable salary department setting. Employee: %s, PaymentStrategy: %s, transactions:%n%s",
                        paymentStrategy.getEmployee(), paymentStrategy, Joiner.on(System.lineSeparator()).join(payouts)));
            } else {
                // Each department is shown as "name (id)", and the entries are joined with commas.
                String payoutDepartmentsString = payoutDepartments.stream()
                        .map(department -> MessageFormat.format("{0} ({1})", department.getName(), department.getDepartmentId()))
                        .collect(Collectors.joining(", "));

                // One localized line per blocking payout, up to the limit, with department, cash order number,
                // date, type and sum. An empty string is used when the payout has no department.
                String payoutsString = payouts.stream()
                        .limit(ERROR_MESSAGE_MAX_TRANSACTION_COUNT)
                        .map(payout -> LocalizationUtil.getMessage(
                                RestoServerErrors.Employee_cannot_change_salary_department_has_payouts_transaction,
                                payout.getDepartment() == null ? "" : payout.getDepartment().getName(),
                                payout.getDepartment() == null ? "" : payout.getDepartment().getDepartmentId(),
                                payout.getCashOrderNumber(),
                                DateUtils.DATE_FORMAT.format(payout.getDate()),
                                LocalizationUtil.getEnumName(payout.getType()),
                                payout.getSum()))
                        .collect(Collectors.joining("\n"));

                String body = LocalizationUtil.getMessage(
                        RestoServerErrors.Employee_cannot_change_salary_department_has_payouts_text,
                        paymentStrategy.getEmployee().getName(),
                        paymentStrategy.getEmployee().getCode(),
                        salaryDepartment.getName(),
                        salaryDepartment.getDepartmentId(),
                        DateUtils.DATE_FORMAT.format(paymentStrategy.getDateFrom()),
                        payoutDepartmentsString) + "\n" +
                        payoutsString +
                        (payouts.size() > ERROR_MESSAGE_MAX_TRANSACTION_COUNT ? "\n..." : "");
                // Thrown as a displayable message with the title and the assembled body, and
                // without a cause.
                throw DisplayableException.message(RestoServerErrors.Employee_cannot_change_salary_department_has_payouts_title).messageBody(body).cause(null);
            }
        }

        for (Map.Entry<AccountingTransaction, DepartmentEntity> entry : transactionsToMove.entrySet()) {
            // Merged only when moveTransactionToDepartment reports that it changed the
            // transaction.
            if (AccountingHelper.moveTransactionToDepartment(entry.getKey(), entry.getValue(), true)) {
                em.mergeSaveOrUpdate(entry.getKey());
            }
        }
    }

    @NotNull
    public static Pair<PenaltyOrBonusInfo, PenaltyOrBonusTransaction> updatePenaltyOrBonusTransaction(
            @NotNull PenaltyOrBonusTransaction transaction, BigDecimal sum, DepartmentEntity department, String comment, boolean fireEvent) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        PenaltyOrBonusInfo resultInfo;
        PenaltyOrBonusTransaction resultTransaction;

        // Signed in the same way as in addPenaltyOrBonusTransaction: negative for penalties,
        // positive for bonuses, whatever the sign of the input.
        BigDecimal penaltyOrBonusSum = transaction.getPenaltyOrBonusType().isPenalty() ? sum.abs().negate() : sum.abs();

        EmployeeScheduleItem scheduleItem = transaction.getScheduleItem();
        DepartmentEntity oldDepartment = transaction.getDepartment();
        if (!Objects.equals(department, oldDepartment)) {
            cancelPenaltyOrBonusTransaction(transaction.getId(), "", false);

            // The signed sum goes in here. addPenaltyOrBonusTransaction takes its absolute value
            // again, so the sign still comes out the same.
            resultInfo = addPenaltyOrBonusTransaction(
                    transaction.getCounteragent(), transaction.getLocalDate(),
                    transaction.getPenaltyOrBonusType(), penaltyOrBonusSum, comment, department, false);

            resultTransaction = em.getStrict(PenaltyOrBonusTransaction.class, resultInfo.getTransactionId());
        } else {
            transaction.setSum(penaltyOrBonusSum);
            transaction.setComment(comment);

            if (scheduleItem != null) {
                PenaltyOverride penaltyOverride = scheduleItem.getPenaltyOverride();

                // The first override for a schedule item creates a new PenaltyOverride and links
                // it to the item by id. Later edits add to the existing override.
                if (penaltyOverride == null) {
                    penaltyOverride = new PenaltyOverride(Guid.next());
                    penaltyOverride.setScheduleItemId(scheduleItem.getId());
                    // The override stores the sum as passed in, not the signed penaltyOrBonusSum.
                    penaltyOverride.addOverride(transaction.getPenaltyOrBonusType(), sum);
                    penaltyOverride.save();

                    scheduleItem.updating();
                    scheduleItem.setPenaltyOverrideId(penaltyOverride.getId());
                    scheduleItem.mergeSaveOrUpdate();
                } else {
                    penaltyOverride.updating();
                    penaltyOverride.addOverride(transaction.getPenaltyOrBonusType(), sum);
                    penaltyOverride.mergeSaveOrUpdate();
                }
            }

            resultTransaction = transaction;
            resultInfo = new PenaltyOrBonusInfoExtended(transaction);
        }

        if (fireEvent) {
            BackEvents.firePenaltyOrBonusUpdated(resultTransaction);
        }

        return new Pair<>(resultInfo, resultTransaction);
    }

    /**
     * Runs one grouped query per part of the user collection as split by PropertyUtil.split1, and
     * reads the resulting rows into a map. Counted are sale events in the interval that are not
     * deleted, have a positive dish discount sum and belong to a payment that is not storned (null
     * or false), optionally limited to one department. Waiters with no matching sales have no map
     * entry.
     */
    public static Map<Guid, BigDecimal> calcDishSales(@NotNull final IntervalCriteria<Date> intervalCriteria, @NotNull final Collection<User> users, @Nullable final DepartmentEntity department) {
        List<?> resultList = PropertyUtil.split1(users, usersPart -> {
            Criteria criteria = HibernateSession.get().createCriteria(ItemSaleEvent.class)
                .add(ItemSaleEvent.DATE.satisfies(intervalCriteria))
                .add(ItemSaleEvent.WAITER.isIn(usersPart))
                .add(ItemSaleEvent.CRITERION_NOT_DELETED)
                .add(ItemSaleEvent.DISH_DISCOUNT_SUM.greaterThan(BigDecimal.ZERO))
                .createAlias(ItemSaleEvent.ORDER.getName(), "ope")
                .add(Restrictions.or(Restrictions.isNull("ope." + OrderPaymentEvent.STORNED.getName()), Restrictions.eq("ope." + OrderPaymentEvent.STORNED.getName(), false)));

            if (department != null) {
                criteria.add(ItemSaleEvent.DEPARTMENT.isEqualTo(department));
            }

            // Groups by waiter and sums the discount, so every row is a pair of User and
            // BigDecimal, as createUserSumMap expects.
            ProjectionList projection = Projections.projectionList()
                    .add(ItemSaleEvent.WAITER.groupBy())
                    .add(ItemSaleEvent.DISH_DISCOUNT_SUM.sum());
            criteria.setProjection(projection);
            return criteria.list();
        });

        return createUserSumMap(resultList);
    }

    /**
     * Each row must be an Object array holding a User at index 0 and a BigDecimal at index 1. The
     * map is keyed by user id, and a later row for the same id replaces the earlier one. An empty
     * list gives an empty map.
     */
    public static Map<Guid, BigDecimal> createUserSumMap(List<?> resultList) {
        Map<Guid, BigDecimal> result = new HashMap<Guid, BigDecimal>(resultList.size());

        for (Object o : resultList) {
            Object[] row = (Object[]) o;
            User user = (User) row[0];
            BigDecimal sum = (BigDecimal) row[1];

            result.put(user.getId(), sum);
        }

        return result;
    }
}
