/*
 * A persisted base class for items of assembly and writeoff outgoing documents. It adds an
 * optional product size, a required amount factor and an optional map of corrected assembly-chart
 * quantities per product to the common invoice-item data. The full constructor passes the shared
 * fields to the parent, then sets its own fields, and only then recomputes the price without VAT.
 * The no-arg constructor leaves the amount factor null until it is set later.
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
public abstract class AbstractAssemblyWriteoffOutgoingItem<T extends AbstractAssemblyWriteoffOutgoingDocument<?, ?>> extends AbstractInvoiceItem<T>
        implements ProductSizeDocumentItem, AssemblyWriteoffItem
{
    @Nullable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ProductSize productSize;

    /**
     * Declared not null for bean validation and for the annotations, yet the no-arg constructor
     * sets it to null, so it must be assigned before validation runs.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountFactor;

    /**
     * Persisted through the XML serializable type, which is given the class and field name; the
     * value may be null.
     */
    @DefaultNull
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "AbstractAssemblyWriteoffOutgoingItem"),
                    @Parameter(name = "fieldName", value = "correctedAssemblyChartItems")
            })
    private Map<Product, BigDecimal> correctedAssemblyChartItems;

    protected AbstractAssemblyWriteoffOutgoingItem()
    {
        // Sets the amount factor explicitly to null, so a fresh instance does not meet the
        // not-null constraint.
        this.amountFactor = null;
    }

    protected AbstractAssemblyWriteoffOutgoingItem(
                                                   final int num,
                                                   final Product product,
                                                   @Nullable final ProductSize productSize,
                                                   @org.jetbrains.annotations.NotNull final BigDecimal amountFactor,
                                                   final Store store,
                                                   @org.jetbrains.annotations.NotNull final BigDecimal price,
                                                   @org.jetbrains.annotations.NotNull final BigDecimal amount,
                                                   @Nullable final BigDecimal manualSum,
                                                   final MeasureUnit priceUnit,
                                                   final MeasureUnit amountUnit,
                                                   @Nullable final Guid containerId,
                                                   @org.jetbrains.annotations.NotNull final T invoice)
    {
        // The product size and the amount factor are not passed to the parent; they are set after
        // the parent constructor returns.
        super(num,
                product,
                store,
                price,
                amount,
                manualSum,
                priceUnit,
                amountUnit,
                containerId,
                invoice
        );

        this.productSize = productSize;
        this.amountFactor = amountFactor;

        // Called last, after the parent has stored the price and amount and this class has set its
        // own fields.
        this.recomputeAndUpdatePriceWithoutNds();
    }

    @Nullable
    @Override
    public ProductSize getProductSize()
    {
        return productSize;
    }

    @Override
    public void setProductSize(@Nullable ProductSize productSize)
    {
        this.productSize = productSize;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal getAmountFactor()
    {
        return amountFactor;
    }

    @Override
    public void setAmountFactor(@org.jetbrains.annotations.NotNull BigDecimal amountFactor)
    {
        this.amountFactor = amountFactor;
    }

    @Override
    @Nullable
    public Map<Product, BigDecimal> getCorrectedAssemblyChartItems()
    {
        return correctedAssemblyChartItems;
    }

    @Override
    public void setCorrectedAssemblyChartItems(@Nullable Map<Product, BigDecimal> correctedAssemblyChartItems)
    {
        // Keeps the caller's map reference without copying it, so later changes to that map show
        // up in this item.
        this.correctedAssemblyChartItems = correctedAssemblyChartItems;
    }
}
