/*
 * During a chain import this processor adjusts the revenue debit account of an incoming
 * OutgoingService. If the service already exists on the chain, the chain's account is kept. If it
 * is new and was created automatically, it is reset to the default account for outgoing services.
 * Every entity is replicated regardless of the branch taken.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.documents.DocumentType;
import resto.back.store.DocumentHelper;
import resto.back.store.services.OutgoingService;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class OutgoingServiceAutomaticRevenueDebitAccountProcessor extends AbstractDataProcessor<OutgoingService> {

    /**
     * Public, so other code can refer to this processor's change id.
     */
    public static final String CHANGE_ID = "OutgoingServiceAutomaticRevenueDebitAccountProcessor";

    public OutgoingServiceAutomaticRevenueDebitAccountProcessor() {
        super(OutgoingService.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OutgoingService outgoingService, ReplicationContext replicationContext) {
        // In other replication contexts the account arrives unchanged.
        if (isImportingOnChain(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // Looks up the service by id to decide between keeping the chain value and applying
            // the default.
            OutgoingService chainEntity = em.get(OutgoingService.class, outgoingService.getId());

            // счёт по умолчанию для исходящей услуги
            Account revenueIncomingAccount = DocumentHelper.getRevenueDebitAccountFor(DocumentType.OUTGOING_SERVICE, null);


            // Example: an existing chain service with account A keeps A whatever was sent. A new
            // automatic service sent with X, where the default is D, gets D. A new manual service
            // keeps X. The default is computed before this check even when the first branch does
            // not use it.
            if(chainEntity != null) {
                // если сущность на чейне  - проставили значение как есть с чейна
                outgoingService.setRevenueDebitAccount(chainEntity.getRevenueDebitAccount());
            }
            else if (outgoingService.isAutomatic() && !revenueIncomingAccount.equals(outgoingService.getRevenueDebitAccount())) {
                // если же сущность локальна и не совпадает с default значением, но она была автоматически создана
                outgoingService.setRevenueDebitAccount(revenueIncomingAccount);
            }
        }
        // Always REPLICATE. The processor only corrects the account and never filters entities.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
