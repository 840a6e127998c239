/*
 * Builds the exchange form of an internal transfer. The static factory accepts any document and
 * returns null unless it is an InternalTransfer; otherwise it creates the external document with
 * the given header and fills its items. Each line is converted by
 * ExternalInternalTransferItem.toExternal and then priced: a full cost recorded for that item id
 * comes first, and the source store's sliding cost is the fallback.
 */
package resto.transfer.documents;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.store.InternalTransfer;
import resto.back.store.InternalTransferItem;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreService;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class ExternalInternalTransfer extends ExternalDocument
{
    protected ExternalInternalTransfer()
    {
        super();
    }

    public ExternalInternalTransfer(@NotNull final Header header)
    {
        super(ExternalDocumentType.INTERNAL_TRANSFER, header);
    }

    private void initializeBy(@NotNull InternalTransfer doc)
    {
        // Stays null until the first item without a recorded cost, so the source-store cost query
        // runs at most once per document, and never when every item has a recorded cost.
        Map<Product, BigDecimal> evalCosts = null;
        final Map<Guid, BigDecimal> docCosts = DocumentService.getDocumentItemsCosts(doc.getId());
        for (InternalTransferItem documentItem : doc.getItems())
        {
            ExternalInternalTransferItem externalItem = ExternalInternalTransferItem.toExternal(documentItem);
            // Recorded costs are keyed by the document item's id, not by product, so two lines of
            // the same product can carry different full costs.
            final BigDecimal fullCost = docCosts.get(documentItem.getId());
            if (fullCost != null)
            {
                externalItem.setFullCostPrices(fullCost);
            }
            else
            {
                // no cost recorded for the item: use the sliding cost of the source store
                if (evalCosts == null)
                    evalCosts = StoreService.getNonEstimatedSlidingProductCosts(doc.getDateIncoming(), Arrays.asList(new Store[]{doc.getStoreFrom()}));
                BigDecimal evCost = evalCosts.get(documentItem.getProduct());
                // When neither source has a value, no cost is set and the item keeps whatever
                // toExternal left on it.
                if (evCost != null) {
                    externalItem.setCostPrices(evCost);
                }
            }
            // Items are appended to the inherited list in the transfer's own item order.
            items.add(externalItem);
        }
    }

    @Nullable
    public static ExternalInternalTransfer tryCreateDocument(final @NotNull Header header, @Nullable final AbstractDocument<?> doc)
    {
        if (doc instanceof InternalTransfer)
        {
            ExternalInternalTransfer result = new ExternalInternalTransfer(header);
            result.initializeBy((InternalTransfer) doc);
            return result;
        }
        else
            return null;
    }
}
