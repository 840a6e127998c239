/*
 * Handles the predefined incoming-returned-invoice payment type during replication, and replicates
 * every payment type regardless. On the exporting side (isExportingOnRms) it asks the context for
 * one more replication pass. On the importing side (isImportingOnChain) it bumps the stored copy's
 * revision when its creation time differs from the incoming one.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.front.payment.ConfigurablePaymentType;
import resto.replication.ReplicationContext;
import resto.utils.DateUtils;

public class IncomingReturnedInvoicePaymentTypeResendProcessor extends AbstractDataProcessor<ConfigurablePaymentType> {

    protected IncomingReturnedInvoicePaymentTypeResendProcessor() {
        super(ConfigurablePaymentType.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ConfigurablePaymentType paymentType, ReplicationContext ctx) {
        Guid suitableId = PredefinedGuids.PAYMENT_TYPE_INCOMING_RETURNED_INVOICE.getId();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // This lookup runs for every payment type, not just the predefined id, and its result is
        // null when the type is not stored locally.
        ConfigurablePaymentType existing = em.get(ConfigurablePaymentType.class, suitableId);

        // Only the predefined id is acted on; every other payment type falls straight through to
        // REPLICATE.
        if (suitableId.equals(paymentType.getId())) {
            if (isExportingOnRms(ctx)) {
                // в РМС надо реплецировать на следующую итерацию
                ctx.setRepeatReplication(true);
            } else if (isImportingOnChain(ctx) && existing != null && !DateUtils.areEqual(existing.getCreated(), paymentType.getCreated())) {
                // в ЧОК способ оплаты нужно поправить, если время создания в РМС не совпадает
                existing.bumpRevision();
                existing.setChangeLastModifyNode(false);
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

}
