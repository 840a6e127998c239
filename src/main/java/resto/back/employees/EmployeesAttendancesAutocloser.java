/*
 * Closes employee attendance sessions that have stayed open too long, using a one-shot daemon
 * Timer that reschedules itself. start fires the task right away. Each run ends by calling
 * scheduleNextStart, which targets the next operational-day close time. The static timer and task
 * fields hold the only pending schedule. scheduleTask clears both before it creates new ones, and
 * it refuses to schedule on a chain server or during shutdown. The task calls
 * processAutoCloseAttendances inside a transaction. That method reads the day limit from salary
 * settings and closes each qualifying personal-session attendance by appending a comment, setting
 * autoClosed and setting the dates.
 */
package resto.back.employees;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Date;
import java.util.Timer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.back.employees.dao.EmployeeAttendanceEntriesDao;
import resto.back.employees.dao.SalarySettingsDao;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.TrackedTimerTask;
import resto.db.EntityManager;
import resto.db.hibernate.HibernateUtil;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.ServerInstance;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class EmployeesAttendancesAutocloser {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	/**
	 * A fresh daemon Timer is created for every schedule, so it never keeps the JVM alive. It is
	 * null whenever nothing is scheduled.
	 */
	@Nullable
	private static Timer currentTimer = null;

	/**
	 * Текущая запланированная задача автозакрытия.
	 */
	@Nullable
	private static EmployeesAttendancesAutocloseTask currentScheduledTask = null;

	/**
	 * Запланировать автозакрытие явок на текущий момент.
	 */
	public static boolean start() {
		// A start time of "now" is never in the future, so Timer runs the task as soon as its
		// thread picks it up.
		return scheduleTask(LocalDateTime.now());
	}

	/**
	 * Отменить запланированную задачу и остановить таймер.
	 */
	public static void stop() {
		// The task is cancelled and then the timer. Both fields are nulled so scheduleTask always
		// starts from an empty state. A cancelled Timer ends its thread and drops any queued
		// tasks.
		LOG.info.format("Unscheduling task %s", currentScheduledTask);
		if(currentScheduledTask != null) {
			currentScheduledTask.cancel();
			currentScheduledTask = null;
		}
		if(currentTimer != null) {
			currentTimer.cancel();
			currentTimer = null;
		}
	}


	public static boolean scheduleNextStart() {
		final LocalTime dayCloseTime = CafeSetup.getCafe().getOperationalDaySettings().getDayCloseTime();
		// Example: with a close time of 05:00 and the clock at 10:00, today's 05:00 is already
		// past, so the run moves to tomorrow at 05:00. At 03:00 it stays today at 05:00. A close
		// time exactly equal to now is not "before" now and is kept.
		LocalDateTime nextTime = LocalDateTime.of(LocalDate.now(), dayCloseTime);
		if (nextTime.isBefore(LocalDateTime.now())) {
			nextTime = nextTime.plusDays(1);
		}
		return scheduleTask(nextTime);
	}


	private static boolean scheduleTask(@NotNull final LocalDateTime dateTime) {
		if (ServerInstance.isChain()) {
			LOG.info("Will not schedule: only for RMS.");
			return false;
		}
		// Without this step the old timer would keep its queued task, and two autoclose runs could
		// fire.
		if ((currentTimer != null) || (currentScheduledTask != null)) {
			stop();
		}
		// надо проверить - может, сервер уже стоит на выключении?
		if (!RestoServiceLocator.get(RuntimeManager.class).isWorking()) {
			LOG.debug("Will not schedule: system is shutting down");
			return false;
		}
		// A new Timer and a new task are needed every time, because a cancelled Timer and an
		// already scheduled TimerTask cannot be scheduled again.
		currentTimer = new Timer("EmployeesAttendancesAutocloseTimer", true);
		currentScheduledTask = new EmployeesAttendancesAutocloseTask();
		currentTimer.schedule(currentScheduledTask, DateUtils.toDate(dateTime));
		LOG.info.format("Scheduled %s at %s", currentScheduledTask, dateTime);
		return true;
	}

	private static class EmployeesAttendancesAutocloseTask extends TrackedTimerTask {

		@Override
		public void execute() {
			try {
				final RuntimeManager runtime = RestoServiceLocator.get(RuntimeManager.class);
				// If the system has not finished starting, the closing pass is skipped, but the
				// finally block still schedules the next run.
				if (!runtime.isStarted()) {
					final RestoException re = RestoException.format("Task will not run: system not started yet");
					LOG.error.stacktrace(re);
					return;
				}
				LOG.info(String.format("Run task %s", this));
				// Errors from the closing pass are caught inside the transacted lambda, so they
				// are logged there and never reach the outer catch.
				RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
					try {
						processAutoCloseAttendances();
					} catch (Throwable t) {
						LOG.error.format(t, "Unhandled exception occurred during attendances autoclosing task");
					}
				});
			} catch (final RuntimeException e) {
				// A runtime failure outside the pass is only logged. The finally block then calls
				// scheduleNextStart, which stops the timer this task runs on and installs a new
				// one; Timer allows this, and the current execution completes.
				LOG.error.format(e, "Failed to execute %s", this);
			} finally {
				// если мы ещё живы, то надо планировать следующий запуск этой
				// таски.
				scheduleNextStart();
			}
		}
	}


	/**
	 * <p>Запускается таск по периодическому завершению открытых трудовых сессий.
	 * Закрытие происходит по прошествии определенного количества дней</p>
	 */
	public static void processAutoCloseAttendances() {
		LocalDateTime now = EmployeeAttendanceEntry.roundDate(LocalDateTime.now());

		EmployeeAttendanceEntriesDao attendancesDao = RestoServiceLocator.get(EmployeeAttendanceEntriesDao.class);
		SalarySettingsDao salarySettingsDao = RestoServiceLocator.get(SalarySettingsDao.class);
		final SalarySettings settings = salarySettingsDao.getOrCreateSingleton();
		// This is the number of days an attendance may stay open. It is read on every run, so a
		// change to the settings applies from the next pass.
		final int maximumDays = settings.getDaysAutomaticCloseAttendance();
		final Collection<EmployeeAttendanceEntry> allOpenSessions =
				attendancesDao.getAllByDateTo(new IntervalCriteria<>(DateUtils.toDate(now.plusDays(3)), false, null, false));

		int ignoredEntries = 0;
		final EntityManager em = RestoServiceLocator.get(EntityManager.class);
		for (EmployeeAttendanceEntry attendance : allOpenSessions) {
			final DepartmentEntity salaryDepartment = attendance.getSalaryDepartment();
			// Four cases are skipped: entries already closed, entries starting in a closed salary
			// period of their department, entries outside the department's server period, and
			// entries starting before the client period start.
			if (attendance.isClosed() || salaryDepartment.isDateInClosedPeriod(attendance.getDateFrom())
					|| !salaryDepartment.isInServerPeriod(attendance.getDateFrom())
					|| em.getClientPeriodStartDate().after(attendance.getDateFrom())) {
				// Only open entries count as ignored, so already closed ones do not inflate the
				// logged number.
				if (!attendance.isClosed()) {
					++ignoredEntries;
				}
				continue;
			}
			final LocalDateTime attendanceBegin = DateUtils.toLocalDateTime(attendance.getPersonalSessionStart());
			// тип привязки = personalSession
			if (!attendance.isByPersonalSession()) {
				continue;
			}
			// начало сессии также не должно быть на будущее
			if (attendanceBegin.isBefore(now)) {
				// сколько дней назад было сделано открытие сессии
				int daysBetween = DateUtils.getDaysBetween(attendanceBegin, now);
				// The comparison uses the personal session start, not getDateFrom, and it only
				// applies to sessions that began before the rounded now.
				if (daysBetween >= maximumDays) {
					LOG.warn.format("Autoclosing: attendance opened too long (>= %s days) from %s to now %s, attendance: %s",
							maximumDays, DateUtils.DATETIME_FORMATTER.format(attendanceBegin), DateUtils.DATETIME_FORMATTER.format(now),
							attendance);
					// вычисляем дату автозакрытия
					Date closeDate = (daysBetween > maximumDays) ? DateUtils.toDate(attendanceBegin.plusDays(maximumDays)) : DateUtils.toDate(now);
					// генерируем событие о закрытии сессии
					BackEvents.fireAttendanceEntryAutoClosed(attendance, maximumDays, closeDate);

					// A missing effective role is printed as the literal text "null".
					String autoComment = LocalizationUtil.getMessage(RestoServerResources.AttendanceEntryEvent_autoclosed_comment,
							attendance.getEmployee().getName(),
							attendance.getEffectiveRole() ==  null ? "null" : attendance.getEffectiveRole().getName(),
							DateUtils.DATETIME_FORMATTER.format(attendanceBegin),
							DateUtils.format(DateUtils.DATETIME_FORMAT, closeDate),
							maximumDays);

					// записываем комментарии
					StringBuilder sb = new StringBuilder();
					// An existing comment is kept, and the auto comment follows it after a blank
					// line. The combined text then goes through HibernateUtil.trimComment.
					if (StringUtils.isEmpty(attendance.getComment())) {
						sb.append(autoComment);
					} else {
						sb.append(attendance.getComment());
						// Если был написан комментарий, то оставляем пометку
						sb.append("\n\n");
						sb.append(autoComment);
					}

					// The entry is marked autoClosed, and its dates are set from the personal
					// session start to the computed close date.
					attendance.setComment(HibernateUtil.trimComment(sb.toString()));
					// Отмечаем флаг autoClosed
					attendance.setAutoClosed(true);
					// Выставляем дату закрытия
					attendance.setDates(DateUtils.toDate(attendanceBegin), closeDate);
				}
			}
		}
		// The count covers only open entries skipped by the period checks. Entries skipped for a
		// non-personal binding or a future start are not included.
		LOG.debug.format("Autoclosing: %d opened attendances were not closed, cause they were too old and out of period.", ignoredEntries);
	}
}
