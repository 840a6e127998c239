/*
 * Embeddable value holding the analytic keys of an accounting posting: an account, an optional
 * counteragent user and an optional product, each mapped as an entity reference. Every public
 * constructor funnels into the three-argument one, while the protected no-argument constructor and
 * setters serve persistence and subclasses. Equality and hash use all three fields, so two
 * analytics on one account with different products differ. AccountingTransactionPart extends it
 * with an amount.
 */
package resto.back.accounting;

import com.google.common.base.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.front.User;

@Embeddable
@MappedSuperclass
@Access(AccessType.FIELD)
public class AccountingTransactionAnalytics {
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private Account account;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User counteragent;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Product product;

    protected AccountingTransactionAnalytics(){

    }

    public AccountingTransactionAnalytics(Account account, @Nullable User counteragent, @Nullable Product product) {
        this.account = account;
        this.counteragent = counteragent;
        this.product = product;
    }

    /**
     * Copies the three references; the referenced entities are shared, not cloned.
     */
    public AccountingTransactionAnalytics(AccountingTransactionAnalytics copyFrom) {
        this(copyFrom.account, copyFrom.counteragent, copyFrom.product);
    }

    public AccountingTransactionAnalytics(Account account) {
        this(account, null, null);
    }

    public AccountingTransactionAnalytics(Account account, @Nullable User counteragent) {
        this(account, counteragent, null);
    }

    public AccountingTransactionAnalytics(Account account, @Nullable Product product) {
        this(account, null, product);
    }

    public Account getAccount() {
        return account;
    }

    protected void setAccount(Account account) {
        this.account = account;
    }

    @Nullable
    public User getCounteragent() {
        return counteragent;
    }

    protected void setCounteragent(@Nullable User counteragent) {
        this.counteragent = counteragent;
    }

    @Nullable
    public Product getProduct() {
        return product;
    }

    protected void setProduct(@Nullable Product product) {
        this.product = product;
    }

    /**
     * Non-null only when the account is a Store and a product is set: a store account with a
     * product gives a pair, while a non-store account or a missing product gives null.
     */
    @Nullable
    public StoreProductPair getStoreProductPair() {
        if (account instanceof Store && product != null) {
            return new StoreProductPair((Store) account, product);
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccountingTransactionAnalytics)) return false;
        AccountingTransactionAnalytics that = (AccountingTransactionAnalytics) o;
        return Objects.equal(account, that.account) && Objects.equal(
            counteragent, that.counteragent) && Objects.equal(product, that.product);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(account, counteragent, product);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (product != null) {
            sb.append(product.getName()).append(' ');
        }
        if (counteragent != null) {
            sb.append(counteragent.getName()).append(' ');
        }
        if (account != null) {
            sb.append('[').append(account.getName()).append(']');
        }
        return sb.toString();
    }

}
