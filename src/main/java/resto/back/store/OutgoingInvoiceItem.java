/*
 * JPA entity for one line of an outgoing invoice, using field access. It adds nothing to the
 * assembly/write-off outgoing item base except storing an optional comment after construction.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

@Entity
@Access(AccessType.FIELD)
public class OutgoingInvoiceItem
    extends AbstractAssemblyWriteoffOutgoingItem<OutgoingInvoice>
{
    /**
     * No-argument constructor kept protected, so application code must use the full constructor.
     */
    protected OutgoingInvoiceItem() { }

    public OutgoingInvoiceItem(OutgoingInvoice document, int num, Product product,
                               @Nullable ProductSize size, @NotNull BigDecimal amountFactor, Store store,
                               @NotNull BigDecimal price, @NotNull BigDecimal amount, BigDecimal sum,
                               MeasureUnit priceUnit, MeasureUnit amountUnit, @Nullable Guid containerId, @Nullable String comment) {
        // The document is passed to the base constructor last, not first as in this constructor's
        // own parameter list.
        super(num, product, size, amountFactor, store, price, amount, sum,
                priceUnit, amountUnit, containerId, document);
        setComment(comment);
    }
}
