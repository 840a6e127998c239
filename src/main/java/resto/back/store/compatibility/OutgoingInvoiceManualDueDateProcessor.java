/*
 * When replication imports an OutgoingInvoice on the chain, this processor overwrites its
 * manualDueDate flag. The flag is taken from the invoice already stored under the same id, or set
 * to false when there is none. In any other replication context the invoice is left as received,
 * and the entity is always replicated.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.OutgoingInvoice;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При импорте на чейн берём значение manualDueDate из уже существующего документа,
 * для нового документа - false
 */
public class OutgoingInvoiceManualDueDateProcessor extends AbstractDataProcessor<OutgoingInvoice> {

    public OutgoingInvoiceManualDueDateProcessor() {
        super(OutgoingInvoice.class);
    }

    @Override
    public EntityReplicationAction processReplicatable(@NotNull OutgoingInvoice invoice, ReplicationContext replicationContext) {
        // Outside a chain import the incoming flag is left unchanged.
        if(isImportingOnChain(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);

            // The lookup by id tells whether the document already exists on the chain.
            OutgoingInvoice originalInvoice = em.get(OutgoingInvoice.class, invoice.getId());
            if(originalInvoice != null) {
                invoice.setManualDueDate(originalInvoice.isManualDueDate());
            } else {
                // A document seen for the first time starts with a non-manual due date.
                invoice.setManualDueDate(false);
            }
        }
        // Never skips an entity. Its only effect is the flag correction above.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "OutgoingInvoiceManualDueDateProcessor";
    }
}
