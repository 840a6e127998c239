/*
 * Row of a product replacement document: from the document's date, in its departments, the
 * product is replaced by another one.
 */
package resto.back.store;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.documents.DocumentItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.validate.SimpleValidationInfo;

/**
 * Rows are indexed by the column of their owning document, so queries for one document's rows can
 * use that index.
 */
@Entity
@Access(AccessType.FIELD)
@TableIndexes(@TableIndex(columnNames = "document_id"))
public class ProductReplacementItem extends resto.db.Entity implements DocumentItem {

    /**
     * Many rows point to one document; both annotations mark it as required.
     */
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ProductReplacementDocument document;

    /**
     * Position of the row in its document, shown as the prefix of the validation message; setNum
     * lets the document renumber rows.
     */
    private int num;

    /**
     * Stored as a reference to the product entity by its custom Hibernate type, not as an embedded
     * copy.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product product;

    @NotNull
    @org.jetbrains.annotations.NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product replacement;

    /**
     * Used only for loading from storage; all fields stay null until filled.
     */
    @ConstructorWithoutArgs
    protected ProductReplacementItem() {
    }

    public ProductReplacementItem(@org.jetbrains.annotations.NotNull ProductReplacementDocument document, int num,
                                  @org.jetbrains.annotations.NotNull Product product,
                                  @org.jetbrains.annotations.NotNull Product replacement) {
        // Each new row gets a fresh id from Guid.next().
        super(Guid.next());
        this.document = document;
        this.num = num;
        this.product = product;
        this.replacement = replacement;
    }

    @org.jetbrains.annotations.NotNull
    public ProductReplacementDocument getDocument() {
        return document;
    }

    @Override
    public int getNum() {
        return num;
    }

    @Override
    public void setNum(int num) {
        this.num = num;
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    @org.jetbrains.annotations.NotNull
    public Product getReplacement() {
        return replacement;
    }

    /** A product cannot replace itself. */
    @Override
    public void validateBeforeProcessing(@org.jetbrains.annotations.NotNull SimpleValidationInfo validationInfo) {
        // With equals deciding sameness, a row numbered 3 whose product is named Milk on both
        // sides reports "3) Milk cannot replace itself"; the second argument of error is passed as
        // null.
        if (product.equals(replacement))
            validationInfo.error(String.format("%d) %s cannot replace itself", num, product.getName()), null);
    }
}
