/*
 * For every replicated customer, the accounting reason code inside the incoming counteragent info
 * is replaced with the stored customer's value. The stored customer is looked up by id through
 * EntityManager, preloading is requested, and the customer always replicates.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.customer.Customer;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Значение поля AccountingReasonCode в CounteragentInfo берётся из ранее сохранённого клиента,
 * если он есть; если у сохранённого клиента нет CounteragentInfo - устанавливаем null
 */
public class CustomerCounteragentAccountingReasonCodeCompatibilityProcessor extends AbstractDataProcessor<Customer> {

    public CustomerCounteragentAccountingReasonCodeCompatibilityProcessor() {
        super(Customer.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incomingCustomer,
                                                       ReplicationContext replicationContext) {
        // No import or export check guards this lookup, so it runs for every replication
        // direction.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Customer originalCustomer = em.get(Customer.class, incomingCustomer.getId());
        // Nothing changes for a new customer or for one without incoming counteragent info. For
        // example, stored info with code X overwrites any incoming code with X, and missing stored
        // info writes null.
        if(originalCustomer != null && incomingCustomer.getCounteragentInfo() != null ) {
            incomingCustomer.getCounteragentInfo()
                            .setAccountingReasonCode(originalCustomer.getCounteragentInfo() != null
                                                      ? originalCustomer.getCounteragentInfo().getAccountingReasonCode() : null);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "CustomerCounteragentAccountingReasonCodeCompatibilityProcessor";
    }

    @Override
    public boolean isPreloadRequired() {
        return true;
    }

}
