/*
 * Abstract base for scheduled tasks fired by a cron expression: getTrigger turns the persisted
 * expression into a Quartz CronTrigger each time it is called, named by the task's formatted id
 * within its group.
 */
package resto.config.scheduler;

import java.text.ParseException;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.validation.constraints.NotNull;

import org.quartz.CronTrigger;
import org.quartz.Trigger;

import resto.RestoException;
import resto.db.ConstructorWithoutArgs;

@Entity
@Access(AccessType.FIELD)
@Inheritance
public abstract class CronScheduledTask extends ScheduledTaskEntity {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String cronExpression;

    /**
     * The expression stays null until the persistence layer fills the field directly under field
     * access.
     */
    @ConstructorWithoutArgs
    protected CronScheduledTask() {
        cronExpression = null;
    }

    protected CronScheduledTask(@org.jetbrains.annotations.NotNull String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public int getItemsCount() {
        return 0;
    }

    @Override
    public Trigger getTrigger() {
        try {
            // A malformed expression makes the CronTrigger constructor throw ParseException, which
            // is rethrown unchecked. The error therefore appears when a trigger is requested, not
            // when the expression is set.
            return new CronTrigger(getId().format(), getGroup(), cronExpression);
        } catch (ParseException e) {
            throw RestoException.rethrow(e);
        }
    }

    @org.jetbrains.annotations.NotNull
    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(@org.jetbrains.annotations.NotNull String cronExpression) {
        updating();
        this.cronExpression = cronExpression;
        update();
    }

    @Override
    protected String toStringOverride() {
        return String.format("%s(%s, '%s', %s, %s)", getClass().getSimpleName(), getId(), cronExpression, getName(), getDepartment());
    }

}
