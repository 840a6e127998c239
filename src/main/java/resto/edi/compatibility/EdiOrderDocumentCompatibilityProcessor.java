/*
 * Decides for each replicated order document whether it crosses the chain boundary, based on the
 * type of an EDI system. On import the type is read from the seller's EDI system. For the Kontur
 * and external types the document is bound to the matching predefined EdiSystem, found by its
 * fixed guid. On export the type is read from the document's own EDI system. Orders whose seller
 * is not found locally, and orders of internal or unspecified type, are never replicated, while
 * other replication directions pass everything through.
 */
package resto.edi.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.PredefinedGuids;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.systems.EdiSystem;
import resto.edi.systems.EdiSystemType;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Процессор совместимости заказов EDI с иновой реализацией
 */
public class EdiOrderDocumentCompatibilityProcessor extends AbstractDataProcessor<EdiOrderDocument> {

    protected EdiOrderDocumentCompatibilityProcessor() {
        super(EdiOrderDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull EdiOrderDocument ediOrderDocument,
                                                          ReplicationContext replicationContext) {
        // The seller is looked up by id in the local entity manager rather than taken from the
        // document's reference, so a seller unknown on this side comes back null and the order is
        // dropped.
        User seller = RestoServiceLocator.get(EntityManager.class).get(User.class,
                ediOrderDocument.getSeller().getId());
        if (seller == null) {
            return EntityReplicationAction.NOT_REPLICATE;
        }

        // On import the seller's system decides, not the system the document arrived with, which
        // is replaced below for the types that replicate.
        if (isImportingOnChain(replicationContext)) {
            EdiSystemType ediSystemType = seller.getEdiSystem().getSystemType();
            switch (ediSystemType) {
                case INTERNAL_EDI_SYSTEM:
                    return EntityReplicationAction.NOT_REPLICATE;
                case KONTUR_EDI_SYSTEM:
                    // The predefined Kontur record is fetched by its fixed guid and assigned
                    // before replicating, so the stored order points at the local record.
                    EdiSystem konturEdiSystem = RestoServiceLocator
                            .get(EntityManager.class)
                            .getStrict(EdiSystem.class, PredefinedGuids.EDI_SYSTEM_KONTUR_GUID.getId());

                    ediOrderDocument.setEdiSystem(konturEdiSystem);
                    return EntityReplicationAction.REPLICATE;
                case EXTERNAL_EDI_SYSTEM:
                    EdiSystem externalEdiSystem = RestoServiceLocator
                            .get(EntityManager.class)
                            .getStrict(EdiSystem.class, PredefinedGuids.EDI_SYSTEM_EXTERNAL_API_GUID.getId());

                    ediOrderDocument.setEdiSystem(externalEdiSystem);
                    return EntityReplicationAction.REPLICATE;
                case UNSPECIFIED_EDI_SYSTEM:
                    return EntityReplicationAction.NOT_REPLICATE;
                // Any enum constant not listed above is also dropped.
                default:
                    return EntityReplicationAction.NOT_REPLICATE;
            }
        } else if (isExportingOnChain(replicationContext)) {
            // On export the document's own system decides, so the document must carry a non-null
            // EDI system here or this call throws NullPointerException.
            EdiSystemType ediSystemType = ediOrderDocument.getEdiSystem().getSystemType();
            switch (ediSystemType) {
                case INTERNAL_EDI_SYSTEM:
                    return EntityReplicationAction.NOT_REPLICATE;
                case KONTUR_EDI_SYSTEM:
                    return EntityReplicationAction.REPLICATE;
                case EXTERNAL_EDI_SYSTEM:
                    return EntityReplicationAction.REPLICATE;
                case UNSPECIFIED_EDI_SYSTEM:
                    return EntityReplicationAction.NOT_REPLICATE;
                default:
                    return EntityReplicationAction.NOT_REPLICATE;
            }
        }

        // Outside import and export on the chain the order replicates unchanged.
        return EntityReplicationAction.REPLICATE;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "EdiOrderDocumentCompatibilityProcessor2";
    }
}
