/*
 * Incoming service document: a bill for services from a supplier, posted to accounting per item
 * when processed in full or in part. For each item it posts a main transaction from the revenue
 * credit account and supplier to the item's account. If the department tracks VAT it also posts
 * the NDS amount to the VAT accumulator. If an employee pass-to-account is set, it also posts a
 * supplier payment from the money-given-on-account. It also carries flags for automatic creation
 * and editability, plus a session id used by the front-end processing interface.
 */
package resto.back.store.services;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.services.BaseServiceListRecord;
import resto.back.documents.services.IncomingServiceListRecord;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.processing.IncomingServiceHeader;
import resto.front.processing.PartiallyProcessableDocument;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class IncomingService extends BaseService<IncomingServiceItem> implements PartiallyProcessableDocument<IncomingServiceItem, IncomingServiceHeader> {

    /**
     * Credit side of the main posting; it also picks the transaction type. It is null only after
     * the no-arg constructor.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    protected Account revenueCreditAccount;

    @DefaultBool(false)
    private Boolean isAutomatic;

    @DefaultBool(true)
    private Boolean editable;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    protected Guid sessionId;

    @ConstructorWithoutArgs
    protected IncomingService() {
        // Gives the same defaults as the declared column defaults, so loaded and new objects start
        // alike.
        isAutomatic = false;
        editable = true;
        sessionId = null;
        revenueCreditAccount = null;
    }

    public IncomingService(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String documentNumber,
                           @org.jetbrains.annotations.NotNull Date dateIncoming, @Nullable User supplier,
                           @Nullable DepartmentEntity department,
                           @Nullable Account revenueAccount,
                           @org.jetbrains.annotations.NotNull Account revenueCreditAccount) {
        super(id, documentNumber, dateIncoming, supplier, department, revenueAccount);

        this.isAutomatic = false;
        this.editable = true;
        this.sessionId = null;

        this.revenueCreditAccount = revenueCreditAccount;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_SERVICE;
    }

    @Override
    protected void createAllTransactions(ServiceItem item) {
        // Runs the base hook first, then up to three postings. For example, an item with sum 120,
        // NDS 20 and sum without NDS 100 in a department with a VAT accumulator posts 100 on the
        // main transaction and 20 on the VAT one. Any posting whose sum is zero is skipped by
        // createTransaction.
        super.createAllTransactions(item);

        createTransaction(createAccountTransaction(item));
        if (isVatChecked()) {
            createTransaction(createVatAccumulationTransaction(item));
        }
        if (getEmployeePassToAccount() != null) {
            createTransaction(createMoneyGivenOnAccountTransaction(item));
        }
    }

    private BigDecimal countCountTotalWithOrWithoutVat(ServiceItem item) {
        // With VAT tracked separately, the main posting carries only the net sum, because the NDS
        // part goes through createVatAccumulationTransaction; otherwise it carries the full sum.
        return isVatChecked() ? item.getSumWithoutNds() : item.getSum();
    }

    private AccountingTransaction createAccountTransaction(ServiceItem item) {
        // The first part takes the credit account with the supplier, and the second takes the
        // account chosen by getAccountForTransaction. Both carry the item's product and amount.
        return new AccountingTransaction(new TransactionSettings(getDateIncoming(),
                getTransactionTypeByCreditAccount(),
                new AccountingTransactionPart(getRevenueCreditAccount(), getSupplier(), item.getProduct(), item.getAmount()),
                new AccountingTransactionPart(getAccountForTransaction(item), item.getProduct(), item.getAmount()),
                countCountTotalWithOrWithoutVat(item)),
                this, item);
    }

    private AccountingTransaction createVatAccumulationTransaction(ServiceItem item) {
        // Moves the item's NDS between the supplier's account and the department's VAT
        // accumulator. Only reached when isVatChecked is true.
        return new AccountingTransaction(new TransactionSettings(getDateIncoming(), TransactionType.NDS_INCOMING,
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getSuppliersAccount(), getSupplier()),
                new AccountingTransactionPart(department.getVatAccumulator()),
                item.getSumNds()), this, item);
    }

    private AccountingTransaction createMoneyGivenOnAccountTransaction(ServiceItem item) {
        // Uses the item's sum after discount, not its VAT-split sum, between the employee's
        // money-given-on-account and the supplier's account.
        return new AccountingTransaction(new TransactionSettings(getDateIncoming(), TransactionType.INCOMING_SERVICE_PAYMENT_AUTO,
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getMoneyGivenOnAccount(), getEmployeePassToAccount()),
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getSuppliersAccount(), getSupplier()),
                item.getSumAfterDiscount()), this, item);
    }

    private TransactionType getTransactionTypeByCreditAccount() {

        // A credit account equal to the cafe's revenue incoming account makes the main posting a
        // DISCOUNT; any other account gives INCOMING_SERVICE.
        return revenueCreditAccount.equals(CafeSetup.getCafe().getAccounts().getRevenueIncoming())
                ? TransactionType.DISCOUNT : TransactionType.INCOMING_SERVICE;
    }

    @Override
    public BaseServiceListRecord createRecord() {
        // Wraps the base row, built through getListRecord, in the incoming-specific row type and
        // adds the employee, start date and automatic flag.
        IncomingServiceListRecord record = new IncomingServiceListRecord();
        record.copyFrom(super.createRecord());
        record.setEmployeePassToAccount(getEmployeePassToAccount());
        record.setFromDate(getIncomingDate());
        record.setAutomatic(isAutomatic());

        return record;
    }

    @Override
    public IncomingServiceHeader getHeader() {
        return new IncomingServiceHeader(this);
    }

    @Override
    public boolean isBoundToOperationalDay() {
        // These documents are not tied to an operational day.
        return false;
    }

    @org.jetbrains.annotations.NotNull
    public Account getRevenueCreditAccount() {
        return revenueCreditAccount;
    }

    @Nullable
    public Account getRevenueCreditAccountNullable() {
        // Same field as getRevenueCreditAccount, for callers that may see the object before the
        // account is set.
        return revenueCreditAccount;
    }

    public void setRevenueCreditAccount(@org.jetbrains.annotations.NotNull Account revenueCreditAccount) {
        // Like the other change-tracked setters here, the assignment sits between updating() and
        // update().
        updating();
        this.revenueCreditAccount = revenueCreditAccount;
        update();
    }

    @Override
    public boolean isAutomatic() {
        // Boolean.TRUE.equals makes a null stored value read as false.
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
        // A null stored value reads as not editable.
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
        this.sessionId = sessionId;
    }

    @Override
    protected void doProcessPartially(Collection<IncomingServiceItem> itemsToProcess) {
        for (IncomingServiceItem item : itemsToProcess) {
            createAllTransactions(item);
        }
    }
}
