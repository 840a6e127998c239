/*
 * Keeps payment-type discount constraints out of chain exports when their payment type uses the
 * front returned-invoice document processor. All other constraints are replicated, and so are all
 * constraints outside a chain export. It returns the same change id string as
 * IncomingReturnedInvoicePaymentTypeProcessor, which matches the usageCount of 2 on both classes.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.config.PaymentTypeDiscountConstraint;
import resto.front.processing.DocumentProcessor;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

@MultipleChangeIdUsage(usageCount = 2)
public class IncomingReturnedInvoiceDiscountConstraintProcessor extends AbstractDataProcessor<PaymentTypeDiscountConstraint> {
    protected IncomingReturnedInvoiceDiscountConstraintProcessor() {
        super(PaymentTypeDiscountConstraint.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull PaymentTypeDiscountConstraint constraint, ReplicationContext cxt) {
        if (isExportingOnChain(cxt)) {
            DocumentProcessor<?, ?, ?, ?> processor = constraint.getPaymentType().getDocumentProcessor();
            // The fully qualified name is needed because this package has its own class named
            // IncomingReturnedInvoiceProcessor, which a plain import would clash with.
            if (processor instanceof resto.front.processing.IncomingReturnedInvoiceProcessor) {
                return EntityReplicationAction.NOT_REPLICATE;
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "IncomingReturnedInvoicePaymentTypeProcessor";
    }
}
