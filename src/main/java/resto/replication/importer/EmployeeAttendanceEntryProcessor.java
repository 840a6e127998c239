/*
 * Persists replicated attendance entries and reverts the payroll effects of deleted ones. Before a
 * save or update, it restores the entry's salary department. It then merges the entry if one with
 * the same id is stored locally, or saves it otherwise. Before a deletion, it asks the payroll
 * calculation to undo processing of the entry as of the current time, and then lets the deletion
 * proceed.
 */
package resto.replication.importer;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.payroll.PayrollCalculation;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.utils.log4j.RestoLogger;

public class EmployeeAttendanceEntryProcessor extends AbstractDataProcessor<EmployeeAttendanceEntry> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final PayrollCalculation payrollCalculationService;
    private final EntityManager em;

    public EmployeeAttendanceEntryProcessor(
            PayrollCalculation payrollCalculationService, EntityManager em
    ) {
        super(EmployeeAttendanceEntry.class);

        this.payrollCalculationService = payrollCalculationService;
        this.em = em;
    }

    @Override
    public void beforeEntitySavingOrUpdating(
            @NotNull EmployeeAttendanceEntry attendanceEntry, ReplicationContext replicationContext
    ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("beforeEntitySavingOrUpdating(%s)", attendanceEntry));
        }
        // The salary department is restored before persisting, so the merged or saved entry
        // carries it.
        EmployeeHelper.restoreSalaryDepartment(attendanceEntry);
        // The lookup by id decides the path: a known id is merged, and an unknown id is saved as a
        // new entry.
        EmployeeAttendanceEntry oldValue = em.get(EmployeeAttendanceEntry.class, attendanceEntry.getId());
        if (oldValue != null) {
            em.merge(attendanceEntry);
        } else {
            em.save(attendanceEntry);
        }
    }

    @Override
    public boolean beforeEntityDeletion(
            @NotNull EmployeeAttendanceEntry entity, ReplicationContext replicationContext
    ) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("beforeEntityDeletion(%s)", entity));
        }
        // The undo is stamped with the current time from new Date(). Returning true lets the chain
        // go on to delete the entry.
        payrollCalculationService.undoProcessAttendanceEntry(entity, new Date(), true);
        return true;
    }
}
