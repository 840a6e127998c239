/*
 * Reply to an employee data request: the server revision and the result of each function run.
 */
package resto.iikonet.employees;

import java.util.List;
import java.util.UUID;

import resto.iikonet.employees.dto.EmployeeAttendanceEntryDto;
import resto.iikonet.employees.dto.EmployeeNewsDto;
import resto.iikonet.employees.dto.EmployeeScheduleItemDto;
import resto.iikonet.employees.dto.EmployeeTransactionDto;
import resto.iikonet.employees.dto.PersonalReportRowDto;

/**
 * Filled only through setters and has no getters, so the values can't be read back through this
 * class. A list that is never set stays null rather than empty.
 */
public class EmployeesDataBatchResponse {
    /**
     * A primitive, so it is 0 until setServerRevision is called.
     */
    private int serverRevision;
    private List<EmployeeTransactionDto> resultOnEmployeeTransactions;
    private List<EmployeeAttendanceEntryDto> resultOnEmployeeAttendances;
    private List<EmployeeNewsDto> employeeNews;
    private List<EmployeeScheduleItemDto> resultOnEmployeeScheduleItems;
    private List<PersonalReportRowDto> personalReportRows;
    /**
     * Holds only ids, with no indication of which kind of entity each id belongs to.
     */
    private List<UUID> deletedEntities;

    public void setServerRevision(int serverRevision) {
        this.serverRevision = serverRevision;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to that list show in this
     * response. The same holds for every list setter here.
     */
    public void setResultOnEmployeeTransactions(List<EmployeeTransactionDto> resultOnEmployeeTransactions) {
        this.resultOnEmployeeTransactions = resultOnEmployeeTransactions;
    }

    public void setResultOnEmployeeAttendances(List<EmployeeAttendanceEntryDto> resultOnEmployeeAttendances) {
        this.resultOnEmployeeAttendances = resultOnEmployeeAttendances;
    }

    public void setEmployeeNews(List<EmployeeNewsDto> employeeNews) {
        this.employeeNews = employeeNews;
    }

    public void setResultOnEmployeeScheduleItems(List<EmployeeScheduleItemDto> resultOnEmployeeScheduleItems) {
        this.resultOnEmployeeScheduleItems = resultOnEmployeeScheduleItems;
    }

    public void setPersonalReportRows(List<PersonalReportRowDto> personalReportRows) {
        this.personalReportRows = personalReportRows;
    }

    public void setDeletedEntities(List<UUID> deletedEntities) {
        this.deletedEntities = deletedEntities;
    }
}
