/*
 * Replication processor for outgoing-service documents that acts only while importing on a chain
 * and overwrites the incoming document's revenue debit account. If a document with the same id is
 * already stored, its account is kept. Otherwise the account comes from DocumentHelper for the
 * OUTGOING_SERVICE type and the document's supplier. Outside chain import the entity passes
 * through unchanged, and in every case it is replicated.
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

/**
 * При импорте на цепочку сохраняет счёт списания выручки уже существующего документа
 * {@link resto.back.store.services.OutgoingService}; для нового документа счёт определяется по поставщику.
 */
public class OutgoingServiceRevenueDebitAccountProcessor extends AbstractDataProcessor<OutgoingService> {

    public static final String CHANGE_ID = "OutgoingServiceRevenueDebitAccountProcessor";

    public OutgoingServiceRevenueDebitAccountProcessor() {
        super(OutgoingService.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OutgoingService outgoingService, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {

            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // Looks up the stored document by the incoming id; a null result means the document
            // does not exist locally yet.
            OutgoingService chainEntity = em.get(OutgoingService.class, outgoingService.getId());

            if (chainEntity != null) {
                // The stored account is copied even when it is null, so the incoming value is
                // always replaced.
                outgoingService.setRevenueDebitAccount(chainEntity.getRevenueDebitAccount());
            } else {
                // Документа ещё нет - определяем счёт по поставщику.
                Account revenueDebitAccount = DocumentHelper.getRevenueDebitAccountFor(DocumentType.OUTGOING_SERVICE, outgoingService.getSupplier());
                outgoingService.setRevenueDebitAccount(revenueDebitAccount);
            }
        }
        // Replication is never suppressed here; the processor only adjusts the field.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
