/*
 * TODO-P8 header
 */
package resto.iikonet.employees;

public class EmployeesDataBatchResponse {
}
