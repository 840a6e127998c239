/*
 * Keeps the Quartz replication triggers on a non-Chain (RMS) server in step with each replication
 * config. rescheduleAll and recreateScheduleTasksIfNeeded compare a config's current schedule and
 * this department's specific settings with deep clones cached from the last successful run. They
 * rebuild the periodic SimpleTrigger, the numbered daily CronTriggers and, for outgoing configs,
 * the checker trigger only when something changed. Periodic and daily triggers live in a
 * per-config group and use jobDetail, while the checker uses jobDetailCheck in a shared group.
 * initialize starts a thread that, once the server is up, registers a session-close listener,
 * schedules everything and unschedules everything on shutdown.
 */
package resto.replication;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

import resto.NamedThreadFactory;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.sales.SessionsCloseListener;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ServerComponent;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.ActivityExecutors;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntitiesFlushTimer;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.revisions.RevisionManager;
import resto.frontnet.cache.FrontUpdateService;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

public class ReplicationScheduleCreator implements ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Name of the single periodic trigger inside a config's trigger group; reusing the name makes
     * a new periodic trigger replace the old one.
     */
    public static final String PERIODICAL_SINGLE = "periodical";
    /**
     * Name of the checker trigger, which lives in the shared group checkChainForcedReplication
     * rather than in a config group.
     */
    public static final String CHECKER = "checker";

    /**
     * Prefix of daily trigger names: daily0, daily1 and so on, numbered without gaps so that
     * unscheduleDailyJobs can stop at the first missing one.
     */
    public static final String DAILY = "daily";
    /**
     * Retry settings for replications started by a session close: one attempt and an interval of
     * one minute in milliseconds, unless the setters change them.
     */
    public static final int DEFAULT_REPLICATION_MAX_ATTEMPTS_COUNT = 1;
    public static final long DEFAULT_REPLICATION_ATTEMPTS_INTERVAL = Duration.ofMinutes(1).toMillis();
    @GuardedBy("this")
    private Integer maxRetryAttempts = DEFAULT_REPLICATION_MAX_ATTEMPTS_COUNT;
    @GuardedBy("this")
    private Long retryInterval = DEFAULT_REPLICATION_ATTEMPTS_INTERVAL;
    private DataReplicator dataReplicator;

    /**
     * Job detail registered for periodic and daily triggers; jobDetailCheck is registered for the
     * checker trigger.
     */
    @GuardedBy("this") private JobDetail jobDetail;
    @GuardedBy("this") private JobDetail jobDetailCheck;
    /**
     * A single daemon thread runs session-close replications one after another, off the thread
     * that reported the close.
     */
    private final ExecutorService executorService = ActivityExecutors.newSingleThreadExecutor(NamedThreadFactory.singleDaemon("ReplicationScheduler"));
    private EntityManager entityManager;
    private Scheduler scheduler;
    /**
     * Deep clones of the last applied schedule per config id, compared with the live entity to
     * skip rescheduling when nothing changed; read and written only under this object's monitor.
     */
    private final Map<Guid, ReplicationSchedule> lastSchedules = Maps.newHashMap();
    /**
     * The same cache for this department's specific settings; the stored value is null when the
     * config has no entry for the department.
     */
    private final Map<Guid, ReplicationConfigDepartmentSpecific> lastSpecific = Maps.newHashMap();

    public DataReplicator getDataReplicator() {
        return dataReplicator;
    }

    public void setDataReplicator(DataReplicator dataReplicator) {
        this.dataReplicator = dataReplicator;
    }

    public synchronized Scheduler getScheduler() {
        return scheduler;
    }

    public synchronized void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Transactional
    public void rescheduleAll() {
        // Fails on Chain before any config is touched.
        assertIsRms();
        // Every config is passed on; recreateScheduleTasksIfNeeded unschedules those that are
        // deleted or not active here.
        for (ReplicationConfig config : entityManager.getAll(ReplicationConfig.class)) {
            recreateScheduleTasksIfNeeded(config, entityManager.getSingleton(ServerInstance.class).getRmsDepartment());
        }
    }

    @Transactional
    public void unscheduleAll() {
        assertIsRms();
        for (ReplicationConfig config : entityManager.getAll(ReplicationConfig.class)) {
            unscheduleAllJobs(config);
        }
        // unscheduleAllJobs removes only per-config groups, so the shared checker group is removed
        // separately.
        unscheduleCheckerJob();
    }

    /**
     * Удаляет или перепланирует расписание для указанной конфигурации реплики
     * в соответствии с её текущим состоянием и с состоянием локального отдела.
     * @param config конфигурация реплики, для которой перепланируется расписание
     * @param department локальный отдел в ресторатор хоста
     */
    public synchronized void recreateScheduleTasksIfNeeded(@NotNull ReplicationConfig config, @NotNull DepartmentEntity department) {
        assertIsRms();
        try {
            ReplicationSchedule newSchedule = config.getReplicationSchedule();
            // The cache entry is removed before scheduling, so if anything below throws nothing is
            // cached and the next call rebuilds every trigger.
            ReplicationSchedule oldSchedule = lastSchedules.remove(config.getId());

            // Settings for the given department only; null when no entry carries its id.
            ReplicationConfigDepartmentSpecific newSpecific = config.getDepartmentSpecific().stream()
                    .filter(ds -> Objects.equals(ds.getDepartmentId(), department.getId()))
                    .findFirst()
                    .orElse(null);
            ReplicationConfigDepartmentSpecific oldSpecific = lastSpecific.remove(config.getId());

            // Activity is judged against the RMS department read from ServerInstance, not against
            // the department argument.
            boolean isActiveConfig = isActiveConfig(config);

            LOG.debug.format("Replication config: deleted = %s, isActive = %s: %s",
                    config.isDeleted(), isActiveConfig, config);

            if (!config.isDeleted() && isActiveConfig) {
                reschedulePeriodicJobIfNeeded(config, newSchedule, oldSchedule, newSpecific, oldSpecific);
                rescheduleDailyJobsIfNeeded(config, newSchedule, oldSchedule, newSpecific, oldSpecific);
                if (config.getReplicationMode() == ReplicationMode.OUTGOING) {
                    // Only outgoing configs get a checker; it depends on whether a schedule exists
                    // now and existed before, and on the department settings, not on the
                    // schedule's fields.
                    scheduleCheckerJobIfNeeded(config, newSchedule != null, oldSchedule != null, newSpecific, oldSpecific);
                }
                // Clones are cached so that later edits to the live entities show up as
                // differences; with no schedule nothing is cached, and the next call sees
                // oldSchedule as null again.
                if (newSchedule != null) { // success -> replace current schedules with cloned
                    lastSchedules.put(config.getId(), EntityUtil.deepClone(newSchedule));
                    lastSpecific.put(config.getId(), EntityUtil.deepClone(newSpecific)); // may be null
                }
            } else {
                // Deleted or inactive configs lose their whole trigger group and their cache
                // entries.
                unscheduleAllJobs(config);
            }
        } catch (SchedulerException e) {
            throw RestoException.wrap(e).format("Could not recreate replication schedules");
        } catch (ParseException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Удаляет или перепланирует периодическую задачу репликации в соответствии с указанной конфигурацией реплики.
     * Если параметры расписания, опорного времени старта и фазового смещения не изменились, то ничего не делает.
     * Если опорное время старта не задано, первый запуск происходит через один период после текущего момента.
     * Иначе опорное время старта (сегодня в заданное время с фазовым смещением) сдвигается на целое число
     * периодов так, чтобы получить ближайший момент, наступающий не раньше текущего.
     * @param config конфигурация реплики, для которой перепланируется расписание
     * @param newSchedule расписание репликации из указанной конфигурации реплики
     * @param oldSchedule ранее применённое расписание репликации
     * @param newSpecific расписание текущего отдела в указанной конфигурации реплики
     * @param oldSpecific ранее применённое расписание текущего отдела
     * @throws SchedulerException может быть выброшено при работе с планировщиком джобов
     */
    private synchronized void reschedulePeriodicJobIfNeeded(@NotNull ReplicationConfig config, @Nullable ReplicationSchedule newSchedule, @Nullable ReplicationSchedule oldSchedule,
                                                            @Nullable ReplicationConfigDepartmentSpecific newSpecific, @Nullable ReplicationConfigDepartmentSpecific oldSpecific)
            throws SchedulerException {
        String triggerGroup = buildReplicationTriggerGroupName(config);
        // Chain-driven, non-periodic or interval-less schedules keep no periodic trigger;
        // unscheduling one that does not exist only logs.
        if (newSchedule == null || newSchedule.isScheduledByChain() || !newSchedule.isRunPeriodically() || newSchedule.getRunPeriodInterval() == null) {
            unscheduleByTriggerNameAndGroup(PERIODICAL_SINGLE, triggerGroup, config);
        } else {
            // The interval is stored as a time of day, so 02:00 means every two hours:
            // 7,200,000,000,000 ns, or 7,200,000 ms.
            long intervalNanos = newSchedule.getRunPeriodInterval().toNanoOfDay();
            long intervalMillis = intervalNanos / DateUtils.NANOS_PER_MILLI;
            long phaseShiftNanos = ReplicationConfigDepartmentSpecific.getPhaseShiftNanos(newSpecific);
            // Rebuilds when there was no previous schedule, when the chain flag or the periodic
            // fields changed, or when the department settings differ; otherwise the running
            // trigger is kept.
            if (oldSchedule == null || oldSchedule.isScheduledByChain() != newSchedule.isScheduledByChain() || !oldSchedule.isPeriodicScheduleEqual(newSchedule) || !Objects.equals(newSpecific, oldSpecific)) {
                LocalDateTime now = LocalDateTime.now();
                LocalDateTime start;
                // Without a reference start the first run is one interval from now and the phase
                // shift is not applied.
                if (newSchedule.getRunPeriodStart() == null) {
                    start = now.plusNanos(intervalNanos);
                } else {
                    start = LocalDate.now().atTime(newSchedule.getRunPeriodStart()).plusNanos(phaseShiftNanos);
                    // Example: start 09:00, shift 0, interval 2 h, now 14:30. Today at 09:00 is
                    // not after now, so the second loop steps to 11:00, 13:00 and 15:00, giving
                    // 15:00. With now 08:00 the first loop steps back to 07:00 and the second
                    // forward to 09:00. A start equal to now is kept.
                    while (start.isAfter(now)) {
                        start = start.minusNanos(intervalNanos);
                    }
                    while (start.isBefore(now)) {
                        start = start.plusNanos(intervalNanos);
                    }
                }

                String message = String.format("interval = %s, start = %s = %s + %s",
                        newSchedule.getRunPeriodInterval(), start, newSchedule.getRunPeriodStart(), LocalTime.ofNanoOfDay(phaseShiftNanos));
                // Starts at start, has no end time and repeats forever every intervalMillis.
                SimpleTrigger trigger = new SimpleTrigger(PERIODICAL_SINGLE, triggerGroup, DateUtils.toDate(start), null,
                        SimpleTrigger.REPEAT_INDEFINITELY, intervalMillis);

                // Binds the trigger to the replication job and passes the config's mode.
                initTrigger(trigger, config.getReplicationMode());
                rescheduleTrigger(trigger, jobDetail, config, message);
            } else {
                LOG.trace.format("Rescheduling of periodic job is not needed: interval %s is not changed in config %s",
                        newSchedule.getRunPeriodInterval(), config);
            }
        }
    }

    private synchronized void scheduleCheckerJobIfNeeded(ReplicationConfig config, boolean replicationSchedulePresent,
                                                         boolean previousSchedulePresent, @Nullable ReplicationConfigDepartmentSpecific newSpecific,
                                                         @Nullable ReplicationConfigDepartmentSpecific oldSpecific) throws SchedulerException {
        String groupName = "checkChainForcedReplication";
        // Check interval in milliseconds from the server properties; it is also the modulus for
        // the phase shift below.
        int intervalMillis = RestoServiceLocator.get(RestoProperties.class).getForcedReplicationIntervalCheck();

        // Department phase shift converted to milliseconds and reduced modulo the interval, so the
        // shift never exceeds one interval.
        long checkPhaseShiftMillis = ReplicationConfigDepartmentSpecific.getPhaseShiftNanos(newSpecific) / DateUtils.NANOS_PER_MILLI % intervalMillis;
        long nowMillis = System.currentTimeMillis();
        long dayMillis = DateUtils.toStartOfTheDay(new Date(nowMillis)).getTime();
        // With a spread interval, the start aligns to the next multiple of the interval counted
        // from midnight, plus the shift. For example, with an interval of 600,000 ms and now 10:07
        // (36,420,000 ms into the day), 36,420,000 / 600,000 = 60, plus 1 gives 61, which is
        // 10:10; a shift of 125,000 ms makes it 10:12:05.
        long startMillis = config.getReplicationSchedule() == null || config.getReplicationSchedule().getSpreadInterval() == null || config.getReplicationSchedule().getSpreadInterval().equals(LocalTime.MIDNIGHT)
                ? nowMillis + intervalMillis // без разброса первая проверка через один интервал от текущего момента
                : dayMillis + ((nowMillis - dayMillis) / intervalMillis + 1) * intervalMillis + checkPhaseShiftMillis;
        // Only acts when the config has a schedule now.
        if (replicationSchedulePresent) {
            String message = String.format("interval = %d ms, start = %s (phase %d ms)",
                    intervalMillis, DateUtils.toLocalDateTime(new Date(startMillis)).toLocalTime(), checkPhaseShiftMillis);
            // Rebuilds on the first schedule after none, or when the department settings differ.
            if (!previousSchedulePresent || !Objects.equals(newSpecific, oldSpecific)) {
                SimpleTrigger check = new SimpleTrigger(CHECKER, groupName,
                        new Date(startMillis), null, SimpleTrigger.REPEAT_INDEFINITELY, intervalMillis);
                // The checker trigger names its job directly (checkChainForcedReplication in group
                // resto) instead of going through initTrigger, so it carries no MODE data.
                check.setJobName(groupName);
                check.setJobGroup("resto");
                rescheduleTrigger(check, jobDetailCheck, config, message);
            } else {
                LOG.trace.format("Rescheduling of periodic job is not needed: %s for config %s",
                        message, config);
            }
        }
    }

    /**
     * Добавляет или удаляет ежедневные задачи репликации в планировщике Quartz в соответствии с указанной конфигурацией.
     * Триггеры нумеруются по порядку внутри группы конфигурации; оставшиеся от прежнего расписания триггеры удаляются.
     * @param config конфигурация реплицирования, для которой нужно добавить или удалить задачи
     * @param newSchedule расписание репликации из указанной конфигурации реплики
     * @param oldSchedule ранее применённое расписание репликации
     * @throws ParseException конечно быть не должно, но всё же
     * @throws SchedulerException может быть выброшено при работе с планировщиком джобов
     */
    private synchronized void rescheduleDailyJobsIfNeeded(@NotNull ReplicationConfig config, @Nullable ReplicationSchedule newSchedule, @Nullable ReplicationSchedule oldSchedule,
                                                          @Nullable ReplicationConfigDepartmentSpecific newSpecific, @Nullable ReplicationConfigDepartmentSpecific oldSpecific)
            throws ParseException, SchedulerException {
        String triggerGroup = buildReplicationTriggerGroupName(config);
        // When daily times do not apply, every daily trigger from daily0 on is removed.
        if (newSchedule == null || newSchedule.isScheduledByChain() || !newSchedule.isRunAtSpecifiedTime()) {
            int counter = unscheduleDailyJobs(triggerGroup, 0, config);
            if (counter > 0) {
                LOG.debug.format("Unscheduled all daily jobs (%d) for config %s", counter, config);
            }
        } else if (oldSchedule == null || oldSchedule.isScheduledByChain() != newSchedule.isScheduledByChain() || !oldSchedule.isDailyScheduleEqual(newSchedule) || !Objects.equals(newSpecific, oldSpecific)) {
            long phaseShiftNanos = ReplicationConfigDepartmentSpecific.getPhaseShiftNanos(newSpecific);
            // Whole seconds are enough because cron fields have one-second resolution.
            long phaseShiftSeconds = phaseShiftNanos / DateUtils.NANOS_PER_SECOND; // целочисленного деления достаточно
            int counter = 0;
            for (LocalTime timeCommon : newSchedule.getRunAtSpecifiedTimeList()) {
                // The shift is added to today's date-time and cut back to a time, so it wraps past
                // midnight: 23:30 plus 45 minutes becomes 00:15.
                LocalTime timePhased = (phaseShiftNanos == 0 ? timeCommon : LocalDate.now().atTime(timeCommon).plusSeconds(phaseShiftSeconds).toLocalTime());
                // Cron fields are second, minute, hour, any day of month, every month and no
                // specific weekday, so 00:15 gives "0 15 0 * * ?". Reusing the name daily<counter>
                // overwrites the old trigger with the same index.
                CronTrigger trigger = new CronTrigger(DAILY + counter, triggerGroup,
                    String.format("%d %d %d * * ?", timePhased.getSecond(), timePhased.getMinute(), timePhased.getHour()));

                initTrigger(trigger, config.getReplicationMode());
                rescheduleTrigger(trigger, jobDetail, config, String.format("daily time = %s (#%d, phase %d s)",
                        timePhased, counter, phaseShiftSeconds));
                counter++;
            }
            // Trims leftovers: with three old times and two new ones, daily2 is removed, daily3 is
            // not found, and the call returns 3, so one job is reported.
            int lastCounter = unscheduleDailyJobs(triggerGroup, counter, config);
            if (lastCounter > counter && LOG.isDebugEnabled()) {
                // The old times come from the cached clone and are unknown when nothing was
                // cached.
                String timesStr = (oldSchedule == null ? "<unknown>" : String.valueOf(oldSchedule.getRunAtSpecifiedTimeList()));
                LOG.debug.format("Daily jobs were unscheduled: %d jobs with times %s for config %s",
                        lastCounter - counter, timesStr, config);
            }
        } else {
            LOG.trace.format("Rescheduling of daily jobs is not needed: start times = %s for config %s",
                    newSchedule.getRunAtSpecifiedTimeList(), config);
        }
    }

    /**
     * Removes daily<startIndex>, daily<startIndex+1> and so on until one is missing, and returns
     * the first missing index; a gap would stop the sweep early.
     */
    private int unscheduleDailyJobs(String triggerGroup, int startIndex, @Nullable ReplicationConfig config) throws SchedulerException {
        int index = startIndex;
        while (unscheduleByTriggerNameAndGroup(DAILY + index, triggerGroup, config)) {
            index++;
        }
        return index;
    }

    /**
     * Errors are logged and not thrown, so unscheduleAll and the shutdown listener carry on.
     */
    public synchronized void unscheduleCheckerJob() {
        try {
            unscheduleByTriggerGroup(null, "checkChainForcedReplication");
        } catch (SchedulerException e) {
            LOG.error.format(e, "Failed to unschedule checker job");
        }
    }

    /**
     * Clears the caches before calling Quartz, so even if unscheduling fails the next recreate
     * rebuilds from scratch; the checker group is not touched here.
     */
    public synchronized void unscheduleAllJobs(@NotNull ReplicationConfig config) {
        try {
            lastSchedules.remove(config.getId());
            lastSpecific.remove(config.getId());
            String triggerGroup = buildReplicationTriggerGroupName(config);
            unscheduleByTriggerGroup(config, triggerGroup);
        } catch (SchedulerException e) {
            LOG.error.format(e, "Failed to unschedule jobs for config %s", config);
        }
    }

    /**
     * One group per mode and config id, holding that config's periodic and daily triggers.
     */
    private static String buildReplicationTriggerGroupName(ReplicationConfig config) {
        return String.format("config_%s_%s", config.getReplicationMode(), config.getId());
    }

    private void unscheduleByTriggerGroup(@Nullable ReplicationConfig config, String triggerGroup)
            throws SchedulerException {

        // Removes every trigger currently listed in the group, whatever its name.
        for (String triggerName : scheduler.getTriggerNames(triggerGroup)) {
            unscheduleByTriggerNameAndGroup(triggerName, triggerGroup, config);
        }
    }

    private boolean unscheduleByTriggerNameAndGroup(String triggerName, String triggerGroup, @Nullable ReplicationConfig config)
            throws SchedulerException {
        // Quartz returns false when no trigger with this name and group exists, which the daily
        // sweep relies on to stop.
        boolean unscheduled = scheduler.unscheduleJob(triggerName, triggerGroup);
        LOG.debug.format("Unscheduling job trigger %s/%s: %s for config %s",
                triggerGroup, triggerName, (unscheduled ? "success" : "was not scheduled"), config);
        return unscheduled;
    }

    private void rescheduleTrigger(Trigger trigger, JobDetail aJobDetail, @Nullable ReplicationConfig config, String message)
            throws SchedulerException {

        LOG.debug.format("Rescheduling periodic job (%s) %s/%s trigger %s/%s for config %s",
                message, trigger.getJobGroup(), trigger.getJobName(), trigger.getGroup(), trigger.getName(), config);

        // When the lookup finds no job, the given job detail is added with replace set, so the
        // trigger has a job to fire.
        if (scheduler.getJobDetail(trigger.getJobName(), trigger.getJobGroup()) == null)
            scheduler.addJob(aJobDetail, true);
        // A trigger with the same name and group is replaced through rescheduleJob; otherwise the
        // new trigger is scheduled.
        if (scheduler.getTrigger(trigger.getName(), trigger.getGroup()) == null)
            scheduler.scheduleJob(trigger);
        else
            scheduler.rescheduleJob(trigger.getName(), trigger.getGroup(), trigger);
    }

    /**
     * Every replication trigger fires the job replication in group resto and passes its mode under
     * the key MODE in its job data.
     */
    private static void initTrigger(Trigger trigger, ReplicationMode mode) {
        LOG.trace.format("Initializing job trigger for replication mode: %s", mode);
        trigger.setJobName("replication");
        trigger.setJobGroup("resto");
        trigger.setJobDataMap(new JobDataMap(Collections.<String, Object>singletonMap("MODE", mode)));
    }

    /**
     * Инициализирует обработчики закрытия сессий и останова сервера.
     */
    public void initialize() {
        // Only an RMS server with replication effectively enabled schedules anything, and the work
        // runs on a new thread so that initialize returns at once.
        if (isRms() && RestoServiceLocator.get(RestoProperties.class).isEffectivelyEnableReplication()) {
            new Thread(this::deferredInitialize, "ReplicationScheduleCreator#deferredInitialize").start();
        }
    }

    private void deferredInitialize() {
        LOG.info("Waiting for server to start successfully for create schedule replication jobs.");
        // Blocks that thread until the runtime reports its start; false means startup failed, and
        // then nothing is scheduled.
        boolean isServerStartedSuccessfully = RestoServiceLocator.get(RuntimeManager.class).waitStarted();
        if (isServerStartedSuccessfully) {
            // The session-close listener is registered before the triggers are created.
            FrontUpdateService.addSessionsCloseListener(new ReplicationSessionsCloseListener());
            rescheduleAll();
            // On shutdown, all triggers are removed and any running replication is interrupted,
            // inside one transacted run.
            RestoServiceLocator.get(RuntimeManager.class).addShutdownListener(() -> entityManager.runTransacted(() -> {
                unscheduleAll();
                dataReplicator.interruptCurrentReplicationIfExists();
            }));
        } else {
            LOG.info("Schedule replication jobs not created because the server did not start successfully.");
        }
    }

    /**
     * Адаптер обработчика событий закрытия сессий.
     * Запускает репликацию при закрытии сессий, если это задано в расписании активной конфигурации.
     */
    private class ReplicationSessionsCloseListener implements SessionsCloseListener {

        @Override
        public void onSessionsClosed(@NotNull Collection<Guid> closedSessionIds) {
            // On Chain the event is logged and ignored.
            if (ServerInstance.isChain()) {
                LOG.warn.format("Cafe session or operational day was closed in Chain - WTF?");
                return;
            }
            if (!isNeedReplicateWhenSessionClosed()) {
                LOG.trace("Replication is not configured to run at the end of operational day or cafe session");
                return;
            }

            LOG.debug("Performing replication at the end of operational day or cafe session");
            // The replication runs on the single scheduler thread, so the caller does not wait and
            // overlapping close events replicate one after another.
            executorService.submit(() -> {
                RestoServiceLocator.get(BackgroundTaskTracker.class).setTaskName("ReplicationSessionsCloseListener.onSessionsClosed");
                // Reads the highest committed revision in a transaction and waits until that
                // revision is reported flushed before replicating.
                int revision = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision());
                try {
                    RestoServiceLocator.get(EntitiesFlushTimer.class).waitUntilRevisionFlushed(revision);
                } catch (InterruptedException e) {
                    // An interruption ends the task without replicating.
                    throw RestoException.rethrow(e);
                }

                // Retry count and interval are read when the task runs, through the synchronized
                // getters; all replication modes are replicated.
                ReplicationExecutionSettings retryingExecutionSettings = new ReplicationExecutionSettings(LocalizationUtil.getMessage(RestoServerErrors.EVENT_REPLICATION_NAME),
                        getMaxRetryAttempts(), getRetryInterval());
                dataReplicator.replicate(retryingExecutionSettings, EnumSet.allOf(ReplicationMode.class));
            });
        }
    }

    private boolean isNeedReplicateWhenSessionClosed() {
        // One active, not deleted config with runWhenSessionClosed set is enough.
        List<ReplicationConfig> configs = entityManager.getAllNotDeletedCopy(ReplicationConfig.class);
        for (ReplicationConfig config : configs) {
            if (isActiveConfig(config) && config.getReplicationSchedule() != null &&
                    config.getReplicationSchedule().isRunWhenSessionClosed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * RMS here means any server that is not Chain.
     */
    private static boolean isRms() {
        return !ServerInstance.isChain();
    }

    private static void assertIsRms() {
        if (!isRms()) {
            throw Exceptions.illegalState("Replication scheduler cannot be used on Chain");
        }
    }

    private boolean isActiveConfig(ReplicationConfig config) {
        // Active means not deleted and listing this server's RMS department.
        DepartmentEntity department = entityManager.getSingleton(ServerInstance.class).getRmsDepartment();
        return !config.isDeleted() && config.getDepartments().contains(department);
    }

    /**
     * Guarded by the same monitor as the scheduling methods, so a job detail set here is used by
     * the next reschedule.
     */
    public synchronized JobDetail getJobDetail() {
        return jobDetail;
    }

    public synchronized void setJobDetail(JobDetail jobDetail) {
        this.jobDetail = jobDetail;
    }

    public synchronized JobDetail getJobDetailCheck() {
        return jobDetailCheck;
    }

    public synchronized void setJobDetailCheck(JobDetail jobDetailCheck) {
        this.jobDetailCheck = jobDetailCheck;
    }

    /**
     * Read under the monitor by the session-close task on the scheduler thread.
     */
    public synchronized int getMaxRetryAttempts() {
        return maxRetryAttempts;
    }

    public synchronized void setMaxRetryAttempts(int maxRetryAttempts) {
        this.maxRetryAttempts = maxRetryAttempts;
    }

    public synchronized long getRetryInterval() {
        return retryInterval;
    }

    public synchronized void setRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
    }
}
