/*
 * Shared item of service documents: an invoice line with a product, price, amount and sum. It adds
 * an optional accounting account and a split-VAT flag. The document uses the account in
 * BaseService.getAccountForTransaction only when the document has no revenue account of its own.
 */
package resto.back.store.services;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractInvoiceItem;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.back.store.WithSplitVat;
import resto.db.DefaultBool;
import resto.db.hibernate.Property;
import resto.validate.SimpleValidationInfo;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class ServiceItem<T extends AbstractInvoiceDocument>
        extends AbstractInvoiceItem<T> implements WithSplitVat {

    /**
     * Property name of the account field, for typed queries and criteria.
     */
    public static final Property<Account> ACCOUNT = new Property<>("account");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Account account;

    @DefaultBool(false)
    private boolean splitVat;

    protected ServiceItem() {
    }

    protected ServiceItem(int num, @NotNull Product product, BigDecimal price,
                          BigDecimal amount, BigDecimal sum, MeasureUnit priceUnit,
                          MeasureUnit amountUnit, @NotNull T invoice, @Nullable Account account) {
        // The two nulls go to base-class parameters not used by service lines. The price without
        // NDS is recomputed only after every field, including the account, is set.
        super(num, product, null, price, amount, sum, priceUnit, amountUnit, null, invoice);
        this.account = account;
        recomputeAndUpdatePriceWithoutNds();
    }

    /**
     * Empty on purpose for service lines: no extra checks are added before processing.
     */
    @Override
    public void validateBeforeProcessing(@NotNull SimpleValidationInfo validationInfo) {
    }

    @Nullable
    public Account getAccount() {
        return account;
    }

    public void setAccount(@Nullable Account account) {
        this.account = account;
    }

    @Override
    public boolean isSplitVat() {
        // Reported through WithSplitVat; the stored default is false.
        return splitVat;
    }

    public void setSplitVat(boolean splitVat) {
        this.splitVat = splitVat;
    }
}
