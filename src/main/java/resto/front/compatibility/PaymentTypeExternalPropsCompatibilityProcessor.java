/*
 * Before a payment type is saved or updated during replication, this restores two properties from
 * the copy already stored under the same id: the canBeCreatedExternallyFromBiz flag and the code.
 * Replication therefore never changes either one.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.payment.PaymentType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class PaymentTypeExternalPropsCompatibilityProcessor extends AbstractDataProcessor<PaymentType> {

    private final EntityManager entityManager;

    public PaymentTypeExternalPropsCompatibilityProcessor(EntityManager entityManager) {
        super(PaymentType.class);
        this.entityManager = entityManager;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull PaymentType incomingPaymentType, ReplicationContext replicationContext) {
        // The base hook runs first, so the values below override anything it sets.
        super.beforeEntitySavingOrUpdating(incomingPaymentType, replicationContext);
        PaymentType originalPaymentType = entityManager.get(PaymentType.class, incomingPaymentType.getId());
        // New payment types get false and a null code, whatever they arrived with. For example, an
        // incoming type with a code set is still saved with null.
        if (originalPaymentType == null) {
            incomingPaymentType.setCanBeCreatedExternallyFromBiz(false);
            incomingPaymentType.setCode(null);
        } else {
            // Both values are taken from the stored copy together, including a null code.
            incomingPaymentType.setCanBeCreatedExternallyFromBiz(originalPaymentType.isCanBeCreatedExternallyFromBiz());
            incomingPaymentType.setCode(originalPaymentType.getCode());
        }
    }

    @Override
    public String getChangeId() {
        return "PaymentTypeExternalPropsCompatibilityProcessor";
    }
}
