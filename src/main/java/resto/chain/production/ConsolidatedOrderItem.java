/*
 * Persistent line of a consolidated order document that adds a back-reference to its document on
 * top of the product, amount and unit state of its base class. The table index on document_id
 * serves lookups of all lines of one document. Building an item does not add it to the document,
 * so callers pass the document to the constructor and then hand the item to that document's
 * addItem, whose assertion compares the reference set here.
 */
package resto.chain.production;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import resto.back.store.AbstractProductWithUnitDocumentItem;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;

/**
 * Позиция сводного заказ-заявки.
 *
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes({ @TableIndex(columnNames = { "document_id" }) })
public class ConsolidatedOrderItem extends AbstractProductWithUnitDocumentItem {

    /**
     * Документ, к которому относится данная строка.
     */
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ConsolidatedOrderDocument document;

    // Used for persistence loading; document stays null until it is filled.
    protected ConsolidatedOrderItem() {
    }

    public ConsolidatedOrderItem(@org.jetbrains.annotations.NotNull ConsolidatedOrderDocument document,
            int num,
            Product product, BigDecimal amount, MeasureUnit amountUnit) {
        // Delegates with a null containerId for lines not linked to a container.
        this(document, num, product, amount, amountUnit, null);
    }

    public ConsolidatedOrderItem(@org.jetbrains.annotations.NotNull ConsolidatedOrderDocument document,
            int num, Product product, BigDecimal amount, MeasureUnit amountUnit, Guid containerId) {
        super(num, product, amount, amountUnit, containerId);
        // The item is not appended to the document's list here.
        this.document = document;
    }

    @org.jetbrains.annotations.NotNull
    public ConsolidatedOrderDocument getDocument() {
        return document;
    }
}
