/*
 * Exports stored documents in an external form and imports or updates invoices from that form.
 * getDocumentsBy handles each requested type in one of two ways. Some types go to a type-specific
 * exporter. The rest go through a generic path: read list records, load each document, check it
 * against the filter, then pick a converter by document type. The combined result is sorted by
 * date and number. importDocuments and updateDocumentsStatus share one DocumentResolvingStrategy
 * per call and collect every changed document first, then save them all in a second loop.
 */
package resto.transfer.documents;

import com.eekboom.utils.Strings;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.documents.AbstractDocument;
import resto.back.documents.AbstractDocumentListRecord;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.ProcessableDocument;
import resto.back.pricing.PricingParameters;
import resto.back.pricing.VatValueSource;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.ProductSizeConstants;
import resto.back.store.ReturnedInvoice;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.RoundMode;
import resto.chain.menu.RoundRule;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.Transactional;
import resto.db.XMLConverter;
import resto.front.User;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.transfer.dao.TransferDao;
import resto.transfer.documents.orders.ExternalOrdersDocument;
import resto.transfer.documents.time.ExternalEmployeeTimeSheetDocument;
import resto.transfer.settings.DocumentResolvingConfig;
import resto.transfer.settings.DocumentResolvingType;
import resto.transfer.settings.DocumentResolvingTypeSet;
import resto.transfer.settings.MappingConfig;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.profiling.Profiler;

/**
 * Класс содержащий методы для взаимодействия с документами.
 *
 */
public class ExternalDocumentsAccessor {
    /**
     * Logger used only by the deprecated importDocuments overload, to warn on each call.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Rounding rule given to the pricing parameters of outgoing invoices built in
     * createOutgoingInvoice: MATH mode with a step of 0.01.
     */
    private static final RoundRule DEFAULT_ROUND_RULE = new RoundRule(RoundMode.MATH, new BigDecimal("0.01"));

    /**
     * Orders documents by date, then by number. A missing date is replaced by DateUtils.MIN_DATE
     * and a missing number by an empty string, so neither null reaches the comparison.
     */
    private static final Comparator<ExternalDocument> DOCUMENT_COMPARATOR = (d1, d2) -> {
        Date date1 = d1.getDate() != null ? d1.getDate() : DateUtils.MIN_DATE;
        Date date2 = d2.getDate() != null ? d2.getDate() : DateUtils.MIN_DATE;

        String number1 = MoreObjects.firstNonNull(d1.getNumber(), "");
        String number2 = MoreObjects.firstNonNull(d2.getNumber(), "");

        // ComparisonChain stops at the first non-zero result, so the number only decides between
        // documents with equal dates. Numbers use a natural-order comparator that compares digit
        // runs by value, so "A-9" sorts before "A-10".
        return ComparisonChain.start()
                .compare(date1, date2)
                .compare(number1, number2, Strings.getNaturalComparator())
                .result();
    };

