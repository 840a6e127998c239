/*
 * Runs the periodic payroll pass for missed shifts. Inside one transaction, it walks the schedule
 * items of every scheduled employee from the current period start to the present moment. Each item
 * whose payment settings use the BYSESSION schedule type and whose state is still UNKNOWN is
 * passed to PayrollCalculation.processUpdatedScheduleItem. run skips the pass during shutdown and
 * catches every Throwable, so no exception leaves it.
 */
package resto.back.employees;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import resto.back.employees.dao.EmployeeScheduleItemDao;
import resto.back.employees.payroll.PayrollCalculation;
import resto.back.employees.payroll.PayrollCalculationInfo;
import resto.back.employees.payroll.RoleScheduleType;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntityManager;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class EmployeesTimer implements Runnable {

	/**
	 * PERIOD is in milliseconds: 10 × 60 000 = 600 000. This class does not use it itself.
	 */
	public final static long PERIOD = 10 * DateUtils.MILLIS_PER_MINUTE; // раз в 10 минут

	private static final RestoLogger LOG = RestoLogger.getLogger();

	@Override
	public void run() {
		// The task name is set before the shutdown check, so the tracker shows it even for a
		// skipped run.
		RestoServiceLocator.get(BackgroundTaskTracker.class).setTaskName("EmployeesTimer.processMissPenalties");
		try {
			if (!RestoServiceLocator.get(RuntimeManager.class).isWorking()) {
				LOG.info("Will not run: system is shutting down");
				return;
			}
			runInternal();
		} catch (Throwable e) {
			LOG.error.format(e, "Internal error");
		}
	}

	private static void runInternal() {
		RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
			try {
				// A single Date is taken once, so the interval end and every processed item use
				// the same instant.
				final Date currentDate = new Date();
				processMissPenalties(currentDate);
			} catch (Throwable t) {
				LOG.error.format(t, "Unhandled exception occurred during running employees periodic task");
			}
		});
	}

	public static void processMissPenalties(Date currentDate) {
		LOG.info(String.format("processMissPenalties(%s)", currentDate));
		EntityManager em = RestoServiceLocator.get(EntityManager.class);
		EmployeeScheduleItemDao scheduleItemsDao = RestoServiceLocator.get(EmployeeScheduleItemDao.class);
		PayrollCalculation payrollCalculationService = RestoServiceLocator.get(PayrollCalculation.class);
		PaymentTable paymentTable = RestoServiceLocator.get(PaymentTable.class);
		// период от начала текущего периода до текущей даты
		IntervalCriteria<Date> interval = IntervalCriteria.betweenIncludingLower(em.getPeriodStartDate(), currentDate);
		// копия набора сотрудников
		final HashSet<User> employees = Sets.newHashSet(scheduleItemsDao.getEmployees());
		for (final User user : employees) {
			// получаем выборку по каждому сотруднику отдельно
			final Collection<EmployeeScheduleItem> employerScheduleItems = scheduleItemsDao.getAllByDateTo(user, interval);
			for (final EmployeeScheduleItem scheduleItem : employerScheduleItems) {
				final PayrollCalculationInfo paymentSettings = PayrollCalculation.getPaymentSettings(paymentTable, scheduleItem);
				// Items without payment settings, and items whose schedule type is not BYSESSION,
				// are never sent to payroll processing.
				if (paymentSettings == null || paymentSettings.getScheduleType() != RoleScheduleType.BYSESSION)
					continue;
				// Only items still in the UNKNOWN state are processed, so items already resolved
				// keep their state.
				if(scheduleItem.getState() != ScheduleItemState.UNKNOWN)
					continue;
				payrollCalculationService.processUpdatedScheduleItem(scheduleItem, currentDate, true);
			}
		}
	}

}
