/*
 * Persistent record of the incentive an employee earned under one program for one closed session,
 * tied to that session's date and department. The main constructor takes the date and department
 * from the close event, and the overloads with amounts chain to it. The employee, program,
 * close-event and amount setters wrap each change in updating() and update(), and the amount
 * setters return early when DecimalUtils.areEqual finds no change. The nested loader is built from
 * the DATE property, FUNCTION_DATE and a load-all setting from RestoProperties.
 */
package resto.incentive;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.sales.CloseSessionEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.SimpleDepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.loaders.TimestampedEntityLoader;
import resto.front.User;
import resto.utils.DecimalUtils;

/**
 * Записи, иллюстрирующие заработки сотрудников, посещающих сессии.
 */
@Entity
@RootCachedEntity(loader = SessionRevenueEntry.SessionRevenueLoader.class)
@Access(AccessType.FIELD)
@TableIndexes({
        @TableIndex(
                columnNames = "department"
        ),
        @TableIndex(
                columnNames = "date",
                clustered = true
        )
})
public class SessionRevenueEntry extends SimpleDepartmentableEntity {

    // Date property handle, passed to the loader together with FUNCTION_DATE, which reads the same
    // field.
    public static final ComparableProperty<Date> DATE = new ComparableProperty<>("date");
    // One extractor per attribute, for code that takes Guava Function objects.
    public static final Function<SessionRevenueEntry, User> FUNCTION_EMPLOYEE = input -> input.getEmployee();
    public static final Function<SessionRevenueEntry, IncentiveProgram> FUNCTION_PROGRAM = input -> input.getProgram();
    public static final Function<SessionRevenueEntry, BigDecimal> FUNCTION_REVENUE = input -> input.getRevenue();
    public static final Function<SessionRevenueEntry, BigDecimal> FUNCTION_REVENUE_UNFILTERED = input -> input.getRevenueUnfiltered();
    public static final Function<SessionRevenueEntry, BigDecimal> FUNCTION_WORKED_MINUTES = input -> input.getWorkedMinutes();
    public static final Function<SessionRevenueEntry, CloseSessionEvent> FUNCTION_SESSION = input -> input.getCloseEvent();
    public static final Function<SessionRevenueEntry, Date> FUNCTION_DATE = input -> input.getDate();
    /**
     * Дата, взятая из события закрытия сессии
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date date;
    /**
     * Подразделение
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity department;
    /**
     * Сотрудник, получающий мотивацию
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private User employee;
    /**
     * Программа мотивации, на основании которой произведено начисление
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private IncentiveProgram program;
    /**
     * Событие закрытия сессии, по которой рассчитана мотивация
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private CloseSessionEvent closeEvent;
    /**
     * Сумма начисленной мотивации
     */
    @Nullable
    private BigDecimal revenue;
    /**
     * Сумма без фильтрации позиций
     */
    @Nullable
    private BigDecimal revenueUnfiltered;
    /**
     * Количество отработанных минут
     */
    @Nullable
    private BigDecimal workedMinutes;


    // No-argument form for @ConstructorWithoutArgs; the @NotNull getters return null on such an
    // instance until its fields are set, and the amounts stay null.
    @ConstructorWithoutArgs
    @SuppressWarnings("UnusedDeclaration")
    protected SessionRevenueEntry() {
        this.date = null;
        this.employee = null;
        this.program = null;
        this.closeEvent = null;
        this.department = null;
    }

    /**
     * Конструктор записи о заработке. Дата и подразделение берутся из события закрытия сессии.
     */
    public SessionRevenueEntry(@org.jetbrains.annotations.NotNull User employee,
            @org.jetbrains.annotations.NotNull IncentiveProgram program,
            @org.jetbrains.annotations.NotNull CloseSessionEvent closeEvent) {
        // Every entry gets a fresh id from Guid.next().
        super(Guid.next());

        // The date is copied only here, so a later setCloseEvent refreshes neither the date nor
        // the department.
        this.date = closeEvent.getDate();
        this.employee = employee;
        this.program = program;
        this.closeEvent = closeEvent;

        // A close event without a department fails here with a NullPointerException whose message
        // includes the event; the message is formatted on every call, even when a department is
        // present.
        this.department = Objects.requireNonNull(
                closeEvent.getDepartment(),
                String.format("CloseSessionEvent is expected to always have department: %s", closeEvent)
        );
    }

