/*
 * Builds the export form of a disassemble document as a flat item list. The first item is the main
 * product, taken out of the source store. It is followed by one item per output product placed in
 * the target store. tryCreateDocument is the entry point: it creates the document and fills it
 * only when given a DisassembleDocument.
 */
package resto.transfer.documents;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.store.DisassembleDocument;
import resto.back.store.DisassembleDocumentItem;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class ExternalDisassembleDocument extends ExternalDocument {

    protected ExternalDisassembleDocument() {
    }

    public ExternalDisassembleDocument(@NotNull ExternalDocument.Header header) {
        super(ExternalDocumentType.DISASSEMBLE_DOCUMENT, header);
    }

    /**
     * Costs are looked up by item id. An item with no cost gets null and adds nothing, so the main
     * item's cost is the sum of the known output costs, for example 30 + 20 = 50 when a third item
     * has no cost. The main item is added first so it stays at index 0, and its cost is set only
     * after the loop.
     */
    protected void initializeBy(@NotNull final DisassembleDocument document) {
        Map<Guid, BigDecimal> docCosts = DocumentService.getDocumentItemsCosts(document.getId());

        ExternalDisassembleDocumentItem maiItem = ExternalDisassembleDocumentItem.createMainProduct(document);
        items.add(maiItem);

        BigDecimal costPrice = BigDecimal.ZERO;
        for (DisassembleDocumentItem item : document.getItems()) {
            ExternalDisassembleDocumentItem externalItem = ExternalDisassembleDocumentItem.toExternal(item);
            BigDecimal itemCostPrice = docCosts.get(item.getId());
            externalItem.setFullCostPrices(itemCostPrice);

            if(itemCostPrice != null)
                costPrice = costPrice.add(itemCostPrice);

            items.add(externalItem);
        }
        maiItem.setFullCostPrices(costPrice);
    }

    @Nullable
    public static ExternalDisassembleDocument tryCreateDocument(@NotNull Header header, AbstractDocument<?> doc) {
        if (doc instanceof DisassembleDocument) {
            ExternalDisassembleDocument result = new ExternalDisassembleDocument(header);
            result.initializeBy((DisassembleDocument)doc);
            return result;
        }
        else
            return null;
    }
}
