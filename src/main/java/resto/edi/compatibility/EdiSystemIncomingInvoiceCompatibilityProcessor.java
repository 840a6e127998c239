/*
 * Sets the EDI system on incoming invoices as they cross the chain, and never blocks replication.
 * On import, an invoice already stored locally keeps its local system. A new invoice gets the
 * predefined Kontur system when its supplier's system is Kontur; otherwise it gets the predefined
 * unspecified system and loses its order link. On export the unspecified system is swapped for the
 * predefined external-API system, and the order link is cleared as well.
 */
package resto.edi.compatibility;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.systems.EdiSystem;
import resto.edi.systems.EdiSystemType;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Процессор совместимости EDI систем с иновой реализацией для заказть накладной {@link EdiIncomingInvoice}
 */
public class EdiSystemIncomingInvoiceCompatibilityProcessor extends AbstractDataProcessor<EdiIncomingInvoice> {

    protected EdiSystemIncomingInvoiceCompatibilityProcessor() {
        super(EdiIncomingInvoice.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull EdiIncomingInvoice ediIncomingInvoice,
                                                          ReplicationContext replicationContext) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        if (isImportingOnChain(replicationContext)) {
            // Whether the invoice already exists locally, found by the same id, decides between
            // assigning a system and keeping the stored one.
            final EdiIncomingInvoice existingEdiIncomingInvoice = entityManager.get(EdiIncomingInvoice.class,
                    ediIncomingInvoice.getId());
            if (existingEdiIncomingInvoice == null) {
                final User ediIncomingInvoiceSupplier = ediIncomingInvoice.getSupplier();
                final EdiSystem ediSystem;
                // A null supplier takes the unspecified branch; a supplier without an EDI system
                // would throw here, so suppliers are expected to carry one.
                if (ediIncomingInvoiceSupplier != null
                        && ediIncomingInvoiceSupplier.getEdiSystem().getSystemType() == EdiSystemType.KONTUR_EDI_SYSTEM) {
                    ediSystem = RestoServiceLocator
                            .get(EntityManager.class)
                            .getStrict(EdiSystem.class, PredefinedGuids.EDI_SYSTEM_KONTUR_GUID.getId());
                } else {
                    ediSystem = RestoServiceLocator
                            .get(EntityManager.class)
                            .getStrict(EdiSystem.class, PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());
                    // Если накладная не из Контура, очистим ссылку на заказ
                    ediIncomingInvoice.setEdiOrder(null);
                }
                ediIncomingInvoice.setEdiSystem(ediSystem);
            } else {
                // For a known invoice the incoming system reference is overwritten with the stored
                // one, so re-importing never changes an invoice's system.
                ediIncomingInvoice.setEdiSystem(existingEdiIncomingInvoice.getEdiSystem());
            }
            return EntityReplicationAction.REPLICATE;
        } else if (isExportingOnChain(replicationContext)) {
            // The document must carry a non-null EDI system here; Objects.equals only tolerates a
            // null id on that system.
            final Guid ediSystemId = ediIncomingInvoice.getEdiSystem().getId();
            if (Objects.equals(ediSystemId, PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId())) {
                ediIncomingInvoice.setEdiSystem(RestoServiceLocator
                        .get(EntityManager.class)
                        .getStrict(EdiSystem.class, PredefinedGuids.EDI_SYSTEM_EXTERNAL_API_GUID.getId()));
                // The order link is dropped together with the system swap, so an invoice exported
                // with the external-API system never references an order.
                ediIncomingInvoice.setEdiOrder(null);
            }
            return EntityReplicationAction.REPLICATE;
        }

        // Directions other than import and export on the chain leave the invoice unchanged.
        return EntityReplicationAction.REPLICATE;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "EdiSystemIncomingInvoiceCompatibilityProcessorV2";
    }
}
