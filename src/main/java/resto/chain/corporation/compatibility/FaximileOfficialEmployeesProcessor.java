/*
 * Keeps signature images local when a JurPerson is replicated. For each role among the incoming
 * entity's official employees, the signature image of the local employee holding the same role
 * replaces the incoming one. It runs in every replication context, then hands the entity to the
 * base processor.
 */
package resto.chain.corporation.compatibility;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.JurPerson;
import resto.chain.corporation.OfficialEmployee;
import resto.chain.corporation.OfficialEmployeeRole;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class FaximileOfficialEmployeesProcessor extends AbstractDataProcessor<JurPerson> {
    private final EntityManager entityManager;

    public FaximileOfficialEmployeesProcessor(EntityManager entityManager) {
        super(JurPerson.class);

        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull JurPerson remoteJurPerson, ReplicationContext replicationContext) {
        // A JurPerson not yet stored locally skips the copying, and roles without a local employee
        // keep their incoming image.
        JurPerson localJurPerson = entityManager.get(JurPerson.class, remoteJurPerson.getId());

        if (localJurPerson != null) {
            for (Map.Entry<OfficialEmployeeRole, OfficialEmployee> officialEmployeeEntry : remoteJurPerson.getOfficialEmployees().entrySet()) {
                OfficialEmployeeRole role = officialEmployeeEntry.getKey();
                OfficialEmployee employee = officialEmployeeEntry.getValue();
                OfficialEmployee localEmployee = localJurPerson.getOfficialEmployees().get(role);

                if (localEmployee != null) {
                    employee.setSignatureImage(localEmployee.getSignatureImage());
                }
            }
        }

        return super.processReplicatable(remoteJurPerson, replicationContext);
    }

    @Override
    public String getChangeId() {
        // Shares the change id with FaximileOfficialEmployeesAdapter, which ties this processor to
        // the same model change.
        return FaximileOfficialEmployeesAdapter.CHANGE_ID;
    }
}
