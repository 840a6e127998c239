/*
 * Persistent line of a write-off document. The common item data lives in the superclass, and this
 * class adds the many-to-one link back to its WriteoffDocument. That link is the owning side of
 * the document's items mapping and is indexed by the writeoffDocument_id column.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;

/**
 * Элемент документа 'Списание'.
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes(@TableIndex(columnNames = "writeoffDocument_id"))
public class WriteoffDocumentItem extends AbstractProductsWriteoffDocumentItem {

    /**
     * JPA constructor; the document link stays null until it is loaded.
     */
    protected WriteoffDocumentItem() {
    }

    public WriteoffDocumentItem(WriteoffDocument writeoffDocument, int num, @org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize,
                                @org.jetbrains.annotations.NotNull BigDecimal amountFactor,
                                @org.jetbrains.annotations.NotNull BigDecimal amount, @Nullable MeasureUnit amountUnit, @Nullable Guid containerId) {
        super(num, product, productSize, amountFactor, amount, amountUnit, containerId);
        // This back-reference must be the receiving document, or WriteoffDocument.addItem rejects
        // the item.
        this.writeoffDocument = writeoffDocument;
    }

    @ManyToOne
    @NotNull
    private WriteoffDocument writeoffDocument;

    @Override
    public WriteoffDocument getDocument() {
        return writeoffDocument;
    }

}
