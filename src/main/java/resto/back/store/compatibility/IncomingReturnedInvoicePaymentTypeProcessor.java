/*
 * Applies the chain-export rule to configurable payment types themselves: a payment type whose
 * document processor is the front returned-invoice processor is not replicated when exporting on
 * the chain. Otherwise it is replicated. IncomingReturnedInvoiceDiscountConstraintProcessor
 * returns the same CHANGE_ID text, so both classes are annotated with usageCount = 2.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.payment.ConfigurablePaymentType;
import resto.front.processing.DocumentProcessor;
import resto.replication.MultipleChangeIdUsage;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

@MultipleChangeIdUsage(usageCount = 2)
public class IncomingReturnedInvoicePaymentTypeProcessor extends AbstractDataProcessor<ConfigurablePaymentType> {

    /**
     * The discount-constraint processor repeats this text as a literal instead of referring to
     * this constant, so any change here has to be made there too.
     */
    public static final String CHANGE_ID = "IncomingReturnedInvoicePaymentTypeProcessor";

    protected IncomingReturnedInvoicePaymentTypeProcessor() {
        super(ConfigurablePaymentType.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ConfigurablePaymentType paymentType, ReplicationContext cxt) {
        if (isExportingOnChain(cxt)) {
            DocumentProcessor<?, ?, ?, ?> processor = paymentType.getDocumentProcessor();
            if (processor instanceof resto.front.processing.IncomingReturnedInvoiceProcessor) {
                return EntityReplicationAction.NOT_REPLICATE;
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
