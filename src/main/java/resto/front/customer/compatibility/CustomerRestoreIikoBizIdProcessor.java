/*
 * While importing, copies the IikoBizInfo of the already stored customer with the same id onto the
 * incoming Customer. It then defers to the base processReplicatable for the replication decision.
 * Preloading is switched off for this processor.
 */
package resto.front.customer.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При импорте восстанавливает IikoBizInfo клиента из уже сохранённого клиента.
 */
public class CustomerRestoreIikoBizIdProcessor extends AbstractDataProcessor<Customer> {
    public CustomerRestoreIikoBizIdProcessor() {
        super(Customer.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Customer entity, ReplicationContext replicationContext) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        if (isImporting(replicationContext)) {

            // The customer is looked up by id through EntityManager. A new customer with no stored
            // copy keeps its incoming IikoBizInfo.
            Customer customer = em.get(Customer.class, entity.getId());
            if (customer != null) {
                entity.setIikoBizInfo(customer.getIikoBizInfo());
            }
        }

        // Outside an import, the entity reaches the base decision unchanged.
        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public boolean isPreloadRequired() {
        return false;
    }
}
