/*
 * Excludes from replication every ConfigurablePaymentType whose document processor is a
 * TransformationDocumentProcessor. All other payment types are left to the base processor's own
 * check.
 */
package resto.front.processing.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.payment.ConfigurablePaymentType;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.TransformationDocumentProcessor;
import resto.replication.processor.AbstractDataProcessor;

public class TransformationDocumentProcessorFilter extends AbstractDataProcessor<ConfigurablePaymentType> {

    protected TransformationDocumentProcessorFilter() {
        super(ConfigurablePaymentType.class);
    }

    @Override
    public String getChangeId() {
        return "TransformationDocumentProcessor";
    }

    @Override
    public boolean isReplicatable(@NotNull ConfigurablePaymentType paymentType) {
        // The result is true only when the base check passes and the processor is either absent or
        // neither a TransformationDocumentProcessor nor a subclass of it.
        final DocumentProcessor<?, ?, ?, ? extends PartiallyProcessableDocument<?, ?>> processor = paymentType.getDocumentProcessor();
        return super.isReplicatable(paymentType) &&
                (processor == null || !TransformationDocumentProcessor.class.isAssignableFrom(processor.getClass()));
    }
}
