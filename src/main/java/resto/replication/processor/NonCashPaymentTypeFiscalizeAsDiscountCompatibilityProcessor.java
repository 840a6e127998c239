/*
 * On chain imports of non-cash payment types, replaces the incoming fiscalizeAsDiscount flag with
 * the value already stored under the same id, or with false when none is stored. Other payment
 * types and other directions pass unchanged. The result is always REPLICATE.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;

public class NonCashPaymentTypeFiscalizeAsDiscountCompatibilityProcessor
        extends AbstractDataProcessor<PaymentType> {

    /**
     * Supplied by the constructor and used only for the lookup by id.
     */
    private EntityManager entityManager;

    public NonCashPaymentTypeFiscalizeAsDiscountCompatibilityProcessor(EntityManager entityManager) {
        super(PaymentType.class);
        this.entityManager = entityManager;
    }


    @Override
    protected EntityReplicationAction processReplicatable(@NotNull PaymentType entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext) && entity instanceof NonCashPaymentType) {
            NonCashPaymentType nonCashPaymentType = (NonCashPaymentType) entity;
            NonCashPaymentType originalPaymentType = entityManager.get(NonCashPaymentType.class, entity.getId());

            // Example: if the stored type has the flag true, the incoming entity gets true
            // whatever it carried; if the type is new, it gets false.
            if (originalPaymentType != null) {
                nonCashPaymentType.setFiscalizeAsDiscount(originalPaymentType.isFiscalizeAsDiscount());
            } else {
                nonCashPaymentType.setFiscalizeAsDiscount(false);
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        // This string identifies the processor's change.
        return "NonCashPaymentTypeFiscalizeAsDiscountCompatibilityProcessor";
    }
}
