/*
 * Keeps a Quartz scheduler in step with the persisted ScheduledTaskEntity records. Once entities
 * are loaded, it schedules every stored task and then subscribes to entity events, so later
 * creates, updates and deletes add, replace or remove the matching Quartz job. start() must still
 * be called to run the Quartz scheduler itself.
 */
package resto.config.scheduler;

import java.util.Collection;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

import resto.RestoException;
import resto.config.ServerComponent;
import resto.db.EntityManager;
import resto.db.ObjectEventListener;
import resto.utils.log4j.RestoLogger;

public class SchedulerService implements ServerComponent {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final ScheduleDao dao;
    private final Scheduler scheduler;

    private final EntityManager entityManager;
    private final ObjectEventListener<ScheduledTaskEntity> listener = new Listener();

    @SuppressWarnings("UnusedDeclaration")
    public SchedulerService(ScheduleDao dao, Scheduler scheduler, EntityManager entityManager,
            BackgroundTaskQuartzListener quartzJobListener) {
        this.dao = dao;
        this.scheduler = scheduler;
        this.entityManager = entityManager;
        // Initial scheduling waits until entities are loaded. The change listener is added only
        // after every stored task is scheduled, so no entity event is handled before that first
        // pass.
        entityManager.addEntityLoadListener(() -> {
            Collection<ScheduledTaskEntity> tasks = dao.getAll();
            for (ScheduledTaskEntity task : tasks) {
                scheduleTask(task);
            }

            entityManager.addListener(ScheduledTaskEntity.class, listener);
        });

        try {
            // A failure to attach the job listener is only logged, and construction continues.
            scheduler.addGlobalJobListener(quartzJobListener);
        } catch (SchedulerException e) {
            LOG.error.format(e, "Could not add monitoring job listener (activity.jsp) to quartz scheduler");
        }
    }

    @Override
    public void initialize() {
    }

    public final void start() {
        try {
            LOG.info("Starting scheduler service...");
            scheduler.start();
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Failed to start scheduler");
        }
    }

    private void scheduleTask(ScheduledTaskEntity task) {
        // Deleting any existing job first lets the same task be scheduled again after an update,
        // because Quartz rejects a job whose name already exists. A null trigger leaves the task
        // removed and unscheduled.
        removeTask(task);
        try {
            JobDetail jobDetails = task.getJobDetails();
            Trigger trigger = task.getTrigger();
            if (trigger != null) {
                scheduler.scheduleJob(jobDetails, trigger);
            }
        } catch (Exception e) {
            // Errors are logged per task, so one bad task, such as one whose cron expression fails
            // to parse, does not stop the others from being scheduled.
            LOG.error.format(e, "Unable to schedule task %s", task);
        }
    }

    private void removeTask(ScheduledTaskEntity task) {
        try {
            JobDetail jobDetails = task.getJobDetails();
            scheduler.deleteJob(jobDetails.getName(), jobDetails.getGroup());
        } catch (Exception e) {
            LOG.error.format(e, "Unable to remove task %s", task);
        }
    }

    private class Listener implements ObjectEventListener<ScheduledTaskEntity> {
        @Override
        public void onCreated(ScheduledTaskEntity entity) {
            scheduleTask(entity);
        }

        @Override
        public void onUpdating(ScheduledTaskEntity entity) {
        }

        @Override
        public void onUpdated(ScheduledTaskEntity entity) {
            // Переиспользуем логику создания и удаления
            onCreated(entity);
        }

        @Override
        public void onDeleted(ScheduledTaskEntity entity) {
            // Deletion only removes the Quartz job.
            removeTask(entity);
        }

        @Override
        public void onUnloading(ScheduledTaskEntity entity) {
        }

        @Override
        public void onUnloaded(ScheduledTaskEntity entity) {
        }
    }
}
