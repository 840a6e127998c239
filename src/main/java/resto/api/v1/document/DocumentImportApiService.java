/*
 * Exposes POST endpoints under documents/import that take XML or JSON document DTOs, build
 * back-office documents from them, and save them through
 * DocumentsApiHelper.saveAndFixDocumentNumber, answering with a DocumentValidationResult. Every
 * endpoint first checks, before any transaction, that the document date lies in the open period.
 * The incoming, outgoing and returned invoice imports look for an existing document first. If one
 * is found and may still be changed, the new document takes over its id so that saving replaces
 * it. Expected input problems, raised as DisplayableApiException or collected in ValidationInfo,
 * come back as result messages. Any other exception is rethrown through RestoException.rethrow.
 */
package resto.api.v1.document;

import static com.google.common.collect.Iterators.transform;
import static com.google.common.collect.Lists.newArrayList;
import static java.math.BigDecimal.ZERO;
import static java.util.Objects.requireNonNull;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;
import static org.springframework.util.StringUtils.hasText;
import static resto.api.v1.document.DocumentsApiHelper.DEFAULT_DOCUMENT_STATUS;
import static resto.api.v1.document.DocumentsApiHelper.correctDate;
import static resto.api.v1.document.DocumentsApiHelper.date;
import static resto.api.v1.document.DocumentsApiHelper.fillPriceVatPercentAndSum;
import static resto.api.v1.document.DocumentsApiHelper.saveAndFixDocumentNumber;
import static resto.api.v1.helper.EntityResolverHelper.resolveAccount;
import static resto.api.v1.helper.EntityResolverHelper.resolveConception;
import static resto.api.v1.helper.EntityResolverHelper.resolveCounteragentUser;
import static resto.api.v1.helper.EntityResolverHelper.resolveProduct;
import static resto.api.v1.helper.EntityResolverHelper.resolveProductContainer;
import static resto.api.v1.helper.EntityResolverHelper.resolveSingleDocumentByNumber;
import static resto.api.v1.helper.EntityResolverHelper.resolveStore;
import static resto.api.v1.helper.EntityResolverHelper.resolveStoreNullable;
import static resto.back.documents.DocumentStatus.PROCESSED;
import static resto.back.documents.DocumentType.INCOMING_INVOICE;
import static resto.back.documents.DocumentType.OUTGOING_INVOICE;
import static resto.back.documents.DocumentType.RETURNED_INVOICE;
import static resto.back.store.ProductSizeConstants.DEFAULT_AMOUNT_FACTOR;
import static resto.back.store.ProductSizeConstants.DEFAULT_PRODUCT_SIZE;
import static resto.back.store.services.DistributionAlgorithmType.DISTRIBUTION_BY_SUM;
import static resto.back.store.services.DistributionAlgorithmType.DISTRIBUTION_NOT_SPECIFIED;
import static resto.utils.DecimalUtils.guardNulls;
import static resto.utils.DecimalUtils.isZero;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.api.DisplayableApiException;
import resto.api.v1.document.dto.IncomingInventoryDto;
import resto.api.v1.document.dto.IncomingInventoryValidationResultDto;
import resto.api.v1.document.dto.IncomingInvoiceDto;
import resto.api.v1.document.dto.OutgoingInvoiceDto;
import resto.api.v1.document.dto.ProductionDocumentDto;
import resto.api.v1.document.dto.ReturnedInvoiceDto;
import resto.api.v1.document.dto.ReturnedInvoiceItemDto;
import resto.api.v1.document.dto.SalesDocumentDto;
import resto.api.v1.document.dto.SalesDocumentItemDto;
import resto.back.accounting.Account;
import resto.back.accounting.ChartOfAccounts;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentValidationResult;
import resto.back.store.AbstractProductDocumentItem;
import resto.back.store.Container;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.OutgoingInvoice;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.back.store.ProductionDocument;
import resto.back.store.ReturnedInvoice;
import resto.back.store.ReturnedInvoiceItem;
import resto.back.store.SalesDocument;
import resto.back.store.SalesDocumentItem;
import resto.back.store.Store;
import resto.back.store.services.DistributionAlgorithmType;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;