    /**
     * Loads the documents of every type in the filter into one list and returns it sorted by
     * DOCUMENT_COMPARATOR, so documents of different types are interleaved by date. An empty type
     * set yields an empty list.
     */
    @NotNull
    public static List<ExternalDocument> getDocumentsBy(@NotNull DocumentExportFilter filter) {
        List<ExternalDocument> docs = Lists.newArrayList();
        for (ExternalDocumentType type : filter.getTypes()) {
            // Each type's loading is timed on its own. If a loader throws, profiler.end is not
            // reached and the exception leaves the whole method.
            Profiler profiler = new Profiler(String.format("ExternalDocumentsAccessor.getDocumentsBy(%s)", type));
            long start = profiler.begin();
            switch (type) {
                case PROFIT_TAKING_DOCUMENT:
                    docs.addAll(ExternalProfitTaking.getByFilter(filter));
                    break;
                case CASH_FLOW:
                    docs.addAll(ExternalCashFlow.getByFilter(filter));
                    break;
                case EMPLOYEE_TIME_ACCOUNTING:
                    docs.addAll(ExternalEmployeeTimeSheetDocument.getByFilter(filter));
                    break;
                // This type is served by exportAttendancesForCom rather than getByFilter, although
                // both use the same exporter class.
                case EMPLOYEE_TIME_ACCOUNTING_WITH_DAYS_NIGHTS_AND_OTHER_GROUPING:
                    docs.addAll(ExternalEmployeeTimeSheetDocument.exportAttendancesForCom(filter));
                    break;
                case SESSION_ORDERS:
                    docs.addAll(ExternalOrdersDocument.getByFilter(filter));
                    break;
                case SALES_DOCUMENT:
                    docs.addAll(ExternalSaleDocument.getByFilter(filter));
                    break;
                case WRITEOFF_DOCUMENT:
                    docs.addAll(ExternalWriteoff.getByFilter(filter));
                    break;
                // Any other type must map to a native DocumentType. Its list records are read for
                // the filter's date range and for departments that include stores, then converted
                // one by one.
                default:
                    DocumentType internalType = type.getNativeType();
                    Set<DepartmentEntity> filterDepartments = filter.getDepartmentsFilterIncludingStores();
                    List<AbstractDocumentListRecord> items = DocumentService.getIncomingDocumentsRecordsByDepartments(
                            filter.getDateFrom(),
                            filter.getDateTo(),
                            internalType,
                            filterDepartments);

                    // Each record is checked against the filter again during conversion, so a
                    // record can be dropped even though the record query returned it.
                    docs.addAll(getExternalDocuments(items, filter));
                    break;
            }
            profiler.end(start);
        }

        // The sort runs once over the combined list, after all types are loaded.
        Collections.sort(docs, DOCUMENT_COMPARATOR);

        return docs;
    }

    @NotNull
    private static List<ExternalDocument> getExternalDocuments(
            @NotNull List<AbstractDocumentListRecord> records,
            @NotNull DocumentExportFilter filter) {
        // Returns an immutable empty list. The only caller adds it with addAll and never changes
        // it, so that is enough.
        if (records.isEmpty()) {
            return Collections.emptyList();
        }

        List<ExternalDocument> docs = Lists.newArrayList();
        for (AbstractDocumentListRecord record : records) {
            // Deleted records are skipped before the full document is loaded, so no load is made
            // for them.
            if (record.isDeleted()) { // удаленные читать не нужно
                continue;
            }
            // A null result means the document could not be loaded, is not a store document, or
            // was rejected by the filter.
            ExternalDocument document = tryCreateExternalDocumentFor(filter, record);
            if (document != null) {
                docs.add(document);
            }
        }
        return docs;
    }

    @Nullable
    private static ExternalDocument tryCreateExternalDocumentFor(
            @NotNull DocumentExportFilter filter,
            @NotNull AbstractDocumentListRecord record) {
        // Loads the full document for the record's type and ID. A null result skips the record
        // without an error.
        AbstractDocument<?> abstractDocument = DocumentService.getDocument(record.getType(), record.getDocumentID());
        if (abstractDocument != null) {
            // The header is built from the loaded document and handed to whichever converter the
            // type selects.
            ExternalDocument.Header header = new ExternalDocument.Header(abstractDocument);
            return tryCreateDocumentByType(record.getType(), header, abstractDocument, filter);
        }
        return null;
    }

