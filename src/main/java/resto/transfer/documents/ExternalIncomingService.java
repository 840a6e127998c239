/*
 * Holds an incoming service document in export form: header fields and service lines. The header
 * fields are incoming number and date, invoice, supplier identity, the employee the document
 * passes to, and an account name and code. tryCreateDocument checks the runtime type, constructs
 * with a header and calls initializeBy. initializeBy fills the header through the BaseService
 * overload of initializeHeader, then converts each line with ExternalServiceItem.toExternal. The
 * six-argument initializeHeader is public and takes plain values, so the same fields can be filled
 * without a BaseService. Every field also has a getter and a setter.
 */
package resto.transfer.documents;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.documents.AbstractDocument;
import resto.back.store.services.BaseService;
import resto.back.store.services.IncomingService;
import resto.back.store.services.IncomingServiceItem;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass
public class ExternalIncomingService extends ExternalDocument {
    /**
     * Account name and code come from the account passed to initializeHeader or from the revenue
     * account; with neither they keep their null default.
     */
    @DefaultNull
    private String accountName;
    @DefaultNull
    private String accountCode;

    @DefaultNull
    private String incomingNumber;
    @DefaultNull
    private Date incomingDate;
    @DefaultNull
    private String supplierINN;
    @DefaultNull
    private String supplierCode;
    @DefaultNull
    private String supplierName;
    @DefaultNull
    private String supplierLegalAddress;
    /**
     * Staff code and name describe the employee returned by getEmployeePassToAccount.
     */
    @DefaultNull
    private String staffCode;
    @DefaultNull
    private String staffName;

    @DefaultNull
    private String invoice;

    /**
     * Passes no type or header to the superclass; all fields declared here start null.
     */
    protected ExternalIncomingService() {
    }

    public ExternalIncomingService(@NotNull Header header) {
        this(ExternalDocumentType.INCOMING_SERVICE, header);
    }

    /**
     * Lets the document type differ from INCOMING_SERVICE while reusing the same fields and header
     * mapping.
     */
    public ExternalIncomingService(@NotNull ExternalDocumentType type, @NotNull Header header) {
        super(type, header);
    }

    public String getIncomingNumber() {
        return incomingNumber;
    }

    public void setIncomingNumber(String incomingNumber) {
        this.incomingNumber = incomingNumber;
    }

    public Date getIncomingDate() {
        return incomingDate;
    }

    public void setIncomingDate(Date incomingDate) {
        // Passes the value through DateUtils.copyDate, the same treatment initializeHeader gives
        // the incoming date.
        this.incomingDate = DateUtils.copyDate(incomingDate);
    }

    public String getSupplierINN() {
        return supplierINN;
    }

    public void setSupplierINN(String supplierINN) {
        this.supplierINN = supplierINN;
    }

    public String getSupplierCode() {
        return supplierCode;
    }

    public void setSupplierCode(String supplierCode) {
        this.supplierCode = supplierCode;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public String getSupplierLegalAddress() {
        return supplierLegalAddress;
    }

    public void setSupplierLegalAddress(String supplierLegalAddress) {
        this.supplierLegalAddress = supplierLegalAddress;
    }

    public String getStaffCode() {
        return staffCode;
    }

    public void setStaffCode(String accountableCode) {
        this.staffCode = accountableCode;
    }

    public String getStaffName() {
        return staffName;
    }

    public void setStaffName(String accountableName) {
        this.staffName = accountableName;
    }

    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountCode() {
        return accountCode;
    }

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    /**
     * Like the other converters here, lines are appended to items, so this should run once per
     * instance.
     */
    private void initializeBy(@NotNull IncomingService document) {
        initializeHeader(document);

        // A null revenue account leaves name and code as initializeHeader already set them.
        if (document.getRevenueAccount() != null) {
            accountName = document.getRevenueAccount().getName();
            accountCode = document.getRevenueAccount().getCode();
        }

        // Each line conversion receives the whole document along with the item, and lines keep the
        // source order.
        for (IncomingServiceItem documentItem : document.getItems()) {
            items.add(ExternalServiceItem.toExternal(document, documentItem));
        }
    }

    /**
     * Reads the six header values from any BaseService and delegates to the explicit overload, so
     * every BaseService shares one mapping.
     */
    public void initializeHeader(@NotNull BaseService document) {
        this.initializeHeader(
                document.getIncomingDocumentNumber(),
                document.getIncomingDate(),
                document.getInvoice(),
                document.getSupplier(),
                document.getEmployeePassToAccount(),
                document.getRevenueAccount()
        );
    }

    /**
     * Returns null for any other document kind and for a null doc, since instanceof is false for
     * both.
     */
    @Nullable
    public static ExternalIncomingService tryCreateDocument(@NotNull Header header, AbstractDocument<?> doc) {
        if (doc instanceof IncomingService) {
            ExternalIncomingService result = new ExternalIncomingService(header);
            result.initializeBy((IncomingService) doc);
            return result;
        }

        return null;
    }

    /**
     * A null supplier, employee or account leaves that group's fields untouched rather than
     * clearing them. Calling this on a filled object therefore overwrites only the groups present.
     * Example: a null account keeps the previous accountName and accountCode.
     */
    public void initializeHeader(@Nullable String documentIncomingNumber,
                                 @Nullable Date documentIncomingDate,
                                 @Nullable String documentInvoice,
                                 @Nullable User supplier,
                                 @Nullable User employeePassToAccount,
                                 @Nullable Account account) {
        // Unlike the guarded groups below, number, date and invoice are always overwritten, even
        // with null.
        incomingNumber = documentIncomingNumber;
        incomingDate = DateUtils.copyDate(documentIncomingDate);
        invoice = documentInvoice;

        if (supplier != null) {
            supplierINN = supplier.getTaxpayerIdNumber();
            supplierCode = supplier.getCode();
            supplierName = supplier.getName();
            supplierLegalAddress = supplier.getLegalAddress();
        }

        if (employeePassToAccount != null) {
            staffCode = employeePassToAccount.getCode();
            staffName = employeePassToAccount.getName();
        }

        if (account != null) {
            accountName = account.getName();
            accountCode = account.getCode();
        }
    }

    @NotNull
    public static IncomingService toInternal(@NotNull ExternalIncomingService externalInvoice, @NotNull DocumentResolvingStrategy strategy) {
        return null;
    }

}
