/*
 * Manages incentive programs for remote callers: it lists, saves, deletes and restores programs,
 * builds per-interval program descriptions for an employee, and recalculates incentives for closed
 * sessions. Saving and deleting write inside a transaction and record what must be rebuilt. The
 * heavy revenue and payment recalculation then runs only after that transaction returns, on the
 * saved program. CalculatorTemplate checks the program before writing and checks for cyclic
 * dependencies after writing. Deleted programs stay stored with a deleted flag, so they can be
 * restored.
 */
package resto.incentive.service;

import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.IncentiveCalculation;
import resto.back.employees.IncentivePayment;
import resto.back.sales.CloseSessionEvent;
import resto.back.sales.dao.LoadedCloseSessionEvents;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.chain.corporation.Department;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.incentive.IncentiveProgram;
import resto.incentive.ProgramDelta;
import resto.incentive.calculator.CalculatorTemplate;
import resto.index.BoundedInterval;
import resto.index.IntervalCriteria;
import resto.replication.ServerInstance;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "incentive")
public class IncentiveService {

	public static final RestoLogger LOG = RestoLogger.<IncentiveService>getLogger(IncentiveService.class);

	@Op
	@NotTransacted
	@IgnoreUsageCheck(value = "method is used")
	public static Collection<IncentiveProgram> getPrograms() {
		EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
		return entityManager.getAll(IncentiveProgram.class);
	}

	@Op
	@NotTransacted
	public static void saveOrUpdate(@Arg("program") @NotNull ByValue<IncentiveProgram> program) {
		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		IncentiveCalculation calculation = RestoServiceLocator.get(IncentiveCalculation.class);
		AtomicBoolean needRecalculateRevenue = new AtomicBoolean(false);
		AtomicBoolean needDeleteRevenue = new AtomicBoolean(false);
		AtomicBoolean needRecalculatePayments = new AtomicBoolean(false);
		// The flags and the result holder are atomic objects because the transaction lambda must
		// write to them. They are read after the transaction, so the lambda reports what
		// recalculation is needed without running it.
		IncentiveProgram programToSave = program.value();
		AtomicReference<IncentiveProgram> resultProgram = new AtomicReference<>();
		em.runTransacted(() -> doSaveOrUpdate(programToSave, needRecalculatePayments, needRecalculateRevenue,
				needDeleteRevenue, program, calculation, resultProgram));
		IncentiveProgram savedProgram = resultProgram.get();
		// Revenue is rebuilt first and open-period payments second, both outside the save
		// transaction, using the entity returned by the save.
		if (needRecalculateRevenue.get()) {
			calculation.calcAndSaveSessionRevenue(Collections.singleton(savedProgram));
		}
		if (needRecalculatePayments.get()) {
			calculation.recalculateIncentivesInOpenPeriod(savedProgram);
		}
	}

	/**
	 * Same verification, save and cyclic check as saveOrUpdate, but it opens no transaction of its
	 * own and never touches revenue or payments, so the caller is responsible for both.
	 */
	public static void saveOrUpdateWithoutRecalculation(@Arg("program") @NotNull ByValue<IncentiveProgram> program) {
		IncentiveProgram programToSave = program.value();
		CalculatorTemplate.verify(programToSave);
		EntityUtil.saveOrUpdateEntity(program); // no recalculation
		CalculatorTemplate.checkCyclicDependencies();
	}

