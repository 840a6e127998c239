/*
 * Before a payment type is saved or updated during replication, this overwrites its processing
 * type with the locally stored one, so incoming data never changes that field.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.payment.PaymentProcessingType;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class PaymentProcessingTypeCompatibilityProcessor extends AbstractDataProcessor<PaymentType> {

    private final EntityManager entityManager;

    public PaymentProcessingTypeCompatibilityProcessor(EntityManager entityManager) {
        super(PaymentType.class);
        this.entityManager = entityManager;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull PaymentType incomingPaymentType, ReplicationContext replicationContext) {
        // The base hook runs first, so the value set below wins over anything it sets.
        super.beforeEntitySavingOrUpdating(incomingPaymentType, replicationContext);
        PaymentType originalPaymentType = entityManager.get(PaymentType.class, incomingPaymentType.getId());
        if (originalPaymentType == null) {
            // A payment type not yet stored defaults to INTERNAL, whatever processing type it
            // arrived with.
            incomingPaymentType.setPaymentProcessingType(PaymentProcessingType.INTERNAL);
        } else {
            // An existing type keeps its stored processing type.
            incomingPaymentType.setPaymentProcessingType(originalPaymentType.getPaymentProcessingType());
        }
    }

    @Override
    public String getChangeId() {
        return "PaymentProcessingTypeCompatibilityProcessor";
    }
}
