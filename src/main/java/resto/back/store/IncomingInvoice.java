/*
 * Models a supplier's incoming invoice as a persisted, cached document and decides what happens
 * when it is validated, processed, saved or deleted. Processing turns each stocked item into
 * product income transactions. When the item's store has a VAT account, these are split into a VAT
 * part and a net part. Processing then creates automatic payments for internal transfers or for
 * money an employee was given on account. Before processing, items are checked for service
 * products, for a consistent spread of additional expenses, and against supplier and independent
 * price lists under a configurable deviation action. Saving fills missing actual amounts and
 * passes them to a linked outgoing invoice, and un-processing deletes linked supplier returns that
 * are in open periods.
 */
package resto.back.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.javatuples.Pair;
import org.javatuples.Quartet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.IncomingInvoiceListRecord;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.back.store.pricelist.AbstractIncomingPriceListItem;
import resto.back.store.pricelist.IncomingInvoicePricesValidationInfo;
import resto.back.store.pricelist.IndependentPriceList;
import resto.back.store.pricelist.IndependentPriceListItem;
import resto.back.store.pricelist.IndependentPriceListTable;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.back.store.producer.DocumentProducerHelper;
import resto.back.store.producer.ProducerDocument;
import resto.back.store.producer.WithProducer;
import resto.back.store.recompute.VatAccounting;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.Updatable;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiOrderDocument;
import resto.front.AllowableDeviationAction;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.processing.IncomingInvoiceHeader;
import resto.front.processing.PartiallyProcessableDocument;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.permissions.Permission;
import resto.replication.ServerInstance;
import resto.rpc.ServiceMethodCaller;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.ProductHelper;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;
import resto.validate.ValidationWarning;

/**
 * Rows share a table distinguished by the eight-character dtype column, with "INV" for this type.
 * The cache is filled and emptied through IncomingInvoiceLoader below, and lookups by
 * incomingDocumentNumber are backed by an index.
 */
@Entity
@DiscriminatorColumn(name = "dtype", discriminatorType = DiscriminatorType.STRING, length = 8)
@DiscriminatorValue(value = "INV")
@Access(AccessType.FIELD)
@RootCachedEntity(loader = IncomingInvoice.IncomingInvoiceLoader.class, inheritance = true)
@TableIndexes({@TableIndex(columnNames = {"incomingDocumentNumber"}) })
public class IncomingInvoice extends AbstractIncomingDocument<IncomingInvoiceItem> implements PartiallyProcessableDocument<IncomingInvoiceItem, IncomingInvoiceHeader>, ProducerDocument<IncomingInvoice, IncomingInvoiceItem> {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    // Typed property handle naming the boughtAtFront field, for use in Hibernate criteria.
    public static final Property<Boolean> PROPERTY_BOUGHT_AT_FRONT = new Property<>("boughtAtFront");
    // Typed property handle naming the internalOutgoingInvoiceId field, for use in Hibernate
    // criteria.
    public static final Property<Guid> INTERNAL_OUTGOING_INVOICE_ID = new Property<>("internalOutgoingInvoiceId");

    @DefaultBool(false)
    private boolean manualDueDate;

    @DefaultNull
    private String transportInvoiceNumber;

    // Id of the outgoing invoice linked to this one. getLinkedOutgoingInvoice reads it first and
    // falls back to a search only for internal transfers. duplicate clears it so that a copy is
    // never linked.
    @Nullable
    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Deprecated
    private Guid internalOutgoingInvoiceId;

    // True by default both in the column and in new objects. setEditable changes it inside the
    // updating()/update() bracket, and createRecord copies it into list records.
    @Updatable
    @DefaultBool(true)
    private boolean editable = true;

    // Copied into list records by createRecord. setAutomatic changes it inside the
    // updating()/update() bracket.
    @Updatable
    @DefaultBool(false)
    private boolean automatic = false;

    // Forms part of the header built by getHeader. setSessionId assigns it directly, without the
    // updating()/update() bracket used by the other setters.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    protected Guid sessionId;

    // Changed through setBoughtAtFront inside the updating()/update() bracket, and exposed to
    // queries through PROPERTY_BOUGHT_AT_FRONT.
    @Updatable
    @DefaultBool(false)
    protected boolean boughtAtFront = false;

    // Chooses the weight used by updateAdditionalExpenses. When true, each item's sum is the
    // weight. When false, each item's amount is the weight.
    @Updatable
    @DefaultBool(false)
    private boolean isAdditionalExpensesBySum;

