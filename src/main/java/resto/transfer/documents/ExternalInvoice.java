/*
 * Converts incoming invoices between the internal IncomingInvoice document and a flat external
 * form used for transfer, and loads that form from an import row. tryCreateDocument copies the
 * header and converts every item, going through initializeBy and both initializeHeader overloads.
 * toInternal works the other way: it resolves supplier, default store and staff through a
 * DocumentResolvingStrategy, then either reuses a matching invoice with its items cleared or
 * creates a new one. fill reads a Properties row, derives the deleted and processed flags from the
 * operation code, and parses the header fields.
 */
package resto.transfer.documents;

import com.google.common.base.Objects;

import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Store;
import resto.chain.corporation.JurPerson;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.front.User;
import resto.transfer.MappingConst;
import resto.transfer.documents.csv.ImportHelper;
import resto.transfer.documents.csv.IncomingInvoiceField;
import resto.transfer.settings.DocumentResolvingConfig;
import resto.utils.DateUtils;

/**
 * Most fields may be null. defaultStoreCode and defaultStoreName have no setters and are set only
 * by initializeHeader, so an invoice loaded by fill keeps whatever they already held.
 */
@DataClass
public class ExternalInvoice extends ExternalDocument {

    /**
     * Номер накладной
     */
    @DefaultNull
    private String incomingNumber;
    /**
     * Дата накладной поставщика
     */
    @DefaultNull
    private Date incomingDate;
    /**
     * Юрлицо
     */
    @DefaultNull
    private String jurPersonName;
    /**
     * ИНН Поставщика
     */
    @DefaultNull
    private String supplierINN;
    /**
     * Код внешней системы поставщика
     */
    @DefaultNull
    private String supplierCode;
    /**
     * Имя поставщика
     */
    @DefaultNull
    private String supplierName;
    /**
     * Адрес поставщика
     */
    @DefaultNull
    private String supplierLegalAddress;
    /**
     * Код пользователя
     */
    @DefaultNull
    private String staffCode;
    /**
     * Имя пользователя
     */
    @DefaultNull
    private String staffName;
    /**
     * Счет-фактура
     */
    @DefaultNull
    private String invoice;

    /**
     * Код склада по умолчанию
     */
    private String defaultStoreCode;
    /**
     * Имя склада по умолчанию
     */
    private String defaultStoreName;

    /**
     * Код склада поставщика
     */
    @DefaultNull
    private String supplierStoreCode;
    /**
     * Имя склада поставщика
     */
    @DefaultNull
    private String supplierStoreName;

    /**
     * Номер транспортной накладной
     */
    @DefaultNull
    private String transportInvoiceNumber;

    /**
     * Срок оплаты
     */
    @DefaultNull
    @Nullable
    private Date dueDate;

    /**
     * Дата плановой оплаты
     */
    @DefaultNull
    @Nullable
    private Date paymentDate;

    /**
     * Доставка вовремя
     */
    @DefaultNull
    @Nullable
    private Boolean deliveryOnTime;

    /**
     * Соответствует заказу
     */
    @DefaultNull
    @Nullable
    private Boolean matchesToTheOrder;

    @ConstructorWithoutArgs(publicInSharp = true)
    public ExternalInvoice() {
        // Both constructors fix the document type to INCOMING_INVOICE, so the base class always
        // reports this type no matter how the object was built.
        super(ExternalDocumentType.INCOMING_INVOICE);
    }

    public ExternalInvoice(@NotNull Header header) {
        super(ExternalDocumentType.INCOMING_INVOICE, header);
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
        this.incomingDate = DateUtils.copyDate(incomingDate);
    }

    public String getJurPersonName() {
        return jurPersonName;
    }

