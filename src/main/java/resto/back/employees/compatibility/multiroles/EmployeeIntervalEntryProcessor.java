/*
 * Fills in or rejects the role of an incoming employee interval entry during import to the chain;
 * any other direction throws. The PaymentTable's effective main role for the employee at the
 * entry's start date wins: a stored entry whose role differs from it is not replicated. An entry
 * arriving without a role gets that role, or, when the table has none, the employee's main role
 * for entries starting now or later.
 */
package resto.back.employees.compatibility.multiroles;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.employees.PaymentTable;
import resto.db.EntityManager;
import resto.front.Role;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class EmployeeIntervalEntryProcessor extends AbstractDataProcessor<EmployeeIntervalEntry> {

    @NotNull
    private final EntityManager entityManager;

    @NotNull
    private final PaymentTable paymentTable;

    public EmployeeIntervalEntryProcessor(@NotNull EntityManager entityManager, @NotNull PaymentTable paymentTable) {
        super(EmployeeIntervalEntry.class);
        this.paymentTable = paymentTable;
        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull EmployeeIntervalEntry entity, ReplicationContext replicationContext) {
        if (!isImportingOnChain(replicationContext)) {
            throw RestoException.format("This processor is supposed to run only when importing on Chain.");
        }
        EmployeeIntervalEntry originalEntity = entityManager.get(EmployeeIntervalEntry.class, entity.getId());

        Role roleByPaymentStrategy = paymentTable.getEffectiveMainRole(entity.getEmployee(), entity.getDateFrom());
        // Both the table role and a stored copy must exist, so a new entry, or an employee with no
        // effective role, goes on to the checks below.
        if (roleByPaymentStrategy != null && originalEntity != null &&
                !roleByPaymentStrategy.equals(originalEntity.getRole())) {
            return EntityReplicationAction.NOT_REPLICATE;
        }

        // An entry that already carries a role keeps it, even when it differs from the table role.
        if (entity.getRole() == null) {
            if (roleByPaymentStrategy != null) {
                entity.setRole(roleByPaymentStrategy);
            } else {
                entity.setRole(getMainRoleFromUser(entity.getEmployee(), entity.getDateFrom()));
            }
        }

        return super.processReplicatable(entity, replicationContext);
    }

    /**
     * @return главную роль сотрудника, если расписание выставляется на текущий или будущий момент
     */
    @Nullable
    private Role getMainRoleFromUser(@NotNull final User employee, @NotNull final Date date) {
        final Date today = new Date();
        // new Date() carries milliseconds, so equals matches only an identical instant. The test
        // is in effect whether the date lies after this moment, and an entry in the past gets a
        // null role.
        if (today.equals(date) || date.after(today)) {
            return employee.getMainRole();
        }

        return null;
    }

    @Override
    public String getChangeId() {
        return "EmployeeIntervalEntryProcessor";
    }
}
