/*
 * Request of the employee app (through the cloud service) for employee data: the employee, the
 * functions to run and the period or revision to run them for.
 */
package resto.iikonet.employees;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import resto.iikonet.employees.dto.RevisionDateIntervalDto;

public class EmployeesDataBatchRequest {
    private UUID employeeId;
    private List<String> functions = new ArrayList<>();
    private RevisionDateIntervalDto interval;

    public UUID getEmployeeId() {
        return employeeId;
    }

    public List<String> getFunctions() {
        return functions;
    }

    public RevisionDateIntervalDto getInterval() {
        return interval;
    }
}
