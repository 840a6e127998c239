/*
 * List row of a service document: the supplier, its invoice and incoming number, the contract
 * number and date, the revenue account and the department.
 */
package resto.back.documents.services;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.documents.AccountingDocumentListRecord;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * Adds service-document columns to the accounting list row; every field is nullable and null by
 * default, and each setter stores its argument unchanged, except setDocDate.
 */
@DataClass
public class BaseServiceListRecord extends AccountingDocumentListRecord {

    /**
     * The invoice text and the invoice incoming number are separate strings; neither is trimmed,
     * validated or checked against the other.
     */
    @DefaultNull
    @Nullable
    private String invoice;
    @DefaultNull
    @Nullable
    private Account revenueAccount;
    /**
     * The supplier is held as a User, the same type InvoicesLoader uses for supplier keys.
     */
    @DefaultNull
    @Nullable
    private User supplier;
    @DefaultNull
    @Nullable
    private String invoiceIncomingNumber;
    /**
     * The number and date below are set separately, so either may be present without the other.
     */
    @DefaultNull
    @Nullable
    private String docNumber;
    @DefaultNull
    @Nullable
    private Date docDate;
    @DefaultNull
    @Nullable
    private DepartmentEntity department;

    @Nullable
    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(@Nullable String invoice) {
        this.invoice = invoice;
    }

    @Nullable
    public Account getRevenueAccount() {
        return revenueAccount;
    }

    public void setRevenueAccount(@Nullable Account revenueAccount) {
        this.revenueAccount = revenueAccount;
    }

    @Nullable
    public User getSupplier() {
        return supplier;
    }

    public void setSupplier(@Nullable User supplier) {
        this.supplier = supplier;
    }

    @Nullable
    public String getInvoiceIncomingNumber() {
        return invoiceIncomingNumber;
    }

    public void setInvoiceIncomingNumber(@Nullable String invoiceIncomingNumber) {
        this.invoiceIncomingNumber = invoiceIncomingNumber;
    }

    @Nullable
    public String getDocNumber() {
        return docNumber;
    }

    public void setDocNumber(@Nullable String docNumber) {
        this.docNumber = docNumber;
    }

    @Nullable
    public Date getDocDate() {
        return docDate;
    }

    public void setDocDate(@Nullable Date docDate) {
        // Unlike the other setters, the date goes through DateUtils.copyDate before it is stored,
        // while getDocDate returns the stored field with no such step.
        this.docDate = DateUtils.copyDate(docDate);
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@Nullable DepartmentEntity department) {
        // Stored with no check against the supplier or the account, and null when the row has no
        // department.
        this.department = department;
    }
}
