/*
 * Concrete entity form of AbstractVatInvoiceItem with no fields of its own, so it stores exactly
 * the inherited columns. The public constructor sets id, position, description and tax category,
 * and leaves every amount at zero.
 */
package resto.back.vatinvoice.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.TaxCategory;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;

@Entity
@Access(AccessType.FIELD)
public class ConsolidatedVatInvoiceItem extends AbstractVatInvoiceItem {

    /**
     * Protected and argument-free so that only the persistence layer and subclasses create empty
     * instances.
     */
    @ConstructorWithoutArgs
    protected ConsolidatedVatInvoiceItem() {
    }

    public ConsolidatedVatInvoiceItem(@NotNull Guid id, int num, @Nullable String description, @Nullable TaxCategory taxCategory) {
        super(id, num, description, taxCategory);
    }
}
