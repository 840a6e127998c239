/*
 * Stops export of a returned invoice to the chain with a displayable error when its write-off
 * transaction type is RETURNED_INVOICE_COST_AFFECTED. Every other case goes on to the default
 * processing.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.accounting.TransactionType;
import resto.back.store.ReturnedInvoice;
import resto.brand.out.BrandInfo;
import resto.localization.generated.RestoServerResources;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

/**
 * При выгрузке возвратной накладной на чейн выкидывает ошибку, если тип транзакции списания
 * этой накладной - RETURNED_INVOICE_COST_AFFECTED.
 */
public class ReturnedInvoiceCostAffectedProcessor extends AbstractDataProcessor<ReturnedInvoice> {

    private static final String CHANGE_ID = "ReturnedInvoiceCostAffectedProcessor";

    protected ReturnedInvoiceCostAffectedProcessor() {
        super(ReturnedInvoice.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ReturnedInvoice entity,
                                                          ReplicationContext replicationContext) {
        // Both conditions must hold, so the same invoice exported elsewhere or imported passes
        // unchanged.
        if (isExportingOnChain(replicationContext)
                && entity.getWriteoffTransactionType() == TransactionType.RETURNED_INVOICE_COST_AFFECTED) {
            String number = entity.getDocumentNumber();
            // The document number, the incoming date formatted with DateUtils.DATE_FORMAT and the
            // server and chain app brand names fill the localized error message.
            String date = DateUtils.DATE_FORMAT.format(entity.getDateIncoming());
            throw DisplayableException.error(RestoServerResources.ReplicationError_ReturnedInvoiceStoreCostAffected,
                    number,
                    date,
                    BrandInfo.SERVER_INSTANCE,
                    BrandInfo.CHAIN_APP_WIN);
        }
        // This line is reached only when no error was thrown.
        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
