/*
 * Kind of an employee's money transaction sent to the cloud service by numeric id: hourly tariff
 * pay, payment to the employee, bonus, credit, incentive payment or penalty.
 */
package resto.iikonet.employees.dto;

public enum EmployeeTransactionTypeDto {
    TARIFF_HOUR(1),
    EMPLOYEE_PAYMENT(2),
    BONUS(3),
    CREDIT(4),
    INCENTIVE_PAYMENT(5),
    PENALTY(6);

    private final int id;

    EmployeeTransactionTypeDto(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
