/*
 * Extends the non-cash payment type with one extra account for cash receipts. That account is set
 * in the full constructor or through the setter, and all other data goes to the NonCashPaymentType
 * constructor.
 */
package resto.front.payment;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.Updatable;

@DataClass
public class ExternalApiPaymentType extends NonCashPaymentType {

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Account cashReceiptAccount;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ExternalApiPaymentType() {
    }

    public ExternalApiPaymentType(Guid id, String name, PaymentSystem paymentSystem,
                                  PaymentGroup paymentGroup, @org.jetbrains.annotations.NotNull Account cashReceiptAccount, PaymentMethod paymentMethod) {
        super(id, name, paymentSystem, paymentGroup, paymentMethod);
        this.cashReceiptAccount = cashReceiptAccount;
    }

    public @org.jetbrains.annotations.NotNull Account getCashReceiptAccount() {
        return cashReceiptAccount;
    }

    /**
     * Returns the same field as getCashReceiptAccount but is declared nullable, since an instance
     * made with the no-argument constructor has no account until the setter runs.
     */
    public @Nullable Account getCashReceiptAccountNullable() {
        return cashReceiptAccount;
    }

    public void setCashReceiptAccount(@org.jetbrains.annotations.NotNull Account cashReceiptAccount) {
        updating();
        this.cashReceiptAccount = cashReceiptAccount;
        update();
    }
}
