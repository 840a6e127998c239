/*
 * On chain import, the incoming invoice's additional-expenses-by-sum flag is replaced by the value
 * already stored for an invoice with the same id, so the value that arrived is never kept there.
 * An invoice that is not stored yet gets false. Other targets keep the incoming flag.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.IncomingInvoice;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class IncomingInvoiceIsAdditionalExpensesBySumProcessor extends AbstractDataProcessor<IncomingInvoice> {

    public IncomingInvoiceIsAdditionalExpensesBySumProcessor() {
        super(IncomingInvoice.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull IncomingInvoice invoice, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // Looks up the invoice by id in the local store; null means this invoice has not been
            // stored here before.
            IncomingInvoice originalInvoice = em.get(IncomingInvoice.class, invoice.getId());
            if (originalInvoice != null) {
                invoice.setIsAdditionalExpensesBySum(originalInvoice.isAdditionalExpensesBySum());
            } else {
                invoice.setIsAdditionalExpensesBySum(false);
            }
        }

        // Returns REPLICATE on both paths; the base processReplicatable is never consulted.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "IncomingInvoiceIsAdditionalExpensesBySumProcessor";
    }
}
