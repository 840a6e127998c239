/*
 * Computes and stores employee incentive payments for every pairing of a department with an
 * incentive program. The prepare methods pair each non-deleted department with each selected
 * program and pick a DataSelector for the program. They gather the program's cash sessions sorted
 * by open date, let the selector build calculation contexts, and return everything in
 * PreparedData. findProgramPayments reads existing payments through those contexts, and calculate
 * recomputes payments and deletes stored ones that no recalculation produced;
 * recalculateIncentivesInOpenPeriod chains these steps for one program. calcAndSaveSessionRevenue
 * recomputes revenue month by month, and every calculation runs inside execWithId, which binds a
 * per-thread invocation id and refuses nested calculation on the same thread.
 */
package resto.back.employees;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.front.User;
import resto.incentive.IncentiveHelper;
import resto.incentive.IncentiveParticipationFilter;
import resto.incentive.IncentiveProgram;
import resto.incentive.IncentiveType;
import resto.incentive.SessionRevenueEntry;
import resto.incentive.calculator.Calculators;
import resto.incentive.calculator.IncentiveCalculator;
import resto.incentive.calculator.revenue.AbstractRevenueCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.context.CalculationDelivery;
import resto.incentive.context.CalculationItemSaleEvent;
import resto.incentive.context.CalculationOrderPaymentEvent;
import resto.incentive.service.IncentiveData;
import resto.incentive.service.IncentiveProgramService;
import resto.incentive.service.LoadedIncentiveData;
import resto.incentive.service.SessionData;
import resto.incentive.strategy.DataSelector;
import resto.incentive.strategy.MonthlySessionSelector;
import resto.incentive.strategy.SingleSessionSelector;
import resto.index.BoundedInterval;
import resto.index.IntervalCriteria;
import resto.rpc.NotTransacted;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

public class IncentiveCalculation {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Orders data so that a program's own data comes before data of programs whose main program it
     * is. It returns 0 when data2 has no main program or data1's program is not that main program.
     * When both data2's program and its main program are monthly revenue programs, it compares the
     * start of the first context period of each, so earlier months come first. Otherwise it
     * returns -1, placing data1, the main program, first. Pairs that are unrelated compare as
     * equal, so a stable sort keeps their order.
     */
    public static final Comparator<IncentiveData> INCENTIVE_DATA_COMPARATOR = (data1, data2) -> {
        IncentiveProgram mainProgram2 = data2.getProgram().getMainProgram();

        if (mainProgram2 == null) {
            return 0;
        }
        if (!data1.getProgram().equals(mainProgram2)) {
            return 0;
        }

        if (data2.getProgram().isRevenueMonthly() && mainProgram2.isRevenueMonthly()) {
            // Only the first non-null context of each side is compared, so for monthly data each
            // IncentiveData is expected to carry the context of one month, as calculate arranges
            // before sorting.
            CalculationContext context1 = CollectionsUtil.firstNotNull(data1.getContexts());
            CalculationContext context2 = CollectionsUtil.firstNotNull(data2.getContexts());

            IntervalCriteria<Date> period1 = context1.getPeriodWithTime();
            IntervalCriteria<Date> period2 = context2.getPeriodWithTime();

            //noinspection ConstantConditions
            return period1.getFrom().compareTo(period2.getFrom());
        }

        return -1;
    };


    /**
     * Holds the id of the calculation now running on this thread; execWithId sets it and always
     * clears it, so it is non-null only inside a calculation.
     */
    private static final ThreadLocal<CalculateInvocationId> CALCULATE_INVOCATION_ID = new ThreadLocal<>();

    /**
     * Both fields stay null when the no-argument constructor is used, so any method that touches
     * em or loadedIncentiveData needs an instance built with the two-argument constructor.
     */
    private final EntityManager em;
    private final LoadedIncentiveData loadedIncentiveData;

    public IncentiveCalculation() {
        em = null;
        loadedIncentiveData = null;
    }

    public IncentiveCalculation(EntityManager entityManager, LoadedIncentiveData loadedIncentiveData) {
        em = entityManager;
        this.loadedIncentiveData = loadedIncentiveData;
    }


    /**
     * Очищает выплаты, связанные с кассовой сменой, для последующего формирования.
     * @param closeEvent - событие от закрытии кассовой смены
     */
    public void undoProcess(CloseSessionEvent closeEvent) {
        // The string is formatted only when debug logging is on, which avoids building it for
        // every closed session.
        if (LOG.isDebugEnabled())
            LOG.debug(String.format("undoProcess(%s)", closeEvent));

        IncentiveProgramService incentiveService = RestoServiceLocator.get(IncentiveProgramService.class);

        // The single session is wrapped in a one-element list because the service cleans up
        // payments for a batch of sessions.
        incentiveService.cleanupPayments(Collections.singletonList(closeEvent));

    }

    /**
     * Отобранные стратегии
     */
    private static final List<DataSelector> STRATEGIES = Arrays.asList(
            new SingleSessionSelector(),
            new MonthlySessionSelector()
    );

