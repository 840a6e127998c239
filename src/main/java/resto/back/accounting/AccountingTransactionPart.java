/*
 * Embeddable transaction leg: the inherited analytics plus an amount stored as a nullable Decimal.
 * Setters and constructors convert BigDecimal through Decimal.valueOf, and getAmount always hands
 * back a BigDecimal after DecimalUtils.guardNulls, so callers never get null. Equality, hash and
 * text extend the parent's with the amount. getModifiable wraps the part in a
 * ModifiableAccountingTransactionPart.
 */
package resto.back.accounting;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.front.User;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

@Embeddable
@Access(AccessType.FIELD)
public class AccountingTransactionPart extends AccountingTransactionAnalytics {

    @Type(type = "resto.db.hibernate.type.DecimalType")
    @Nullable
    private Decimal amount;

    protected AccountingTransactionPart() {

    }

    /**
     * The amount is copied through getAmount, so the copy gets the guarded value instead of a
     * stored null.
     */
    public AccountingTransactionPart(AccountingTransactionPart copyFrom) {
        this(copyFrom.getAccount(), copyFrom.getCounteragent(), copyFrom.getProduct(), copyFrom.getAmount());
    }

    /**
     * Reuses the analytics copy constructor, then stores the amount converted to Decimal.
     */
    public AccountingTransactionPart(AccountingTransactionAnalytics analytics, BigDecimal amount) {
        super(analytics);
        this.amount = Decimal.valueOf(amount);
    }

    public AccountingTransactionPart(Account account) {
        this(account, null);
    }

    public AccountingTransactionPart(Account account, @Nullable User counteragent) {
        this(account, counteragent, null, null);
    }

    public AccountingTransactionPart(Account account, @Nullable Product product, @Nullable BigDecimal amount) {
        this(account, null, product, amount);
    }

    public AccountingTransactionPart(StoreProductPair storeProductPair, @Nullable BigDecimal amount) {
        this(storeProductPair.getStore(), null, storeProductPair.getProduct(), amount);
    }

    public AccountingTransactionPart(
        @NotNull Account account,
        @Nullable User counteragent,
        @Nullable Product product,
        @Nullable BigDecimal amount
    ) {
        super(account, counteragent, product);
        this.amount = Decimal.valueOf(amount);
    }

    @NotNull
    public BigDecimal getAmount() {
        return DecimalUtils.guardNulls(amount).toBigDecimal();
    }

    public void setAmount(@Nullable BigDecimal amount) {
        this.amount = Decimal.valueOf(amount);
    }

    public ModifiableAccountingTransactionPart getModifiable() {
        return new ModifiableAccountingTransactionPart(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccountingTransactionPart)) return false;
        if (!super.equals(o)) return false;
        AccountingTransactionPart that = (AccountingTransactionPart) o;
        return Objects.equal(amount, that.amount);
    }

    @Override
    public int hashCode() {
        // Parent hash times 31 plus the amount's hash, with 0 for a null amount, matching the
        // fields compared in equals.
        return super.hashCode() * 31 + ((amount != null) ? amount.hashCode() : 0);
    }

    @Override
    public String toString() {
        // A non-null amount is prefixed with an asterisk, e.g. 5 of Flour on Kitchen prints
        // "5*Flour [Kitchen]".
        StringBuilder sb = new StringBuilder();
        if (amount != null) {
            sb.append(amount).append('*');
        }
        sb.append(super.toString());
        return sb.toString();
    }

    /**
     * Returns this same instance, not a copy.
     */
    public AccountingTransactionPart unmodifiable() {
        return this;
    }

}