    public void setJurPersonName(String jurPersonName) {
        this.jurPersonName = jurPersonName;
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

    public void setStaffCode(String staffCode) {
        this.staffCode = staffCode;
    }

    public String getStaffName() {
        return staffName;
    }

    public void setStaffName(String staffName) {
        this.staffName = staffName;
    }

    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getDefaultStoreCode() {
        return defaultStoreCode;
    }

    public String getDefaultStoreName() {
        return defaultStoreName;
    }

    public String getTransportInvoiceNumber() {
        return transportInvoiceNumber;
    }

    public void setTransportInvoiceNumber(String transportInvoiceNumber) {
        this.transportInvoiceNumber = transportInvoiceNumber;
    }

    @Nullable
    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(@Nullable Date dueDate) {
        this.dueDate = DateUtils.copyDate(dueDate);
    }

    @Nullable
    public Date getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentDate(@Nullable Date paymentDate) {
        this.paymentDate = DateUtils.copyDate(paymentDate);
    }

    @Nullable
    public Boolean isDeliveryOnTime() {
        return deliveryOnTime;
    }

    public void setDeliveryOnTime(@Nullable Boolean deliveryOnTime) {
        this.deliveryOnTime = deliveryOnTime;
    }

    @Nullable
    public Boolean isMatchesToTheOrder() {
        return matchesToTheOrder;
    }

    public void setMatchesToTheOrder(@Nullable Boolean matchesToTheOrder) {
        this.matchesToTheOrder = matchesToTheOrder;
    }

    /**
     * Called only on a freshly constructed object from tryCreateDocument. The header is filled
     * first, then each internal item is converted and appended to the inherited items list in the
     * document's own order.
     */
    private void initializeBy(@NotNull IncomingInvoice document) {
        initializeHeader(document);
        for (IncomingInvoiceItem documentItem : document.getItems()) {
            items.add(ExternalInvoiceItem.toExternal(documentItem));
        }
    }

    /**
     * The shared header fields go through the overload below. The remaining values are assigned
     * directly, so dueDate and paymentDate skip the DateUtils.copyDate call that their setters
     * make. paymentDate is taken from the manual payment date.
     */
    public void initializeHeader(@NotNull IncomingInvoice document) {
        initializeHeader(
                document.getIncomingDocumentNumber(),
                document.getIncomingDate(),
                document.getInvoice(),
                document.getSupplier(),
                document.getEmployeePassToAccount(),
                document.getDefaultStore()
        );

        this.transportInvoiceNumber = document.getTransportInvoiceNumber();
        this.dueDate = document.getDueDate();
        this.paymentDate = document.getManualPaymentDate();

        this.deliveryOnTime = document.isDeliveryOnTime();
        this.matchesToTheOrder = document.isMatchesToTheOrder();
    }

    @Nullable
    public static ExternalInvoice tryCreateDocument(@NotNull Header header, AbstractDocument<?> doc) {
        // instanceof is false for null and for any other document type, so both cases return null
        // and the caller must check the result.
        if (doc instanceof IncomingInvoice) {
            ExternalInvoice result = new ExternalInvoice(header);
            result.initializeBy((IncomingInvoice) doc);

            return result;
        }

        return null;
    }

    /**
     * A null argument leaves its fields unchanged rather than clearing them. Values from an
     * earlier call or from fill therefore survive when, for example, no supplier is given.
     */
    public void initializeHeader(@Nullable String documentIncomingNumber, @Nullable Date documentIncomingDate, @Nullable String documentInvoice, @Nullable User supplier,
                                 @Nullable User employeePassToAccount, @Nullable Store defaultStore) {
        this.incomingNumber = documentIncomingNumber;
        this.incomingDate = DateUtils.copyDate(documentIncomingDate);
        this.invoice = documentInvoice;

        if (supplier != null) {
            this.supplierINN = supplier.getTaxpayerIdNumber();
            this.supplierCode = supplier.getCode();
            this.supplierName = supplier.getName();
            this.supplierLegalAddress = supplier.getLegalAddress();
            // The supplier store code and name are set only when the supplier represents a store
            // and findStoreByRepresentativeSupplier finds that store. Otherwise they keep their
            // previous values.
            if (supplier.isRepresentsStore()) {
                Store store = findStoreByRepresentativeSupplier(supplier);
                if (store != null) {
                    this.supplierStoreCode = store.getCode();
                    this.supplierStoreName = store.getName();

                    // Without a supplier INN, fall back to the INN of the store's legal entity
                    if (!StringUtils.hasText(this.supplierINN)) {
                        // The INN is looked up through the store's department ancestry. It is used
                        // only when the supplier's own INN is blank, so a supplier INN that has
                        // text always takes priority.
                        JurPerson jurPerson = store.getDepartment().getParentOfType(JurPerson.class);
                        if (jurPerson != null)
                            this.supplierINN = jurPerson.getInn();
                    }
                }
            }
        }

        if (employeePassToAccount != null) {
            this.staffCode = employeePassToAccount.getCode();
            this.staffName = employeePassToAccount.getName();
        }

        if (defaultStore != null) {
            this.defaultStoreCode = defaultStore.getCode();
            this.defaultStoreName = defaultStore.getName();
            // jurPersonName comes only from the default store's department. With no default store
            // it stays unchanged.
            this.jurPersonName = defaultStore.getDepartment().getJurPerson().getName();
        }
    }

    @NotNull
    public static IncomingInvoice toInternal(
            @NotNull ExternalInvoice externalInvoice,
            @NotNull DocumentResolvingStrategy strategy,
            DocumentResolvingConfig config) {
        // The supplier is resolved from both the code and the INN. The result is passed on
        // unchecked, so it may be null if the strategy finds no match.
        User supplier = strategy.resolveSupplier(externalInvoice.getSupplierCode(), externalInvoice.getSupplierINN());
        // The items are passed along with the store code and name, so the strategy can use the
        // item lines when it resolves the default store.
        Store defaultStore = strategy.getDefaultStore(
                externalInvoice.defaultStoreCode, externalInvoice.defaultStoreName, externalInvoice.items
        );

        // If a matching invoice already exists, its items are cleared so that re-importing the
        // same document replaces its lines instead of adding duplicates. Otherwise a new invoice
        // is built from the external date, supplier and number.
        IncomingInvoice invoice = DocumentResolvingStrategy.findInvoice(IncomingInvoice.class, externalInvoice, supplier, defaultStore, config);
        if (invoice == null) {
            invoice = new IncomingInvoice(externalInvoice.getDate(), supplier, externalInvoice.getNumber());
        } else {
            invoice.clearItems();
        }

        // Date and supplier are set again on both paths, so a reused invoice always takes the
        // incoming values.
        invoice.setDateIncoming(externalInvoice.getDate());
        invoice.setSupplier(supplier);

        // The comment is overwritten only when it has text. A blank external comment keeps a
        // reused invoice's existing comment.
        if (StringUtils.hasText(externalInvoice.comment)) {
            invoice.setComment(externalInvoice.comment);
        }

        invoice.setDefaultStore(defaultStore);

        // The deleted flag outranks the processed flag. deleted=true with processed=true gives
        // DELETED, deleted=false with processed=true gives PROCESSED, and both false gives NEW.
        invoice.setStatus(
                externalInvoice.isDeleted()
                        ? DocumentStatus.DELETED
                        : (
                        externalInvoice.isProccessed()
                                ? DocumentStatus.PROCESSED
                                : DocumentStatus.NEW
                )
        );

        // These header values are copied without any null check. A null external value therefore
        // clears the field on a reused invoice, unlike the comment above.
        invoice.setIncomingDocumentNumber(externalInvoice.incomingNumber);
        invoice.setIncomingDate(externalInvoice.incomingDate);
        invoice.setInvoice(externalInvoice.invoice);
        invoice.setDueDate(externalInvoice.dueDate);
        invoice.setManualPaymentDate(externalInvoice.paymentDate);

        // Staff is resolved by code alone. When no user is found, a reused invoice keeps its
        // current employee.
        User staff = strategy.resolveUser(externalInvoice.staffCode, null, null);
        if (staff != null) {
            invoice.setEmployeePassToAccount(staff);
        }

        invoice.setConception(MappingConst.findConceptionByCode(externalInvoice.getConceptionCode()));
        invoice.setTransportInvoiceNumber(externalInvoice.transportInvoiceNumber);

        // Only ExternalInvoiceItem entries are converted; any other item type in the list is
        // skipped. Each item gets the target invoice and the strategy so it can resolve its own
        // references.
        for (ExternalDocumentItem item : externalInvoice.items) {
            if (item instanceof ExternalInvoiceItem) {
                ExternalInvoiceItem invoiceItem = (ExternalInvoiceItem) item;
                invoice.addItem(invoiceItem.toInternal(invoice, strategy));
            }
        }

        return invoice;
    }

    @Override
    public void fill(Properties row) {
        // The base class fills its fields from the row first, and the invoice-specific columns are
        // read afterwards.
        super.fill(row);

        String operation = ImportHelper.safeTrim(row.getProperty(IncomingInvoiceField.OPERATION.getName(), ""));

        // The defaults mean a row with no operation code and no PROCESSED value is imported as
        // processed and not deleted.
        boolean deleted = false;
        boolean processed = true;

        // Operation code: 1 - deleted, 2 - not processed, 3 - processed
        if (StringUtils.hasText(operation)) {
            // A non-blank code other than 1, 2 or 3, for example "7", keeps the defaults
            // (processed, not deleted). In that case the PROCESSED column is never read.
            if (Objects.equal("1", operation)) {
                deleted = true;
                processed = false;
            } else if (Objects.equal("2", operation)) {
                deleted = false;
                processed = false;
            } else if (Objects.equal("3", operation)) {
                deleted = false;
                processed = true;
            }
        } else {
            // Only the text "false", in any letter case, clears processed. Any other value, or a
            // missing column, leaves the row processed.
            if ("False".equalsIgnoreCase(row.getProperty(IncomingInvoiceField.PROCESSED.getName()))) {
                processed = false;
            }
        }

        // These three dates go through ImportHelper.parseDate, while the incoming date below is
        // parsed with DateUtils.DATE_FORMAT. The two paths may accept different text.
        this.setDate(ImportHelper.parseDate(row.getProperty(IncomingInvoiceField.DATE.getName(), "")));
        this.setDueDate(ImportHelper.parseDate(row.getProperty(IncomingInvoiceField.DUE_DATE.getName(), "")));
        this.setPaymentDate(ImportHelper.parseDate(row.getProperty(IncomingInvoiceField.PAYMENT_DATE.getName(), "")));
        this.setDeleted(deleted);
        this.setProccessed(processed);

        try {
            // A blank incoming date leaves the previous incomingDate in place. If the text is
            // present but cannot be parsed, the ParseException ends the method: the status and
            // dates above are already set, but the fields after this one are not.
            String incomingDateStr = ImportHelper.safeTrim(row.getProperty(IncomingInvoiceField.INCOMING_DATE.getName(), ""));
            if (StringUtils.hasText(incomingDateStr)) {
                this.setIncomingDate(DateUtils.DATE_FORMAT.parse(incomingDateStr));
            }

            this.setInvoice(ImportHelper.safeTrim(row.getProperty(IncomingInvoiceField.INVOICE.getName(), "")));
            this.setIncomingNumber(ImportHelper.safeTrim(row.getProperty(IncomingInvoiceField.INCOMING_NUMBER.getName(), "")));
            // The supplier code and, further down, the transport invoice number are read with no
            // default. A missing column therefore passes null from getProperty to safeTrim, while
            // the other fields receive an empty string.
            this.setSupplierCode(ImportHelper.safeTrim(row.getProperty(IncomingInvoiceField.SUPPLIER_CODE.getName())));
            this.setSupplierINN(ImportHelper.safeTrim(row.getProperty(IncomingInvoiceField.SUPPLIER_INN.getName(), "")));
            this.setStaffCode(ImportHelper.safeTrim(row.getProperty(IncomingInvoiceField.STAFF_CODE.getName(), "")));
            this.setTransportInvoiceNumber(ImportHelper.safeTrim(row.getProperty(IncomingInvoiceField.TRANSPORT_INVOICE_NUMBER.getName())));
        } catch (ParseException e) {
            // The checked ParseException is wrapped in a RuntimeException so that fill can keep
            // the overridden signature, which declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