    // No-argument constructor required by the persistence layer.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected IncomingInvoice() {
        super();
    }

    public IncomingInvoice(@NotNull Date dateIncoming, @Nullable User supplier, @NotNull String documentNumber,
                           Store defaultStore) {
        // The default store is assigned after the delegating constructor, so it overrides whatever
        // the base constructor left in that field.
        this(dateIncoming, supplier, documentNumber);
        this.defaultStore = defaultStore;
    }

    public IncomingInvoice(@NotNull Date dateIncoming, @Nullable User supplier, @NotNull String documentNumber) {
        super(dateIncoming, supplier, documentNumber);
    }

    @Override
    public IncomingInvoice duplicate(String newDocumentNumber) {
        // The copy inherits everything from the base duplicate except the outgoing-invoice link,
        // which is cleared so two invoices never point at the same outgoing invoice.
        final IncomingInvoice duplicate = (IncomingInvoice) super.duplicate(newDocumentNumber);
        duplicate.setInternalOutgoingInvoiceId(null);
        return duplicate;
    }

    @Override
    public IncomingInvoiceListRecord createRecord() {
        // The difference flag and the supplier's document number go into the constructor. copyFrom
        // then fills the common document fields from the base record, and the automatic and
        // editable flags are set last.
        final IncomingInvoiceListRecord result = new IncomingInvoiceListRecord(hasDifference(), getIncomingDocumentNumber());
        result.copyFrom(super.createRecord());
        result.setAutomatic(isAutomatic());
        result.setEditable(isEditable());
        return result;
    }

    // Returns true as soon as one item's amount differs from its actual amount, and false for an
    // invoice with no items.
    private boolean hasDifference() {
        boolean difference = false;
        for (IncomingInvoiceItem item : getItems()) {
            // The null-first ordering lets null values be compared. An amount of 10 with a null
            // actual amount counts as a difference, while two nulls do not.
            if (DecimalUtils.NULL_FIRST_ORDERING.compare(item.getAmount(), item.getActualAmount()) != 0) {
                difference = true;
                break;
            }
        }
        return difference;
    }

    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument<IncomingInvoiceItem> oldDocument) {
        IncomingInvoice savedInvoice = (IncomingInvoice) oldDocument;
        return super.areDocumentHeadersEqual(oldDocument)
                && Objects.equals(getDefaultStore(), savedInvoice.getDefaultStore())
                && Objects.equals(getEmployeePassToAccount(), savedInvoice.getEmployeePassToAccount())
                && Objects.equals(getSupplier(), savedInvoice.getSupplier());
    }

    @Override
    protected boolean areItemsEquivalent(IncomingInvoiceItem item, IncomingInvoiceItem oldItem) {
        // Price and actual amount are not part of this comparison. An item whose only change is in
        // those values still counts as equivalent to its old version.
        return DecimalUtils.areEqual(item.getAmount(), oldItem.getAmount())
                && DecimalUtils.areEqual(item.getSum(), oldItem.getSum())
                && DecimalUtils.areEqual(item.getNdsPercent(), oldItem.getNdsPercent())
                && DecimalUtils.areEqual(item.getSumWithoutNds(), oldItem.getSumWithoutNds())
                && DecimalUtils.areEqual(item.getAdditionalExpenses(), oldItem.getAdditionalExpenses())
                && DecimalUtils.areEqual(item.getAdditionalExpensesNds(), oldItem.getAdditionalExpensesNds())
                && Objects.equals(item.getStore(), oldItem.getStore())
                && Objects.equals(item.getProduct(), oldItem.getProduct())
                && Objects.equals(item.isAdditionalExpense(), oldItem.isAdditionalExpense());
    }

    @Override
    protected void doProcess() {
        super.doProcess();
    }

    @Override
    protected void doProcessPartially(Collection<IncomingInvoiceItem> itemsToProcess) {
        // A missing supplier aborts the whole call before any transaction is saved.
        if (getSupplier() == null) {
            throw DisplayableException.error(RestoServerErrors.Document_supplier_is_missed);
        }
        BigDecimal additionalExpenses;
        for (IncomingInvoiceItem item : itemsToProcess) {
            // Service lines get no transactions of their own. Their cost reaches the ledger
            // through the additional-expense shares carried by the stocked items.
            if (item.isAdditionalExpense()) {
                continue;
            }
            // Items with a zero or negative amount produce no income transactions.
            if (item.getAmount().signum() <= 0) continue;

            final Account ndsAccount = StoreUtil.getNdsAccount(item.getStore());
            additionalExpenses = item.getAdditionalExpenses();

            // With a VAT account, a separate VAT transaction is saved first. The income
            // transaction then carries the net sum plus the item's expense share, and the VAT sum
            // plus the expense VAT. For example, a net sum of 100, VAT of 20, and expense shares
            // of 10 and 2 give an income of 110 with VAT 22.
            if (ndsAccount != null) {
                ProductIncomeTransaction transaction = ProductIncomeTransaction.newNdsInstance(this, item, ndsAccount);
                transaction.save();
                BigDecimal sum = item.getSumWithoutNds().add(DecimalUtils.guardNulls(additionalExpenses));
                BigDecimal sumNds = item.getSumNds().add(DecimalUtils.guardNulls(item.getAdditionalExpensesNds()));
                transaction = ProductIncomeTransaction.newIncomeInstance (this, item, sum, sumNds);
                transaction.save();
            } else {
                // Without a VAT account, the whole post-discount sum plus the expense share is
                // posted as income with no VAT part. For example, 120 plus 10 gives 130.
                BigDecimal sum = item.getSumAfterDiscount().add(DecimalUtils.guardNulls(additionalExpenses));
                ProductIncomeTransaction transaction = ProductIncomeTransaction.newIncomeInstance (this, item, sum, null);
                transaction.save();
            }
        }

        // Payments are built only after every item's income transaction has been saved.
        updatePaymentTransactions();
    }

    @Override
    public void onPayment(AccountingTransaction at) {
        // The outgoing invoice linked to this one is found by search here, not through
        // internalOutgoingInvoiceId.
        onPayment(at, DocumentHelper.findLinkedInvoice(this));
    }


    @Override
    public void onPayment(AccountingTransaction payment, AbstractInvoiceDocument<?> linkedOutgoingInvoice) {
        // Nothing is mirrored unless auto-pay for internal transfers is switched on and both
        // invoices are processed internal transfers. That check also returns false for a null
        // linked invoice, which keeps the dereference below from running on null.
        if (!checkAutoPaymentEnabled(this, linkedOutgoingInvoice)) {
            return;
        }

        // When both departments belong to the same legal entity, no payment is mirrored.
        // createInternalTransferPayments covers that case instead.
        if (DocumentHelper.isSameJurPerson(getSingleDepartment(), linkedOutgoingInvoice.getSingleDepartment())) {
            return;
        }

        // The mirrored payment on the outgoing invoice reuses the incoming payment's cash-flow
        // category, sum, source account and date. Its transaction type is taken from the outgoing
        // invoice's manual payment settings.
        AccountingTransaction outgoingPayment = DocumentHelper.createOutgoingPayment(
                linkedOutgoingInvoice,
                payment.getCashFlowCategory(),
                payment.getSum(),
                payment.getAccountFrom(),
                payment.getDate(),
                linkedOutgoingInvoice.getManualPaymentTransactionsTypeStrict());
        outgoingPayment.save();
    }

    @Override
    @NotNull
    protected ValidationInfo validateItemsBeforeProcessing() {
        // Checks run in a fixed order, and the first one that fails returns at once, so later
        // checks and the base validation are skipped.
        boolean enableWarnings = ServiceMethodCaller.getValidationContext().isEnableWarnings();
        ValidationInfo validationInfo = new SimpleValidationInfo();
        String services = validateAdditionalExpensesItems();
        // A non-empty string holds the names of stocked items whose products are not moved through
        // stores. The names are appended to the error text.
        if (!services.isEmpty()) {
            validationInfo.error(
                    LocalizationUtil.getMessage(RestoServerErrors.Is_not_in_store_movement_changed) + services
            );
            return validationInfo;
        }

        if (!validateAdditionalExpenses()) {
            validationInfo.error(
                    LocalizationUtil.getMessage(RestoServerErrors.Incorrect_distribution_of_services_costs)
            );
            return validationInfo;
        }

        // When the user has suppressed the price-deviation warning and also holds the permission
        // to process deviated prices, the price-list comparison is skipped entirely.
        if (ServiceMethodCaller.getValidationContext().getSuppressWarnings().contains(ValidationWarning.SUPPLIER_PRICE_DEVIATION_LIMIT_EXCEEDED)
                && TerminalSessionImpl.checkPermission(Permission.CAN_TRANSACT_INVOICE_WITH_DEVIATED_PRICE)) {
            return super.validateItemsBeforeProcessing();
        }

        User supplier = this.getSupplier();
        // Without a supplier, there is no supplier price list to compare against, so only the base
        // checks run.
        if (supplier == null) {
            return super.validateItemsBeforeProcessing();
        }

        // Both price lists are the ones in force on the invoice's incoming date. The independent
        // list is looked up under its empty key.
        SupplierPriceList supplierPriceList = RestoServiceLocator.get(SupplierPriceListTable.class).getByDate(supplier, getDateIncoming());
        IndependentPriceList independentPriceList = RestoServiceLocator.get(IndependentPriceListTable.class).getByDate(IndependentPriceList.KEY_EMPTY, getDateIncoming());
        // throwWarnings is true here, so a deviation warning surfaces as a
        // CostPriceItemValidationException instead of an entry in the result.
        validationInfo = validateInvoiceByPriceList(supplierPriceList, independentPriceList, enableWarnings, true);

        // Price errors take precedence. The base validation runs only when the price check
        // produced no error.
        return validationInfo.isError() ? validationInfo : super.validateItemsBeforeProcessing();
    }

    @Override
    public void validateOnUserSave(@Nullable DocumentStatus newStatus) {
        // при попытке удалить документ раньше нужно проверить связанные возвраты поставщику
        IncomingInvoice oldDocument = RestoServiceLocator.get(EntityManager.class).get(IncomingInvoice.class, getId());
        if (oldDocument != null && oldDocument.getStatus() == DocumentStatus.PROCESSED && newStatus != DocumentStatus.PROCESSED) {
            Collection<ReturnedInvoice> returnedInvoices = RestoServiceLocator.get(DocumentsDao.class).getProcessedReturnedInvoicesByIncomingInvoice(getId());
            boolean enableWarnings = ServiceMethodCaller.getValidationContext().isEnableWarnings();
            // With warnings enabled, processed returns block the save with a warning that lists
            // them. With warnings disabled, the save goes ahead and doPostSaveActions deletes the
            // returns that are in open periods.
            if (!returnedInvoices.isEmpty() && enableWarnings) {
                throw formLinkedDocsWarningException(returnedInvoices);
            }
        }

        // When the cafe setup requires it, an invoice number and an incoming document date must
        // both be present before the status can become processed.
        if (newStatus == DocumentStatus.PROCESSED
                && CafeSetup.getCafe().isIncomingInvoiceIsInvoiceRequired()
                && (StringUtils.isEmpty(invoice) || getIncomingDate() == null)) {
            throw DisplayableException.error(RestoServerErrors.IncomingInvoice_invoice_num_or_incoming_document_date_not_set);
        }

        // An internal transfer may not name an employee on account. During processing,
        // updatePaymentTransactions only logs this same combination.
        if (isInternalTransfer() && getEmployeePassToAccount() != null) {
            throw DisplayableException.error(RestoServerErrors.IncomingInvoice_internal_transfer_with_employee_pass_to_account);
        }

        // The base validation runs only after all invoice-specific checks have passed.
        super.validateOnUserSave(newStatus);
    }

    @Override
    protected void doPostSaveActions(DocumentStatus oldStatus) {
        super.doPostSaveActions(oldStatus);

        // при удалении входящей накладной удаляем связанные с ней возвраты поставщику
        if (oldStatus == DocumentStatus.PROCESSED && getStatus() != DocumentStatus.PROCESSED) {
            Collection<ReturnedInvoice> returnedInvoices = RestoServiceLocator.get(DocumentsDao.class).getProcessedReturnedInvoicesByIncomingInvoice(getId());
            for (ReturnedInvoice returnedInvoice : returnedInvoices) {
                if (returnedInvoice.isInOpenPeriod()) {
                    DocumentService.deleteIncomingDocument(returnedInvoice.getId(), returnedInvoice.getType());
                }
            }
        }
    }

    @Override
    protected void processSaveOrUpdate() {
        super.processSaveOrUpdate();
        // Actual amounts are filled before they are copied, so the linked outgoing invoice never
        // receives null actual amounts for stocked items.
        autofillActualAmounts();
        fillActualAmountsInOutgoingInvoice();
    }

    // Returns the comma-separated names of stocked items whose products are not moved through
    // stores, for example "A, B", or an empty string when there are none. Service lines are never
    // listed.
    public String validateAdditionalExpensesItems() {
        final Collection<String> services = items.stream()
                .filter(item -> !item.isAdditionalExpense() && item.getProduct().checkIsNotInStoreMovement())
                .map(item -> item.getProduct().getName())
                .collect(Collectors.toList());
        return String.join(", ", services);
    }

    // Returns true when there are no service lines. Otherwise it checks that the spread expense
    // shares on stocked items add up to the service lines' totals, with both net and VAT totals
    // matching.
    public boolean validateAdditionalExpenses() {
        if (!hasAdditionalExpenses()) return true;

        BigDecimal servicesPriceSum = BigDecimal.ZERO;
        BigDecimal servicesNdsSum = BigDecimal.ZERO;
        BigDecimal additionalExpensesSum = BigDecimal.ZERO;
        BigDecimal additionalExpensesNdsSum = BigDecimal.ZERO;

        for (IncomingInvoiceItem item : getItems()) {
            // Deductibility is decided per item from its store's VAT account. A deductible service
            // of net 50 and VAT 10 requires the stocked items' shares to total 50 and 10.
            boolean isVatDeductible = StoreUtil.getNdsAccount(item.getStore()) != null;
            if (item.isAdditionalExpense()) {
                servicesPriceSum = servicesPriceSum.add(isVatDeductible ?
                        item.getSumWithoutNds() : item.getSumAfterDiscount());
                servicesNdsSum = servicesNdsSum.add(isVatDeductible ?
                        item.getSumNds() : BigDecimal.ZERO);
            } else {
                additionalExpensesSum = additionalExpensesSum.add(DecimalUtils.guardNulls(item.getAdditionalExpenses()));
                additionalExpensesNdsSum = additionalExpensesNdsSum.add(DecimalUtils.guardNulls(item.getAdditionalExpensesNds()));
            }
        }

        return DecimalUtils.areEqual(servicesPriceSum, additionalExpensesSum) &&
                DecimalUtils.areEqual(servicesNdsSum, additionalExpensesNdsSum);
    }

    // Recomputes every expense share from scratch, starting from zero. Deductibility comes from
    // the caller's single flag for the whole document, so the result passes
    // validateAdditionalExpenses only when that flag agrees with the stores' VAT accounts.
    public void updateAdditionalExpenses(boolean isVatDeductible) {
        resetAdditionalExpenses();
        if (getItems().isEmpty() || !hasAdditionalExpenses()) {
            return;
        }

        // Partitioning splits the items into service lines (key true) and stocked items (key
        // false), and both lists are always present in the result.
        Map<Boolean, List<IncomingInvoiceItem>> expensesByTrueMap = getItems().stream()
                .collect(Collectors.partitioningBy(IncomingInvoiceItem::isAdditionalExpense));
        List<IncomingInvoiceItem> expenses = expensesByTrueMap.get(true);
        List<IncomingInvoiceItem> costAffectedItems = expensesByTrueMap.get(false);

        BigDecimal[] weights = new BigDecimal[costAffectedItems.size()];
        BigDecimal[] weightsByNds = new BigDecimal[costAffectedItems.size()];
        BigDecimal additionalExpensesSum = BigDecimal.ZERO;
        BigDecimal additionalExpensesNdsSum = BigDecimal.ZERO;

        // In sum mode with deductible VAT, items with net sums of 100 and 300 get weights of 100
        // and 300. In amount mode, their quantities are the weights. When VAT is not deductible,
        // all VAT weights are zero.
        for (int i = 0; i < costAffectedItems.size(); i++) {
            IncomingInvoiceItem item = costAffectedItems.get(i);
            weights[i] = isAdditionalExpensesBySum() ?
                    (isVatDeductible ? item.getSumWithoutNds() : item.getSumAfterDiscount()) : item.getAmount();
            weightsByNds[i] = isVatDeductible ? item.getSumNds() : BigDecimal.ZERO;
        }

        // Totals to spread are the service lines' net sums and VAT sums, or their post-discount
        // sums with zero VAT when VAT is not deductible.
        for (IncomingInvoiceItem expense : expenses) {
            additionalExpensesSum = additionalExpensesSum.add(isVatDeductible ? expense.getSumWithoutNds() : expense.getSumAfterDiscount());
            additionalExpensesNdsSum = additionalExpensesNdsSum.add(isVatDeductible ? expense.getSumNds() : BigDecimal.ZERO);
        }

        // Each result array follows the order of costAffectedItems, so the index i in the loop
        // below matches the weight that was computed for the same item.
        BigDecimal[] distributions = DecimalUtils.distributeUniformly(weights, additionalExpensesSum);
        BigDecimal[] ndsDistributions = DecimalUtils.distributeUniformly(weightsByNds, additionalExpensesNdsSum);

        // Service lines themselves carry no share.
        for (IncomingInvoiceItem item : expenses) {
            item.setAdditionalExpenses(BigDecimal.ZERO);
            item.setAdditionalExpensesNds(BigDecimal.ZERO);
        }

        for (int i = 0; i < costAffectedItems.size(); i++) {
            IncomingInvoiceItem item = costAffectedItems.get(i);
            item.setAdditionalExpenses(distributions[i]);
            item.setAdditionalExpensesNds(ndsDistributions[i]);
        }
    }

    // Clears the net and VAT expense shares on every line, including service lines.
    public void resetAdditionalExpenses() {
        for (IncomingInvoiceItem item : getItems()) {
            item.setAdditionalExpenses(BigDecimal.ZERO);
            item.setAdditionalExpensesNds(BigDecimal.ZERO);
        }
    }

    public boolean hasAdditionalExpenses() {
        for (IncomingInvoiceItem item : getItems()) {
            if (item.isAdditionalExpense()) return true;
        }
        return false;
    }

    // Returns true only when the global auto-pay setting for internal transfers is on, both
    // invoices are present, both are internal transfers and both are processed. Every other case
    // returns false.
    public static boolean checkAutoPaymentEnabled(
            AbstractInvoiceDocument<?> invoice,
            AbstractInvoiceDocument<?> linkedInvoice) {
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        if (!restoProperties.getAutopayInternalTransfer()) {
            return false;
        }

        if (invoice == null || linkedInvoice == null) {
            return false;
        } else if (invoice.isInternalTransfer() && linkedInvoice.isInternalTransfer()) {
            return DocumentHelper.isProcessed(linkedInvoice) && DocumentHelper.isProcessed(invoice);
        }

        return false;
    }

    private void updatePaymentTransactions() {
        // This combination is rejected on user save. Here it is only logged, and both payment
        // kinds below are still created.
        if (isInternalTransfer() && getEmployeePassToAccount() != null) {
            LOG.warn.format("Internal transfer invoice cannot have employeePassToAccount set. Document: %s", this);
        }


        if (isInternalTransfer()) {
            createInternalTransferPayments();
        }

        if (getEmployeePassToAccount() != null) {
            createToEmployeeAccountPayment();
        }
    }

    // Does nothing when no linked outgoing invoice is found. When one is found, both departments
    // must be set, because requireNonNull throws otherwise.
    private void createInternalTransferPayments() {
        if (!isInternalTransfer()) {
            return;
        }

        final Date now = new Date();

        OutgoingInvoice linkedOutgoingInvoice = DocumentHelper.findLinkedInvoice(this);

        if (linkedOutgoingInvoice != null) {
            if (DocumentHelper.isSameJurPerson(Objects.requireNonNull(linkedOutgoingInvoice.getSingleDepartment()),
                    Objects.requireNonNull(this.getSingleDepartment()))) {
                // Within one legal entity, the transfer is paid automatically with the current
                // time as the payment time.
                DocumentHelper.autoPayInternalTransferSameJurPerson(this, linkedOutgoingInvoice, now);
            } else {
                DocumentHelper.autoPayInternalTransferDiffJurPerson(linkedOutgoingInvoice, this);
            }
        }
    }

    private void createToEmployeeAccountPayment() {
        // Earlier automatic payments from the money-on-account account are deleted first, so
        // processing again replaces the payment rather than adding a second one.
        List<AccountingTransaction> transactionsToDelete = Lists.newArrayList(DocumentHelper.getAutoPaymentTransactions(this))
                .stream()
                .filter(IncomingInvoice::isEmployeeAccountPayment)
                .collect(Collectors.toList());
        RestoServiceLocator.get(EntityManager.class).deleteAll(transactionsToDelete);

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The payment runs from money given on account, attributed to the employee, to the
        // suppliers' account, attributed to the supplier. It is dated on the incoming date and its
        // sum is the items' total.
        AccountingTransaction transaction = new AccountingTransaction(new TransactionSettings(
                this.getDateIncoming(),
                TransactionType.INVOICE_PAYMENT_AUTO,
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getMoneyGivenOnAccount(), getEmployeePassToAccount()),
                new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getSuppliersAccount(), this.getSupplier()),
                DocumentHelper.calcItemSum(this)),
                this);
        transaction.setDepartment(getSingleDepartment());
        CashFlowCategory cashFlowCategory = em.get(CashFlowCategory.class, CashFlowCategory.ID_CASH_FLOW_CATEGORY_INVOICES);
        transaction.setCashFlowCategory(cashFlowCategory);
        transaction.save();
    }

    // An automatic payment counts as an employee payment purely by its source account.
    private static boolean isEmployeeAccountPayment(@NotNull AccountingTransaction at) {
        return at.getAccountFrom().equals(
                CafeSetup.getCafe().getAccounts().getMoneyGivenOnAccount());
    }

    // The new line is numbered one past the current item count and uses the product's main unit
    // for both units. It takes the product's VAT percent, and its net sum and net price are
    // derived from the post-discount sum and that percent. For example, a sum of 120 at 20% gives
    // a net sum of 100.
    public IncomingInvoiceItem addItem(Product product, Store store, BigDecimal amount, BigDecimal sum) {
        final BigDecimal price = AbstractInvoiceItem.calcPrice(amount, sum, product, null);
        final IncomingInvoiceItem item = new IncomingInvoiceItem(this, items.size() + 1, product, store, price, amount, sum,
                product.getMainUnit(), product.getMainUnit());
        item.setNdsPercent(ProductHelper.getVatPercent(product));
        item.setSumWithoutNds(StoreUtil.getSumWithoutNds(item.getSumAfterDiscount(), item.getNdsPercent()));
        item.recomputeAndUpdatePriceWithoutNds();
        this.items.add(item);
        return item;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_INVOICE;
    }

    public IncomingInvoicePricesValidationInfo validateInvoiceByPriceList(
            @Nullable SupplierPriceList supplierPriceList,
            @Nullable IndependentPriceList independentPriceList,
            boolean enableWarnings,
            boolean throwWarnings) {
        // Any failure in the price lists' own validation returns at once, with the price-list
        // error flag set, before any item is compared.
        IncomingInvoicePricesValidationInfo validationInfo = new IncomingInvoicePricesValidationInfo();
        User supplier = this.getSupplier();

        if (supplierPriceList != null) {
            supplierPriceList.validate(validationInfo);
        }
        if (independentPriceList != null) {
            independentPriceList.validate(validationInfo);
        }

        if (validationInfo.isError()) {
            validationInfo.setPriceListValidationError(true);
            return validationInfo;
        }

        Corporation corporation = RestoServiceLocator.get(EntityManager.class).getSingleton(Corporation.class);
        // Prices are compared with VAT when the corporation includes VAT in prices, and without
        // VAT otherwise.
        boolean validateByPriceWithNds = corporation.getVatAccounting() == VatAccounting.VAT_INCLUDED_IN_PRICE;

        // Items are collected into a set, so lines that share the same product, supplier product,
        // container and price are checked only once.
        Collection<Quartet<Product, Product, Guid, BigDecimal>> invoiceItemPrices = this.getItems().stream()
                .map(item -> Quartet.with(
                        item.getProduct(),
                        item.getSupplierProduct() != null
                                ? item.getSupplierProduct()
                                : item.getProduct(),
                        item.getContainerId(),
                        validateByPriceWithNds
                                ? item.getPrice()
                                : item.getPriceWithoutNds()
                ))
                .collect(Collectors.toSet());

        Map<Pair<Product, Product>, AbstractIncomingPriceListItem> productsPrices = Maps.newHashMap();
        Map<Pair<Product, Guid>, AbstractIncomingPriceListItem> containerPrices = Maps.newHashMap();

        if (supplierPriceList != null) {
            for (SupplierPriceListItem item : supplierPriceList.getItems()) {
                // A supplier entry whose native product equals its supplier product and whose
                // container is not empty is keyed by product and container. Every other entry is
                // keyed by the native and supplier product pair.
                if (Objects.equals(item.getNativeProduct(), item.getSupplierProduct())
                        && !Objects.equals(item.getContainerId(), Guid.EMPTY)) {
                    containerPrices.put(Pair.with(item.getNativeProduct(), item.getContainerId()), item);
                } else {
                    productsPrices.put(Pair.with(
                            item.getNativeProduct(), item.getSupplierProduct()
                    ), item);
                }
            }
        }

        // The presence check applies only when the supplier forbids receiving items that are
        // missing from its price list. One missing item fails the whole invoice.
        if (supplierPriceList != null && supplier != null && !supplier.isAllowInvoiceIncomeNotInPriceList()) {
            boolean validateCostPriceItems = isCostPriceExistInPriceListForItems(invoiceItemPrices, productsPrices, containerPrices);

            if (!validateCostPriceItems) {
                validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.IncomingInvoice_price_not_in_pricelist));
                validationInfo.setPriceIsNotInPriceList(true);
                return validationInfo;
            }
        }

        // The independent list is merged only after the presence check, so its entries never
        // satisfy that check. putIfAbsent keeps supplier entries whenever both lists have the same
        // key.
        if (independentPriceList != null) {
            for (IndependentPriceListItem item : independentPriceList.getItems()) {
                if (Objects.equals(item.getContainerId(), Guid.EMPTY)) {
                    // Independent entries have no supplier product, so the native product is
                    // paired with itself to match items that have no supplier product.
                    Pair<Product, Product> productKey = Pair.with(item.getNativeProduct(), item.getNativeProduct());
                    productsPrices.putIfAbsent(productKey, item);
                } else {
                    Pair<Product, Guid> productContainerKey = Pair.with(item.getNativeProduct(), item.getContainerId());
                    containerPrices.putIfAbsent(productContainerKey, item);
                }
            }
        }

        // Without a supplier, the corporation's default deviation action applies.
        AllowableDeviationAction action = supplier == null
                ? CorporationService.getCorporation().getDefaultDeviationAction()
                : supplier.getDeviationActionEffective(supplierPriceList);

        Map<Pair<Product, Guid>, AbstractIncomingPriceListItem> allNativeProductsPrices = Maps.newHashMap();
        allNativeProductsPrices.putAll(containerPrices);

        // Items that have no price-list entry never count as deviated in this check.
        boolean isPriceValid = isCostPriceItemsValid(action, invoiceItemPrices, productsPrices, allNativeProductsPrices);

        if (isPriceValid) {
            return validationInfo;
        }

        // For DISABLE and DISABLE_GREATER, users with the permission see a warning only when
        // warnings are enabled and otherwise pass, while users without it always get an error.
        // NOTIFY warns only when warnings are enabled. Any other action lets the invoice pass.
        if (action == AllowableDeviationAction.DISABLE || action == AllowableDeviationAction.DISABLE_GREATER) {
            if (TerminalSessionImpl.checkPermission(Permission.CAN_TRANSACT_INVOICE_WITH_DEVIATED_PRICE)) {
                if (enableWarnings) {
                    if (throwWarnings) {
                        throw new CostPriceItemValidationException(RestoServerErrors.IncomingInvoice_deviated_price);
                    } else {
                        validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.IncomingInvoice_deviated_price));
                        validationInfo.setPriceListDeviationExceed(true);
                    }
                }
            } else {
                validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.IncomingInvoice_deviated_price));
                validationInfo.setPriceListDeviationExceed(true);
            }
        } else if (action == AllowableDeviationAction.NOTIFY && enableWarnings) {
            if (throwWarnings) {
                throw new CostPriceItemValidationException(RestoServerErrors.IncomingInvoice_deviated_price);
            } else {
                validationInfo.error(LocalizationUtil.getMessage(RestoServerErrors.IncomingInvoice_deviated_price));
                validationInfo.setPriceListDeviationExceed(true);
            }
        }

        return validationInfo;
    }

    // Returns false at the first item that has no price-list entry, and true when every item is
    // covered or the collection is empty.
    private static boolean isCostPriceExistInPriceListForItems(
            @NotNull Iterable<Quartet<Product, Product, Guid, BigDecimal>> invoiceItemPrices,
            @NotNull Map<Pair<Product, Product>, AbstractIncomingPriceListItem> supplierProductsPrices,
            @NotNull Map<Pair<Product, Guid>, AbstractIncomingPriceListItem> nativeProductsPrices
    ) {
        for (Quartet<Product, Product, Guid, BigDecimal> priceItem : invoiceItemPrices) {
            Product product = priceItem.getValue0();
            Product supplierProduct = priceItem.getValue1();
            Guid container = priceItem.getValue2();
            if (Objects.equals(product, supplierProduct) && !Objects.equals(container, Guid.EMPTY)) {
                if (!nativeProductsPrices.containsKey(Pair.with(product, container))) {
                    return false;
                }
            } else {
                if (!supplierProductsPrices.containsKey(Pair.with(product, supplierProduct))) {
                    return false;
                }
            }
        }

        return true;
    }

    // Returns false at the first item whose list price reports a deviation under the given action.
    // Entries are looked up with the same keying rule as the presence check.
    private static boolean isCostPriceItemsValid(
            @NotNull AllowableDeviationAction action,
            @NotNull Collection<Quartet<Product, Product, Guid, BigDecimal>> invoiceItemPrices,
            @NotNull Map<Pair<Product, Product>, AbstractIncomingPriceListItem> productPrices,
            @NotNull Map<Pair<Product, Guid>, AbstractIncomingPriceListItem> nativeProductsPrices
    ) {
        for (Quartet<Product, Product, Guid, BigDecimal> priceItem : invoiceItemPrices) {
            Product product = priceItem.getValue0();
            Product supplierProduct = priceItem.getValue1();
            Guid container = priceItem.getValue2();
            BigDecimal price = priceItem.getValue3();

            AbstractIncomingPriceListItem item;
            if (Objects.equals(product, supplierProduct) && !Objects.equals(container, Guid.EMPTY)) {
                item = nativeProductsPrices.get(Pair.with(product, container));
            } else {
                item = productPrices.get(Pair.with(product, supplierProduct));
            }

            if (item != null && item.isDeviatedPrice(price, action)) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    private static DisplayableException formLinkedDocsWarningException(@NotNull Collection<ReturnedInvoice> returnedInvoices) {
        // Splits the returns into those in closed periods, which stay, and those in open periods,
        // which will be deleted. The closed ones are removed from the caller's collection itself.
        Collection<ReturnedInvoice> docsInClosedPeriod = Lists.newArrayList();

        for (ReturnedInvoice returnedInvoice : returnedInvoices) {
            if (returnedInvoice != null && !returnedInvoice.isInOpenPeriod()) {
                docsInClosedPeriod.add(returnedInvoice);
            }
        }

        returnedInvoices.removeAll(docsInClosedPeriod);

        String warning = "";
        if (!docsInClosedPeriod.isEmpty()) {
            warning += LocalizationUtil.getMessage(RestoServerErrors.IncomingInvoice_related_returns_are_in_closed_period, toString(docsInClosedPeriod));
        }

        if (!returnedInvoices.isEmpty()) {
            // When both messages are present, they are joined by a newline.
            warning += !warning.isEmpty() ? "\n" : "";
            warning += LocalizationUtil.getMessage(RestoServerErrors.IncomingInvoice_related_returns_will_be_deleted, toString(returnedInvoices));
        }

        return DisplayableException.build(null, true, warning, RestoServerErrors.IncomingInvoice_has_related_returns);
    }

    // Each document adds a newline followed by its number and its formatted incoming date, so the
    // result starts with a newline when the collection is not empty.
    private static String toString(Collection<? extends AbstractDocument> docs) {
        String result = "";
        for (AbstractDocument<?> doc : docs) {
            result += "\n" + LocalizationUtil.getMessage(RestoServerResources.Document_n_from_date, doc.getDocumentNumber(), DateUtils.DATE_FORMAT.format(doc.getDateIncoming()));
        }
        return result;
    }

    /**
     * Возвращает исходящую накладную, привязанную к данной входящей.
     */
    @Nullable
    public OutgoingInvoice getLinkedOutgoingInvoice() {
        if (internalOutgoingInvoiceId != null) {
            return (OutgoingInvoice) DocumentService.getDocument(DocumentType.OUTGOING_INVOICE, internalOutgoingInvoiceId);
        } else if (isInternalTransfer()) {
            LOG.warn.format("Linked internalOutgoingInvoiceId is not set in %s", this);
            return DocumentHelper.findLinkedInvoice(this);
        } else {
            return null;
        }
    }

    /**
     * Возвращает связанную исходящую накладную со всеми изменениями, вносимыми в даннный момент с помощью
     * {@link CurrentlyUpdatedInvoiceAccessor}.
     */
    @Nullable
    private OutgoingInvoice getCurrentlyUpdatedLinkedOutgoingInvoice() {
        final OutgoingInvoice linkedOutgoingInvoice = getLinkedOutgoingInvoice();
        if (linkedOutgoingInvoice == null) {
            return null;
        }

        final CurrentlyUpdatedInvoiceAccessor currentlyUpdatedInvoiceAccessor = RestoServiceLocator.get(CurrentlyUpdatedInvoiceAccessor.class);
        // The version that the accessor is currently updating wins over the stored one. The stored
        // one is used when the accessor returns null.
        return Util.guardNull(currentlyUpdatedInvoiceAccessor.tryGetOutgoingInvoice(linkedOutgoingInvoice.getId()),
                linkedOutgoingInvoice);
    }

    @Override
    protected void processDeletion() {
        super.processDeletion();

        // Only in a chain setup does deletion touch the linked outgoing invoice. If that invoice
        // is processed, it is saved back as new after this invoice has been registered with the
        // accessor.
        if (ServerInstance.isChain()) {
            final OutgoingInvoice outgoingInvoice = getCurrentlyUpdatedLinkedOutgoingInvoice();

            if (outgoingInvoice != null) {
                if (outgoingInvoice.getStatus() == DocumentStatus.PROCESSED) {
                    final CurrentlyUpdatedInvoiceAccessor currentlyUpdatedInvoiceAccessor = RestoServiceLocator.get(CurrentlyUpdatedInvoiceAccessor.class);
                    currentlyUpdatedInvoiceAccessor.setIncomingInvoice(this);
                    LOG.info(String.format("Saving linked document with status NEW: %s", outgoingInvoice));
                    outgoingInvoice.saveWithStatus(DocumentStatus.NEW);
                }
            }
        }
    }

    private void fillActualAmountsInOutgoingInvoice() {
        // Обновляем фактические количества исходящей накладной
        if (EditionManager.INSTANCE.current().isChain() && isInternalTransfer()) {
            OutgoingInvoice linkedOutgoingInvoice = DocumentHelper.findLinkedInvoice(this);
            if (linkedOutgoingInvoice != null) {
                linkedOutgoingInvoice.fillActualAmountsFromIncomingInvoice(this);
            }
        }
    }

    public void autofillActualAmounts() {
        // незаполненные фактические количества по умолчанию равны количествам из документа
        for (IncomingInvoiceItem item : items) {
            // Service lines and items that already have an actual amount are left unchanged.
            if (!item.isAdditionalExpense() && item.getActualAmount() == null) {
                item.setActualAmount(item.getAmount());
            }
        }
    }

    @Override
    protected void roundItem(IncomingInvoiceItem item) {
        super.roundItem(item);
        final BigDecimal actualAmount = item.getActualAmount();
        if (actualAmount != null) {
            // Actual amounts are rounded with the same strategy used for amounts. Null actual
            // amounts stay null.
            item.setActualAmount(DecimalUtils.MATH_AMOUNT_STRATEGY.round(actualAmount));
        }
    }

    public String getTransportInvoiceNumber() {
        return transportInvoiceNumber;
    }

    public void setTransportInvoiceNumber(String transportInvoiceNumber) {
        this.transportInvoiceNumber = transportInvoiceNumber;
    }

    @Nullable
    @Deprecated
    public Guid getInternalOutgoingInvoiceId() {
        return internalOutgoingInvoiceId;
    }

    @Deprecated
    public void setInternalOutgoingInvoiceId(@Nullable Guid internalOutgoingInvoiceId) {
        // Assignments are wrapped in updating() and update(), as in the other tracked setters.
        updating();
        this.internalOutgoingInvoiceId = internalOutgoingInvoiceId;
        update();
    }

    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    @Override
    public IncomingInvoiceHeader getHeader() {
        // The header is built from the incoming date and time, the session, the supplier and the
        // default store.
        return new IncomingInvoiceHeader(getDateTimeIncoming(), getSessionId(), getSupplier(), getDefaultStore());
    }

    @Override
    public void setSessionId(Guid sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        updating();
        this.editable = editable;
        update();
    }

    @Override
    public boolean isAutomatic() {
        return automatic;
    }

    @Override
    public void setAutomatic(boolean automatic) {
        updating();
        this.automatic = automatic;
        update();
    }

    @Override
    public boolean isBoundToOperationalDay() {
        return false;
    }

    @Override
    protected boolean isStoreRequired() {
        return true;
    }

    public boolean isBoughtAtFront() {
        return boughtAtFront;
    }

    public void setBoughtAtFront(boolean boughtAtFront) {
        updating();
        this.boughtAtFront = boughtAtFront;
        update();
    }

    @Override
    public void restoreProducers(@Nullable IncomingInvoice oldDocument) throws IllegalArgumentException {
        DocumentProducerHelper.restoreProducers(this, oldDocument);
    }

    @Override
    @NotNull
    public Map<Guid, WithProducer> getItemsWithProducer() {
        return DocumentProducerHelper.getItemsWithProducer(this);
    }

    public boolean isAdditionalExpensesBySum() {
        return isAdditionalExpensesBySum;
    }

    public void setIsAdditionalExpensesBySum(boolean isAdditionalExpensesBySum) {
      // This assignment is not wrapped in updating() and update(), unlike the other tracked
      // setters.
      this.isAdditionalExpensesBySum = isAdditionalExpensesBySum;
    }

    public static class IncomingInvoiceLoader extends LoadedDocuments.Loader {
        @Override
        @NotNull
        protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
            // Subquery selecting the ids of EDI orders whose dates fall in the interval, using the
            // loader's inherited date property and inclusivity setting.
            DetachedCriteria innerCriteria = DetachedCriteria.forClass(EdiOrderDocument.class)
                    .setProjection(resto.db.Entity.ID.value())
                    .add(createDateCriterion(dateInterval, dateProperty, inclusive));
            // дополнительно загружаем накладные, EDI-заказы которых попадают в интервал
            return HibernateUtil.or(
                    super.createFilterCriterion(dateInterval),
                    EdiIncomingInvoice.EDI_ORDER_ID.isIn(innerCriteria));
        }

        @Override
        public boolean canBeUnloaded(@NotNull AbstractDocument<?> entity, @NotNull Date periodStartDate) {
            // The base loader's rules are checked first. Only invoices that the base loader would
            // unload go on to the EDI order check.
            if (!super.canBeUnloaded(entity, periodStartDate)) {
                return false;
            }
            // Plain invoices and EDI invoices without an order can be unloaded at once. An EDI
            // invoice with an order stays loaded for as long as its order does.
            if (!(entity instanceof EdiIncomingInvoice && ((EdiIncomingInvoice) entity).getEdiOrder() != null)) {
                return true;
            }

            EdiIncomingInvoice ediIncomingInvoice = (EdiIncomingInvoice) entity;
            CachedEntityLoader<EdiOrderDocument> ediOrderLoader = AllEntityLoaders.getEntityLoader(EdiOrderDocument.class);
            return ediOrderLoader.canBeUnloaded(ediIncomingInvoice.getEdiOrder(), periodStartDate);
        }
    }
}