    // Sets the revenue after the three-argument constructor; revenueUnfiltered and workedMinutes
    // stay null.
    public SessionRevenueEntry(User employee, IncentiveProgram program, @org.jetbrains.annotations.NotNull CloseSessionEvent closeEvent, @Nullable BigDecimal revenue) {
        this(employee, program, closeEvent);
        this.revenue = revenue;
    }

    // Adds the unfiltered amount; for example, an entry could hold a revenue of 120 after item
    // filtering and a revenueUnfiltered of 150 before it.
    public SessionRevenueEntry(User employee, IncentiveProgram program, @org.jetbrains.annotations.NotNull CloseSessionEvent closeEvent, BigDecimal revenue, @Nullable BigDecimal revenueUnfiltered) {
        this(employee, program, closeEvent, revenue);
        this.revenueUnfiltered = revenueUnfiltered;
    }

    /**
     * Дата, взятая из события закрытия сессии
     */
    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return date;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setDate(@org.jetbrains.annotations.NotNull Date date) {
        this.date = date;
    }

    @SuppressWarnings("UnusedDeclaration")
    public int getItemsCount() {
        return 0;
    }

    /**
     * Сотрудник, получающий мотивацию
     */
    @org.jetbrains.annotations.NotNull
    public User getEmployee() {
        return employee;
    }

    public void setEmployee(@org.jetbrains.annotations.NotNull User employee) {
        // updating() and update() enclose the assignment, as in every reference setter here, so
        // keep that pair around any field change you add.
        updating();
        this.employee = employee;
        update();
    }

    /**
     * Программа мотивации, на основании которой произведено начисление
     */
    @org.jetbrains.annotations.NotNull
    public IncentiveProgram getProgram() {
        return program;
    }

    public void setProgram(@org.jetbrains.annotations.NotNull IncentiveProgram program) {
        updating();
        this.program = program;
        update();
    }

    /**
     * Событие закрытия сессии, по которой начислена мотивация
     */
    @org.jetbrains.annotations.NotNull
    public CloseSessionEvent getCloseEvent() {
        return closeEvent;
    }

    public void setCloseEvent(@org.jetbrains.annotations.NotNull CloseSessionEvent closeEvent) {
        updating();
        this.closeEvent = closeEvent;
        update();
    }

    /**
     * Сумма начисленной мотивации
     */
    @Nullable
    public BigDecimal getRevenue() {
        return revenue;
    }

    public void setRevenue(@Nullable BigDecimal revenue) {
        // Returns before updating() when the value is unchanged, so setting 100 on an entry that
        // already holds 100 signals nothing.
        if (DecimalUtils.areEqual(revenue, this.revenue)) {
            return;
        }

        updating();
        this.revenue = revenue;
        update();
    }

    @Nullable
    public BigDecimal getRevenueUnfiltered() {
        return revenueUnfiltered;
    }

    public void setRevenueUnfiltered(@Nullable BigDecimal revenueUnfiltered) {
        // Applies the same no-change shortcut as setRevenue to the unfiltered amount.
        if (DecimalUtils.areEqual(revenueUnfiltered, this.revenueUnfiltered)) {
            return;
        }

        updating();
        this.revenueUnfiltered = revenueUnfiltered;
        update();
    }

    @Nullable
    public BigDecimal getWorkedMinutes() {
        return workedMinutes;
    }

    public void setWorkedMinutes(@Nullable BigDecimal workedMinutes) {
        // Applies the same no-change shortcut to worked minutes, which are held as a BigDecimal.
        if (DecimalUtils.areEqual(workedMinutes, this.workedMinutes)) {
            return;
        }

        updating();
        this.workedMinutes = workedMinutes;
        update();
    }

    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    public void setDepartment(DepartmentEntity department) {
        // Assigns directly, with no updating()/update() call and no null check, unlike the
        // constructor, which requires a department.
        this.department = department;
    }

    @Override
    protected String toStringOverride() {
        // Joins the session's open date and the revenue; an unset revenue prints as "null".
        return closeEvent.getOpenDate() + " " + revenue;
    }

    static class SessionRevenueLoader extends TimestampedEntityLoader<SessionRevenueEntry> {

        public SessionRevenueLoader() {
            // Passes the entity class, the DATE property, FUNCTION_DATE, a fixed true flag, and
            // the isDbLoadAllSessionRevenueEntry setting, which is read from RestoProperties when
            // the loader is created.
            super(
                    SessionRevenueEntry.class,
                    SessionRevenueEntry.DATE,
                    SessionRevenueEntry.FUNCTION_DATE,
                    true,
                    RestoServiceLocator.get(RestoProperties.class).isDbLoadAllSessionRevenueEntry());
        }
    }
}
