/*
 * TODO-P8 header
 */
package resto.iikonet.employees.dto;

public enum EmployeeTransactionTypeDto {
    BONUS,
    CREDIT,
    EMPLOYEE_PAYMENT,
    INCENTIVE_PAYMENT,
    PENALTY,
    TARIFF_HOUR
}
