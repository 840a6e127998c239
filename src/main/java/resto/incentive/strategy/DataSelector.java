/*
 * Base for incentive strategies. calculate walks the contexts of an IncentiveData and asks the
 * program's calculator for one payment per participant. It then attaches the salary department,
 * fixes the date and saves the non-zero payments it returns. Subclasses decide which programs they
 * handle, how contexts are built, how existing payments are found and which sessions are
 * collected, and collectSessions keeps only closed sessions in the chain edition. Log volume is
 * capped through static counters shared by all instances and reset whenever the invocation id
 * changes.
 */
package resto.incentive.strategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.IncentiveCalculation;
import resto.back.employees.IncentivePayment;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.PaymentTable;
import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.front.User;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveProgram;
import resto.incentive.calculator.IncentiveCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.service.IncentiveData;
import resto.index.IntervalCriteria;
import resto.replication.ServerInstance;
import resto.rpc.NotTransacted;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

public abstract class DataSelector {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Maximum number of logs for each program per calculateInvocationId
     */
    private static final int MAX_SPAM = 10;

    /**
     * Per-program count of context log lines within the current invocation. The merge in calculate
     * increments it, and the resulting value picks debug or trace.
     */
    @NotNull
    private static Map<IncentiveProgram, Integer> spamProgramsCount = new HashMap<>();
    /**
     * Same cap for the per-participant log lines in the private calculate, also keyed by program
     * rather than by user.
     */
    @NotNull
    private static Map<IncentiveProgram, Integer> spamUserCount = new HashMap<>();
    /**
     * Invocation id the counters belong to; when calculate sees a different id, both maps are
     * cleared. A null stored id always triggers the reset, so with no invocation id the counters
     * restart on every call.
     */
    @Nullable
    private static IncentiveCalculation.CalculateInvocationId spamRequestId = null;

    /**
     * Расчитывает и сохраняет рассчитанные мотивационные програмы
     *
     * @param data изначальные данные для расчета
     * @param employeeIds сотрудники, ЗП которых нужно пересчитать или {@code null}, если пересчитываем все
     * @return коллекция сохраненных выплат
     */
    @Transactional
    public Collection<IncentivePayment> calculate(IncentiveData data, @Nullable Collection<Guid> employeeIds) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

        IncentiveCalculation.CalculateInvocationId requestId = IncentiveCalculation.getCalculateInvocationIdNullable();
        if (spamRequestId == null
                || !spamRequestId.equals(requestId)) {
            spamProgramsCount.clear();
            spamUserCount.clear();
            spamRequestId = requestId;
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);

        IncentiveCalculator calculator = data.getCalculator();
        IncentiveProgram program = data.getProgram();

