/*
 * Answers message-queue commands for the "employeesData" service by decoding the JSON body and
 * asking EmployeesDataService for the data. An employee_info command decodes an external-pin
 * request and returns the matching user. Any other command is decoded as a batch request: the
 * employee is looked up by id and the server revision is stamped on a new response. Then either
 * every listed function or the single function named by the command runs, each filling its own
 * field of that shared response. A name that matches no function throws
 * IikoBizRequestProcessException.
 */
package resto.iikonet.employees;

import com.google.gson.Gson;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.User;
import resto.iikobiz.IikoBizRequestProcessException;
import resto.iikonet.IIikoBizMqRequestProcessor;
import resto.iikonet.IikoBizCommand;
import resto.iikonet.IikoBizMqReader;
import resto.iikonet.employees.dto.RevisionDateIntervalDto;

public class EmployeesDataMqReader implements IIikoBizMqRequestProcessor {

    /**
     * Only a command name, never a function: placing it, or employee_info, in a batch's function
     * list reaches the unknown-command branch and throws.
     */
    private static final String CMD_EXECUTE_IN_BATCH = "execute_in_batch";
    private static final String CMD_EXECUTE_EMPLOYEE_INFO = "employee_info";
    private static final String CMD_EMPLOYEE_TRANSACTIONS = "employee_transactions";
    private static final String CMD_EMPLOYEE_ATTENDANCE = "employee_attendance";
    private static final String CMD_EMPLOYEE_SCHEDULE = "employee_schedule";
    private static final String CMD_EMPLOYEE_NEWS = "employee_news";
    private static final String CMD_PERSONAL_REPORT = "personal_report";
    private static final String CMD_GET_DELETED_ENTITIES = "get_deleted_entities";

    @NotNull
    private EmployeesDataService employeesDataService;
    @NotNull
    private final Gson gson;

    public EmployeesDataMqReader(@NotNull EmployeesDataService service, @NotNull String dateFormat) {
        this.employeesDataService = service;
        // Built once per reader and reused for every message; Gson instances are thread-safe, so
        // concurrent messages can share it.
        this.gson = IikoBizMqReader.createGson(dateFormat);
    }

    @Override
    public boolean isEnabledForChain() {
        // Fixed false regardless of configuration.
        return false;
    }

    @Override
    public String getServiceName() {
        return "employeesData";
    }

    @Nullable
    @Override
    public Object onRabbitMqMessage(@NotNull IikoBizCommand command) {
        // Checked first because its body is a different request type from every other command.
        if (CMD_EXECUTE_EMPLOYEE_INFO.equals(command.getCommand())) {
            EmployeeInfoRequest employeeInfoRequest = gson.fromJson(command.getBody(), EmployeeInfoRequest.class);

            User user = employeesDataService.findUserByExternalPin(employeeInfoRequest.getExternalPin());

            return new EmployeeInfoResponse(user);
        }

        EmployeesDataBatchRequest employeesDataBatchRequest =
                gson.fromJson(command.getBody(), EmployeesDataBatchRequest.class);
        EmployeesDataBatchResponse currentResponse = new EmployeesDataBatchResponse();

        // Looked up once and passed to every function in the batch, so all results refer to the
        // same employee.
        User currentUser = employeesDataService.findUserById(employeesDataBatchRequest.getEmployeeId());

        // Set before any function runs, so a response that is built carries the revision the data
        // was read against.
        currentResponse.setServerRevision(employeesDataService.getServerRevision());

        // A batch command runs every listed function; any other command is itself the function name
        if (CMD_EXECUTE_IN_BATCH.equals(command.getCommand())) {
            // Functions run in list order; repeating a name overwrites the earlier result, and an
            // exception from one function aborts the whole message, discarding results already
            // set.
            for (String functionName : employeesDataBatchRequest.getFunctions()) {
                executeFunctionAndSetResult(
                        employeesDataBatchRequest,
                        currentUser,
                        functionName,
                        currentResponse);
            }
        } else {
            executeFunctionAndSetResult(
                    employeesDataBatchRequest,
                    currentUser,
                    command.getCommand(),
                    currentResponse);
        }

        return currentResponse;
    }

    /**
     * Matches the name exactly, case-sensitively, and stores the service result in the response
     * field for that function.
     */
    private void executeFunctionAndSetResult(
            @NotNull EmployeesDataBatchRequest request,
            @NotNull User employee,
            @NotNull String functionName,
            @NotNull EmployeesDataBatchResponse response) {

        // All functions share one interval; deleted-entity lookup uses only its revision.
        RevisionDateIntervalDto interval = request.getInterval();

        if (functionName.equals(CMD_EMPLOYEE_TRANSACTIONS)) {
            response.setResultOnEmployeeTransactions(
                    employeesDataService.getEmployeeTransactions(interval, employee));
        } else if (functionName.equals(CMD_EMPLOYEE_ATTENDANCE)) {
            response.setResultOnEmployeeAttendances(
                    employeesDataService.getEmployeeAttendances(interval, employee));
        } else if (functionName.equals(CMD_EMPLOYEE_NEWS)) {
            response.setEmployeeNews(
                    employeesDataService.getEmployeeNews(interval, employee));
        } else if (functionName.equals(CMD_EMPLOYEE_SCHEDULE)) {
            response.setResultOnEmployeeScheduleItems(
                    employeesDataService.getEmployeeScheduleItems(interval, employee));
        } else if (functionName.equals(CMD_PERSONAL_REPORT)) {
            response.setPersonalReportRows(employeesDataService.getPersonalReport(interval, employee));
        } else if (functionName.equals(CMD_GET_DELETED_ENTITIES)) {
            response.setDeletedEntities(employeesDataService.getDeletedEntities(interval.getRevision()));
        } else {
            // Thrown to the caller instead of returning a partial response.
            String errorMsg = String.format("Unknown command: %s", functionName);
            throw new IikoBizRequestProcessException(errorMsg);
        }
    }
}