    /**
     * Returns the first selector in STRATEGIES whose isApplicable accepts the program, so the list
     * order decides ties. A program no selector accepts raises a RestoException, which aborts any
     * prepare method that loops over programs.
     */
    public DataSelector resolveStrategy(IncentiveProgram program) {
        for (DataSelector strategy : STRATEGIES) {
            if (strategy.isApplicable(program)) {
                return strategy;
            }
        }
        throw RestoException.format("No applicable strategy found for program %s", program);
    }


    /**
     * Result of a prepare method, passed on to findProgramPayments and calculate. data maps each
     * department to one IncentiveData per program, affectedPrograms are the programs after
     * narrowing and adding dependents, and affectedSessions are all collected sessions sorted by
     * open date.
     */
    public static class PreparedData {
        private Multimap<Department, IncentiveData> data;
        private Collection<IncentiveProgram> affectedPrograms;
        private Collection<CloseSessionEvent> affectedSessions;
        /**
         * Null means calculation is not narrowed to particular employees; a set lists the only
         * employees who took part in the prepared sales.
         */
        @Nullable
        private Set<Guid> workingEmployeeIds;

        public PreparedData(Multimap<Department, IncentiveData> data,
                            Collection<IncentiveProgram> affectedPrograms,
                            Collection<CloseSessionEvent> affectedSessions,
                            @Nullable Set<Guid> workingEmployeeIds) {
            this.data = data;
            this.affectedPrograms = affectedPrograms;
            this.affectedSessions = affectedSessions;
            this.workingEmployeeIds = workingEmployeeIds;
        }

        public Multimap<Department, IncentiveData> getData() {
            return data;
        }

        public Collection<IncentiveProgram> getAffectedPrograms() {
            return affectedPrograms;
        }

        public Collection<CloseSessionEvent> getAffectedSessions() {
            return affectedSessions;
        }

        @Nullable
        public Set<Guid> getWorkingEmployeeIds() {
            return workingEmployeeIds;
        }
    }

    /**
     * Выбирает все удаленные программы(или те, что не активны) и готовит по ним заготовки данных.
     * @param from - начальная дата периода
     * @param to - конечная дата периода
     * @param affectedSessions - сессии
     * @param departmentsToRecalc - департаменты, для пересчета, если null, то выберутся все неудаленные
     * @param programsToRecalc - программы, для пересчета, если null, то выберутся все удаленные или неактивные
     * @return {@link PreparedData} преднастроенные данные
     */

    @NotTransacted
    public PreparedData prepareDataStubsForDeletedPrograms(@Nullable LocalDate from,
                                                           @Nullable LocalDate to,
                                                           @Nullable Collection<CloseSessionEvent> affectedSessions,
                                                           @Nullable Collection<Department> departmentsToRecalc,
                                                           @Nullable Collection<IncentiveProgram> programsToRecalc) {
        // Only inactive or deleted programs are kept, the opposite of the calculable programs used
        // by prepareData, so their old payments can be matched and cleared. Dependents added later
        // in prepareDataStubs skip this filter.
        Set<IncentiveProgram> allPrograms =
                em.getAll(IncentiveProgram.class).stream()
                        .filter(p -> !p.isActive() || p.isDeleted())    // выбираем только удаленные или неактивные программы
                        .collect(Collectors.toSet());

        return prepareDataStubs(from, to, affectedSessions, departmentsToRecalc, programsToRecalc, allPrograms, false);
    }

    @NotTransacted
    public PreparedData preparedDataStubsForOldTransactionsInRecalculationPeriod(@NotNull LocalDate from,
                                                                                 @NotNull LocalDate to,
                                                                                 @Nullable Collection<CloseSessionEvent> affectedSessions,
                                                                                 @Nullable Collection<Department> departmentsToRecalc,
                                                                                 @Nullable Collection<IncentiveProgram> programsToRecalc) {

        // Uses the calculable programs and passes true, so when no sessions are given the
        // recalculation period replaces each program's availability period.
        Set<IncentiveProgram> allPrograms = new HashSet<>(RestoServiceLocator.get(IncentiveProgramService.class).findCalculablePrograms());
        return prepareDataStubs(from, to, affectedSessions, departmentsToRecalc, programsToRecalc, allPrograms, true);
    }

