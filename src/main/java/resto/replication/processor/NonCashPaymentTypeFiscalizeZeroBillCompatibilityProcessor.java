/*
 * On chain imports of non-cash payment types, replaces the incoming fiscalizeZeroBill flag with
 * the value already stored under the same id, or with false for a type not stored yet. The
 * EntityManager is fetched from the service locator on each call rather than injected. Every
 * entity is replicated.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;

public class NonCashPaymentTypeFiscalizeZeroBillCompatibilityProcessor
        extends AbstractDataProcessor<PaymentType> {

    public NonCashPaymentTypeFiscalizeZeroBillCompatibilityProcessor() {
        super(PaymentType.class);
    }


    @Override
    protected EntityReplicationAction processReplicatable(@NotNull PaymentType entity, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext) && entity instanceof NonCashPaymentType) {
            NonCashPaymentType nonCashPaymentType = (NonCashPaymentType) entity;
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            NonCashPaymentType originalPaymentType = em.get(NonCashPaymentType.class, entity.getId());

            // The stored value wins; for example, a stored true overrides an incoming false, and
            // an unknown id yields false.
            if (originalPaymentType != null) {
                nonCashPaymentType.setFiscalizeZeroBill(originalPaymentType.isFiscalizeZeroBill());
            } else {
                nonCashPaymentType.setFiscalizeZeroBill(false);
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        // This string identifies the processor's change.
        return "NonCashPaymentTypeFiscalizeZeroBillCompatibilityProcessor";
    }
}
