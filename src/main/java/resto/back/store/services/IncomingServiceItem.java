/*
 * Item row of an incoming service document. It adds nothing to ServiceItem, so account choice and
 * VAT splitting come from there. The full constructor ties it to its IncomingService, whose
 * createAllTransactions posts it.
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
public class IncomingServiceItem extends ServiceItem<IncomingService> {

    public IncomingServiceItem(int num, @NotNull Product product, BigDecimal price, BigDecimal amount,
                               BigDecimal sum, MeasureUnit priceUnit, MeasureUnit amountUnit, @NotNull IncomingService invoice,
                               @Nullable Account account) {
        super(num, product, price, amount, sum, priceUnit, amountUnit, invoice, account);
    }

    /**
     * No-arg constructor for persistence loading; it leaves all fields unset.
     */
    public IncomingServiceItem() {
    }
}
