/*
 * Outgoing service document: an act of services rendered to a counteragent, posted to accounting
 * per item when processed in full or in part. For each item it posts the revenue from the item's
 * account to the revenue debit account of the counteragent; the debit account picks the
 * transaction type (revenue incoming gives DISCOUNT, client deposits CREDIT, any other
 * OUTGOING_SERVICE). If the department tracks VAT the main posting carries the net sum and the VAT
 * goes from the department's VAT accumulator to the same debit account. Automatic documents are
 * built by the front processing from sale events of a session and an order.
 */
package resto.back.store.services;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.store.DocumentHelper;
import resto.back.store.WithRevenueDebitAccount;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.processing.OutgoingServiceHeader;
import resto.front.processing.PartiallyProcessableDocument;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class OutgoingService extends BaseService<OutgoingServiceItem>
        implements PartiallyProcessableDocument<OutgoingServiceItem, OutgoingServiceHeader>, WithRevenueDebitAccount {

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Account revenueDebitAccount;

    /**
     * Boxed, so a stored null is possible; isAutomatic() reads null as false.
     */
    @DefaultBool(false)
    private Boolean isAutomatic;

    /**
     * isEditable() reads a null value as false, although new documents start with true.
     */
    @DefaultBool(true)
    private Boolean editable;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid sessionId;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid orderId;

    /**
     * Both flags are set explicitly, so a new document starts as not automatic and editable
     * without relying on column defaults.
     */
    @ConstructorWithoutArgs
    public OutgoingService() {
        isAutomatic = false;
        editable = true;
    }

    public OutgoingService(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String documentNumber,
                           @org.jetbrains.annotations.NotNull Date dateIncoming, @Nullable User supplier,
                           @Nullable DepartmentEntity department, @Nullable Account revenueAccount,
                           @Nullable Account revenueDebitAccount) {
        super(id, documentNumber, dateIncoming, supplier, department, revenueAccount);
        this.isAutomatic = false;
        this.editable = true;
        // May be null; getRevenueDebitAccount then falls back to the counteragent's default
        // account.
        this.revenueDebitAccount = revenueDebitAccount;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.OUTGOING_SERVICE;
    }

    @Override
    protected void createAllTransactions(ServiceItem item) {
        // The base class posts its own transactions for the item first; the postings below are
        // added to them.
        super.createAllTransactions(item);

        // Example: with VAT tracked and an item whose sumWithoutNds is 100 and sumNds is 20, this
        // posting carries 100 and the NDS_SALES posting below carries 20. Without VAT, this
        // posting carries getSum().
        createTransaction(new AccountingTransaction(new TransactionSettings(getDateIncoming(),
                getTransactionTypeByDebitAccount(),
                new AccountingTransactionPart(getAccountForTransaction(item), item.getProduct(), item.getAmount()),
                new AccountingTransactionPart(getRevenueDebitAccount(), getSupplier(), item.getProduct(), item.getAmount()),
                isVatChecked() ? item.getSumWithoutNds() : item.getSum()),
                this, item));
        // department is dereferenced here, so a VAT-checked document needs a department, even
        // though the constructor accepts null.
        if (isVatChecked()) {
            createTransaction(new AccountingTransaction(new TransactionSettings(getDateIncoming(), TransactionType.NDS_SALES,
                    new AccountingTransactionPart(department.getVatAccumulator()),
                    new AccountingTransactionPart(getRevenueDebitAccount(), getSupplier()),
                    item.getSumNds()), this, item));
        }
    }

    /**
     * Decided from the resolved debit account on each call, including the counteragent's default
     * when none is stored. Changing the supplier can therefore change the type. Revenue incoming
     * is checked before client deposits.
     */
    private TransactionType getTransactionTypeByDebitAccount() {
        Account debitAccount = getRevenueDebitAccount();
        if (debitAccount.equals(CafeSetup.getCafe().getAccounts().getRevenueIncoming()))
            return TransactionType.DISCOUNT;
        if (debitAccount.equals(CafeSetup.getCafe().getAccounts().getClientDeposits()))
            return TransactionType.CREDIT;
        return TransactionType.OUTGOING_SERVICE;
    }

    @Override
    public OutgoingServiceHeader getHeader() {
        // A new header is built on each call from the document's current state.
        return new OutgoingServiceHeader(this);
    }

    @Override
    public boolean isBoundToOperationalDay() {
        return false;
    }

    /** The stored account, or, when none is stored, the default one for the counteragent. */
    @Override
    @org.jetbrains.annotations.NotNull
    public Account getRevenueDebitAccount() {
        // The fallback is computed on each call and never stored, so it follows later changes of
        // the supplier.
        return revenueDebitAccount != null ? revenueDebitAccount
                : DocumentHelper.getRevenueDebitAccountFor(getType(), getSupplier());
    }

    @Override
    public void setRevenueDebitAccount(@Nullable Account revenueDebitAccount) {
        // The assignment is bracketed by updating() and update(), as in the other persistent
        // setters here; setSessionId alone assigns without them.
        updating();
        this.revenueDebitAccount = revenueDebitAccount;
        update();
    }

    @Override
    public boolean isAutomatic() {
        return Boolean.TRUE.equals(isAutomatic);
    }

    @Override
    public void setAutomatic(boolean automatic) {
        updating();
        this.isAutomatic = automatic;
        update();
    }

    @Override
    public boolean isEditable() {
        return Boolean.TRUE.equals(editable);
    }

    @Override
    public void setEditable(boolean editable) {
        updating();
        this.editable = editable;
        update();
    }

    @Override
    @Nullable
    public Guid getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(Guid sessionId) {
        // Unlike the other setters, this one does not call updating() or update().
        this.sessionId = sessionId;
    }

    @Nullable
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@Nullable Guid orderId) {
        updating();
        this.orderId = orderId;
        update();
    }

    /**
     * Posts every item in the collection through createAllTransactions, so the base-class postings
     * are included; items outside the collection stay unposted.
     */
    @Override
    protected void doProcessPartially(Collection<OutgoingServiceItem> itemsToProcess) {
        for (OutgoingServiceItem item : itemsToProcess) {
            createAllTransactions(item);
        }
    }
}
