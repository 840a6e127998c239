/*
 * Payment in cash: the CASH group, the cash payment method by default, usable as a prepayment. It
 * keeps the revenue account its sales are booked to. The constructor with a resource name (used
 * when a database is set up) saves the type at once; the one with a plain name leaves saving to
 * the caller.
 */
package resto.front.payment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.Updatable;
import resto.localization.LocalizedMessages;

@DataClass
public class CashPaymentType extends PaymentType {

    @Updatable
    @DefaultNull
    @Nullable
    private Account revenueAccount;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected CashPaymentType() {
    }

    public CashPaymentType(@NotNull Guid id, @NotNull String name, @Nullable PaymentMethod method) {
        super(id, name, PaymentGroup.CASH, method);
    }

    public CashPaymentType(@NotNull Guid id, @NotNull LocalizedMessages name, @Nullable PaymentMethod method) {
        super(id, name, PaymentGroup.CASH, method);
        setPrintCheque(true);
        setCombinable(true);
        save();
    }

    @Override
    public PaymentMethod getDefaultPaymentMethod() {
        return RestoServiceLocator.get(EntityManager.class).get(PaymentMethod.class, PredefinedGuids.PAYMENT_METHOD_CASH.getId());
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.CASH;
    }

    @Override
    public boolean isAvailableAsPrepay() {
        return true;
    }

    @Nullable
    public Account getRevenueAccount() {
        return revenueAccount;
    }

    public void setRevenueAccount(@Nullable Account revenueAccount) {
        updating();
        this.revenueAccount = revenueAccount;
        update();
    }
}
