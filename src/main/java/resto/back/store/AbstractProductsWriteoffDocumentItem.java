/*
 * Base item for product writeoff documents: adds an optional product size, a required amount
 * factor that converts the entered amount into the product's unit, and an optional corrected
 * assembly chart mapping products to amounts. The owning document compares these corrected charts
 * when it is marked corrected, and each concrete item reaches that document through getDocument.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.db.Guid;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractProductsWriteoffDocumentItem extends AbstractProductWithUnitDocumentItem
        implements ProductSizeDocumentItem, AssemblyWriteoffItem {

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSize;
    
    /** Коэффициент количества */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountFactor;

    /** Исправленная калькуляционная карта блюда (если не совпадает с автоматической).
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "AbstractProductsWriteoffDocumentItem"),
            @Parameter(name = "fieldName", value = "correctedAssemblyChartItems")})
    private Map<Product, BigDecimal> correctedAssemblyChartItems;

    
    /**
     * Leaves amountFactor null for the persistence layer to fill; the annotated constructor is the
     * one that sets it.
     */
    protected AbstractProductsWriteoffDocumentItem() {
        this.amountFactor = null;
    }
    

    protected AbstractProductsWriteoffDocumentItem(int num, @org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize,
                                                   @org.jetbrains.annotations.NotNull BigDecimal amountFactor,
                                                   @org.jetbrains.annotations.NotNull BigDecimal amount, @Nullable MeasureUnit amountUnit, @Nullable Guid containerId) {
        super(num, product, amount, amountUnit, containerId);

        this.productSize = productSize;
        this.amountFactor = amountFactor;
    }

    /**
     * Each concrete item returns the document that owns it.
     */
    public abstract AbstractProductsWriteoffDocument<?, ?> getDocument();


	@Nullable
    @Override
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

    @Override
    public Map<Product, BigDecimal> getCorrectedAssemblyChartItems() {
        return correctedAssemblyChartItems;
    }

    @Override
    public void setCorrectedAssemblyChartItems(Map<Product, BigDecimal> correctedAssemblyChartItems) {
        this.correctedAssemblyChartItems = correctedAssemblyChartItems;
    }
}