	/**
	 * Compares the incoming program with the stored one to set the flags, then saves. Every
	 * comparison runs before the save, so it sees the previously stored version.
	 */
	private static void doSaveOrUpdate(IncentiveProgram programToSave, AtomicBoolean needRecalculatePayments,
			AtomicBoolean needRecalculateRevenue, AtomicBoolean needDeleteRevenue, ByValue<IncentiveProgram> program,
			IncentiveCalculation calculation, AtomicReference<IncentiveProgram> resultProgram) {
		CalculatorTemplate.verify(programToSave);
		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		IncentiveProgram p = em.get(IncentiveProgram.class, programToSave.getId());
		if (p != null) {
			ProgramDelta calculationDelta = programToSave.isCalculationAlgorithmEqual(p);
			LOG.info(String.format("Program '%s' calculation delta: %s", p.getName(), calculationDelta));
			if (!calculationDelta.isEqual()) { // program algorithms are changed
				needRecalculatePayments.set(true); // recalculate open periods
			}

			// Example: stored deleted=true and incoming deleted=false gives programRestored=true,
			// so revenue is rebuilt even when the algorithms are unchanged.
			boolean programRestored = !programToSave.isDeleted() && p.isDeleted();
			boolean programBecameActive = programToSave.isActive() && !p.isActive();

			if (programRestored || programBecameActive) { // program restored or activated
				needRecalculateRevenue.set(true);
			}

			if (programToSave.needStoreRevenue()) {
				boolean programChangedTypeToRevenue = !p.needStoreRevenue(); // program became revenue program
				ProgramDelta revenueCalculationDelta = p.isRevenueAlgorithmEqual(programToSave);
				LOG.info(String.format("Program '%s' revenue calculation delta: %s", p.getName(), revenueCalculationDelta));
				// If the program has just become a revenue program, the revenue delta is ignored,
				// because that case already forces a recalculation.
				boolean revenueAlgorithmChanged = !programChangedTypeToRevenue && !revenueCalculationDelta.isEqual();
				if (programChangedTypeToRevenue || revenueAlgorithmChanged) {
					needRecalculateRevenue.set(true);
				}
			} else if (p.needStoreRevenue()) { // program stopped storing revenue
				needDeleteRevenue.set(true);
			}
		} else {
			// A new program has no stored revenue to delete. It gets revenue only if it stores
			// revenue, and its open periods are always calculated.
			needRecalculateRevenue.set(programToSave.needStoreRevenue());
			needRecalculatePayments.set(true); // calculate open periods by new program
		}
		IncentiveProgram savedProgram = EntityUtil.saveOrUpdateEntity(program);
		// Runs after the save so that the check includes the new version of the program.
		CalculatorTemplate.checkCyclicDependencies();

		// Stale revenue of an existing program is removed in the same transaction as the save. The
		// fresh revenue, if needed, is computed afterwards by saveOrUpdate.
		if (p != null) {
			if (needRecalculateRevenue.get() || needDeleteRevenue.get()) {
				calculation.deleteAllSessionRevenue(savedProgram);
			}
		}
		// Passes the saved entity out of the lambda to the caller.
		resultProgram.set(savedProgram);
	}

	@Op
	@NotTransacted
	public static void setDeleted(@Arg("program") @NotNull Guid programId, @Arg("deleted") boolean deleted) {
		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		IncentiveCalculation calculation = RestoServiceLocator.get(IncentiveCalculation.class);
		LoadedIncentiveData data = RestoServiceLocator.get(LoadedIncentiveData.class);

		IncentiveProgram savedProgram = em.callTransacted(() -> {
			IncentiveProgram p = em.<IncentiveProgram>get(IncentiveProgram.class, programId);
			if (p == null) {
				// An unknown id aborts before any change is made.
				throw RestoException.format("Incentive program not found");
			}
			p.setDeleted(deleted);
			// The cyclic check runs after the flag change, so a deletion or restore that breaks
			// the dependencies is caught there.
			p.merge();
			CalculatorTemplate.checkCyclicDependencies();
			if (deleted) {
				calculation.deleteAllSessionRevenue(p);
				Collection<IncentivePayment> programPayments = data.findProgramPayments(p);
				em.deleteAll(programPayments);
			}
			return p;
		});

		if (!deleted) {
			if (savedProgram.needStoreRevenue()) {
				calculation.calcAndSaveSessionRevenue(Collections.singleton(savedProgram));
			}
			calculation.recalculateIncentivesInOpenPeriod(savedProgram);
		}
	}

