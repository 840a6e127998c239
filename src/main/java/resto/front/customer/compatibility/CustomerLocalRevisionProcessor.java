/*
 * When the context is importing on a chain, refreshes the customer's local revision part and then
 * its global revision before the Customer is replicated. It always answers REPLICATE, so it never
 * filters customers out.
 */
package resto.front.customer.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.customer.Customer;
import resto.replication.GlobalRevisionHelper;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.LocalRevisionHelper;

public class CustomerLocalRevisionProcessor extends AbstractDataProcessor<Customer> {
    protected CustomerLocalRevisionProcessor() {
        super(Customer.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Customer customer, ReplicationContext replicationContext) {
        // Outside a chain import, the revisions are left exactly as received.
        if (isImportingOnChain(replicationContext)) {
            LocalRevisionHelper.updateRevisionPart(customer);
            GlobalRevisionHelper.updateGlobalRevision(customer);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "AddLocalRevisionToCustomer";
    }
}