    /**
     * Выполняет преднастройку данных
     *
     * @param allPrograms все программы мотивации.
     * @param useRecalculationPeriodAsProgramAvailabilityPeriod Флаг, указывающий на то что нужно в качестве периода
     * доступности программы установить период пересчета.
     */
    @NotTransacted
    private PreparedData prepareDataStubs(@NotNull LocalDate from,
                                          @NotNull LocalDate to,
                                          @Nullable Collection<CloseSessionEvent> affectedSessions,
                                          @Nullable Collection<Department> departmentsToRecalc,
                                          @Nullable Collection<IncentiveProgram> programsToRecalc,
                                          final @NotNull Set<IncentiveProgram> allPrograms,
                                          final boolean useRecalculationPeriodAsProgramAvailabilityPeriod) {
        // dataSessionMap keeps each IncentiveData's sorted sessions until contexts are built in
        // the second loop, and allAffectedSessions gathers every session once across all pairings.
        Map<IncentiveData, List<CloseSessionEvent>> dataSessionMap = new HashMap<>();
        Set<CloseSessionEvent> allAffectedSessions = new HashSet<>();

        HashMultimap<Department, IncentiveData> result = HashMultimap.create();

        // A copy is requested because retainAll below narrows the collection in place.
        final Collection<Department> departments = em.getAllNotDeletedCopy(Department.class);
        if (departmentsToRecalc != null) {
            departments.retainAll(departmentsToRecalc);
        }

        // если указаны конкретные программы для пересчета, то...
        if (programsToRecalc != null) {
            // ...оставляем только эти программы
            allPrograms.retainAll(programsToRecalc);

            // ...плюс программы, которые могут зависеть от отобранных
            for (final IncentiveProgram programToRecalc : programsToRecalc) {
                final Set<IncentiveProgram> dependentPrograms = IncentiveHelper.findDependentPrograms(programToRecalc);
                // Dependent programs are added after the narrowing so that programs built on a
                // recalculated program are recalculated too, even though they were not requested.
                allPrograms.addAll(dependentPrograms);
            }
        }

        final Map<IncentiveProgram, IntervalCriteria<Date>> programAvailabilityPeriodMap = new HashMap<>();

        // формируем пары "департамент - программа мотивации"
        for (Department department : departments) {
            for (IncentiveProgram program : allPrograms) {
                DataSelector strategy = resolveStrategy(program);
                IncentiveCalculator calculator = Calculators.create(program);

                // With explicit sessions the recalculation period stays null and the selector
                // works from the given sessions; with no sessions, from and to become an inclusive
                // date interval and must not be null.
                IntervalCriteria<Date> recalculationPeriod = null;
                IntervalCriteria<Date> programAvailabilityPeriod = program.getAvailabilityPeriod();

                if (affectedSessions == null) {
                    recalculationPeriod = IntervalCriteria.betweenInclusive(DateUtils.toDate(from), DateUtils.toDate(to));

                    if (useRecalculationPeriodAsProgramAvailabilityPeriod) {
                        // A copy of the recalculation period is stored instead of the program's
                        // own period, so old payments outside the program's current availability
                        // are still reached.
                        programAvailabilityPeriod = new IntervalCriteria<>(recalculationPeriod);
                    }
                }

                // Keyed by program only, so each department overwrites the entry with the same
                // value; it is read again when contexts are built.
                programAvailabilityPeriodMap.put(program, programAvailabilityPeriod);

                List<CloseSessionEvent> sessions = new ArrayList<>(strategy.collectSessions(
                        program,
                        department,
                        recalculationPeriod,
                        programAvailabilityPeriod,
                        affectedSessions));

                // Sessions are sorted by open date so the selector sees them in chronological
                // order; for example, sessions opened on day 5, day 1 and day 3 become day 1, day
                // 3, day 5.
                sessions.sort(Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));

                IncentiveData incentiveData = new IncentiveData(program, calculator, department, strategy);
                dataSessionMap.put(incentiveData, sessions);

                allAffectedSessions.addAll(sessions);
                // HashMultimap keeps one entry per distinct department and IncentiveData pair.
                result.put(department, incentiveData);
            }
        }