        Collection<IncentivePayment> calculatedPayments = new ArrayList<>();
        for (CalculationContext context : data.getContexts()) {
            // Example with MAX_SPAM of 10: contexts 1 to 10 of a program in one invocation log at
            // debug, and the tenth also adds a note that the rest go to trace. Context 11 onward
            // logs only at trace.
            int count = spamProgramsCount.merge(program, 1, Integer::sum);
            RestoLoggerForLevel log = count <= MAX_SPAM ? LOG.debug : LOG.trace;
            log.format("Calculating program %s[%s] {'%s'} for %s", program.getClass().getSimpleName(),
                    program.getId(), program.getName(), context);
            if (count == MAX_SPAM) {
                LOG.debug.format("Calculating program %s[%s] {'%s'}... only first %d intervals are shown, see trace log for details",
                        program.getClass().getSimpleName(),
                        program.getId(), program.getName(), MAX_SPAM);
            }

            // Informational programs still run the calculator over each context, but their
            // payments are never dated, saved or returned.
            if (program.isInformational()) {
                calculate(calculator, context, employeeIds); // get bonuses, but don't use them
                continue;
            }

            Map<User, IncentivePayment> userBonuses = calculate(calculator, context, employeeIds);
            for (Map.Entry<User, IncentivePayment> userPayment : userBonuses.entrySet()) {
                IncentivePayment payment = userPayment.getValue();
                User employee = userPayment.getKey();

                // The fixed date is computed from the raw payment date, and the strategy lookup
                // below also uses the raw date. The fixed date is written back only after that, so
                // the lookup never sees it.
                Date fixedDate = RestoServiceLocator.get(EntityManager.class).fixDate(payment.getDate());
                BigDecimal paymentSum = payment.getSum();
                PaymentStrategy paymentStrategy = paymentTable.getByDate(employee, payment.getDate());
                // Null and zero sums are dropped entirely: no department change, no save, and the
                // payment is not in the returned collection.
                if (!DecimalUtils.isNullOrZero(paymentSum)) {
                    // Without a strategy the payment is still dated, saved and returned, only
                    // without a salary department.
                    if (paymentStrategy == null) {
                        LOG.warn.format("Employee have no PaymentStrategy at date %s: %s", payment.getDate(), employee);
                    } else {
                        DepartmentEntity salaryDepartment = paymentStrategy.getSalaryDepartment();
                        // The department is reassigned only on a chain server and when the
                        // strategy names a salary department; a null allowed-department list
                        // accepts any department. Example: with allowed departments A and B and
                        // salary department C, a warning is logged and the payment keeps its
                        // department, yet it is still saved and returned.
                        if (ServerInstance.isChain() &&
                                salaryDepartment != null) {
                            Collection<DepartmentEntity> allowedDepartments = payment.getAllowedDepartments();
                            if (allowedDepartments != null &&
                                    !allowedDepartments.contains(salaryDepartment)) {
                                LOG.warn.format("Incentive program %s is not applicable to salary department %s of employee %s",
                                        program, salaryDepartment, employee);
                            } else {
                                payment.setDepartmentWithBackup(salaryDepartment);
                            }
                        }
                    }

                    payment.setDate(fixedDate);
                    // Payments the entity manager already contains are not saved here, but they
                    // still carry the new date and are returned.
                    if (!em.contains(payment)) {
                        payment.save();
                    }

                    calculatedPayments.add(payment);
                }
            }
        }
        return calculatedPayments;
    }

    /**
     * Рассчитывает выплаты мотивационной программы для участников
     *
     * @param calculator        службы для расчета мотивации
     * @param context           изначальные данные для расчета
     * @param userIdsToRecalculate сотрудники, ЗП которых нужно пересчитать или {@code null}, если пересчитываем все
     * @return мапа от сотрудников до рассчитанных выплат
     */
    private Map<User, IncentivePayment> calculate(IncentiveCalculator calculator,
                                                  CalculationContext context,
                                                  @Nullable Collection<Guid> userIdsToRecalculate) {
        // Uses the calculator's own program, not the one taken from IncentiveData in the public
        // calculate.
        IncentiveProgram program = calculator.getProgram();
        // When the program is not available for this context, no participant is evaluated and the
        // caller adds nothing for this context.
        if (!IncentiveHelper.checkAvailability(calculator, context, program)) {
            return Collections.emptyMap();
        }

        Map<User, IncentivePayment> result = new HashMap<>();
        // Copying into a HashSet removes duplicate participants, so each employee is calculated at
        // most once per context.
        Set<User> users = new HashSet<>(program.getEmployeesNotNull());

        for (User participant : users) {
            if (!isEmployeeApplicable(userIdsToRecalculate, participant)) {
                continue;
            }

            // Counts per program, not per participant. Across all contexts of one invocation, only
            // the first MAX_SPAM participant lines of a program reach debug.
            int count = spamUserCount.merge(program, 1, Integer::sum);
            RestoLoggerForLevel log = count <= MAX_SPAM ? LOG.debug : LOG.trace;
            log.format("Calculating bonus for program=%s and employee=%s", program, participant);
            if (count == MAX_SPAM) {
                LOG.debug.format("Only first random entries for program are shown, see trace for details: limit=%d, program=%s",
                        new Object[]{MAX_SPAM, program});
            }

            // Each participant gets a new CalculationContext constructed from the shared one
            // instead of the shared instance itself. A null result means the bonus did not change,
            // so the participant is left out of the map.
            IncentivePayment bonusPayment = calculator.doCalculation(new CalculationContext(context), participant);
            if (bonusPayment != null) {
                result.put(participant, bonusPayment);
                log.format("Bonus changed: %s", bonusPayment);
            } else {
                log.format("Bonus was not changed");
            }
        }
        return result;
    }

    /**
     * Deleted employees are always skipped. A null id collection means every remaining participant
     * is recalculated; otherwise only listed ids are. An empty collection therefore selects
     * nobody.
     */
    private static boolean isEmployeeApplicable(@Nullable Collection<Guid> userIdsToRecalculate, User participant) {
        return !participant.isDeleted()
                && (userIdsToRecalculate == null || userIdsToRecalculate.contains(participant.getId()));
    }

    /**
     * Проверяет применимость стратегии к указанной программе.
     */
    public abstract boolean isApplicable(IncentiveProgram program);

    /**
     * Находит указанные выплаты (для одного сотрудника),
     * если employeeId не null фильтрует только по указанному id,
     * иначе выбирает выплаты всех сотрудников
     */
    public abstract Set<IncentivePayment> findPayments(CalculationContext context,
                                                       @Nullable Guid employeeId,
                                                       IncentiveProgram program);

    /**
     * Строит контексты в ключевых местах
     * @param data данные с заполненным интервалом, на основе которых выявим подходящие для нас блюда
     */
    @NotTransacted
    public abstract void initContexts(IncentiveData data,
                                      @NotNull IntervalCriteria<Date> programAvailabilityPeriod,
                                      boolean reuseExisting,
                                      boolean forceInit);

    /**
     * The subclass collection runs first. In the chain edition, as reported by EditionManager,
     * sessions that are not closed are filtered into a new list; otherwise the subclass result is
     * returned as produced.
     */
    public Collection<CloseSessionEvent> collectSessions(IncentiveProgram program,
                                                               DepartmentEntity department,
                                                               @Nullable IntervalCriteria<Date> recalculationPeriod,
                                                               @NotNull IntervalCriteria<Date> programAvailabilityPeriod,
                                                               @Nullable Collection<CloseSessionEvent> sessions) {
        Collection<CloseSessionEvent> sessionEvents = doCollectSessions(program, department, recalculationPeriod,
                                    programAvailabilityPeriod, sessions);
        // in chain edition only closed sessions are taken
        if (EditionManager.getInstance().current().isChain()) {
            Collection<CloseSessionEvent> onlyClosedSessionsForChain = sessionEvents.stream()
                    .filter(CloseSessionEvent::isClosed)
                    .collect(Collectors.toList());
            return onlyClosedSessionsForChain;
        }

        return sessionEvents;
    }

    /**
     * Отдает набор {@link CloseSessionEvent} данных из заданного периода.
     * @param department подразделение
     * @param recalculationPeriod период пересчета
     * @param programAvailabilityPeriod период действия программы
     * @param sessions кэш сессий
     * @return список {@link CloseSessionEvent}
     */
    protected abstract Collection<CloseSessionEvent> doCollectSessions(IncentiveProgram program,
                                                                       DepartmentEntity department,
                                                                       @Nullable IntervalCriteria<Date> recalculationPeriod,
                                                                       @NotNull IntervalCriteria<Date> programAvailabilityPeriod,
                                                                       @Nullable Collection<CloseSessionEvent> sessions);
}
