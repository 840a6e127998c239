/*
 * Base of the tasks users schedule on the server (SQL statements, period closing, document
 * reprocessing, tax category change). Each task is stored in one table told apart by its class,
 * may be bound to a department, and gives SchedulerService a Quartz job and trigger. The job finds
 * the task by its id when it fires and runs it inside the server's executor.
 */
package resto.config.scheduler;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.utils.log4j.RestoLogger;

/**
 * Запланированная задача.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorColumn(name = "dtype", discriminatorType = DiscriminatorType.STRING)
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public abstract class ScheduledTaskEntity extends CachedEntity {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String GROUP = "ScheduledTasks";
    private static final String TASK_ID_KEY = "taskId";

    @Column
    @DefaultNull
    @Nullable
    private String name;

    @DefaultNull
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity department;

    protected ScheduledTaskEntity() {
        super(Guid.next());
    }

    /**
     * Триггер запуска задачи или null, если запускать её не нужно.
     */
    @Nullable
    public abstract Trigger getTrigger();

    /**
     * Выполняет задачу.
     */
    public abstract void run();

    /**
     * Описание задачи для пользователя; по умолчанию - имя класса задачи.
     */
    public String getDescription() {
        return getClass().getSimpleName();
    }

    /**
     * Задание Quartz, запускающее эту задачу; имя задания - идентификатор задачи.
     */
    public JobDetail getJobDetails() {
        JobDetail jobDetail = new JobDetail(getId().format(), getGroup(), TaskJob.class);
        jobDetail.getJobDataMap().put(TASK_ID_KEY, getId().format());
        return jobDetail;
    }

    public String getGroup() {
        return GROUP;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        updating();
        this.name = name;
        update();
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@Nullable DepartmentEntity department) {
        updating();
        this.department = department;
        update();
    }

    /**
     * Задание Quartz: находит задачу по идентификатору и выполняет её в контексте сервера.
     */
    public static class TaskJob implements Job {
        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            String taskId = context.getJobDetail().getJobDataMap().getString(TASK_ID_KEY);
            try {
                RestoServiceLocator.get(RestoExecutor.class).execNow(() -> {
                    ScheduledTaskEntity task = RestoServiceLocator.get(EntityManager.class)
                            .get(ScheduledTaskEntity.class, Guid.parseUUID(taskId));
                    if (task == null) {
                        LOG.warn.format("Scheduled task %s is not found", taskId);
                    } else {
                        LOG.info.format("Running scheduled task %s", task);
                        task.run();
                    }
                    return null;
                });
            } catch (Exception e) {
                throw new JobExecutionException(e);
            }
        }
    }
}
