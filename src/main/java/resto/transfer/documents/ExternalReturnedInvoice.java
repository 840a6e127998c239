/*
 * Converts a returned invoice in both directions between the internal ReturnedInvoice and a
 * transfer form that carries codes and names in place of entity references. On export,
 * tryCreateDocument accepts only a ReturnedInvoice and calls initializeBy, which copies the
 * accounts, the supplier's details, the linked incoming invoice's number and date, and each item
 * with its cost. On import, fill reads the header from a Properties row, and toInternal later
 * resolves those codes through a DocumentResolvingStrategy. It either reuses a matching draft or
 * builds a new document, then rebuilds its items from ExternalReturnedInvoiceItem rows.
 */
package resto.transfer.documents;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.store.IncomingInvoice;
import resto.back.store.Product;
import resto.back.store.ProductSizeConstants;
import resto.back.store.ProductSizeStoreKey;
import resto.back.store.ReturnedInvoice;
import resto.back.store.ReturnedInvoiceItem;
import resto.back.store.Store;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.User;
import resto.transfer.documents.csv.ImportHelper;
import resto.transfer.documents.csv.ReturnedInvoiceField;
import resto.transfer.settings.DocumentResolvingConfig;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Заготовка документа Возвратная накладная.
 */
@DataClass
public class ExternalReturnedInvoice extends ExternalDocument {

    /**
     * Logs only one case: a linked incoming invoice id that does not load as an IncomingInvoice.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Set only on export, from the document's revenue account; fill never sets it and toInternal
     * never reads it.
     */
    @DefaultNull
    ExternalAccount revenueAccount;

    /**
     * Maps to the document's accountTo in both directions, so it is the account written to the
     * internal document on import.
     */
    @DefaultNull
    ExternalAccount writeoffAccount;

    /**
     * The customer fields are copied from the document's supplier on export; on import only
     * customerCode is filled and read, to resolve the supplier.
     */
    @DefaultNull
    private String customerINN;

    @DefaultNull
    private String customerCode;

    @DefaultNull
    private String customerName;

    @DefaultNull
    private String customerLegalAddress;

    /**
     * Copied from the document on export only; import neither fills nor reads it.
     */
    @DefaultNull
    private String invoice;

    /**
     * Номер входящей накладной
     */
    @DefaultNull
    private String incomingInvoiceNumber;

    /**
     * Дата входящей накладной
     */
    @DefaultNull
    private Date incomingInvoiceDate;

    public ExternalReturnedInvoice() {
        super(ExternalDocumentType.RETURNED_INVOICE);
    }

