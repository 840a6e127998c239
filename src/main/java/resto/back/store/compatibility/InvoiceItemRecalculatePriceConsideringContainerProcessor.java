/*
 * When importing along the chain, recomputes the item prices of incoming invoices, outgoing
 * invoices and sales documents from amount, sum, product and container, while keeping each item's
 * sum unchanged. Items whose computed price already equals the stored one are left as they are.
 * The document itself is always replicated; only its items may be changed before that.
 */
package resto.back.store.compatibility;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractInvoiceItem;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При импорте пересчитывает цену позиций накладных с учётом тары.
 */
public class InvoiceItemRecalculatePriceConsideringContainerProcessor<TItem extends AbstractInvoiceItem> extends AbstractDataProcessor<AbstractInvoiceDocument<TItem>> {

    /**
     * Only these three document types are recalculated, and other AbstractInvoiceDocument subtypes
     * pass through unchanged.
     */
    private final List<DocumentType> documentTypes = Lists.newArrayList(DocumentType.INCOMING_INVOICE, DocumentType.OUTGOING_INVOICE, DocumentType.SALES_DOCUMENT);

    protected InvoiceItemRecalculatePriceConsideringContainerProcessor() {
        // A class literal cannot carry the TItem parameter, so it is cast through Class<?> to the
        // generic type as an unchecked cast.
        super((Class<AbstractInvoiceDocument<TItem>>) (Class<?>) AbstractInvoiceDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AbstractInvoiceDocument<TItem> document, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext) && documentTypes.contains(document.getType())) {
            final List<TItem> items = document.getItems();
            for (TItem item : items) {
                final BigDecimal oldPrice = item.getPrice();
                final BigDecimal newPrice = AbstractInvoiceItem.calcPrice(item.getAmount(), item.getSum(), item.getProduct(), item.getContainerId());
                // compareTo is used instead of equals, so prices that differ only in scale, such
                // as 10.0 and 10.00, count as equal and are not rewritten.
                if (oldPrice.compareTo(newPrice) != 0) {
                    // обновляем цену, сохраняя сумму, и пересчитываем цену без НДС
                    final BigDecimal oldSum = item.getSum();
                    item.setPrice(newPrice);
                    item.setSum(oldSum);
                    // This runs last so that it sees both the new price and the restored sum.
                    item.recomputeAndUpdatePriceWithoutNds();
                }
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "InvoiceItemRecalculatePriceConsideringContainerProcessor";
    }
}
