/*
 * Row of a returned invoice (goods returned to the supplier): besides the invoice row it names the
 * producer and, for returns that change the store cost, the income price of the goods returned.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.producer.WithProducer;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.User;

@Entity
@Access(AccessType.FIELD)
public class ReturnedInvoiceItem extends AbstractInvoiceItem<ReturnedInvoice> implements WithProducer {

    /**
     * Stored as a reference to the user entity; null unless set.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User producer;

    /** Income price of the returned goods, required when the return changes the store cost. */
    @DefaultNull
    @Nullable
    private BigDecimal incomePrice;

    @ConstructorWithoutArgs
    protected ReturnedInvoiceItem() {
    }

    /**
     * Same as the full constructor with no container id.
     */
    public ReturnedInvoiceItem(int num, @NotNull Product product, Store store, @NotNull BigDecimal price,
                               @NotNull BigDecimal amount, @Nullable BigDecimal sum, @Nullable MeasureUnit priceUnit,
                               @Nullable MeasureUnit amountUnit, @NotNull ReturnedInvoice invoice,
                               @Nullable Product supplierProduct) {
        this(num, product, store, price, amount, sum, priceUnit, amountUnit, null, invoice, supplierProduct);
    }

    public ReturnedInvoiceItem(int num, @NotNull Product product, Store store, @NotNull BigDecimal price,
                               @NotNull BigDecimal amount, @Nullable BigDecimal sum, @Nullable MeasureUnit priceUnit,
                               @Nullable MeasureUnit amountUnit, @Nullable Guid containerId,
                               @NotNull ReturnedInvoice invoice, @Nullable Product supplierProduct) {
        // The parent constructor takes every argument but the supplier product, which is set
        // afterwards through its setter.
        super(num, product, store, price, amount, sum, priceUnit, amountUnit, containerId, invoice);
        setSupplierProduct(supplierProduct);
    }

    @Override
    @Nullable
    public User getProducer() {
        return producer;
    }

    @Override
    public void setProducer(@Nullable User producer) {
        this.producer = producer;
    }

    @Nullable
    public BigDecimal getIncomePrice() {
        return incomePrice;
    }

    /**
     * No check is made here; a null clears the price.
     */
    public void setIncomePrice(@Nullable BigDecimal incomePrice) {
        this.incomePrice = incomePrice;
    }
}
