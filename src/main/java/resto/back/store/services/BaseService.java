/*
 * Base for service documents: an incoming document that moves no stock, tied to one department and
 * an optional revenue account that applies to all its items. Processing runs doProcess, which
 * hands each item to the createAllTransactions hook. Subclasses build postings there and pass each
 * to createTransaction, which fills in the shared department and cash flow category and saves it.
 * createRecord builds the list-row view from the header fields, and subclasses can supply the row
 * type through getListRecord.
 */
package resto.back.store.services;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CashFlowCategory;
import resto.back.documents.DocumentStatus;
import resto.back.documents.services.BaseServiceListRecord;
import resto.back.store.AbstractIncomingDocument;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.utils.DateUtils;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class BaseService<T extends ServiceItem> extends AbstractIncomingDocument<T> implements DepartmentableEntity {
    /**
     * Property names for the persisted fields below, for use in typed queries and criteria.
     */
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");
    public static final Property<Account> REVENUE_ACCOUNT = new Property<>("revenueAccount");
    public static final Property<String> DOC_NUMBER = new Property<>("docNumber");
    public static final Property<Date> CONTRACT_DATE = new Property<>("contractDate");

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected DepartmentEntity department;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected Account revenueAccount;

    @DefaultNull
    private String docNumber;

    @DefaultNull
    @Nullable
    private Date contractDate;

    @ConstructorWithoutArgs
    protected BaseService() {
    }

    /**
     * Sets the id directly rather than generating it. Department and revenue account may be null
     * here and set later.
     */
    protected BaseService(@NotNull Guid id, @NotNull String documentNumber,
            @NotNull Date dateIncoming, @Nullable User supplier, @Nullable DepartmentEntity department,
            @Nullable Account revenueAccount) {
        super(dateIncoming, supplier, documentNumber);
        setId(id);
        this.department = department;
        this.revenueAccount = revenueAccount;
    }

    @Override
    @NotNull
    public Set<Store> getAllStores() {
        // Service documents touch no store, so this is always a new empty set.
        return new HashSet<Store>();
    }

    @Override
    protected void doProcess() {
        // Every item is posted here; partial processing in subclasses goes through the same
        // createAllTransactions hook.
        for (ServiceItem item : items) {
            createAllTransactions(item);
        }
    }

    /**
     * VAT is handled separately only when the document's department has a VAT accumulator account.
     */
    protected boolean isVatChecked() {
        return department.getVatAccumulator() != null;
    }

    /**
     * Does nothing here; subclasses override it to build and post an item's transactions.
     */
    protected void createAllTransactions(ServiceItem item) {
    }

    @NotNull
    protected Account getAccountForTransaction(ServiceItem item) {
        // A revenue account set on the document overrides each item's own account: with
        // revenueAccount A and an item account B the result is A, and with revenueAccount null it
        // is B.
        return revenueAccount == null ? item.getAccount() : revenueAccount;
    }

    protected void createTransaction(AccountingTransaction transaction) {
        // Zero-sum postings are dropped, not saved, so an item with sum 0 or NDS 0 leaves no empty
        // transaction.
        if (transaction.getSum().compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // Every saved posting gets the same department and the invoices cash flow category, looked
        // up through the service locator on each call.
        transaction.setDepartment(getSingleDepartment());
        transaction.setCashFlowCategory(RestoServiceLocator.get(EntityManager.class).get(CashFlowCategory.class,
                CashFlowCategory.ID_CASH_FLOW_CATEGORY_INVOICES));
        transaction.save();
    }

    @Override
    public BaseServiceListRecord createRecord() {
        // getListRecord lets a subclass choose the row type; the common fields are then copied
        // from the parent record and the service-specific ones set on top.
        BaseServiceListRecord result = getListRecord();

        result.copyFrom(super.createRecord());
        result.setInvoice(invoice);
        result.setRevenueAccount(revenueAccount);
        result.setSupplier(getSupplier());
        result.setInvoiceIncomingNumber(getIncomingDocumentNumber());
        result.setDueDate(getDueDate());
        result.setDocNumber(docNumber);
        result.setDocDate(getContractDate());
        result.setDepartment(department);

        return result;
    }

    /**
     * Hook for createRecord; the default row is a plain BaseServiceListRecord.
     */
    protected BaseServiceListRecord getListRecord() {
        return new BaseServiceListRecord();
    }

    /**
     * Overridden with no checks, so a status change never fails on the supplier here.
     */
    @Override
    protected void validateSupplier(DocumentStatus newStatus) {
    }

    public Account getRevenueAccount() {
        return revenueAccount;
    }

    public void setRevenueAccount(Account account) {
        revenueAccount = account;
    }

    @Nullable
    public Date getContractDate() {
        // Both the getter and setter pass the date through DateUtils.copyDate, and null is allowed
        // either way.
        return DateUtils.copyDate(contractDate);
    }

    public void setContractDate(@Nullable Date contractDate) {
        this.contractDate = DateUtils.copyDate(contractDate);
    }

    public String getDocNumber() {
        return docNumber;
    }

    public void setDocNumber(String docNumber) {
        this.docNumber = docNumber;
    }

    @Override
    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Override
    @NotNull
    public Set<DepartmentEntity> getDepartments() {
        // A one-element set holding the document's single department.
        return Collections.singleton(department);
    }
}
