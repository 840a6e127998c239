/*
 * Deletes user and replication events older than a configured retention period. There are three
 * entry points: the scheduled execute(), executeOnServerStart, and execute(settings). The first
 * two hand a database maintenance task, built by DbMaintenanceTasks from the settings, to a
 * maintenance runner. execute(settings) checks isExecutionAllowed, computes a separate cutoff for
 * each event table with calcDateBefore, issues DELETE statements in one Hibernate session, then
 * records the purge time on the cafe's backup settings.
 */
package resto.db.cleaning.events;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.DatabaseTasksTimer;
import resto.db.EntityManager;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.db.maintenance.DbMaintenanceTasks;
import resto.event.RestoEvent;
import resto.event.UserEvent;
import resto.front.CafeSetup;
import resto.replication.ReplicationEvent;
import resto.util.schedule.TrackedScheduledJob;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class EventsCleaner extends TrackedScheduledJob {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected EventsCleaner(@NotNull BackgroundTaskTracker tracker) {
        super(tracker);
    }

    /**
     * Выполнение очистки событий по расписанию
     */
    public void execute() {
        // Any exception is logged and swallowed here, so a failed run never propagates out of the
        // scheduled call.
        try {
            RuntimeManager run = RestoServiceLocator.get(RuntimeManager.class);
            if (!run.isStarted()) {
                // повторим в следующий раз
                return;
            }
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            if (!em.isEntitiesLoaded()) {
                return; // сущности еще не загружены - повторим в следующий раз
            }
            // Reads the live settings from the CafeSetup singleton, not a copy. The maintenance
            // task is started only when the schedule-active flag is off and the retention period
            // is positive; otherwise only a debug line is written.
            CleanEventsSettings cleanEventsSettings = em.<CafeSetup>getSingleton(CafeSetup.class).getCleanEventsSettings();
            if (!cleanEventsSettings.getIsScheduleActive() && isExecutionAllowed(cleanEventsSettings)) {
                tryRunDbMaintenanceTask(DbMaintenanceTasks.createCleanEventsTask(cleanEventsSettings));
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Skipping cleaning of events invoked by Spring Scheduler");
                }
            }
        } catch (Exception e) {
            LOG.error.format(e, "An error occurred while processing events' cleaning invoked from Spring Scheduler");
        }
    }

    public void executeOnServerStart() {

        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        // This property gates the whole startup path; when it is false, no settings are read.
        boolean cleanEventsOnStartup = restoProperties.isCleanEventsOnStartup();
        if (!cleanEventsOnStartup) {
            if (LOG.isInfoEnabled())
                LOG.info(String.format("It's configured in resto.properties to skip cleaning of events on server start: " +
                        "clean-events-on-startup = %b. Therefore skipping.", cleanEventsOnStartup));
            return;
        }

        // Uses a transacted copy of the settings and runDbMaintenanceTask. The scheduled path
        // instead reads the live settings and waits with a timeout through
        // tryRunDbMaintenanceTask.
        CleanEventsSettings cleanEventsSettings = CleanEventsSettings.getCopyTransacted();
        if (isExecutionAllowed(cleanEventsSettings)) {
            DbMaintenanceTasks.runDbMaintenanceTask(DbMaintenanceTasks.createCleanEventsTask(cleanEventsSettings));
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info("Skipping cleaning of events invoked on server start");
            }
        }
    }

    /**
     * Выполнение очистки событий
     *
     * @param cleanEventsSettings настройки выполнения
     */
    public void execute(@NotNull CleanEventsSettings cleanEventsSettings) {
        if (isExecutionAllowed(cleanEventsSettings)) {
            executeInternal(cleanEventsSettings);
        }
    }

    /**
     * Запустить задачу обслуживания БД при первой возможности
     *
     * @param cleanEventsTask объект задачи обслуживания БД
     * @throws InterruptedException ожидание освобождения БД прервано
     * @throws TimeoutException     таймаут ожидания освобождения БД
     */
    public void tryRunDbMaintenanceTask(@NotNull Runnable cleanEventsTask) throws InterruptedException, TimeoutException {
        DbMaintenanceTasks.tryRunDbMaintenanceTask(DatabaseTasksTimer.DB_MAINTENANCE_WAIT_TIMEOUT, cleanEventsTask);
    }

    /**
     * Выполнение чистки разрешено
     *
     * @param cleanEventsSettings настройки выполнения
     * @return true, если чистка разрешена
     */
    public boolean isExecutionAllowed(@NotNull CleanEventsSettings cleanEventsSettings) {
        // A retention of zero or fewer days disables cleaning on every path, since all three entry
        // points consult this check.
        return cleanEventsSettings.getEventsDaysToStore() > 0;
    }

    /**
     * Выполнение чистки
     *
     * @param cleanEventsSettings параметры очистки событий
     */
    private void executeInternal(@NotNull CleanEventsSettings cleanEventsSettings) {
        // Both purges share one Hibernate session, and each table gets its own cutoff because the
        // oldest-event limit depends on that table's minimum date. The purge time is recorded
        // afterwards, and only if the session block returned normally.
        HibernateSession.exec(() -> {
            purgeUserEvents(calcDateBefore(cleanEventsSettings, UserEvent.class));
            purgeReplicationEvents(calcDateBefore(cleanEventsSettings, ReplicationEvent.class));
        });
        onEventsPurged(new Date());
    }

    private void purgeUserEvents(@Nullable Date dateBefore) {
        if (dateBefore == null) {
            if (LOG.isInfoEnabled()) {
                LOG.info("No user events are subject to delete. Purge skipped");
            }
            return;
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("Purging user events before " + DateUtils.TIMESTAMP_FORMAT.format(dateBefore));
        }
        // Attributes are deleted by their own date column, with the same cutoff, before the events
        // themselves. Both deletes use strict less-than, so rows dated exactly at the cutoff are
        // kept.
        int r = new QueryBuilder("DELETE FROM UserEventAttribute WHERE date < ?", dateBefore)
                .executeUpdate(HibernateSession.getJDBCConnection());
        if (LOG.isInfoEnabled()) {
            LOG.info("Deleted " + r + " events' attributes");
        }

        r = new QueryBuilder("DELETE FROM UserEvent WHERE date < ?", dateBefore)
                .executeUpdate(HibernateSession.getJDBCConnection());
        if (LOG.isInfoEnabled()) {
            LOG.info("Deleted " + r + " events");
        }
    }

    private void purgeReplicationEvents(@Nullable Date dateBefore) {
        if (dateBefore == null) {
            if (LOG.isInfoEnabled()) {
                LOG.info("No replication events are subject to delete. Purge skipped");
            }
            return;
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("Purging replication events before " + DateUtils.TIMESTAMP_FORMAT.format(dateBefore));
        }
        int r = new QueryBuilder("DELETE FROM ReplicationEvent WHERE date < ?", dateBefore)
                .executeUpdate(HibernateSession.getJDBCConnection());
        if (LOG.isInfoEnabled()) {
            LOG.info("Deleted " + r + " replication events");
        }
    }

    /**
     * Пересчитать дату "до".
     *
     * @param cleanEventsSettings параметры очистки событий
     * @param cls                 таблица, для которой вычисляется дата
     * @return дата "до"
     */
    @Nullable
    private Date calcDateBefore(@NotNull CleanEventsSettings cleanEventsSettings, Class<? extends RestoEvent> cls) {
        // The cutoff starts at now minus the retention days. When maxEventDaysToClean is positive,
        // the cutoff is also capped at the oldest event plus that many days, so one run covers at
        // most that span. For example, with retention 60, max 7 and the oldest event 100 days old,
        // the cutoff becomes now minus 93. If the oldest is 62 days old, now minus 60 stands.
        int eventsDaysToStore = cleanEventsSettings.getEventsDaysToStore();
        Date dateBefore = DateUtils.toDate(LocalDateTime.now().minusDays(eventsDaysToStore));

        int maxDays = cleanEventsSettings.getMaxEventDaysToClean();

        if (maxDays > 0) {
            Criteria criteria = HibernateSession.get()
                    .createCriteria(cls)
                    .setProjection(RestoEvent.DATE.min());
            Date minDate = (Date) criteria.uniqueResult();

            // A null result tells the caller to skip the table: either it has no rows, or its
            // oldest event is still within retention. With max days of zero or fewer, the table is
            // not queried and the plain cutoff is returned.
            if (minDate == null) {
                return null; // таблица пуста
            }
            if (minDate.after(dateBefore)) {
                return null; // нет событий старше срока хранения
            }

            dateBefore = DateUtils.min(dateBefore,
                    DateUtils.toDate(DateUtils.toLocalDateTime(minDate).plusDays(maxDays)));
        }

        return dateBefore;
    }

    private void onEventsPurged(final Date lastEventPurgeTime) {
        // Runs in its own transaction after the purge session. updating() and update() bracket the
        // change to the last purge time, and any exception is rethrown through RestoException.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            try {
                CafeSetup.getCafe().updating();

                CafeSetup.getCafe().getBackupSettings().setLastEventsPurge(lastEventPurgeTime);

                CafeSetup.getCafe().update();
            } catch (Exception e) {
                throw RestoException.rethrow(e);
            }
        });
    }

    /**
     * Returns the instance registered with the service locator rather than creating one.
     */
    public static EventsCleaner getSingleton() {
        return RestoServiceLocator.get(EventsCleaner.class);
    }
}