    public ExternalReturnedInvoice(@NotNull Header header) {
        super(ExternalDocumentType.RETURNED_INVOICE, header);
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public String getCustomerLegalAddress() {
        return customerLegalAddress;
    }

    public ExternalAccount getRevenueAccount() {
        return revenueAccount;
    }

    public ExternalAccount getWriteoffAccount() {
        return writeoffAccount;
    }

    /**
     * Expects a freshly constructed instance, because items are appended rather than replaced. A
     * null supplier leaves all four customer fields null.
     */
    private void initializeBy(@NotNull ReturnedInvoice document) {
        this.revenueAccount = ExternalAccount.toExternal(document.getRevenueAccount());
        this.writeoffAccount = ExternalAccount.toExternal(document.getAccountTo());
        User supplier = document.getSupplier();
        if (supplier != null) {
            customerINN = supplier.getTaxpayerIdNumber();
            customerCode = supplier.getCode();
            customerName = supplier.getName();
            customerLegalAddress = supplier.getLegalAddress();
        }
        invoice = document.getInvoice();
        // If the linked id does not load as an IncomingInvoice, the error is logged and the number
        // and date stay null; the export still completes.
        if (document.getIncomingInvoiceId() != null) {
            AbstractDocument<?> abstractDocument = DocumentService.getDocument(DocumentType.INCOMING_INVOICE, document.getIncomingInvoiceId());
            if (abstractDocument != null && abstractDocument instanceof IncomingInvoice) {
                IncomingInvoice incomingInvoice = (IncomingInvoice) abstractDocument;
                incomingInvoiceNumber = incomingInvoice.getDocumentNumber();
                incomingInvoiceDate = incomingInvoice.getDateIncoming();
            } else {
                LOG.error.format("IncomingInvoice is null or another type: %s", document.getIncomingInvoiceId());
            }
        }

        // Costs are keyed by item id. A stored cost that is present and nonzero is used as the
        // full cost. A missing or zero cost falls back to an evaluated cost for the item's store
        // and product at the default size and amount factor, as of the document's incoming date.
        Map<Guid, BigDecimal> docCosts = DocumentService.getDocumentItemsCosts(document.getId());
        for (ReturnedInvoiceItem documentItem : document.getItems()) {
            ExternalReturnedInvoiceItem e = ExternalReturnedInvoiceItem.toExternal(documentItem);
            BigDecimal fullCost = docCosts.get(documentItem.getId());
            if (!DecimalUtils.isNullOrZero(fullCost)) {
                e.setFullCostPrices(fullCost);
            } else {
                ProductSizeStoreKey key = ProductSizeStoreKey.of(
                        documentItem.getStore(), documentItem.getProduct(),
                        ProductSizeConstants.DEFAULT_PRODUCT_SIZE, ProductSizeConstants.DEFAULT_AMOUNT_FACTOR);
                e.setCostPrices(ExternalStoreDocumentItem.getEvaluatedCost(key, document.getDateIncoming()));
            }
            // Items are added in the document's own order, one per ReturnedInvoiceItem.
            this.items.add(e);
        }
    }

    /**
     * Returns null for any other document type, and also for a null doc, since instanceof is false
     * on null.
     */
    @Nullable
    public static ExternalReturnedInvoice tryCreateDocument(@NotNull Header header,
                                                            AbstractDocument<?> doc) {
        if (doc instanceof ReturnedInvoice) {
            ExternalReturnedInvoice res = new ExternalReturnedInvoice(header);
            res.initializeBy((ReturnedInvoice) doc);
            return res;
        }
        return null;
    }

    public String getIncomingInvoiceNumber() {
        return incomingInvoiceNumber;
    }

    public Date getIncomingInvoiceDate() {
        return incomingInvoiceDate;
    }

    /**
     * Runs super.fill before setting anything, so the fields set here win over whatever the base
     * class read from the same row.
     */
    @Override
    public void fill(Properties row) {
        super.fill(row);

        Date date = ImportHelper.parseDate(row.getProperty(ReturnedInvoiceField.DATE.getName()));
        setDate(date);
        // Imported rows are never deleted, so toInternal can only give them PROCESSED or NEW
        // status.
        setDeleted(false);
        // Only a case-insensitive "True" marks the row processed; a missing column or any other
        // text gives false.
        setProccessed("True".equalsIgnoreCase(row.getProperty(ReturnedInvoiceField.PROCESSED.getName())));
        setNumber(ImportHelper.safeTrim(row.getProperty(ReturnedInvoiceField.NUMBER.getName())));
        setComment(ImportHelper.safeTrim(row.getProperty(ReturnedInvoiceField.COMMENT.getName())));

        customerCode = ImportHelper.safeTrim(row.getProperty(ReturnedInvoiceField.SUPPLIER_CODE.getName()));

        // A new account holding only a code replaces any previous one on every fill; toInternal
        // resolves it to a real account by that code.
        writeoffAccount = new ExternalAccount();
        writeoffAccount.setCode(ImportHelper.safeTrim(row.getProperty(ReturnedInvoiceField.WRITEOFF_ACCOUNT_CODE.getName())));

        conceptionCode = ImportHelper.safeTrim(row.getProperty(ReturnedInvoiceField.CONCEPTION_CODE.getName()));

        incomingInvoiceDate = ImportHelper.parseDate(row.getProperty(ReturnedInvoiceField.INCOMING_INVOICE_DATE.getName()));
        incomingInvoiceNumber = ImportHelper.safeTrim(row.getProperty(ReturnedInvoiceField.INCOMING_INVOICE_NUMBER.getName()));
    }

    /**
     * The order matters. The supplier must be resolved before the draft lookup, because
     * findInvoice matches on it. The document must exist before the link, status, conception and
     * items are applied to it.
     */
    public static ReturnedInvoice toInternal(@NotNull ExternalReturnedInvoice externalDocument,
                                             @NotNull DocumentResolvingStrategy strategy,
                                             DocumentResolvingConfig config) {
        Date dateIncoming = externalDocument.getDate();
        String comment = externalDocument.getComment();

        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        String supplierCode = externalDocument.getCustomerCode();
        User supplier = strategy.resolveSupplier(supplierCode, null);
        String number = externalDocument.getNumber();

        // The cafe's other-income account is handed to the strategy as the alternative when
        // resolving the write-off account.
        Account writeoffAccount = strategy.resolveAccount(
                externalDocument.getWriteoffAccount(), CafeSetup.getCafe().getAccounts().getOtherIncome());

        /* Поищем среди существующих заготовок */
        ReturnedInvoice document = DocumentResolvingStrategy.findInvoice(ReturnedInvoice.class, externalDocument, supplier, null, config);

        // A found draft has its items cleared, so imported items replace rather than merge. Only
        // date, supplier, number and account are overwritten here; status and comment are set
        // below for both branches.
        if (document != null) {
            /* Для существующего документа уберем все позиции. */
            document.clearItems();
            /* Ограничимся проставлением даты, поставщика, номера и счёта. */
            document.setDateIncoming(dateIncoming);
            document.setSupplier(supplier);
            document.setDocumentNumber(number);
            document.setAccountTo(writeoffAccount);
        } else {
            /* Не нашли. Создадим новый */
            document = new ReturnedInvoice(dateIncoming, supplier, number, writeoffAccount, null, null, false);
        }
        // The linked incoming invoice is looked up through a temporary ExternalInvoice whose
        // header carries only the incoming number and date, with no supplier. If nothing is found,
        // the link is left as it was, so a reused draft keeps its old link.
        if (externalDocument.getIncomingInvoiceNumber() != null) {
            ExternalDocument.Header header = new ExternalDocument.Header(
                    externalDocument.getIncomingInvoiceDate(), externalDocument.getIncomingInvoiceNumber(), false, false, null, null);
            ExternalInvoice externalLinkedInvoice = new ExternalInvoice(header);
            IncomingInvoice invoice = DocumentResolvingStrategy.findInvoice(IncomingInvoice.class, externalLinkedInvoice, null, null, config);
            if (invoice != null) {
                document.setIncomingInvoiceId(invoice.getId());
            }
        }
        // Deleted takes precedence over processed. For example, deleted=false and processed=true
        // gives PROCESSED, while both false gives NEW.
        document.setStatus(externalDocument.isDeleted() ? DocumentStatus.DELETED : externalDocument.isProccessed() ? DocumentStatus.PROCESSED : DocumentStatus.NEW);
        document.setComment(comment);

        String conceptionCode = externalDocument.getConceptionCode();
        if (conceptionCode != null) {
            Conception conception = findConception(em, conceptionCode);
            // An unknown conception code aborts the conversion with a RestoException; a null code
            // leaves the conception untouched.
            if (conception == null) {
                throw RestoException.format("Conception with code '%s' is not found",
                        conceptionCode);
            }

            document.setConception(conception);
        }

        /* С позициями интересней - заполним их одну за другой. */
        for (ExternalDocumentItem item : externalDocument.getItems()) {
            // Every item must be an ExternalReturnedInvoiceItem; any other type throws
            // ClassCastException here.
            ExternalReturnedInvoiceItem invoiceItem = (ExternalReturnedInvoiceItem) item;
            Product product = strategy.resolveProduct(invoiceItem);
            Store store = strategy.resolveStore(invoiceItem.getStoreCode(), null);
            BigDecimal sumWithNds = invoiceItem.getSumWithNds();
            ReturnedInvoiceItem returnedInvoiceItem = document.addItem(product, store, invoiceItem.getAmount(), sumWithNds);
            // The NDS percent is set before the price without NDS is recomputed, so the recompute
            // uses the imported percent together with the NDS-inclusive sum passed to addItem.
            returnedInvoiceItem.setNdsPercent(invoiceItem.getNdsPercent());
            returnedInvoiceItem.recomputeAndUpdatePriceWithoutNds();
            // The producer is resolved from the item's producer name, INN, KPP and alcohol
            // category, with the document number and product passed as well.
            returnedInvoiceItem.setProducer(ProductProducerHelper.resolveProducerOfProduct(
                    number, product,
                    invoiceItem.getProducerJurPersonName(),
                    invoiceItem.getProducerJurPersonInn(),
                    invoiceItem.getProducerJurPersonKpp(),
                    invoiceItem.getAlcoCategoryCode()
            ));
        }
        return document;
    }

    /**
     * Scans all non-deleted conceptions and returns the first whose code equals conceptionCode
     * exactly, case-sensitively; returns null when none matches.
     */
    private static Conception findConception(EntityManager em, String conceptionCode) {
        List<Conception> conceptions = em.getAllNotDeletedCopy(Conception.class);
        for (Conception conception : conceptions) {
            if (conception.getCode().equals(conceptionCode)) {
                return conception;
            }
        }
        return null;
    }
}
