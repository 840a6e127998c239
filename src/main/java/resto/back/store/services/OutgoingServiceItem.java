/*
 * Item row of an outgoing service document, with no fields or behaviour beyond ServiceItem. It
 * differs from the incoming item only in its owning document type, OutgoingService, given in the
 * full constructor.
 */
package resto.back.store.services;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.documents.LoadedDocuments;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.db.RootCachedEntity;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class OutgoingServiceItem extends ServiceItem<OutgoingService> {

    /**
     * No-arg constructor for persistence loading; it leaves all fields unset.
     */
    public OutgoingServiceItem() {
    }

    public OutgoingServiceItem(int num, @NotNull Product product, BigDecimal price, BigDecimal amount, BigDecimal sum,
                               MeasureUnit priceUnit, MeasureUnit amountUnit, @NotNull OutgoingService invoice,
                               @Nullable Account account) {
        super(num, product, price, amount, sum, priceUnit, amountUnit, invoice, account);
    }
}
