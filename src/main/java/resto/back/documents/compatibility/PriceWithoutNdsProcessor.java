/*
 * When importing on a chain, fills in the price without Nds on each item of an invoice document
 * where that value is null. It then lets the document replicate in every context.
 */
package resto.back.documents.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractInvoiceItem;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class PriceWithoutNdsProcessor<TItem extends AbstractInvoiceItem> extends AbstractDataProcessor<AbstractInvoiceDocument<TItem>> {
    protected PriceWithoutNdsProcessor() {
        // A class literal cannot carry the TItem type argument, so the raw class is cast through
        // Object. The cast is unchecked.
        super((Class<AbstractInvoiceDocument<TItem>>) (Object) AbstractInvoiceDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AbstractInvoiceDocument<TItem> document, ReplicationContext ctx) {
        if (isImportingOnChain(ctx)) {
            for (AbstractInvoiceItem<?> item : document.getItems()) {
                // поле PriceWithoutNds может быть не заполнено - пересчитаем его сейчас
                if (item.getPriceWithoutNdsNullable() == null) {
                    // Items that already hold a value are left alone, so stored prices are never
                    // recomputed here.
                    item.recomputeAndUpdatePriceWithoutNds();
                }
            }
        }

        // REPLICATE is returned for every context without asking the base processor.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "PriceWithoutNdsProcessor";
    }
}
