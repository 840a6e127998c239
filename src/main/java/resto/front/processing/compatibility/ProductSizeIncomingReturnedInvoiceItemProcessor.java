/*
 * Narrows the parent document processor to IncomingReturnedInvoice documents and adds a check on
 * their processing mode. An invoice in RETURN_GOOD mode is refused with a displayable error giving
 * its number, incoming date and mode. Any other invoice goes through the parent's size checks, and
 * every other document type replicates untouched.
 */
package resto.front.processing.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.documents.AbstractDocument;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.IncomingReturnedInvoiceItem;
import resto.back.store.IncomingReturnedInvoiceProcessingMode;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ReplicationContext;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

public class ProductSizeIncomingReturnedInvoiceItemProcessor extends ProductSizeDocumentItemCompatibilityProcessor<IncomingReturnedInvoiceItem> {
    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AbstractDocument entity, ReplicationContext replicationContext) {
        // The mode check comes before any direction test, so a RETURN_GOOD invoice is refused in
        // every replication direction whenever this processor runs.
        if (entity instanceof IncomingReturnedInvoice doc) {
            if (doc.getProcessingMode() == IncomingReturnedInvoiceProcessingMode.RETURN_GOOD) {
                throw DisplayableException.message(
                        RestoServerErrors.Replication_cant_send_IncomingReturnedInvoiceProcessingUnsupportedProcessingMode,
                        doc.getDocumentNumber(),
                        DateUtils.DATE_FORMAT.format(doc.getDateIncoming()),
                        LocalizationUtil.getEnumName(doc.getProcessingMode())
                ).format(
                        "Replication of IncomingReturnedInvoice with processing mode %s to not upgraded RMS server is prohibited. " +
                                "Upgrade RMS or change processing mode. Document: %s",
                        doc.getProcessingMode(),
                        doc
                );
            } else {
                return super.processReplicatable(entity, replicationContext);
            }
        } else {
            // Documents that are not invoices skip the parent's checks entirely here, including
            // the amount factor reset done on import.
            return EntityReplicationAction.REPLICATE;
        }
    }

    @Override
    public String getChangeId() {
        return "ProductSizeIncomingReturnedInvoiceItemProcessor";
    }
}
