/*
 * Payroll accrual of an employee's percent of sales, posted from the employee's current
 * liabilities to salary expense.
 */
package resto.back.employees;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import resto.db.ConstructorWithoutArgs;

/**
 * Начисление процента от продаж
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("EPP")
public class EmployeePercentPayment extends CounteragentTransaction {

    /**
     * Protected конструктор без аргументов для Hibernate.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected EmployeePercentPayment() {
    }
}
