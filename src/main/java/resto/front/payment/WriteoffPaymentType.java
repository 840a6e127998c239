/*
 * Closing an order "on the house": the WRITEOFF group. The sold goods are written off to the
 * type's expense account by a write-off document processor. The type may require the waiter to
 * give a reason and may need an authorization (for example by an employee card).
 */
package resto.front.payment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.sales.ItemSaleEvent;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.WriteoffDocumentProcessor;

@DataClass
public class WriteoffPaymentType extends PaymentType {

    /** Expense account the goods are written off to. */
    @Updatable
    @DefaultNull
    @Nullable
    private Account account;

    @Updatable
    @DefaultBool(false)
    private boolean reasonRequired;

    /** Reason put into orders closed with this type. */
    @Updatable
    @DefaultNull
    @Nullable
    private String reason;

    @Updatable
    @DefaultNull
    @Nullable
    private PaymentAuthorizationType authorization;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected WriteoffPaymentType() {
    }

    public WriteoffPaymentType(@NotNull Guid id, @NotNull String name, @Nullable Account account) {
        super(id, name, PaymentGroup.WRITEOFF, null);
        this.account = account;
    }

    @Override
    public PaymentMethod getDefaultPaymentMethod() {
        return null;
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.ON_THE_HOUSE;
    }

    @Override
    public boolean isAvailableAsPrepay() {
        return false;
    }

    /**
     * Writes the goods off to the type's account; without an account nothing is written off.
     */
    @Override
    public @Nullable DocumentProcessor<?, ItemSaleEvent, ?, ? extends PartiallyProcessableDocument<?, ?>> getDocumentProcessor() {
        return account != null ? new WriteoffDocumentProcessor(account) : null;
    }

    @Nullable
    public Account getAccount() {
        return account;
    }

    public void setAccount(@Nullable Account account) {
        updating();
        this.account = account;
        update();
    }

    public boolean getReasonRequired() {
        return reasonRequired;
    }

    public void setReasonRequired(boolean reasonRequired) {
        updating();
        this.reasonRequired = reasonRequired;
        update();
    }

    @Nullable
    public String getReason() {
        return reason;
    }

    @Nullable
    public PaymentAuthorizationType getAuthorization() {
        return authorization;
    }

    public void setAuthorization(@Nullable PaymentAuthorizationType authorization) {
        updating();
        this.authorization = authorization;
        update();
    }
}