/**
 * Resource root for all import endpoints; each method adds its own sub-path and accepts and
 * produces both XML and JSON.
 */
@Path("documents/import")
@Produces({APPLICATION_XML, APPLICATION_JSON})
public class DocumentImportApiService {

    // Used only for debug output: swallowed DisplayableApiException stack traces and notes about
    // replacing existing documents.
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Imports an incoming invoice. The converter and the additional-expense check both write their
    // errors into one ValidationInfo. If the expenses are rejected, nothing is saved and the
    // result carries no document number. Otherwise the invoice is saved as new, or it replaces an
    // existing document through updateOldInvoice. The save's own error message is merged with the
    // earlier errors, so the caller sees every problem in one message.
    @POST
    @Path("incomingInvoice")
    @Consumes({APPLICATION_XML, APPLICATION_JSON})
    @NotNull
    public DocumentValidationResult importIncomingInvoice(IncomingInvoiceDto incoming) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        DocumentsApiHelper.checkDocumentDateIsInTheOpenedPeriod(incoming.getDateIncoming());
        // Conversion, the lookup of the existing document and the save all run inside one
        // callTransacted call. Any checked exception is wrapped by RestoException.rethrow so that
        // it can leave the lambda.
        @NotNull DocumentValidationResult result = em.callTransacted(() -> {
            try {
                ValidationInfo validationInfo = new SimpleValidationInfo();
                IncomingInvoice newIncomingInvoice = DocumentsConverter.createIncomingInvoice(incoming, validationInfo);
                // A non-null result means a document with the same identity already exists. In
                // that case the import becomes an update, which updateOldInvoice may refuse.
                IncomingInvoice oldIncomingInvoice = DocumentsApiHelper.findOldDocument(newIncomingInvoice);
                boolean isAddExpensesValid = validateAndUpdateAdditionalExpenses(incoming, newIncomingInvoice, validationInfo);
                DocumentValidationResult documentValidationResult;
                if (isAddExpensesValid) {
                    // A new document is saved with the status produced by the converter, not with
                    // a default status.
                    documentValidationResult = oldIncomingInvoice == null ? DocumentsApiHelper.saveAndFixDocumentNumber(newIncomingInvoice, newIncomingInvoice.getStatus())
                            : updateOldInvoice(newIncomingInvoice, oldIncomingInvoice);
                    // The save error is pushed into validationInfo first, and then the combined
                    // errors overwrite the result's message. Skipping this push would drop the
                    // save error from the message.
                    if (documentValidationResult.getErrorMessage() != null) {
                        validationInfo.error(documentValidationResult.getErrorMessage());
                    }
                    documentValidationResult.setErrorMessage(validationInfo.getErrors());
                } else {
                    // Only a validation failure takes this path; the null number tells the caller
                    // that no document was saved.
                    documentValidationResult = new DocumentValidationResult(null, validationInfo.getErrors());
                }
                return documentValidationResult;
            } catch (Exception e) {
                throw RestoException.rethrow(e);
            }
        });
        return result;
    }

    /**
     * Проверяет возможность использования доп. расходов и перераспределяет их.
     */
    private static boolean validateAndUpdateAdditionalExpenses(@NotNull IncomingInvoiceDto invoiceDto,
                                                               @NotNull IncomingInvoice newIncomingInvoice,
                                                               @NotNull ValidationInfo validationInfo) {
        // Any previous distribution is cleared first, so a document without expense lines keeps no
        // stale values. When it returns true, the invoice holds a fresh distribution and the
        // by-sum flag. When it returns false, an error has been added to validationInfo.
        newIncomingInvoice.resetAdditionalExpenses();
        if (!newIncomingInvoice.hasAdditionalExpenses()) {
            // доп расходы не используются
            return true;
        }
        // Lines not flagged as additional expenses are the stock lines that receive the
        // distributed cost.
        Set<IncomingInvoiceItem> storeAffectedItems = newIncomingInvoice.getItems().stream()
                .filter(i -> !i.isAdditionalExpense())
                .collect(Collectors.toSet());
        // Expense lines with no stock lines to spread them over cannot be distributed.
        if (storeAffectedItems.isEmpty()) {
            validationInfo.error("Cannot distribute additional expenses. No store affected items found.");
            return false;
        }
        // The expense lines are all items minus the stock lines. Both sides are HashSets, so
        // identity relies on the items' equals and hashCode.
        Set<IncomingInvoiceItem> expenses = Sets.difference(Sets.newHashSet(newIncomingInvoice.getItems()), storeAffectedItems);

        // Every expense line must reference a SERVICE product. The error lists the line numbers
        // (getNum) of the offending items.
        Collection<IncomingInvoiceItem> expensesWithWrongType = expenses.stream()
                .filter(i -> i.getProduct().getType() != ProductType.SERVICE)
                .collect(Collectors.toList());
        if (!expensesWithWrongType.isEmpty()) {
            validationInfo.error(String.format("Items are not services and could not used as additional expenses: %s",
                    newArrayList(transform(expensesWithWrongType.iterator(), AbstractProductDocumentItem::getNum))));
            return false;
        }
        // An expense line is rejected if either its price or its sum after discount is zero or
        // negative. The line numbers of all such lines are reported together.
        Set<IncomingInvoiceItem> negativeSumExpenses = expenses.stream()
                .filter(i -> i.getPrice().signum() <= 0 || i.getSumAfterDiscount().signum() <= 0)
                .collect(Collectors.toSet());
        if (!negativeSumExpenses.isEmpty()) {
            validationInfo.error(String.format("Additional expenses sum must be positive: %s.",
                    newArrayList(transform(negativeSumExpenses.iterator(), AbstractProductDocumentItem::getNum))));
            return false;
        }
        // The distribution needs exactly one department. If there is none, requireNonNull throws
        // NullPointerException with this message. That exception is not a validation error: the
        // caller rethrows it.
        DepartmentEntity department = requireNonNull(newIncomingInvoice.getSingleDepartment(),
                () -> String.format("Document department is not unique: %s", newIncomingInvoice.getDepartments()));
        // Выясняем тип алгоритма
        DistributionAlgorithmType algorithmType = invoiceDto.getDistributionAlgorithm() == null ? department.getDefaultDistributionAlgorithm() : invoiceDto.getDistributionAlgorithm().getType();
        // An algorithm given in the DTO overrides the department default. Falling back to
        // DISTRIBUTION_NOT_SPECIFIED is an error, because the distribution base would be unknown.
        if (algorithmType == DISTRIBUTION_NOT_SPECIFIED) {
            // Нужно явно указать тип алгоритма
            validationInfo.error("Document must define field isAdditionalBySum to distribute additional expenses.");
            return false;
        }
        //Опр. для выбранного типа алгоритма функцию для получения ст-ти и текст для сообщения
        Function<IncomingInvoiceItem, BigDecimal> sumOrAmountFunction;
        String sumOrAmountName;
        // DISTRIBUTION_BY_SUM weighs the stock lines by sum after discount. Every other specified
        // type weighs them by amount. The flag set on the invoice here must match the function
        // chosen, since updateAdditionalExpenses runs later on the same invoice.
        if (algorithmType == DISTRIBUTION_BY_SUM) {
            newIncomingInvoice.setIsAdditionalExpensesBySum(true);
            sumOrAmountFunction = i -> guardNulls(i.getSumAfterDiscount());
            sumOrAmountName = "sum";
        } else {
            newIncomingInvoice.setIsAdditionalExpensesBySum(false);
            sumOrAmountFunction = i -> guardNulls(i.getAmount());
            sumOrAmountName = "amount";
        }
        // Adds up the chosen base over the stock lines, for example sums of 100 and 300 give 400.
        // A total of zero would leave nothing to apportion by, so it is rejected. The message
        // names the base, for example "by sum, sum is zero".
        Optional<BigDecimal> sumOrAmount = storeAffectedItems.stream().map(sumOrAmountFunction).reduce(BigDecimal::add);
        if (!sumOrAmount.isPresent() || isZero(sumOrAmount.get())) {
            validationInfo.error(String.format("Cannot distribute additional expenses by %s, %<s is zero.", sumOrAmountName));
            return false;
        }
        // The department counts as VAT-deductible when it has a VAT accumulator. Then every stock
        // line must carry a non-zero VAT percent before expenses are spread onto it.
        boolean isVatDeductible = department.getVatAccumulator() != null;
        Collection<IncomingInvoiceItem> itemsWithoutNds = storeAffectedItems.stream()
                .filter(i -> isZero(i.getNdsPercent())).collect(Collectors.toList());
        if (isVatDeductible && !itemsWithoutNds.isEmpty()) {
            validationInfo.error(String.format("VAT percent is not specified for items with numbers: %s",
                    newArrayList(transform(itemsWithoutNds.iterator(), AbstractProductDocumentItem::getNum))));
            return false;
        }
        // Runs only after every check has passed, so a rejected invoice never gets a partial
        // distribution.
        newIncomingInvoice.updateAdditionalExpenses(isVatDeductible);
        return true;
    }

    // Imports a production document. Unlike the invoice imports, it converts outside the
    // transaction and has no replace-existing logic: only the save runs transacted, with the
    // status set by the converter.
    @POST
    @Path("productionDocument")
    @Consumes({APPLICATION_XML, APPLICATION_JSON})
    @NotNull
    public DocumentValidationResult importProductionDocument(ProductionDocumentDto incoming) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        DocumentsApiHelper.checkDocumentDateIsInTheOpenedPeriod(incoming.getDateIncoming());
        DocumentValidationResult result;
        try {
            ProductionDocument document = DocumentsConverter.createProductionDocument(incoming);
            result = em.callTransacted(() -> DocumentsApiHelper.saveAndFixDocumentNumber(document, document.getStatus()));
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
        return result;
    }

    // Imports a sales document. The revenue account defaults to revenues without discounts, and
    // the target account defaults to cost of goods sold. Only failures to resolve an account
    // become a result message. Failures to resolve the conception, a product or a store propagate
    // as exceptions. The document is built outside the transaction, and only the save is
    // transacted.
    @POST
    @Path("salesDocument")
    @Consumes({APPLICATION_XML, APPLICATION_JSON})
    @NotNull
    public DocumentValidationResult importSalesDocument(SalesDocumentDto incoming) {
        DocumentsApiHelper.checkDocumentDateIsInTheOpenedPeriod(incoming.getDateIncoming());
        final String documentNumber = incoming.getDocumentNumber();
        // A status missing from the DTO falls back to DEFAULT_DOCUMENT_STATUS.
        DocumentStatus status = incoming.getStatus() == null ? DEFAULT_DOCUMENT_STATUS : incoming.getStatus();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final ChartOfAccounts account = CafeSetup.getCafe().getAccounts();
        final Account revenueAccount;
        final Account accountTo;
        try {
            revenueAccount = resolveAccount(incoming.getRevenueAccountId(), incoming.getRevenueAccountCode(),
                    account.getRevenuesWithoutDiscountsAccount());
            accountTo = resolveAccount(incoming.getAccountToId(), incoming.getAccountToCode(), account.getCostOfGoodsSold());
        } catch (DisplayableApiException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("", e);
            }
            // The debug log keeps the stack trace, and the caller receives only the message
            // together with the requested number.
            return new DocumentValidationResult(documentNumber, e.getMessage());
        }
        final Account revenueIncomingAccount = account.getRevenueIncoming();
        final Date dateIncoming = date(incoming.getDateIncoming());
        Conception conception = resolveConception(incoming.getConceptionId(), incoming.getConceptionCode());
        final SalesDocument salesDocument = new SalesDocument(dateIncoming, documentNumber,
                revenueAccount, accountTo, revenueIncomingAccount);
        salesDocument.setConception(conception);
        // Every line uses the default product size and amount factor. Product lookup passes false
        // as its third flag, while supplier-product lookups elsewhere pass true.
        for (SalesDocumentItemDto itemDto : incoming.getItems()) {
            final BigDecimal amount = itemDto.getAmount();
            final BigDecimal discountSum = itemDto.getDiscountSum();
            final String productArticle = itemDto.getProductArticle();
            final UUID productId = itemDto.getProductId();
            final UUID storeId = itemDto.getStoreId();
            final String storeCode = itemDto.getStoreCode();
            final BigDecimal sum = itemDto.getSum();
            final Product product = resolveProduct(productId, productArticle, false);
            final Store store = resolveStore(storeId, storeCode);
            final SalesDocumentItem item = salesDocument.addItem(product, DEFAULT_PRODUCT_SIZE, DEFAULT_AMOUNT_FACTOR,
                    store, amount, sum, discountSum);
            // The item's own priceWithoutDiscount after addItem is passed back in, and the DTO's
            // VAT percent and VAT sum complete the line.
            fillPriceVatPercentAndSum(item, product, item.getPriceWithoutDiscount(), null, itemDto.getVatPercent(), itemDto.getVatSum());
        }
        final DocumentValidationResult result;
        try {
            result = em.callTransacted(() -> DocumentsApiHelper.saveAndFixDocumentNumber(salesDocument, status));
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
        return result;
    }

    // Imports an outgoing invoice. The whole conversion runs inside the transaction, so a
    // DisplayableApiException from the converter becomes a result message instead of an error.
    @POST
    @Path("outgoingInvoice")
    @Consumes({APPLICATION_XML, APPLICATION_JSON})
    @NotNull
    public DocumentValidationResult importOutgoingInvoice(final OutgoingInvoiceDto incoming) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        DocumentsApiHelper.checkDocumentDateIsInTheOpenedPeriod(incoming.getDateIncoming());
        @NotNull DocumentValidationResult result = em.callTransacted(() -> {
            try {
                OutgoingInvoice newOutgoingInvoice = DocumentsConverter.createOutgoingInvoice(incoming);
                OutgoingInvoice oldOutgoingInvoice = DocumentsApiHelper.findOldDocument(newOutgoingInvoice);
                if (oldOutgoingInvoice != null) {
                    // An existing PROCESSED document blocks the import. Any other status lets the
                    // new invoice replace it.
                    if (oldOutgoingInvoice.getStatus() == PROCESSED) {
                        return new DocumentValidationResult(newOutgoingInvoice.getDocumentNumber(),
                                String.format("Changing processed or deleted document is not allowed: existing #%s of %s is in status %s",
                                        oldOutgoingInvoice.getDocumentNumber(),
                                        DateUtils.DATETIME_FORMAT.format(oldOutgoingInvoice.getDateIncoming()),
                                        oldOutgoingInvoice.getStatus()));
                    }
                    // Taking over the old id makes the save overwrite the existing record instead
                    // of adding a second document.
                    newOutgoingInvoice.setId(oldOutgoingInvoice.getId());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Updating existing document with same date and number. Old: %s, New: %s",
                                oldOutgoingInvoice, newOutgoingInvoice));
                    }
                }
                // The status comes from the DTO, or from the default when absent, rather than from
                // the converted document.
                DocumentStatus status = incoming.getStatus() != null ? incoming.getStatus() : DEFAULT_DOCUMENT_STATUS;
                return DocumentsApiHelper.saveAndFixDocumentNumber(newOutgoingInvoice, status);
            } catch (DisplayableApiException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("", e);
                }
                return new DocumentValidationResult(incoming.getDocumentNumber(), e.getMessage());
            } catch (Exception e) {
                throw RestoException.rethrow(e);
            }
        });
        return result;
    }

    // Imports a returned invoice that must be linked to an existing incoming invoice from the same
    // department and supplier. Every expected failure returns a result with the requested number;
    // only save errors are rethrown. An existing returned invoice with the same number is
    // replaced, unless it is an internal transfer or already processed.
    @POST
    @Path("returnedInvoice")
    @Consumes({APPLICATION_XML, APPLICATION_JSON})
    @NotNull
    public DocumentValidationResult importReturnedInvoice(final ReturnedInvoiceDto incoming) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        DocumentsApiHelper.checkDocumentDateIsInTheOpenedPeriod(incoming.getDateIncoming());
        @NotNull DocumentValidationResult result = em.callTransacted(() -> {
            final ChartOfAccounts account = CafeSetup.getCafe().getAccounts();
            final String documentNumber = incoming.getDocumentNumber();
            final Date documentDate = incoming.getDateIncoming();
            final DocumentStatus status = incoming.getStatus() != null ? incoming.getStatus() : DEFAULT_DOCUMENT_STATUS;
            // The DTO date is adjusted by correctDate, which uses the DTO's useDefaultDocumentTime
            // flag. The adjusted date, not the raw one, is stored on the document and used to find
            // the existing document.
            final Date dateIncoming = correctDate(documentDate, OUTGOING_INVOICE, incoming.isUseDefaultDocumentTime());
            final Account accountTo;
            final Store defaultStore;
            final Conception conception;
            final User counteragent;
            try {
                accountTo = resolveAccount(incoming.getAccountToId(), incoming.getAccountToCode(),
                        account.getCostOfGoodsSold());
                // The default store may be null. It is also passed to the counteragent lookup and
                // serves as the fallback store for lines that name none.
                defaultStore = resolveStoreNullable(incoming.getDefaultStoreId(), incoming.getDefaultStoreCode());
                conception = resolveConception(incoming.getConceptionId(), incoming.getConceptionCode());
                counteragent = resolveCounteragentUser(incoming.getCounteragentId(), incoming.getCounteragentCode(), defaultStore);
            } catch (DisplayableApiException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("", e);
                }
                return new DocumentValidationResult(documentNumber, e.getMessage());
            }
            // The credit side is the suppliers account and the debit side is accountTo, which
            // defaults to cost of goods sold. The DTO decides whether store cost is affected.
            final ReturnedInvoice returnedInvoice = new ReturnedInvoice(dateIncoming, counteragent, documentNumber,
                    accountTo, account.getSuppliersAccount(), null, incoming.isStoreCostAffected());
            returnedInvoice.setDefaultStore(defaultStore);
            returnedInvoice.setComment(incoming.getComment());
            returnedInvoice.setConception(conception);
            // Lines are numbered 1, 2, 3 in DTO order, whatever numbers the DTO itself carries.
            int num = 1;
            for (ReturnedInvoiceItemDto itemDto : incoming.getItems()) {
                final Store store;
                try {
                    // A line without its own store takes the default store, and it stays null when
                    // neither is given. A store reference that cannot be resolved aborts the whole
                    // import.
                    final Store storeFound = resolveStoreNullable(itemDto.getStoreId(), itemDto.getStoreCode());
                    store = storeFound == null ? defaultStore : storeFound;
                } catch (DisplayableApiException e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("", e);
                    }
                    return new DocumentValidationResult(documentNumber, e.getMessage());
                }
                final Product product = resolveProduct(itemDto.getProductId(), itemDto.getProductArticle(), false);
                final Container container = resolveProductContainer(product, itemDto.getContainerId(), itemDto.getContainerCode());
                // A supplier product is looked up only when the DTO gives an id or an article;
                // otherwise the line has none.
                final Product supplierProduct = itemDto.getSupplierProduct() == null && itemDto.getSupplierProductArticle() == null
                        ? null : resolveProduct(itemDto.getSupplierProduct(), itemDto.getSupplierProductArticle(), true);
                // The main unit of the product is used for both unit arguments, and a missing
                // container becomes a null container id.
                final ReturnedInvoiceItem item = new ReturnedInvoiceItem(num++, product, store, ZERO, itemDto.getAmount(),
                        itemDto.getSum(), product.getMainUnit(), product.getMainUnit(), container == null ? null : container.getId(),
                        returnedInvoice, supplierProduct);
                // The DTO's discount, price and sum are written after construction, so they take
                // precedence over whatever the constructor derived. The VAT fill then uses that
                // price.
                item.setDiscountSum(itemDto.getDiscountSum());
                item.setPriceWithoutDiscount(itemDto.getPrice());
                item.setSum(itemDto.getSum());
                fillPriceVatPercentAndSum(item, product, item.getPriceWithoutDiscount(), null, itemDto.getVatPercent(), itemDto.getVatSum());
                item.setCustomsDeclarationNumber(itemDto.getCustomsDeclarationNumber());
                returnedInvoice.addItem(item);
            }
            // The lookup of an existing returned invoice is skipped for a blank number, so such an
            // import always creates a new document.
            ReturnedInvoice oldInvoice = null;
            try {
                DepartmentEntity department = requireNonNull(returnedInvoice.getSingleDepartment(),
                        () -> String.format("Document department is not unique: %s", returnedInvoice.getDepartments()));
                // The linked incoming invoice is searched by the DTO's incoming-invoice number and
                // date within the return's department.
                IncomingInvoice incomingInvoice = resolveSingleDocumentByNumber(INCOMING_INVOICE, incoming.getIncomingInvoiceNumber(),
                        incoming.getIncomingInvoiceDate(), department);
                // Three checks refuse the link: the invoice is missing, the return is dated before
                // it, or the suppliers differ (Objects.equals also treats two nulls as equal).
                if (incomingInvoice == null) {
                    return new DocumentValidationResult(documentNumber,
                            String.format("Linked incoming invoice #%s of %tF not found", incoming.getIncomingInvoiceNumber(),
                                    incoming.getIncomingInvoiceDate()));
                } else if (returnedInvoice.getDateIncoming().before(incomingInvoice.getDateIncoming())) {
                    return new DocumentValidationResult(documentNumber,
                            String.format("Cannot save returned invoice with date %tF %<tT before linked incoming invoice #%s of %tF %<tT",
                                    returnedInvoice.getDateIncoming(), incomingInvoice.getDocumentNumber(),
                                    incomingInvoice.getDateIncoming()));
                    // Поставщик возврата должен совпадать с поставщиком приходной накладной
                } else if (!Objects.equals(returnedInvoice.getSupplier(), incomingInvoice.getSupplier())) {
                    return new DocumentValidationResult(documentNumber,
                            String.format("Cannot save returned invoice with supplier %s different from supplier %s of incoming invoice #%s of %tF %<tT",
                                    returnedInvoice.getSupplier(), incomingInvoice.getSupplier(), incomingInvoice.getDocumentNumber(),
                                    incomingInvoice.getDateIncoming()));
                }
                // Link the return to the incoming invoice only after all three checks have passed.
                returnedInvoice.setIncomingInvoiceId(incomingInvoice.getId());
                if (hasText(documentNumber)) {
                    oldInvoice = resolveSingleDocumentByNumber(RETURNED_INVOICE, documentNumber, dateIncoming, department);
                }
            } catch (DisplayableApiException e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("", e);
                }
                return new DocumentValidationResult(documentNumber, e.getMessage());
            }
            // Internal transfers are refused before the status check, so they always get their own
            // message. A processed document is refused next; any other document passes its id to
            // the new one.
            if (oldInvoice != null) {
                if (oldInvoice.isInternalTransfer()) {
                    return new DocumentValidationResult(documentNumber,
                            String.format("Changing internal transfer document is not allowed: existing #%s of %s is in status %s",
                                    oldInvoice.getDocumentNumber(),
                                    DateUtils.DATETIME_FORMAT.format(oldInvoice.getDateIncoming()),
                                    oldInvoice.getStatus()));
                }
                if (oldInvoice.getStatus() == PROCESSED) {
                    return new DocumentValidationResult(documentNumber,
                            String.format("Changing processed or deleted document is not allowed: existing #%s of %s is in status %s",
                                    oldInvoice.getDocumentNumber(),
                                    DateUtils.DATETIME_FORMAT.format(oldInvoice.getDateIncoming()),
                                    oldInvoice.getStatus()));
                }
                returnedInvoice.setId(oldInvoice.getId());
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Updating existing document with same date and number. Old: %s, New: %s",
                            oldInvoice, returnedInvoice));
                }
            }
            final DocumentValidationResult processingResult;
            try {
                // Saves with the DTO status or the default. The earlier return paths exit before
                // this point, so a refused import writes nothing.
                processingResult = DocumentsApiHelper.saveAndFixDocumentNumber(returnedInvoice, status);
            } catch (Exception e) {
                throw RestoException.rethrow(e);
            }
            return processingResult;
        });
        return result;
    }

    /**
     * Импортирует документ инвентаризации после проверки, что его дата попадает в открытый период.
     *
     * @param incoming - DTO документа инвентаризации
     * @return результат импорта инвентаризации
     */
    @POST
    @Path("incomingInventory")
    @Consumes({APPLICATION_XML, APPLICATION_JSON})
    @NotNull
    public IncomingInventoryValidationResultDto importIncomingInventory(IncomingInventoryDto incoming) {
        // The open-period check happens here; everything else is left to
        // IncomingInventoryImportApiService.
        DocumentsApiHelper.checkDocumentDateIsInTheOpenedPeriod(incoming.getDateIncoming());
        return IncomingInventoryImportApiService.importIncomingInventory(incoming);
    }

    /**
     * Сохраняет новый документ вместо существующего, если тот не проведён и не является внутренним перемещением.
     * Возвращает результат сохранения.
     */
    @NotNull
    private static DocumentValidationResult updateOldInvoice(@NotNull IncomingInvoice newIncomingInvoice,
                                                             @NotNull IncomingInvoice oldIncomingInvoice) {
        // Same order as for returned invoices: the internal-transfer refusal wins over the
        // processed-status refusal. Both results carry the old document's number.
        if (oldIncomingInvoice.isInternalTransfer()) {
            return new DocumentValidationResult(oldIncomingInvoice.getDocumentNumber(),
                    String.format("Changing internal transfer document is not allowed: existing #%s of %s is in status %s",
                            oldIncomingInvoice.getDocumentNumber(),
                            DateUtils.DATETIME_FORMAT.format(oldIncomingInvoice.getDateIncoming()),
                            oldIncomingInvoice.getStatus()));
        }
        if (oldIncomingInvoice.getStatus() == PROCESSED) {
            return new DocumentValidationResult(oldIncomingInvoice.getDocumentNumber(),
                    String.format("Changing processed or deleted document is not allowed: existing #%s of %s is in status %s",
                            oldIncomingInvoice.getDocumentNumber(),
                            DateUtils.DATETIME_FORMAT.format(oldIncomingInvoice.getDateIncoming()),
                            oldIncomingInvoice.getStatus()));
        }
        // With the old id in place, the save below overwrites the existing document.
        newIncomingInvoice.setId(oldIncomingInvoice.getId());
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Updating existing document with same date and number. Old: %s, New: %s",
                    oldIncomingInvoice, newIncomingInvoice));
        }
        // The status comes from the new document, the same as for a first-time save in
        // importIncomingInvoice.
        return saveAndFixDocumentNumber(newIncomingInvoice, newIncomingInvoice.getStatus());
    }
}