	/**
	 * Builds one list of descriptions per requested interval for the given employee, using data
	 * prepared separately for each interval.
	 */
	@Op
	@NotTransacted
	@VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
	public static Map<DateInterval, Collection<ProgramDescription>> getProgramDescriptions(
			@Arg("employee") @NotNull User employee, @Arg("intervals") List<DateInterval> intervals) {
		IncentiveProgramService programService = RestoServiceLocator.get(IncentiveProgramService.class);
		IncentiveCalculation calculation = RestoServiceLocator.get(IncentiveCalculation.class);
		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		Collection<IncentiveProgram> displayablePrograms = programService.findCalculablePrograms();
		Collection<IncentiveProgram> informationalPrograms = programService.findInformationalPrograms();
		Map<DateInterval, Collection<ProgramDescription>> descriptionsByInterval = new HashMap<>();
		for (DateInterval interval : intervals) {
			// A missing bound falls back to today for data preparation only. The criteria given to
			// the builder use the interval's own dates.
			LocalDate dateFrom = interval.getDateFrom() == null ? LocalDate.now()
					: DateUtils.toLocalDate(interval.getDateFrom());
			LocalDate dateTo = interval.getDateTo() == null ? LocalDate.now() : DateUtils.toLocalDate(interval.getDateTo());
			// Prepares data for informational programs for the current server's department and
			// indexes it by program. Collectors.toMap throws if a program appears twice.
			Map<IncentiveProgram, IncentiveData> incentiveDataMap = calculation
					.prepareData(dateFrom, dateTo, null, null, informationalPrograms, true).getData()
					.get((Department) ServerInstance.getCurrent().getRmsDepartment())
					.stream().collect(Collectors.toMap(IncentiveData::getProgram, i -> i));
			em.runTransacted(() -> {
				Collection<ProgramDescription> result = new ArrayList<>();
				for (IncentiveProgram program : displayablePrograms) {
					// Calculable programs with no prepared data get null here, and the builder
					// receives that null.
					IncentiveData incentiveData = incentiveDataMap.get(program);
					ProgramDescriptionBuilder builder = new ProgramDescriptionBuilder(program, employee,
							IntervalCriteria.betweenInclusive(interval.getDateFrom(), interval.getDateTo()),
							incentiveData);
					Collection<ProgramDescription> descriptions = builder.build();
					result.addAll(descriptions);
				}
				// Equal intervals share a key, so a later one replaces the earlier result.
				descriptionsByInterval.put(interval, result);
			});
		}
		return descriptionsByInterval;
	}

	@Op
	@NotTransacted
	@VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
	public static void recalculateIncentivePrograms(@Arg("sessionIds") @NotNull Collection<Guid> sessionIds,
			@Arg("employees") @NotNull Collection<User> employees) {
		IncentiveCalculation calculation = RestoServiceLocator.get(IncentiveCalculation.class);
		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		Set<Guid> sessionSet = new HashSet<>(sessionIds);
		java.util.Set<CloseSessionEvent> sessionEvents = new java.util.HashSet<>(em.callTransacted(() -> {
			return RestoServiceLocator.get(LoadedCloseSessionEvents.class).getBySessionIds(sessionSet);
		}));
		// Comparing sizes detects missing sessions. Example: three ids requested and two events
		// found makes the difference hold the missing id. Duplicate ids in sessionIds also enter
		// this branch, with an empty difference.
		if (sessionEvents.size() != sessionIds.size()) {
			Sets.SetView<Guid> difference = Sets.difference(sessionSet,
					sessionEvents.stream().map(CloseSessionEvent::getSessionId).collect(Collectors.toSet()));
			LOG.warn
					.format("Sessions with ids=%s are not found and will not be recalculated", difference);
			// keep only sessions that were requested
			sessionEvents = new HashSet<>(Collections2.filter(sessionEvents, e -> sessionSet.contains(e.getSessionId())));
		}
		// The interval spanning the loaded sessions bounds the calculation below.
		BoundedInterval<Date> coveringInterval = DateUtils.findCoveringInterval(new ArrayList<>(sessionEvents));
		IncentiveCalculation.PreparedData preparedData = calculation.prepareData(null, null, sessionEvents, null, null,
				true);
		List<Guid> employeeIds = employees.stream().map(Entity::getId).collect(Collectors.toList());
		em.runTransacted(() -> {
			// Only payments that EmployeeHelper allows to be deleted are handed to calculate,
			// together with the prepared data and the covering interval.
			Set<IncentivePayment> programPayments = calculation.findProgramPayments(preparedData, employeeIds);
			programPayments = EmployeeHelper.filterDeletableTransactions(programPayments, em);
			calculation.calculate(preparedData.getData(), employeeIds, programPayments, coveringInterval.getFrom(),
					coveringInterval.getTo());
		});
	}
}
