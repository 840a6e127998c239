/*
 * Persists one ingredient line of a TransformationDocument: a product with an optional size, an
 * amount factor, an amount unit and container fields. It links back to its document through the
 * many-to-one that the document's items collection maps by. It acts as an assembly write-off item
 * but carries no corrected assembly chart: the getter returns null and the setter throws.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;

@Entity @Access(AccessType.FIELD)
@TableIndexes({
        // Indexes the column behind the document's items collection, which is loaded by document.
        @TableIndex(columnNames = "document_id")
})
public class TransformationDocumentItem extends AbstractProductDocumentItem implements ProductWithUnitDocumentItem, AssemblyWriteoffItem {
    @ManyToOne @NotNull
    @org.jetbrains.annotations.NotNull
    private TransformationDocument document;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSize;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountFactor;

    @Type(type="resto.db.hibernate.type.GuidType")
    private Guid containerFromId;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private MeasureUnit amountUnitFrom;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Product productTo;

    @Type(type="resto.db.hibernate.type.GuidType")
    private Guid containerToId;

    /** @deprecated Hibernate */
    protected TransformationDocumentItem() {
        // Both fields are set to null only for Hibernate, which fills them from the row despite
        // the NotNull constraints.
        this.document = null;
        this.amountFactor = null;
    }

    public TransformationDocumentItem(@org.jetbrains.annotations.NotNull TransformationDocument document, int num,
                                      @org.jetbrains.annotations.NotNull Product product,
                                      @Nullable ProductSize productSize,
                                      @org.jetbrains.annotations.NotNull BigDecimal amountFactor,
                                      @org.jetbrains.annotations.NotNull BigDecimal amount) {
        super(num, product, amount);
        this.document = document;
        this.productSize = productSize;
        this.amountFactor = amountFactor;

        // The ingredient unit defaults to the product's main unit; getAmountUnit and setAmountUnit
        // read and write this field.
        this.amountUnitFrom = product.getMainUnit();
    }

    @org.jetbrains.annotations.NotNull
    public TransformationDocument getDocument() {
        return document;
    }

    // Does not add the item to the document's items list; use addItem on the document for that.
    public void setDocument(@org.jetbrains.annotations.NotNull TransformationDocument document) {
        this.document = document;
    }

    @Override
    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    @Override
    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountFactor() {
        return amountFactor;
    }

    @Override
    public void setAmountFactor(@org.jetbrains.annotations.NotNull BigDecimal amountFactor) {
        this.amountFactor = amountFactor;
    }

    public Guid getContainerFromId() {
        return containerFromId;
    }

    public void setContainerFromId(Guid containerFromId) {
        this.containerFromId = containerFromId;
    }

    @Override
    public MeasureUnit getAmountUnit() {
        return amountUnitFrom;
    }

    @Override
    public void setAmountUnit(MeasureUnit amountUnit) {
        this.amountUnitFrom = amountUnit;
    }

    // Always null, so no corrected chart items ever override the assembly chart for this item.
    @Override
    @Nullable
    public Map<Product, BigDecimal> getCorrectedAssemblyChartItems() {
        return null;
    }

    @Override
    public void setCorrectedAssemblyChartItems(@Nullable Map<Product, BigDecimal> correctedAssemblyChartItems) {
        // Corrected chart items are not supported here, so any attempt to set them fails.
        throw new UnsupportedOperationException();
    }
}
