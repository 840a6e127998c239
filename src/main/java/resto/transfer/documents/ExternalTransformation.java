/*
 * Exports a transformation document as one income line for the produced product, followed by one
 * expense line per source item. Each expense line takes its full cost from the document's stored
 * item costs. When a line has no stored cost, it falls back to the sliding cost on the source
 * store at the incoming date, which is loaded at most once. The income line's full cost is the sum
 * of the expense lines' costs. tryCreateDocument is the entry point and returns null for other
 * document types.
 */
package resto.transfer.documents;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreService;
import resto.back.store.TransformationDocument;
import resto.back.store.TransformationDocumentItem;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class ExternalTransformation extends ExternalDocument {

    protected ExternalTransformation() {
    }

    public ExternalTransformation(@NotNull Header header) {
        super(ExternalDocumentType.TRANSFORMATION_DOCUMENT, header);
    }

    protected void initializeBy(@NotNull TransformationDocument document) {

        // The map is keyed by document item id; items missing from it need the sliding-cost
        // fallback.
        final Map<Guid, BigDecimal> docCosts = DocumentService.getDocumentItemsCosts(document.getId());
        final Store storeFrom = document.getStoreFrom();
        final Store storeTo = document.getStoreTo();

        // Loaded lazily, so the sliding-cost query runs only if some item lacks a stored cost, and
        // at most once per document.
        Map<Product, BigDecimal> evalCosts = null;

        // *** ДОБАВЛЯЕМ СТРОКУ ПРИХОДА РЕЗУЛЬТАТА ТРАНСФОРМАЦИИ ***
        ExternalTransformationItem externalItemIncome = new ExternalTransformationItem();
        // The income line is added first so it precedes the expense lines. Its cost is set only
        // after the loop has summed them.
        externalItemIncome.initIncome(document.getProduct(), document.getAmount(), storeTo, document.getContainerId());
        this.items.add(externalItemIncome);

        // *** ДОБАВЛЯЕМ СТРОКУ РАСХОДА ПРОДУКТА, ИЗ КОТОРОГО ДЕЛАЕТСЯ РЕЗУЛЬТАТ ТРАНСФОРМАЦИИ ***
        BigDecimal totalCost = BigDecimal.ZERO;
        for (TransformationDocumentItem documentItem : document.getItems()) {
            ExternalTransformationItem externalItem = ExternalTransformationItem.toExternal(documentItem);
            // Items that toExternal rejects add no line and contribute nothing to totalCost.
            if (externalItem == null) {
                continue;
            }


            BigDecimal fullCost = docCosts.get(documentItem.getId());
            if (fullCost != null) {
                externalItem.setFullCostPrices(fullCost);
            } else {
                if (evalCosts == null) {
                    evalCosts = StoreService.getNonEstimatedSlidingProductCosts(document.getDateIncoming(), Arrays.asList(storeFrom));
                }

                // When the product has no sliding cost either, no cost is set on the line.
                final BigDecimal evCost = evalCosts.get(documentItem.getProduct());
                if (evCost != null) {
                    externalItem.setCostPrices(evCost);
                }
            }

            // For example, expense lines costing 10 and 5.5 give a totalCost of 15.5, which
            // becomes the income line's full cost.
            totalCost = totalCost.add(externalItem.getCostPriceSafe());
            externalItem.setTargetDish(ExternalProductItem.toExternal(document.getProduct()));
            items.add(externalItem);
        }

        // The total of the expense costs is also the income line's full cost.
        externalItemIncome.setFullCostPrices(totalCost);
    }

    @Nullable
    public static ExternalTransformation tryCreateDocument(@NotNull Header header, AbstractDocument<?> doc) {
        // Any other document type yields null, so the caller learns that no transformation export
        // was made.
        if (doc instanceof TransformationDocument) {
            final ExternalTransformation result = new ExternalTransformation(header);
            result.initializeBy((TransformationDocument) doc);
            return result;
        } else {
            return null;
        }
    }

}
