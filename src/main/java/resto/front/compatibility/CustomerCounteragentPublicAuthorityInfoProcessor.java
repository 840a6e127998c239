/*
 * For every replicated customer, the public authority info inside the incoming counteragent info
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
 * Значение поля PublicAuthorityInfo в CounteragentInfo берётся из ранее сохранённого клиента,
 * если он есть; если у сохранённого клиента нет CounteragentInfo - устанавливаем null
 */
public class CustomerCounteragentPublicAuthorityInfoProcessor extends AbstractDataProcessor<Customer> {

    public CustomerCounteragentPublicAuthorityInfoProcessor() {
        super(Customer.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull Customer incomingCustomer,
                                                       ReplicationContext replicationContext) {
        // No import or export check guards this lookup, so it runs for every replication
        // direction.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Customer originalCustomer = em.get(Customer.class, incomingCustomer.getId());
        // Nothing changes for a new customer or one without incoming counteragent info. When the
        // stored counteragent info is missing, the incoming value is overwritten with null rather
        // than kept.
        if(originalCustomer != null && incomingCustomer.getCounteragentInfo() != null ) {
            incomingCustomer.getCounteragentInfo()
                            .setPublicAuthorityInfo(originalCustomer.getCounteragentInfo() != null
                                                      ? originalCustomer.getCounteragentInfo().getPublicAuthorityInfo() : null);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "CustomerCounteragentPublicAuthorityInfoProcessor";
    }

    @Override
    public boolean isPreloadRequired() {
        return true;
    }

}