    @Nullable
    private static ExternalDocument tryCreateDocumentByType(
            @NotNull DocumentType documentType,
            @NotNull ExternalDocument.Header header,
            @NotNull AbstractDocument<?> doc,
            @NotNull DocumentExportFilter filter) {
        // Documents that are not store documents return null without a check. The filter is
        // applied before the switch, so a rejected document of an unlisted type also returns null
        // instead of throwing.
        if (doc instanceof AbstractStoreDocument) {
            if (filter.isSatisfiedBy(documentType, (AbstractStoreDocument<?>)doc)) {
                switch (documentType) {
                    case INCOMING_INVOICE:
                        return ExternalInvoice.tryCreateDocument(header, doc);
                    case OUTGOING_INVOICE:
                        return ExternalOutgoingInvoice.tryCreateDocument(header, doc);
                    case SALES_DOCUMENT:
                        // Of the converters called here, only the sales document converter takes a
                        // third argument, and this path passes null for it.
                        return ExternalSaleDocument.tryCreateDocument(header, doc, null);
                    case PRODUCTION_DOCUMENT:
                        return ExternalProduction.tryCreateDocument(header, doc);
                    case TRANSFORMATION_DOCUMENT:
                        return ExternalTransformation.tryCreateDocument(header, doc);
                    case INTERNAL_TRANSFER:
                        return ExternalInternalTransfer.tryCreateDocument(header, doc);
                    case WRITEOFF_DOCUMENT:
                        return ExternalWriteoff.tryCreateDocument(header, doc);
                    case INCOMING_INVENTORY:
                        return ExternalInventory.tryCreateDocument(header, doc);
                    case RETURNED_INVOICE:
                        return ExternalReturnedInvoice.tryCreateDocument(header, doc);
                    case INCOMING_RETURNED_INVOICE:
                        return ExternalIncomingReturnedInvoice.tryCreateDocument(header, doc);
                    case INCOMING_SERVICE:
                        return ExternalIncomingService.tryCreateDocument(header, doc);
                    case OUTGOING_SERVICE:
                        return ExternalOutgoingService.tryCreateDocument(header, doc);
                    case DISASSEMBLE_DOCUMENT:
                        return ExternalDisassembleDocument.tryCreateDocument(header, doc);
                    default:
                        // A store document that passes the filter but has an unlisted type aborts
                        // the whole export with a RestoException.
                        throw RestoException.format("Unexpected type of document: %s", documentType);
                }
            }
        }

        return null;
    }

    /**
     * @deprecated заменить на вызов importDocuments(externalDocuments, conception, documentResolvingTypes)
     */
    @Deprecated
    public static void importDocuments(
            @NotNull Collection<ExternalDocument> externalDocuments,
            @Nullable Conception conception,
            boolean findByNumberOnly) {
        // Logged on every call, so callers still using the boolean overload show up in the log.
        LOG.warn.format("ExternalDocumentsAccessor.importDocuments(..., boolean) is DEPRECATED.");

        // true maps to the FIND_BY_NUMBER_ONLY set and false to the USE_CONFIG set; the resolving
        // set is then passed on to the main overload.
        importDocuments(
                externalDocuments,
                conception,
                findByNumberOnly
                        ? DocumentResolvingTypeSet.FIND_BY_NUMBER_ONLY.get()
                        : DocumentResolvingTypeSet.USE_CONFIG.get());
    }

