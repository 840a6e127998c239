/*
 * Fills in a missing counteragent name on customers imported on a chain. The stored customer is
 * looked up only when the incoming counteragent info exists but has a null name. Its counteragent
 * name is used if present, otherwise the customer's own name. All other cases pass through
 * unchanged, and every customer replicates.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class CustomerCounteragentNameCompatibilityProcessor extends AbstractDataProcessor<Customer> {

    public CustomerCounteragentNameCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incomingCustomer,
                                                       ReplicationContext replicationContext) {
        // Checks are ordered so that an incoming non-null name causes no database read and is kept
        // as sent.
        if (isImportingOnChain(replicationContext) && incomingCustomer.getCounteragentInfo() != null &&
            incomingCustomer.getCounteragentInfo().getName() == null) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            final Customer originalCustomer = em.get(Customer.class, incomingCustomer.getId());

            final String counteragentName;
            // A stored name wins over the customer name even when the two differ.
            if (originalCustomer != null
                && originalCustomer.getCounteragentInfo() != null
                && originalCustomer.getCounteragentInfo().getName() != null) {
                counteragentName = originalCustomer.getCounteragentInfo().getName();
            } else {
                // Covers a new customer, a stored customer without counteragent info, and a stored
                // null name. For example, a customer seen for the first time gets its own name as
                // its counteragent name.
                counteragentName = incomingCustomer.getName();
            }
            incomingCustomer.getCounteragentInfo().setName(counteragentName);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "CustomerCounteragentNameCompatibilityProcessor";
    }

    @Override
    public boolean isPreloadRequired() {
        return true;
    }
}
