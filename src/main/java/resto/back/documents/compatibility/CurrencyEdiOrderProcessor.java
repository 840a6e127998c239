/*
 * Replication processor that normalizes the EdiOrderDocument currency on chain transfers and then
 * hands the order to the base processing. The base processing's result decides the replication
 * action.
 */
package resto.back.documents.compatibility;

import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;

import resto.edi.documents.EdiOrderDocument;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При экспорте на чейн заменяет отсутствующую валюту EdiOrderDocument на пустую строку,
 * при импорте на чейн пустую валюту обратно на null
 */
public class CurrencyEdiOrderProcessor extends AbstractDataProcessor<EdiOrderDocument> {

    private static final String CHANGE_ID = "CurrencyEdiOrderProcessor";

    protected CurrencyEdiOrderProcessor() {
        super(EdiOrderDocument.class);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected EntityReplicationAction processReplicatable(@NotNull final EdiOrderDocument order, final ReplicationContext replicationContext) {
        // Both checks run in order and independently, so if a context reports both exporting and
        // importing on a chain, the empty string set here is turned back into null below.
        if (isExportingOnChain(replicationContext)) {
            if (order.getCurrency() == null) {
                order.setCurrency("");
            }
        }
        if (isImportingOnChain(replicationContext)) {
            if (Strings.isNullOrEmpty(order.getCurrency())) {
                order.setCurrency(null);
            }
        }
        // The order has already been changed in place when the base processor decides the action.
        return super.processReplicatable(order, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
