/*
 * Writes a stored period-closing date onto departments: onto the task's own department when it has
 * one, otherwise onto every non-deleted department. The task recurs according to the
 * ClosePeriodSchedulerPeriods value handed to the base class. After each planning step the stored
 * closing date is replaced by increaseDate's result, so the next run writes that date instead of
 * repeating the same one. The closing date changes only through a setter that brackets it with
 * updating() and update().
 */
package resto.config.scheduler;

import java.util.Collections;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.validation.constraints.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("DepartmentPeriodClose")
@Transactional
public class DepartmentPeriodCloseTask extends SimpleContinuousScheduledTask {
    /**
     * The date written to departments, not the date the task runs; the run date is the planning
     * date given to the base class.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date periodClosingDate;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected DepartmentPeriodCloseTask() {
        periodClosingDate = null;
    }

    public DepartmentPeriodCloseTask(@org.jetbrains.annotations.NotNull Date planningDate,
                                     @org.jetbrains.annotations.NotNull Date periodClosingDate,
                                     @org.jetbrains.annotations.NotNull ClosePeriodSchedulerPeriods period) {
        super(planningDate, period);
        this.periodClosingDate = DateUtils.copyDateNotNull(periodClosingDate);
    }

    @Override
    public void doTaskOnce() {
        // Example: a task bound to one department updates only that department; a task with no
        // department updates every department returned by getAllNotDeletedCopy.
        final Iterable<DepartmentEntity> departments = (getDepartment() != null)
            ? Collections.singleton(getDepartment())
            : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DepartmentEntity.class);
        for (DepartmentEntity department : departments) {
            department.updating();
            department.setPeriodClosingDate(periodClosingDate);
            department.update();
        }
    }

    @Override
    public String getDescription() {
        DepartmentEntity department = getDepartment();
        // The message depends on whether a department is set; both forms show the closing date
        // formatted with DateUtils.DATE_FORMAT.
        return department == null
                ? LocalizationUtil.getMessage(RestoServerResources.ScheduleTask_UserPeriodClose, DateUtils.DATE_FORMAT.format(periodClosingDate))
                : LocalizationUtil.getMessage(
                        RestoServerResources.ScheduleTask_UserPeriodCloseForDepartment,
                        DateUtils.DATE_FORMAT.format(periodClosingDate),
                        department.getName());
    }

    @Override
    protected void planNext() {
        // The base planning runs first, then the closing date advances through the setter, so the
        // stored task holds both its next run and the next date to set.
        super.planNext();
        setPeriodClosingDate(increaseDate(periodClosingDate));
    }

    @Override
    protected String toStringOverride() {
        return super.toStringOverride() + String.format(" - (date to set: %s)", DateUtils.DATE_FORMAT.format(periodClosingDate));
    }

    @org.jetbrains.annotations.NotNull
    public Date getPeriodClosingDate() {
        return periodClosingDate;
    }

    public void setPeriodClosingDate(@org.jetbrains.annotations.NotNull Date periodClosingDate) {
        updating();
        this.periodClosingDate = DateUtils.copyDateNotNull(periodClosingDate);
        update();
    }
}
