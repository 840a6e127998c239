/*
 * An advance paid to an employee, posted from the employee's current liabilities.
 */
package resto.back.employees;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import resto.db.ConstructorWithoutArgs;

/**
 * Аванс сотруднику
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("UAT")
public class UserAdvanceTransaction extends CounteragentTransaction {

    /**
     * Protected конструктор без аргументов для Hibernate.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected UserAdvanceTransaction() {
    }
}
