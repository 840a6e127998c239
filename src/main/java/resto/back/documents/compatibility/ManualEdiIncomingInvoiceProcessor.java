/*
 * Adjusts an incoming EDI invoice so it survives a round trip between the current model and an
 * older format that cannot hold a null currency or a missing ediId. On export, a null currency
 * becomes an empty string, and a missing ediId is filled with a placeholder built from the
 * invoice's own id and incoming date. On import, an empty currency becomes null again, and a
 * placeholder ediId is recognised because its number equals the invoice id, then removed. The base
 * processor then decides the replication action.
 */
package resto.back.documents.compatibility;

import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;

import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiInvoiceStatus;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

public class ManualEdiIncomingInvoiceProcessor extends AbstractDataProcessor<EdiIncomingInvoice> {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    private static final String CHANGE_ID = "ManualEdiIncomingInvoiceProcessor";

    protected ManualEdiIncomingInvoiceProcessor() {
        super(EdiIncomingInvoice.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull EdiIncomingInvoice invoice, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {

            if (invoice.getCurrency() == null) {
                // The empty string written here is turned back into null by the import branch
                // below.
                invoice.setCurrency("");
            }

            if (invoice.getEdiId() == null) {
                // для обратной совместимости при экспорте
                // в поле ediId пишем изначальный id документа
                invoice.setEdiId(new EdiDocumentIdentifier(invoice.getId().toString(), invoice.getDateIncoming()));
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Set dummy konturId(%s) to invoice %s for replicating to obsolete RMS",
                            invoice.getEdiId(), invoice));
                }
            }
        }

        // This is a separate check, not an else branch, so a context that counts as both exporting
        // and importing passes through both blocks in this order.
        if (isImportingOnChain(replicationContext)) {

            if (Strings.isNullOrEmpty(invoice.getCurrency())) {
                invoice.setCurrency(null);
            }

            // для обратной совместимости при импорте
            // в dummy konturId помещаем id документа
            // после импорта конвертируем его обратно в null
            if (invoice.getEdiId() != null && invoice.getEdiId().getNumber().equals(invoice.getId().toString())) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Returning konturId=null from dummy konturId(%s) to invoice %s",
                            invoice.getEdiId(), invoice));
                }
                // The only test is that the number equals the invoice id, so any ediId with that
                // number is cleared, not just one set by the export branch.
                invoice.setEdiId(null);
                // Only TO_SEND becomes PROCESSED once the placeholder is gone. Every other status
                // stays as it is.
                if (invoice.getProcessingStatus() == EdiInvoiceStatus.TO_SEND) {
                    invoice.setProcessingStatus(EdiInvoiceStatus.PROCESSED);
                }
            }
        }

        // The changes above are made on the invoice object before the base processor sees it.
        return super.processReplicatable(invoice, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
