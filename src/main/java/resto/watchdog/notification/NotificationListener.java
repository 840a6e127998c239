/*
 * Watchdog listener that turns failed check results into triggers of the configured Quartz jobs.
 * Whether it is active is decided once, in the constructor, which reads the notification
 * configuration; as a server component it is built and its jobs are registered with the scheduler
 * when the components initialize, after the data are loaded. Each incoming result then passes a
 * severity filter and the per-checker limits kept in NotificationStatistics before the jobs fire
 * with the result in their data map.
 */
package resto.watchdog.notification;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

import resto.RestoException;
import resto.RestoProperties;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;
import resto.watchdog.CheckResult;
import resto.watchdog.ProblemSeverity;
import resto.watchdog.SystemWatchDogListener;

public class NotificationListener implements SystemWatchDogListener, ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final @NotNull Scheduler scheduler;
    private final @NotNull EntityManager em;
    private final @NotNull ProblemSeverity minSeverity;

    private final boolean isDisabled;
    private final Collection<JobDetail> handlerJobs;

    public NotificationListener(@NotNull EntityManager em,
                                @NotNull Scheduler scheduler,
                                @NotNull Collection<JobDetail> handlerJobs,
                                @NotNull ProblemSeverity minSeverity) {
        // A null job would fail later, when its name is read, so it is rejected up front.
        if (handlerJobs.contains(null)) {
            throw Exceptions.illegalArgument();
        }
        this.em = em;
        this.scheduler = scheduler;
        this.handlerJobs = handlerJobs;
        this.minSeverity = minSeverity;
        boolean shouldDisable = false;
        if (handlerJobs.isEmpty()) {
            LOG.info(String
                    .format("No handlerJobs were configured for %s, error notification will be disabled",
                            this.getClass().getSimpleName()));
            shouldDisable = true;
        }
        if (RestoServiceLocator.get(RestoProperties.class).isErrorsNotificationDisabled()) {
            LOG.info("Errors notification is disabled on instance level");
            shouldDisable = true;
        }
        // The configuration load is skipped once another reason has already disabled
        // notifications; a null configuration disables them for the life of this listener.
        if (!shouldDisable && (RestoServiceLocator.get(NotificationConfigurationDao.class)).load() == null) {
            LOG.error.format("Notification configuration is not specified, notifications will be disabled");
            shouldDisable = true;
        }
        isDisabled = shouldDisable;
    }

    @Override
    public void initialize() {
        // the jobs are triggered by name, so the scheduler must hold them (durable: they have no trigger of their own)
        for (JobDetail job : handlerJobs) {
            job.setDurability(true);
            try {
                scheduler.addJob(job, true);
            } catch (SchedulerException e) {
                throw RestoException.rethrow(e);
            }
        }
    }

    @Override
    public void fireNewResultReceived(CheckResult checkResult) {
        if (checkResult.isSuccess() || isDisabled) {
            return;
        }
        // Results whose severity priority is below minSeverity are dropped; equal priority passes.
        if (checkResult.getSeverity().getPriority() < minSeverity.getPriority()) {
            return;
        }

        // The configuration is reloaded on every failure, so edited limits apply without
        // recreating the listener.
        NotificationConfiguration config = (RestoServiceLocator
                .get(NotificationConfigurationDao.class)).load();
        if (NotificationStatistics.getInstance().checkConstraints(config, checkResult)) {
            em.runTransacted(() -> fireNotificationJob(checkResult));
            // Statistics are updated only when the limits let the jobs fire, so held-back
            // failures neither raise the day's count nor move the last-seen date.
            NotificationStatistics.getInstance().update(checkResult);
        }
    }

    private void fireNotificationJob(CheckResult checkResult) {
        // One data map, holding the result under the key CheckResult, is shared by every job
        // trigger.
        JobDataMap dataMap = new JobDataMap();
        dataMap.put("CheckResult", checkResult);
        for (JobDetail job : handlerJobs) {
            try {
                scheduler.triggerJobWithVolatileTrigger(job.getName(), job.getGroup(), dataMap);
            } catch (SchedulerException e) {
                // A scheduler error ends the loop, so later jobs are not triggered, and the error
                // propagates out of runTransacted.
                throw RestoException.rethrow(e);
            }
        }
    }
}