        List<CloseSessionEvent> allSessionsSorted = new ArrayList<>(allAffectedSessions);
        allSessionsSorted.sort(Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));

        // для каждого сформированного набора "департамент - программа мотивации" создаем контекст расчета.
        for (IncentiveData incentiveData : result.values()) {
            List<CloseSessionEvent> sessions = dataSessionMap.get(incentiveData);

            List<SessionData> sessionDataList = new ArrayList<SessionData>(sessions.size());
            for (CloseSessionEvent session : sessions) {
                // Stubs carry each session with three empty lists, so the contexts hold the
                // sessions but no sales loaded from storage.
                sessionDataList.add(new SessionData(session, Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));
            }

            incentiveData.setSessionDataList(sessionDataList);
            incentiveData.getStrategy().initContexts(incentiveData,
                    programAvailabilityPeriodMap.get(incentiveData.getProgram()),
                    false, false);
        }
        // The working employee set is always null here, so calculation over stubs is not narrowed
        // to particular employees.
        return new PreparedData(result, allPrograms, allSessionsSorted, null);
    }

    /**
     * Входящие данные не требуют изменения в рамках транзакции(извлекаем данные, обрабатываем)
     */
    @NotTransacted
    public PreparedData prepareData(@Nullable LocalDate from,
                                    @Nullable LocalDate to,
                                    @Nullable Collection<CloseSessionEvent> affectedSessions,
                                    @Nullable Collection<Department> departmentsToRecalc,
                                    @Nullable Collection<IncentiveProgram> programsToRecalc,
                                    boolean salesFromDb) {

        // Shares the pairing logic of prepareDataStubs but uses only calculable programs, keeps
        // each program's availability period and loads real session data.
        IncentiveProgramService service = RestoServiceLocator.get(IncentiveProgramService.class);

        Map<IncentiveData, List<CloseSessionEvent>> dataSessionMap = new HashMap<>();
        Set<CloseSessionEvent> allAffectedSessions = new HashSet<>();

        HashMultimap<Department, IncentiveData> result = HashMultimap.create();

        Collection<Department> departments = em.getAllNotDeletedCopy(Department.class);
        if (departmentsToRecalc != null) {
            departments.retainAll(departmentsToRecalc);
        }
        Set<IncentiveProgram> allPrograms = new HashSet<>(service.findCalculablePrograms());
        if (programsToRecalc != null) {
            allPrograms.retainAll(programsToRecalc);

            for (IncentiveProgram programToRecalc : programsToRecalc) {
                final Set<IncentiveProgram> dependentPrograms = IncentiveHelper.findDependentPrograms(programToRecalc);
                allPrograms.addAll(dependentPrograms);
            }
        }

        for (Department department : departments) {
            for (IncentiveProgram program : allPrograms) {
                DataSelector strategy = resolveStrategy(program);
                IncentiveCalculator calculator = Calculators.create(program);

                IntervalCriteria<Date> period = null;
                if (affectedSessions == null) {
                    // from and to are required only when affectedSessions is null; then a missing
                    // date raises a NullPointerException before any session is collected.
                    period = IntervalCriteria.betweenInclusive(DateUtils.toDate(Objects.requireNonNull(from)), DateUtils.toDate(Objects.requireNonNull(to)));
                }

                List<CloseSessionEvent> sessions =
                        new ArrayList<>(strategy.collectSessions(program, department, period, program.getAvailabilityPeriod(), affectedSessions));
                sessions.sort(Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));

                IncentiveData incentiveData = new IncentiveData(program, calculator, department, strategy);
                dataSessionMap.put(incentiveData, sessions);

                allAffectedSessions.addAll(sessions);
                result.put(department, incentiveData);
            }
        }

        List<CloseSessionEvent> allSessionsSorted = new ArrayList<>(allAffectedSessions);
        allSessionsSorted.sort(Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));

        // собираем данные по всем затронутым кассовым сменам для отобранных программ
        Map<CloseSessionEvent, SessionData> processedData =
                service.collectData(allSessionsSorted, allPrograms, salesFromDb);

        for (IncentiveData incentiveData : result.values()) {
            initContexts(incentiveData, dataSessionMap, processedData);
        }

        // Must run after initContexts, because it reads the orders, dishes and deliveries placed
        // into the contexts.
        Set<Guid> workingEmployeeIds = collectWorkingEmployeeIdsBySales(result);

        if (workingEmployeeIds == null) {
            LOG.debug("INCENTIVE: all eligible employees will be involved in recalculation");
        } else if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("INCENTIVE: found %s employees for recalculation", workingEmployeeIds.size()));
        }

        return new PreparedData(result, allPrograms, allSessionsSorted, workingEmployeeIds);
    }

    @Nullable
    private Set<Guid> collectWorkingEmployeeIdsBySales(HashMultimap<Department, IncentiveData> result) {
        for (IncentiveData incentiveData : result.values()) {
            if (incentiveData.getProgram().getIncentiveType() == IncentiveType.COOKING_PLACE_TYPE_REVENUE) {
                return null;
            }
        }

        Set<Guid> workingEmployeeIds = new HashSet<>();
        for (IncentiveData data : result.values()) {
            List<CalculationContext> contexts = data.getContexts();
            for (CalculationContext context : contexts) {
                Collection<CalculationOrderPaymentEvent> orders = context.getOrders();

                for (CalculationOrderPaymentEvent order : orders) {
                    CollectionUtils.addIgnoreNull(workingEmployeeIds, order.getWaiterId());
                }

                Collection<CalculationItemSaleEvent> dishes = context.getDishes();
                for (CalculationItemSaleEvent dish : dishes) {
                    CollectionUtils.addIgnoreNull(workingEmployeeIds, dish.getWaiterId());
                }

                Collection<CalculationDelivery> deliveries = context.getDeliveries();
                for (CalculationDelivery delivery : deliveries) {
                    CollectionUtils.addIgnoreNull(workingEmployeeIds, delivery.getCourierId());
                    CollectionUtils.addIgnoreNull(workingEmployeeIds, delivery.getDeliveryOperatorId());
                }
            }
        }

        return workingEmployeeIds;
    }

    @NotTransacted
    @Nullable
    private IncentiveData prepareDataRevenue(Department department, IncentiveProgram program, List<CloseSessionEvent> sessions) {
        IncentiveProgramService service = RestoServiceLocator.get(IncentiveProgramService.class);

        // контейнер для хранения списка кассовых сессий по каждому агрегированному набору "программа мотивации" + "департамент"
        Map<IncentiveData, List<CloseSessionEvent>> incentiveDataSessionMap = new HashMap<>();

        // Checked before any work so that a program that cannot be calculated gets no calculator
        // and no session data is loaded for it.
        if (!service.findCalculablePrograms().contains(program)) {
            return null;
        }

        DataSelector strategy = resolveStrategy(program);
        // объект расчетчика выплат для программы мотивации
        IncentiveCalculator calculator = Calculators.create(program);

        sessions.sort(Ordering.natural().onResultOf(IncentiveHelper.FUNCTION_SESSION_OPEN_DATE));

        IncentiveData incentiveData = new IncentiveData(program, calculator, department, strategy);
        incentiveDataSessionMap.put(incentiveData, sessions);

        // pre-loading session data for the program
        Map<CloseSessionEvent, SessionData> processedSessionsData =
                service.collectData(sessions, Collections.singleton(program), true);

        initContexts(incentiveData, incentiveDataSessionMap, processedSessionsData);
        return incentiveData;
    }

    /**
     * Replaces the sessions of incentiveData with their loaded SessionData, in the same sorted
     * order, then lets the selector build contexts over the program's availability period. It
     * relies on processedData holding every session in the list; a session it lacks becomes a null
     * element.
     */
    private static void initContexts(@NotNull IncentiveData incentiveData,
                                     @NotNull Map<IncentiveData, List<CloseSessionEvent>> dataSessionMap,
                                     @NotNull Map<CloseSessionEvent, SessionData> processedData) {
        List<CloseSessionEvent> sessions = dataSessionMap.get(incentiveData);
        List<SessionData> sessionDataList = new ArrayList<>(sessions.size());
        for (CloseSessionEvent session : sessions) {
            SessionData sessionData = processedData.get(session);
            sessionDataList.add(sessionData);
        }

        incentiveData.setSessionDataList(sessionDataList);
        incentiveData.getStrategy().initContexts(incentiveData, incentiveData.getProgram().getAvailabilityPeriod(), false, true);
    }

    /**
     * Находит платежи для сотрудников.
     *
     * @param preparedData данные, подготовленные для рассчета,
     * @param employeeIds  идентификаторы сотрудников, для которых необходимо найти платежи. Если null, то будут найдены платежи для всех сотрудников.
     * @return платежи для данных сотрудников.
     */
    public Set<IncentivePayment> findProgramPayments(PreparedData preparedData, @Nullable Collection<Guid> employeeIds) {
        // A set, so a payment found through several contexts or employees is kept once.
        Set<IncentivePayment> payments = new HashSet<>();

        // Проходимся по всем сформированным "департамент - программа мотивации" данным.
        for (IncentiveData data : preparedData.getData().values()) {
            // Находим контексты. Контексты определяются стратегией в prepareData.
            List<CalculationContext> contexts = data.getContexts();

            // Если у нас есть контексты, то пытаемся узнать платежи. Если выбраны сотрудники, которые нужно рассчитывать,
            // то получаем платежи по каждому
            if (!contexts.isEmpty()) {
                // Each context is queried once per given employee; a null collection means one
                // query with a null employee, which asks for all employees, while an empty
                // collection yields no payments.
                for (CalculationContext context : contexts) {
                    if (employeeIds != null) {
                        for (Guid employeeId : employeeIds) {
                            payments.addAll(data.getStrategy().findPayments(context, employeeId, data.getProgram()));
                        }
                    } else {
                        payments.addAll(data.getStrategy().findPayments(context, null, data.getProgram()));
                    }
                }
            }
        }

        return payments;
    }

    /**
     * Рассчитывает выплаты за указанный период для указанного списка сотрудников по указанному списку
     * "Департамент" - "Программа мотивации".
     *
     * @param preparedData Подготовленные данные для расчета
     * @param employeeIds список сотрудников, для которых производится расчет выплат.
     *                    Если <code>null</code>, то производится расчет выплат для всех сотрудников.
     * @param dateFrom     дата начала периода, на который производится расчет выплат.
     * @param dateTo       дата окончания периода, на который производится расчет выплат.
     */
    @Transactional
    public void calculate(Multimap<Department, IncentiveData> preparedData,
                          @Nullable Collection<Guid> employeeIds,
                          final @NotNull Date dateFrom,
                          final @NotNull Date dateTo) {
        // Passes an empty list of existing payments, so nothing is removed from it and no
        // previously stored payment is handed to deletion.
        calculate(preparedData, employeeIds, Collections.<IncentivePayment>emptyList(), dateFrom, dateTo);
    }

    /**
     * Рассчитывает выплаты за указанный период для указанного списка сотрудников по указанному списку
     * "Департамент" - "Программа мотивации".
     *
     * @param preparedData   Подготовленные данные для расчета
     * @param employeeIds    список сотрудников, для которых производится расчет выплат.
     *                       Если <code>null</code>, то производится расчет выплат для всех сотрудников.
     * @param programPayments предрасчитанные выплаты программ.
     * @param dateFrom       дата начала периода, на который производится расчет выплат.
     * @param dateTo         дата окончания периода, на который производится расчет выплат.
     */
    @Transactional
    public void calculate(Multimap<Department, IncentiveData> preparedData,
                          @Nullable Collection<Guid> employeeIds,
                          final @NotNull Collection<IncentivePayment> programPayments,
                          final @NotNull Date dateFrom,
                          final @NotNull Date dateTo) {

        // The whole run is wrapped in execWithId, so a second calculate on the same thread while
        // this one runs raises an exception instead of nesting.
        execWithId(() -> {
            // These static fields set the calculation window read by IncentiveParticipationFilter;
            // the upper bound is moved to the start of the next day so the whole last day is
            // included.
            IncentiveParticipationFilter.calculationDateFrom = dateFrom;
            IncentiveParticipationFilter.calculationDateTo = DateUtils.toStartOfTheNextDay(dateTo);

            for (Map.Entry<Department, Collection<IncentiveData>> entry : preparedData.asMap().entrySet()) {

                // Подготовленные данные для рассчета выплат
                Collection<IncentiveData> dataCollection = entry.getValue();

                // Расширяем данные: вместо нескольких контекстов на один расчет будет несколько однотипных расчетов,
                // но с одиним контекстом на каждый
                List<IncentiveData> expandedContexts = new ArrayList<>(dataCollection.size());
                // Each context becomes its own IncentiveData with the same program, calculator,
                // department and selector; contexts without sessions are skipped. For example, a
                // monthly program with three month contexts, one of them empty, yields two
                // single-context entries.
                for (IncentiveData data : dataCollection) {
                    for (CalculationContext context : data.getContexts()) {
                        if (context.collectSessions().isEmpty()) {
                            continue;
                        }
                        IncentiveData incentiveData = new IncentiveData(
                                data.getProgram(),
                                data.getCalculator(),
                                data.getDepartment(),
                                data.getStrategy()
                        );
                        incentiveData.setContexts(Collections.singletonList(context));
                        expandedContexts.add(incentiveData);
                    }
                }

                //сортируем так, чтобы основная программа рассчитывалась раньше зависящих от нее программ
                Collections.sort(expandedContexts, INCENTIVE_DATA_COMPARATOR);

                // Начинаем "разворачивание" данных, т.е. индивидуальный расчет каждого контекста
                for (IncentiveData incentiveData : expandedContexts) {
                    // исключаем выплаты, полученные при расчете
                    programPayments.removeAll(incentiveData.getStrategy().calculate(incentiveData, employeeIds));
                }
            }

            // удаляем выплаты, которые не были получены при расчете
            em.deleteAll(programPayments);
        });
    }

    /**
     * Удаляет данные по выручке для рассчета мотивации
     */
    @Transactional
    public void deleteAllSessionRevenue() {
        // truncate all caches
        Collection<SessionRevenueEntry> entries = em.getAll(SessionRevenueEntry.class);
        // Loads and deletes all revenue entries regardless of program.
        em.deleteAll(entries);
    }

    /**
     * Удаляет данные по выплатам по программе в рамках одной части мотивации
     *
     * @param program часть мотивации
     */
    @Transactional
    public void deleteAllCachedPayments(IncentiveProgram program) {
        // Only payments loadedIncentiveData links to this program are deleted.
        Collection<IncentivePayment> programPayments = loadedIncentiveData.findProgramPayments(program);
        em.deleteAll(programPayments);
    }

    /**
     * Удаляет данные по выручке для рассчета мотивации в рамках одной части мотивации
     *
     * @param program часть мотивации
     */
    @Transactional
    public void deleteAllSessionRevenue(IncentiveProgram program) {
        Collection<SessionRevenueEntry> programRevenueEntries = loadedIncentiveData.getRevenueEntries(program);
        // Only revenue entries loadedIncentiveData links to this program are deleted.
        em.deleteAll(programRevenueEntries);
    }


    /**
     * Пересчёт выплат мотивации для открытого периода.
     * Все сессии, попавшие в период с начала открытого периода (но не ранее даты начала действия программы)
     * по дату окончания действия программы, подвергаются пересчёту:
     * удаляются существующие выплаты мотивации и создаются новые, соответствующие дате начала/дате окончания действия и
     * бизнес-правилам выбранной программы мотивации.
     *
     * @param savedProgram Программа мотивации, изменения которой необходимо подвергнуть пересчёту.
     **/
    @NotTransacted
    public void recalculateIncentivesInOpenPeriod(final IncentiveProgram savedProgram) {
        // Both period starts are cut to the start of their day before comparison.
        final Date serverPeriodStart = DateUtils.toStartOfTheDay(em.getPeriodStartDate());
        final Date clientPeriodStart = DateUtils.toStartOfTheDay(em.getClientPeriodStartDate());

        // Recalculation begins at the latest of the two period starts and the program's start
        // date. For example, if the program becomes available after both period starts, its own
        // start date is used; if it started long ago, the later period start is used.
        final Date recalculateFrom = Ordering.natural().max(serverPeriodStart, clientPeriodStart, savedProgram.getAvailableFromDate());
        final Date recalculateTo = savedProgram.getAvailableToDate();    //null - нет ограничения

        final Collection<Department> departments = em.getAll(Department.class);

        // найдем список кассовых смен, по которым нужно пересчитать выплаты
        final PreparedData preparedData = prepareData(
                DateUtils.toLocalDate(recalculateFrom),
                recalculateTo == null ? LocalDate.now() : DateUtils.toLocalDate(recalculateTo), null, departments,
                Collections.singleton(savedProgram), true);

        // Data is prepared outside any transaction, while looking up old payments, deleting them
        // and calculating share one transaction, so a failure undoes the deletion together with
        // the new payments.
        em.runTransacted(() -> {
            final LoadedIncentiveData incentiveData = RestoServiceLocator.get(LoadedIncentiveData.class);
            final Collection<CloseSessionEvent> periodSessions =
                    incentiveData.getSessions(null, IntervalCriteria.betweenInclusive(recalculateFrom, recalculateTo));
            final IncentiveProgramService programService = RestoServiceLocator.get(IncentiveProgramService.class);
            Set<IncentivePayment> programPayments =
                    new HashSet<>(programService.findProgramPayments(periodSessions, preparedData.getAffectedPrograms()));

            // оставляем только выплаты, которые можно удалять
            programPayments = EmployeeHelper.filterDeletableTransactions(programPayments, em);
            // With no end date the window runs to the day before DateUtils.MAX_DATE; otherwise it
            // ends at the program's last day. calculate extends it to the start of the next day.
            final Date dateTo = recalculateTo == null ? DateUtils.toDate(DateUtils.toLocalDate(DateUtils.MAX_DATE).minusDays(1)) : recalculateTo;
            calculate(preparedData.data, preparedData.getWorkingEmployeeIds(), programPayments, recalculateFrom, dateTo);
        });
    }

    @Transactional
    @NotNull
    public SessionRevenueEntry getOrCreateRevenueEntry(IncentiveProgram program, CloseSessionEvent closeEvent, User user) {

        // The lookup is by session, user and program ids, so repeated calls for one triple return
        // the stored entry instead of creating another.
        SessionRevenueEntry existingEntry =
                loadedIncentiveData.findRevenueEntry(closeEvent.getId(), user.getId(), program.getId());

        if (existingEntry != null) {
            return existingEntry;
        }

        SessionRevenueEntry entry = new SessionRevenueEntry(user, program, closeEvent);
        entry.save();

        return entry;
    }

    @NotTransacted
    public void calcAndSaveSessionRevenue(@Nullable Collection<IncentiveProgram> revenuePrograms) {
        IncentiveProgramService service = RestoServiceLocator.get(IncentiveProgramService.class);
        // The list of calculable revenue programs is narrowed in place to the requested programs;
        // null keeps them all.
        Collection<IncentiveProgram> needStoreRevenuePrograms = service.findCalculableRevenuePrograms();
        if (revenuePrograms != null) {
            needStoreRevenuePrograms.retainAll(revenuePrograms);
        }

        // готовим данные по "снимкам" кассовых смен
        // контейнер для хранения списка кассовых смен, собранных по месяцам, в разрезе: Отдел -> Программа -> месяц -> кассовые смены
        Map<DepartmentEntity, Map<IncentiveProgram, Map<LocalDate, List<CloseSessionEvent>>>> data =
                collectDataByDepartment(needStoreRevenuePrograms);

        for (Map.Entry<DepartmentEntity, Map<IncentiveProgram, Map<LocalDate, List<CloseSessionEvent>>>> entry : data.entrySet()) {
            final Department department = (Department) entry.getKey();
            final Map<IncentiveProgram, Map<LocalDate, List<CloseSessionEvent>>> programSessionParts = entry.getValue();

            // Counts the month groups of all programs in the department, for the log line only.
            final long sessionsCount = programSessionParts.values().stream()
                    .map(Map::values)
                    .flatMap(Collection::stream)
                    .collect(Collectors.counting());

            if (LOG.isDebugEnabled()) {
                LOG.debug.format(" Found %d sessions to recalculate incentive revenue in department %s",
                        sessionsCount, department.getName());
            }

            for (Map.Entry<IncentiveProgram, Map<LocalDate, List<CloseSessionEvent>>> programSessionPartsEntry : programSessionParts.entrySet()) {
                final IncentiveProgram program = programSessionPartsEntry.getKey();
                for (Map.Entry<LocalDate, List<CloseSessionEvent>> sessionsByMonth : programSessionPartsEntry.getValue().entrySet()) {
                    // Момент календаря к которому относятся кассовые смены
                    final LocalDate date = sessionsByMonth.getKey();
                    // Кассовые смены
                    final List<CloseSessionEvent> sessions = sessionsByMonth.getValue();
                    // The window for this month is taken from the sessions themselves, not the
                    // calendar month.
                    final BoundedInterval<Date> coveringInterval = DateUtils.findCoveringInterval(sessions);

                    final IncentiveData incentiveData = prepareDataRevenue(department, program, sessions);
                    if (incentiveData == null) {
                        continue;
                    }
                    // Each month of each program runs in its own transaction and its own
                    // invocation id, so a failure in one month does not roll back months already
                    // stored.
                    em.runTransacted(() -> {
                        execWithId(() -> {
                            LOG.debug.format("Starting to calculate revenue for program '%s', for month %tF",
                                    incentiveData.getProgram().getName(), DateUtils.toDate(date));

                            final DataSelector strategy = incentiveData.getStrategy();

                            // The participation window is set to the covering interval of the
                            // month's sessions, ending at the start of the day after its last day.
                            IncentiveParticipationFilter.calculationDateFrom = coveringInterval.getFrom();
                            IncentiveParticipationFilter.calculationDateTo = DateUtils.toStartOfTheNextDay(coveringInterval.getTo());

                            // The cast assumes every revenue program's calculator is an
                            // AbstractRevenueCalculator; setUpdateRevenueOnly(true) is set before
                            // calculating, on this calculator only.
                            final AbstractRevenueCalculator<?, ?> calculator = (AbstractRevenueCalculator<?, ?>) incentiveData.getCalculator();
                            calculator.setUpdateRevenueOnly(true);

                            // Calculates for every employee assigned to the program, passing their
                            // ids instead of null.
                            strategy.calculate(incentiveData, program.getEmployeesNotNull().stream().map(Entity::getId).collect(Collectors.toList()));
                        });
                    });
                }
            }
        }
    }

    @NotNull
    private Map<DepartmentEntity, Map<IncentiveProgram, Map<LocalDate, List<CloseSessionEvent>>>> collectDataByDepartment(@NotNull Collection<IncentiveProgram> revenuePrograms) {

        final Map<DepartmentEntity, Map<IncentiveProgram, Map<LocalDate, List<CloseSessionEvent>>>> result = new HashMap<>();

        // Inverts the program to departments links so that each department can look up its
        // programs below.
        final Multimap<DepartmentEntity, IncentiveProgram> departmentProgramsMap = ArrayListMultimap.create();
        for (IncentiveProgram program : revenuePrograms) {
            program.getDepartments().forEach(dpt -> departmentProgramsMap.put(dpt, program));
        }

        for (Department dpt : em.getAllNotDeletedCopy(Department.class)) {
            final Map<IncentiveProgram, Map<LocalDate, List<CloseSessionEvent>>> programSessionsMap = new HashMap<>();

            for (IncentiveProgram program : departmentProgramsMap.get(dpt)) {
                final IntervalCriteria<Date> period = program.getRevenuePeriod();
                if (period == null) {
                    continue;
                }

                // Кассовые смены
                final Map<LocalDate, List<CloseSessionEvent>> sessionParts = loadedIncentiveData.getSessions(dpt, period)
                        .stream()
                        .collect(Collectors.groupingBy(session -> DateUtils.toEndOfMonth(DateUtils.toLocalDate(session.getOpenDate()))));

                programSessionsMap.put(program, sessionParts);
            }
            result.put(dpt, programSessionsMap);
        }
        return result;
    }

    /**
     * Проверяет наличие в БД данных по выручке для рассчета мотивации
     *
     * @return наличие в БД данных по выручке для рассчета мотивации
     */
    @NotTransacted
    public boolean hasSessionRevenue() {
        // Loads every revenue entry just to test whether any exists.
        return !em.getAll(SessionRevenueEntry.class).isEmpty();
    }

    /**
     * Returns {@link CalculateInvocationId} bound to the current thread
     * or {@code null} if there is no bound object yet.
     *
     * @return {@link CalculateInvocationId} bound to the current thread
     */
    @Nullable
    public static CalculateInvocationId getCalculateInvocationIdNullable() {
        // Lets code called during a calculation tell which calculation run it belongs to; outside
        // execWithId it returns null.
        return CALCULATE_INVOCATION_ID.get();
    }

    /**
     * Identity of one calculation run, built from a fresh Guid, so two runs never compare equal
     * while the same object always equals itself.
     */
    public static class CalculateInvocationId {

        private final Guid id;

        private CalculateInvocationId() {
            this.id = Guid.next();
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || this.getClass() != o.getClass()) return false;

            final CalculateInvocationId that = (CalculateInvocationId) o;

            return Objects.equals(id, that.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id);
        }
    }

    /**
     * Binds new {@link CalculateInvocationId} to the current thread for the {@code runnable} invocation duration.
     */
    private static void execWithId(@NotNull Runnable runnable) {
        // Requires a RestoExecutor context, rejects a call while an id is already bound on this
        // thread, then binds a new id for the runnable. The finally block always removes the
        // thread's id, so the next calculation on a pooled thread starts clean even after an
        // exception.
        try {
            final RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
            restoExecutor.assertInsideContext();

            if (CALCULATE_INVOCATION_ID.get() != null) {
                throw RestoException.format("Recursive call of IncentiveCalculation.calculate() is not supported");
            }

            CALCULATE_INVOCATION_ID.set(new CalculateInvocationId());
            runnable.run();
        } finally {
            CALCULATE_INVOCATION_ID.remove();
        }
    }
}
