/*
 * Keeps certain auto-closed attendance entries out of an import. An entry is skipped only when an
 * import is running and the entry is auto-closed. Its start date must also come before the period
 * start, fall in a closed period of its salary department, or lie outside that department's server
 * period. Every other entry replicates.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class EmployeeAttendanceEntryAutoclosedFilter
    extends AbstractDataProcessor<EmployeeAttendanceEntry> {
    private final EntityManager em;

    protected EmployeeAttendanceEntryAutoclosedFilter(EntityManager em) {
        super(EmployeeAttendanceEntry.class);
        this.em = em;
    }

    @Override
    protected EntityReplicationAction processReplicatable(
        @NotNull EmployeeAttendanceEntry attendance, ReplicationContext ctx) {

        // Example: an auto-closed entry starting before em.getPeriodStartDate() gives
        // NOT_REPLICATE during an import, but gives REPLICATE when not importing. The salary
        // department checks run only when the earlier conditions leave the result undecided.
        return isImporting(ctx) &&
            attendance.isAutoClosed() &&
                (
                    em.getPeriodStartDate().after(attendance.getDateFrom())
                        || attendance.getSalaryDepartment().isDateInClosedPeriod(attendance.getDateFrom())
                        || !attendance.getSalaryDepartment().isInServerPeriod(attendance.getDateFrom())
                )

                ?

        EntityReplicationAction.NOT_REPLICATE : EntityReplicationAction.REPLICATE;
    }
}
