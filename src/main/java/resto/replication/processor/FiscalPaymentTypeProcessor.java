/*
 * During import on a chain node, takes a snapshot of the stored version of each payment type just
 * before the incoming one is saved or updated. Copies are kept in a map held as context-local
 * state of the replication context, keyed by entity id, so they belong to that replication run.
 * The extract method reads a snapshot and removes it, so each copy can be taken out only once.
 */
package resto.replication.processor;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.EntityUtil;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;

/**
 * При импорте на сети сохраняет в контексте репликации копии исходных платёжных типов перед их обновлением.
 */
public class FiscalPaymentTypeProcessor extends AbstractDataProcessor<PaymentType> {

    @NotNull
    private final EntityManager entityManager;

    protected FiscalPaymentTypeProcessor(@NotNull EntityManager entityManager) {
        super(PaymentType.class);
        this.entityManager = entityManager;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull PaymentType entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // The lookup by id returns the persisted state, not the incoming one; null means the
            // payment type is new, and nothing is stored for it.
            PaymentType originalPaymentType = entityManager.get(PaymentType.class, entity.getId());
            if(originalPaymentType != null)
                storeOriginalPaymentType(replicationContext, originalPaymentType);
        }

        super.beforeEntitySavingOrUpdating(entity, replicationContext);
    }

    private Map<Guid, PaymentType> getOriginalPaymentTypeCopies(@NotNull ReplicationContext replicationContext) {
        return replicationContext.getContextLocal(this, (context) -> new HashMap<>());
    }

    private void storeOriginalPaymentType(@NotNull ReplicationContext replicationContext, @NotNull PaymentType originalPaymentType) {
        // A later store for the same id overwrites the earlier entry in the map.
        getOriginalPaymentTypeCopies(replicationContext).put(originalPaymentType.getId(), EntityUtil.deepClone(originalPaymentType));
    }

    @Nullable
    private PaymentType extractOriginalPaymentTypeCopy(@NotNull ReplicationContext replicationContext, @NotNull Guid id) {
        final Map<Guid, PaymentType> originalCopies = getOriginalPaymentTypeCopies(replicationContext);
        // Because the entry is removed on read, a second request for the same id returns null.
        final PaymentType paymentType = originalCopies.get(id);
        if (paymentType != null) {
            originalCopies.remove(id);
        }
        return paymentType;
    }
}
