/*
 * During import to the chain, copies the assigned departments of users who are suppliers but not
 * employees from the locally stored copy onto the incoming user. The incoming value is therefore
 * always overwritten by the local one. The base class then chooses the replication action for
 * every user, whether adjusted or not.
 */
package resto.back.employees.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class SuppliersAssignedToDepartmentsProcessor extends AbstractDataProcessor<User> {

    private static final String CHANGE_ID = "SuppliersAssignedToDepartmentsProcessor";

    protected SuppliersAssignedToDepartmentsProcessor() {
        super(User.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User userFromRms, ReplicationContext replicationContext) {
        // Suppliers who are also employees, and every user in any other direction, keep their
        // incoming departments untouched.
        if (isImportingOnChain(replicationContext) && userFromRms.isSupplier() && !userFromRms.isEmployee()) {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            final User userOnChain = em.get(User.class, userFromRms.getId());
            // A supplier not yet stored locally gets null assigned departments, so nothing from
            // the incoming record survives.
            if (userOnChain == null) {
                userFromRms.setAssignedDepartments(null);
            } else {
                userFromRms.setAssignedDepartments(userOnChain.getAssignedToDepartments());
            }
        }
        return super.processReplicatable(userFromRms, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
