/*
 * The single salary settings entity of the server: the date before which the salary period is
 * closed (editing the journal there needs a permission), after how many days open attendances are
 * closed automatically, the working hours of a month and whether a steady salary is paid by
 * hours worked at the rate derived from those hours.
 */
package resto.back.employees;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Настройки расчета зарплаты
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class SalarySettings extends PersistedEntity {

    /**
     * Дата закрытия периода расчета зарплаты.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private Date salaryPeriodClosingDate;

    /**
     * Через сколько дней незакрытая явка закрывается автоматически.
     */
    @Updatable
    private int daysAutomaticCloseAttendance = 1;

    /**
     * Количество рабочих часов в месяце.
     */
    @Updatable
    private int workingHoursPerMonth = 168;

    /**
     * Оклад рассчитывается по отработанным часам и часовой ставке.
     */
    @Updatable
    private boolean evaluateSteadySalaryByHoursAndRate;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected SalarySettings() {
    }

    public SalarySettings(Guid id) {
        super(id);
    }

    @Nullable
    public Date getSalaryPeriodClosingDate() {
        return salaryPeriodClosingDate;
    }

    public int getDaysAutomaticCloseAttendance() {
        return daysAutomaticCloseAttendance;
    }

    public int getWorkingHoursPerMonth() {
        return workingHoursPerMonth;
    }

    public boolean isEvaluateSteadySalaryByHoursAndRate() {
        return evaluateSteadySalaryByHoursAndRate;
    }
}