    /**
     * @param resolvingTypes задаёт настройки наложения для документов. Если задан, то используется вместо настроек
     *                       в конфигурации.
     */
    @Transactional
    public static void importDocuments(
            @NotNull Collection<ExternalDocument> externalDocuments,
            @Nullable Conception conception,
            @Nullable Set<DocumentResolvingType> resolvingTypes) {
        // One strategy, bound to the given conception, is shared by every document in this call.
        DocumentResolvingStrategy strategy = new DocumentResolvingStrategy(conception);

        // Converted documents are only collected here and saved after the loop. An unsupported
        // document therefore throws before any save in this call.
        List<ProcessableDocument<?>> documentToUpdate = Lists.newArrayList();
        for (ExternalDocument externalDocument : externalDocuments) {
            // Only external types with a native DocumentType get their date replaced. The date is
            // passed both as a LocalDate and as a LocalDateTime.
            if (externalDocument.getType().getNativeType() != null) {
                // Замена даты загруженного документа на дату проведения с учётом отчетного периода
                LocalDateTime dateTime = DocumentService.getDocumentProcessingDate(
                        externalDocument.getType().getNativeType(),
                        DateUtils.toLocalDate(externalDocument.getDate()),
                        DateUtils.toLocalDateTime(externalDocument.getDate()));
                // The caller's external document is changed in place, so the caller sees the
                // adjusted date after the call.
                externalDocument.setDate(DateUtils.toDate(dateTime));
            }

            // Only incoming, outgoing and returned invoices can be imported. Each one gets a
            // resolving config for its own internal class.
            if (externalDocument instanceof ExternalInvoice) {
                documentToUpdate.add(
                        ExternalInvoice.toInternal(
                                (ExternalInvoice) externalDocument,
                                strategy,
                                getResolvingConfig(resolvingTypes, IncomingInvoice.class)));
            } else if (externalDocument instanceof ExternalOutgoingInvoice) {
                documentToUpdate.add(
                        ExternalOutgoingInvoice.toInternal(
                                (ExternalOutgoingInvoice) externalDocument,
                                strategy,
                                getResolvingConfig(resolvingTypes, OutgoingInvoice.class)));
            } else if (externalDocument instanceof ExternalReturnedInvoice) {
                ExternalReturnedInvoice document = (ExternalReturnedInvoice)externalDocument;
                DocumentResolvingConfig resolvingConfig = getResolvingConfig(resolvingTypes, ReturnedInvoice.class);
                ReturnedInvoice returnedInvoice = ExternalReturnedInvoice.toInternal(document, strategy, resolvingConfig);

                documentToUpdate.add(returnedInvoice);
            } else {
                // Any other external type throws a DisplayableException whose localized message is
                // formatted with the type. Because saving comes later, nothing from this call has
                // been saved yet.
                throw new DisplayableException(String.format(
                        LocalizationUtil.getMessage(RestoServerErrors.ImportDocument_NotSupported),
                        externalDocument.getType()));
            }
        }

        // Documents are saved in input order, each with null as the second argument.
        for (ProcessableDocument<?> document : documentToUpdate) {
            DocumentService.saveOrUpdateDocument(document, null);
        }
    }

    /**
     * A null set falls back to the strategy configured in MappingConfig for the invoice class. Any
     * non-null set, even an empty one, builds an explicit config and replaces the configured one.
     */
    private static DocumentResolvingConfig getResolvingConfig(
            @Nullable Set<DocumentResolvingType> resolvingTypes,
            Class<? extends AbstractInvoiceDocument<?>> invoiceClass) {

        return resolvingTypes == null
                ? MappingConfig.INSTANCE.getDocumentStrategy(invoiceClass)
                : new DocumentResolvingConfig(resolvingTypes, invoiceClass);
    }

    /**
     * Imports an incoming invoice with the configured resolving strategy and no conception. If
     * customerCode has text, it also builds a matching outgoing invoice. A null, empty or blank
     * customer code saves the incoming invoice only. The incoming invoice is saved before the
     * outgoing one.
     */
    public static void importIncomingAndOutcomingInvoice(@NotNull ExternalInvoice externalInvoice,
                                                         @Nullable String customerCode,
                                                         @Nullable String revenueAccountCode,
                                                         @Nullable String writeoffAccountCode) {
        // Null conception: unlike importDocuments, the strategy here is not bound to a conception.
        DocumentResolvingStrategy strategy = new DocumentResolvingStrategy(null);

        List<ProcessableDocument<?>> documentToUpdate = Lists.newArrayList();
        IncomingInvoice invoice = ExternalInvoice.toInternal(
                externalInvoice,
                strategy,
                MappingConfig.INSTANCE.getDocumentStrategy(IncomingInvoice.class));
        documentToUpdate.add(invoice);
        // hasText is false for null, "" and whitespace-only codes, so any of these skips the
        // outgoing invoice.
        if (StringUtils.hasText(customerCode)) {
            documentToUpdate.add(
                    createOutgoingInvoice(invoice, strategy, customerCode, revenueAccountCode, writeoffAccountCode));
        }

        for (ProcessableDocument<?> document : documentToUpdate) {
            DocumentService.saveOrUpdateDocument(document, null);
        }
    }

