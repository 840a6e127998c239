/*
 * Represents one line of a production document. The superclass keeps the number, product, size,
 * amount factor, amount, unit and container id, and this class adds the reference to the owning
 * document. The unit is always the product's main unit at creation time.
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
import resto.db.ObsoleteFields;

@Entity
@Access(AccessType.FIELD)
@ObsoleteFields("date")
public class ProductionDocumentItem extends AbstractProductsWriteoffDocumentItem {

    /**
     * Owning side of ProductionDocument.items (mappedBy = "document"), so this field decides which
     * document the row belongs to.
     */
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ProductionDocument document;

    /**
     * Конструктор по умолчанию
     */
    protected ProductionDocumentItem() {
    }

    /**
     * Конструктор для класса ProductionDocumentItem
     *
     * @param document   документ производства
     * @param num        номер элемента документа
     * @param product    продукт документа
     * @param productSize размер продукта
     */
    public ProductionDocumentItem(@org.jetbrains.annotations.NotNull ProductionDocument document, int num,
                                  @org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize,
                                  @org.jetbrains.annotations.NotNull BigDecimal amountFactor, @org.jetbrains.annotations.NotNull BigDecimal amount, @Nullable Guid containerId) {
        // The unit is read from product.getMainUnit(), so product must be non-null. containerId
        // may be null, as in ProductionDocument.addItem.
        super(num, product, productSize, amountFactor, amount, product.getMainUnit(), containerId);
        this.document = document;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public ProductionDocument getDocument() {
        return document;
    }
}
