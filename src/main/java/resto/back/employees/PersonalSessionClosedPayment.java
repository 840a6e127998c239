/*
 * Payroll accrual for worked time: the pay for an attendance (paid by time) or for a planned
 * shift (paid by shift) is posted from the employee's current liabilities to salary expense, in
 * the salary department of the attendance or shift, and linked to it.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionType;
import resto.db.ConstructorWithoutArgs;
import resto.front.CafeSetup;

/**
 * Начисление за отработанное время
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("PSCP")
public class PersonalSessionClosedPayment extends CounteragentTransaction {

    /**
     * Protected конструктор без аргументов для Hibernate.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected PersonalSessionClosedPayment() {
    }

    /**
     * Начисление за явку.
     */
    public PersonalSessionClosedPayment(Date date, BigDecimal sum, @NotNull EmployeeAttendanceEntry attendanceEntry) {
        this(date, sum, (EmployeeIntervalEntry) attendanceEntry);
        setAttendanceEntry(attendanceEntry);
    }

    /**
     * Начисление за смену.
     */
    public PersonalSessionClosedPayment(Date date, BigDecimal sum, String comment, @NotNull EmployeeScheduleItem scheduleItem) {
        this(date, sum, scheduleItem);
        setComment(comment);
        setScheduleItem(scheduleItem);
    }

    private PersonalSessionClosedPayment(Date date, BigDecimal sum, @NotNull EmployeeIntervalEntry entry) {
        super(date, entry.getEmployee(), CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities(),
                CafeSetup.getCafe().getAccounts().getSalaryExpense(), null, sum, TransactionType.TARIFF_HOUR,
                null, null, null, null);
        setDepartment(entry.getSalaryDepartmentNullable());
    }
}