    /**
     * Builds the outgoing invoice that mirrors an incoming one. Blank account codes fall back to
     * the default revenue and write-off accounts. An outgoing invoice from the same business day
     * that names the incoming number in its comment is reused if one exists; otherwise a new one
     * is created. Items are always copied again from the incoming invoice.
     */
    @NotNull
    private static OutgoingInvoice createOutgoingInvoice(@NotNull IncomingInvoice incomingInvoice,
                                                         @NotNull DocumentResolvingStrategy strategy,
                                                         @NotNull String customerCode,
                                                         @Nullable String revenueAccountCode,
                                                         @Nullable String writeoffAccountCode) {
        Account revenueAccount = StringUtils.hasText(revenueAccountCode)
                ? DocumentResolvingStrategy.resolveAccountByCode(revenueAccountCode)
                : ExternalOutgoingInvoice.getDefaultRevenuesAccount();
        Account writeoffAccount = StringUtils.hasText(writeoffAccountCode)
                ? DocumentResolvingStrategy.resolveAccountByCode(writeoffAccountCode)
                : ExternalOutgoingInvoice.getDefaultWriteoffAccount();

        OutgoingInvoice outgoingInvoice = null;
        // The search window runs from midnight of the incoming invoice's business day up to, but
        // not including, the next midnight.
        LocalDateTime startDay = incomingInvoice.getBizDay().atStartOfDay();
        Collection<OutgoingInvoice> invoices = RestoServiceLocator.get(DocumentsDao.class)
                .getDocumentsReadOnly(
                        OutgoingInvoice.class,
                        IntervalCriteria.betweenIncludingLower(
                                DateUtils.toDate(startDay),
                                DateUtils.toDate(startDay.plusDays(1))));
        // The first match wins. Deleted invoices and invoices without a comment are skipped. The
        // trailing comma keeps number 12 from matching a comment that holds "№123,".
        for (OutgoingInvoice currentInvoice : invoices) {
            if (StringUtils.hasText(currentInvoice.getComment()) &&
                    currentInvoice.getStatus() != DocumentStatus.DELETED &&
                    currentInvoice.getComment().contains("\u2116" + incomingInvoice.getDocumentNumber() + ",")) {

                // Works on a deep copy of the read-only instance rather than the loaded instance
                // itself.
                outgoingInvoice = XMLConverter.INSTANCE.deepClone(currentInvoice, false);
                break;
            }
        }

        // The outgoing invoice is dated on the incoming business day, one second after the
        // incoming time, e.g. 10:15:00 becomes 10:15:01. If adding the second would wrap past
        // midnight, the incoming time is kept so the date stays within the same business day.
        LocalTime incomingTime = DateUtils.toLocalTime(incomingInvoice.getDateIncoming());
        LocalTime outgoingTime = incomingTime.plusSeconds(1);
        Date outgoingDate = DateUtils.toDate(
                incomingInvoice.getBizDay(),
                outgoingTime.isBefore(incomingTime) ? incomingTime : outgoingTime);
        // The customer is resolved through the supplier resolver, with null as the second
        // argument.
        User customer = strategy.resolveSupplier(customerCode, null);
        // A new invoice starts with an empty number. A reused invoice has its date, customer,
        // accounts and store overwritten and its items cleared, so the item list below is always
        // rebuilt from scratch.
        if (outgoingInvoice == null) {
            outgoingInvoice = new OutgoingInvoice(
                    outgoingDate,
                    "",
                    customer,
                    writeoffAccount,
                    revenueAccount,
                    incomingInvoice.getDefaultStore());
        } else {
            outgoingInvoice.setDateIncoming(outgoingDate);
            outgoingInvoice.setSupplier(customer);
            outgoingInvoice.setRevenueAccount(revenueAccount);
            outgoingInvoice.setAccountTo(writeoffAccount);
            outgoingInvoice.setDefaultStore(incomingInvoice.getDefaultStore());
            outgoingInvoice.clearItems();
        }
        // A number is generated only when it is blank. That is always true for a new invoice,
        // while a reused invoice keeps its number.
        if(!StringUtils.hasText(outgoingInvoice.getDocumentNumber())) {
            outgoingInvoice.setDocumentNumber(DocumentService.getDocumentNumberManager().generateNew(outgoingInvoice));
        }

        // The comment is a localized template formatted with the incoming number, with the
        // incoming date appended in DateUtils.DATE_FORMAT.
        outgoingInvoice.setComment(
                String.format(
                        LocalizationUtil.getMessage(RestoServerResources.PoweredByInvoice),
                        incomingInvoice.getDocumentNumber()) + DateUtils.DATE_FORMAT.format(incomingInvoice.getDateIncoming()));
        // Status and conception follow the incoming invoice, so a processed incoming invoice
        // produces a processed outgoing one.
        outgoingInvoice.setStatus(incomingInvoice.getStatus());
        outgoingInvoice.setConception(incomingInvoice.getConception());

        // Collects the distinct products of the items for the pricing parameters.
        Set<Product> products = Sets.newHashSet();
        // Each item keeps its number, product, store, price, amount, sum, units and container, and
        // uses the default product size and amount factor. The VAT percent is copied before the
        // price without VAT is recomputed, because the recomputation depends on it.
        for (IncomingInvoiceItem item : incomingInvoice.getItems()) {
            OutgoingInvoiceItem outgoingItem = new OutgoingInvoiceItem(
                    outgoingInvoice,
                    item.getNum(),
                    item.getProduct(),
                    ProductSizeConstants.DEFAULT_PRODUCT_SIZE,
                    ProductSizeConstants.DEFAULT_AMOUNT_FACTOR,
                    item.getStore(),
                    item.getPrice(),
                    item.getAmount(),
                    item.getSum(),
                    item.getPriceUnit(),
                    item.getAmountUnit(),
                    item.getContainerId(),
                    null);
            outgoingItem.setNdsPercent(item.getNdsPercent());
            outgoingItem.recomputeAndUpdatePriceWithoutNds();
            outgoingInvoice.addItem(outgoingItem);
            products.add(item.getProduct());
        }

        // Pricing uses zero markup, the outgoing invoice's date, DEFAULT_ROUND_RULE, a custom VAT
        // source and the collected products.
        PricingParameters pricingParameters = new PricingParameters();
        pricingParameters.setCustomMarkupPercent(BigDecimal.ZERO);
        pricingParameters.setDate(outgoingInvoice.getDateIncoming());
        pricingParameters.setRoundRule(DEFAULT_ROUND_RULE);
        pricingParameters.setNdsSource(VatValueSource.CUSTOM);
        pricingParameters.setProducts(products);

        outgoingInvoice.setPricingParameters(pricingParameters);
        // суммы пересчитываются по себестоимости
        outgoingInvoice.setRecalculateSumByCost(true);
        return outgoingInvoice;
    }

