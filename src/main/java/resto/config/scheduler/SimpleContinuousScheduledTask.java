/*
 * Schedules a job to run once at a stored date, and after each run either removes the job or moves
 * that date forward by one period. The Quartz trigger fires a single time at plannedDate. run
 * performs the subclass's doTaskOnce, then in one transaction deletes the entity when the period
 * is NONE, or advances plannedDate and saves it. Date steps use the Calendar field that the period
 * supplies.
 */
package resto.config.scheduler;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.validation.constraints.NotNull;

import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.utils.DateUtils;

@Entity
@Access(AccessType.FIELD)
@Inheritance
public abstract class SimpleContinuousScheduledTask extends ScheduledTaskEntity  {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date plannedDate;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private ClosePeriodSchedulerPeriods period = ClosePeriodSchedulerPeriods.NONE;

    protected SimpleContinuousScheduledTask() {

    }

    protected SimpleContinuousScheduledTask(@org.jetbrains.annotations.NotNull Date plannedDate, @org.jetbrains.annotations.NotNull ClosePeriodSchedulerPeriods period) {
        this.plannedDate = DateUtils.copyDateNotNull(plannedDate);
        this.period = period;
    }

    public int getItemsCount() {
        return 0;
    }



    /**
     * The trigger is named by the formatted id and fires only at plannedDate, so the job repeats
     * only because planNext reschedules it after each run.
     */
    @Override
    public Trigger getTrigger() {
        return new SimpleTrigger(getId().format(), getGroup(), plannedDate);
    }






    @Override
    public void run() {
        // doTaskOnce runs before the transaction opened by saveOrDelete starts; if it throws, the
        // task is neither deleted nor rescheduled.
        doTaskOnce();
        saveOrDelete();
    }

    protected void saveOrDelete(){
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            if (period == ClosePeriodSchedulerPeriods.NONE) {
                delete();
            } else {
                planNext();
                mergeSaveOrUpdate();
            }
        });
    }

    /**
     * Moves forward one period; if that date is still in the past, restarts from today's midnight
     * instead, so missed runs are skipped rather than replayed. Daily example: planned Jan 1
     * 10:00, now Jan 10; Jan 2 10:00 is past, so the result is Jan 11 00:00 and the original time
     * of day is lost.
     */
    protected void planNext(){
        Date nextPlannedDate = increaseDate(getPlannedDate());
        if (nextPlannedDate.before(new Date())) {
            GregorianCalendar currentDate = new GregorianCalendar();
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);
            nextPlannedDate = increaseDate(currentDate.getTime());
        }
        setPlannedDate(nextPlannedDate);

    }


    public abstract void doTaskOnce();

    /**
     * In a non-leap year, month steps keep a month end on a month end: Jan 31 becomes Feb 1, then
     * Mar 1, then Feb 28, and Feb 28 becomes Mar 31, while Jan 15 becomes Feb 15. Other fields
     * just add one unit.
     */
    public Date increaseDate(Date from) {
        int interval = getPeriod().getField();
        GregorianCalendar newDate = new GregorianCalendar();
        newDate.setTime(from);
        // for monthly periods, step a day forward before adding the month and back after it
        int daysCompencator = interval == Calendar.MONTH ? 1 : 0;
        newDate.add(Calendar.DAY_OF_YEAR, daysCompencator);
        newDate.add(interval, 1);
        newDate.add(Calendar.DAY_OF_YEAR, -1 * (daysCompencator));
        return newDate.getTime();
    }

    @org.jetbrains.annotations.NotNull
    public Date getPlannedDate() {
        return plannedDate;
    }

    public void setPlannedDate(@org.jetbrains.annotations.NotNull Date plannedDate) {
        updating();
        this.plannedDate = DateUtils.copyDateNotNull(plannedDate);
        update();
    }

    @org.jetbrains.annotations.NotNull
    public ClosePeriodSchedulerPeriods getPeriod() {
        return period;
    }

    public void setPeriod(@org.jetbrains.annotations.NotNull ClosePeriodSchedulerPeriods period) {
        this.period = period;
    }

    @Override
    protected String toStringOverride() {
        return String.format("%s(%s, %s, %s, %s, %s)", getClass().getSimpleName(), getId(), plannedDate, period, getName(), getDepartment());
    }
}
