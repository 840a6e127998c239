/*
 * Creates the two kinds of items in an exported disassemble document. The main product is read
 * from the document itself, placed in the source store, marked with the DISASSEMBLE_DOCUMENT_FROM
 * id and given 100 percent. Each output item is read from a document item, placed in the target
 * store, marked with the DISASSEMBLE_DOCUMENT_TO id and keeps its own share of the main product
 * amount. Both kinds use the same store for department and store.
 */
package resto.transfer.documents;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.store.DisassembleDocument;
import resto.back.store.DisassembleDocumentItem;
import resto.db.DataClass;
import resto.transfer.MappingConst;

@DataClass
public class ExternalDisassembleDocumentItem extends ExternalProductDocumentItem {
    /**
     * Holds the id of a MappingConst value: FROM for the main product and TO for output items.
     */
    private int operationType;
    private BigDecimal mainProductAmountPercent;

    /**
     * The store is read through item.getDocument(), so the item must be attached to its document.
     */
    public static ExternalDisassembleDocumentItem toExternal(@NotNull DisassembleDocumentItem item) {
        ExternalDisassembleDocumentItem extDocumentItem = new ExternalDisassembleDocumentItem();
        extDocumentItem.setProduct(item.getProduct(), item.getAmount(), item.getContainerId());
        extDocumentItem.setDepatment(item.getDocument().getStoreTo());
        extDocumentItem.setStore(item.getDocument().getStoreTo());
        extDocumentItem.mainProductAmountPercent = item.getMainProductAmountPercent();
        extDocumentItem.operationType = MappingConst.DISASSEMBLE_DOCUMENT_TO.getId();

        return extDocumentItem;
    }

    /**
     * The percent is fixed at 100 because this item is the main product itself.
     */
    public static ExternalDisassembleDocumentItem createMainProduct(@NotNull DisassembleDocument document) {
        ExternalDisassembleDocumentItem extDocumentItem = new ExternalDisassembleDocumentItem();
        extDocumentItem.setProduct(document.getProduct(), document.getAmount(), document.getContainerId());
        extDocumentItem.setDepatment(document.getStoreFrom());
        extDocumentItem.setStore(document.getStoreFrom());
        extDocumentItem.mainProductAmountPercent = BigDecimal.valueOf(100);
        extDocumentItem.operationType = MappingConst.DISASSEMBLE_DOCUMENT_FROM.getId();

        return extDocumentItem;
    }
}