    /**
     * Обновление статуса существующих документов.
     *
     * @param externalDocuments информация об документах, статус которых нужно изменить
     */
    public static void updateDocumentsStatus(@NotNull Collection<ExternalDocument> externalDocuments,
                                                            @Nullable Conception conception) {
        // Aligns the status of stored invoices with the external ones. For each external invoice,
        // the counterparty is resolved from its code and tax ID, and the store from its code, name
        // and items. For outgoing invoices the customer fields take the supplier's place in the
        // lookup.
        DocumentResolvingStrategy strategy = new DocumentResolvingStrategy(conception);

        List<ProcessableDocument<?>> documentToUpdate = Lists.newArrayList();
        for (ExternalDocument externalDocument : externalDocuments) {
            if (externalDocument instanceof ExternalInvoice) {
                ExternalInvoice externalInvoice = (ExternalInvoice) externalDocument;
                documentToUpdate.addAll(findAndUpdateStatus(
                        IncomingInvoice.class,
                        externalDocument,
                        strategy.tryResolveSupplier(externalInvoice.getSupplierCode(), externalInvoice.getSupplierINN()),
                        strategy.getDefaultStore(
                                externalInvoice.getDefaultStoreCode(),
                                externalInvoice.getDefaultStoreName(),
                                externalInvoice.getItems())));
            } else if (externalDocument instanceof ExternalOutgoingInvoice) {
                ExternalOutgoingInvoice externalOutgoingInvoice = (ExternalOutgoingInvoice) externalDocument;
                documentToUpdate.addAll(findAndUpdateStatus(
                        OutgoingInvoice.class,
                        externalDocument,
                        strategy.tryResolveSupplier(
                                externalOutgoingInvoice.getCustomerCode(),
                                externalOutgoingInvoice.getCustomerINN()),
                        strategy.getDefaultStore(
                                externalOutgoingInvoice.getDefaultStoreCode(),
                                externalOutgoingInvoice.getDefaultStoreName(),
                                externalOutgoingInvoice.getItems())));
            } else {
                // Any external type other than an incoming or outgoing invoice throws before
                // anything is saved.
                throw new DisplayableException(String.format(
                        LocalizationUtil.getMessage(RestoServerErrors.UpdatingADocument_NotSupported),
                        externalDocument.getType()));
            }
        }

        // Every matched document is saved, including those whose status did not change.
        for (ProcessableDocument<?> document : documentToUpdate) {
            DocumentService.saveOrUpdateDocument(document, null);
        }
    }

