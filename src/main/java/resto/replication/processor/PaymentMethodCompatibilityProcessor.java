/*
 * On chain imports, keeps the chain's own payment method for payment types that print cheques.
 * Other types, and other directions, are replicated as they arrive.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;

public class PaymentMethodCompatibilityProcessor
        extends AbstractDataProcessor<PaymentType> {

    public static final String CHANGE_ID = "PaymentMethodCompatibilityProcessor";

    private EntityManager entityManager;

    public PaymentMethodCompatibilityProcessor(EntityManager entityManager) {
        super(PaymentType.class);
        this.entityManager = entityManager;
    }


    @Override
    protected EntityReplicationAction processReplicatable(@NotNull PaymentType entity, ReplicationContext replicationContext) {
        // Types with isPrintCheque false keep their incoming payment method.
        if (isImportingOnChain(replicationContext) && entity.isPrintCheque()) {
            PaymentType originalPaymentType = entityManager.get(PaymentType.class, entity.getId());

            // Uses the method stored under the same id. A type not stored yet falls back to the
            // entity's own default method, not the incoming value.
            if (originalPaymentType != null) {
                entity.setPaymentMethod(originalPaymentType.getPaymentMethod());
            } else {
                entity.setPaymentMethod(entity.getDefaultPaymentMethod());
            }
        }

        return EntityReplicationAction.REPLICATE;
    }


    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