    /**
     * Поиск однотипных документов по номеру, дате, поставщику и складу.
     * Если внешний документ удалён, найденные документы помечаются удалёнными,
     * иначе их статус приводится к статусу внешнего документа (проведён или новый).
     *
     * @param <T>               тип документа
     * @param cls               тип документа
     * @param externalDocument  информация об документе, статус которого нужно изменить
     * @param supplier          поставщик из заголовка документа
     * @param store             склад из заголовка документа
     */
    @Nullable
    private static <T extends AbstractInvoiceDocument<?>> Collection<T> findAndUpdateStatus(
            @NotNull Class<T> cls,
            @NotNull ExternalDocument externalDocument,
            @Nullable User supplier,
            @Nullable Store store) {
        // A missing external date becomes a null date criterion for the DAO lookup.
        LocalDate documentDate = externalDocument.getDate() != null
                ? DateUtils.toLocalDate(externalDocument.getDate())
                : null;
        // Looks up stored invoices of the given class by number, date, counterparty and store.
        // More than one can match.
        Collection<T> result = RestoServiceLocator.get(TransferDao.class).getInvoiceDocuments(
                cls, externalDocument.getNumber(), documentDate, supplier, store);

        // If the external invoice is deleted, each match becomes DELETED. Otherwise the status
        // changes only when the processed flags disagree. An external processed invoice turns a
        // NEW match into PROCESSED. An external unprocessed one turns a PROCESSED match into NEW.
        // A DELETED match stays DELETED when the external invoice is unprocessed, because both
        // flags are false, but becomes PROCESSED when it is processed.
        for (T document : result) {
            if (externalDocument.isDeleted()) {
                if (document.getStatus() != DocumentStatus.DELETED) {
                    document.setStatus(DocumentStatus.DELETED);
                }
            } else if (externalDocument.isProccessed() != (document.getStatus() == DocumentStatus.PROCESSED)) {
                document.setStatus(
                        externalDocument.isProccessed()
                                ? DocumentStatus.PROCESSED
                                : DocumentStatus.NEW);
            }
        }

        // All matches are returned, changed or not, and the caller saves each of them.
        return result;
    }
}
