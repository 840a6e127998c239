/*
 * Stores a returned invoice as a persistent document, optionally linked to an outgoing invoice by
 * id, and posts its accounting when items are processed. For each positive-amount item, processing
 * may post a tax transaction, then a stock transaction chosen by the processing mode, then a
 * revenue transaction and local taxes. The nested loader keeps these documents cached when they
 * fall in the loaded date interval or are linked to an outgoing invoice from it, and unloads one
 * only when its linked outgoing invoice may be unloaded too. The session, automatic and editable
 * setters wrap each change in updating() and update(); the mode and link setters do not.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.IncomingReturnedInvoiceListRecord;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.back.store.producer.DocumentProducerHelper;
import resto.back.store.producer.ProducerDocument;
import resto.back.store.producer.WithProducer;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.processing.IncomingReturnInvoiceHeader;
import resto.front.processing.PartiallyProcessableDocument;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.exceptions.EnumNotImplementedException;

/**
 * The index is on the same column the loader filters with its subquery on linked outgoing invoice
 * ids.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = IncomingReturnedInvoice.LinkedIncomingReturnedInvoiceLoader.class)
@TableIndexes(
        @TableIndex(columnNames = "outgoingInvoiceId")
)
public class IncomingReturnedInvoice extends AbstractOutgoingDocument<IncomingReturnedInvoiceItem>
        implements ProducerDocument<IncomingReturnedInvoice, IncomingReturnedInvoiceItem>,
        PartiallyProcessableDocument<IncomingReturnedInvoiceItem, IncomingReturnInvoiceHeader>,
        AssemblyWriteoffDocument<IncomingReturnedInvoiceItem> {

    /**
     * Criteria handle for the outgoingInvoiceId column, used by the loader to match returned
     * invoices against a set of outgoing invoice ids.
     */
    public static final Property<Guid> OUTGOING_INVOICE_ID = new Property<>("outgoingInvoiceId");

    /**
     * Cache loader that widens the base date filter so a returned invoice is loaded together with
     * the outgoing invoice it refers to, even when its own date lies outside the interval.
     */
    public static class LinkedIncomingReturnedInvoiceLoader extends LoadedDocuments.Loader {

        @Override
        @org.jetbrains.annotations.NotNull
        protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
            // Subquery that projects only the ids of outgoing invoices whose incoming date matches
            // the same interval, using the inclusive flag taken from the base loader.
            DetachedCriteria outgoingDocuments = DetachedCriteria.forClass(OutgoingInvoice.class)
                    .setProjection(OutgoingInvoice.ID.value())
                    .add(createDateCriterion(dateInterval, AbstractDocument.DATE_INCOMING, inclusive));
            //criterion for incomingDocuments based on their date
            //or for incomingDocuments linked with outgoingDocuments from the same interval
            return HibernateUtil.or(
                    super.createFilterCriterion(dateInterval),
                    OUTGOING_INVOICE_ID.isIn(outgoingDocuments)
            );
        }

        /**
         * Returns false whenever the base loader refuses. Otherwise a linked invoice is kept while
         * its outgoing invoice must stay loaded. Entities of another class, unlinked invoices and
         * links to an outgoing invoice that cannot be found can be unloaded.
         */
        @Override
        public boolean canBeUnloaded(@org.jetbrains.annotations.NotNull AbstractDocument<?> entity,
                                     @org.jetbrains.annotations.NotNull Date periodStartDate) {
            if (super.canBeUnloaded(entity, periodStartDate)) {
                if (entity instanceof IncomingReturnedInvoice) {
                    IncomingReturnedInvoice incomingReturnedInvoice = ((IncomingReturnedInvoice) entity);
                    if (incomingReturnedInvoice.getOutgoingInvoiceId() != null) {
                        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
                        // The outgoing invoice is fetched through the entity manager so its own
                        // loader can judge it against the same period start date.
                        OutgoingInvoice outgoingInvoice = entityManager.get(OutgoingInvoice.class, incomingReturnedInvoice.getOutgoingInvoiceId());
                        // A dangling link leaves nothing to keep in step, so the returned invoice
                        // follows only the base rule.
                        if (outgoingInvoice == null) {
                            return true;
                        }
                        CachedEntityLoader<OutgoingInvoice> outgoingInvoiceLoader =
                                AllEntityLoaders.getEntityLoader(OutgoingInvoice.class);
                        return outgoingInvoiceLoader.canBeUnloaded(outgoingInvoice, periodStartDate);
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Null means the invoice is not linked. The constructor accepts null, but the setter only
     * takes a non-null id.
     */
    @Nullable
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid outgoingInvoiceId;

    /**
     * Copied into the settings of every transaction this document posts, so all its postings carry
     * the same session.
     */
    @DefaultNull
    @Nullable
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid sessionId;

    /**
     * Boxed and defaulted in the database; isAutomatic() compares with Boolean.TRUE, so a null
     * value reads as false.
     */
    @DefaultBool(false)
    private Boolean isAutomatic = Boolean.FALSE;

    /**
     * Also boxed; isEditable() treats null as false even though the column default is true.
     */
    @DefaultBool(true)
    private Boolean editable = Boolean.TRUE;

    /**
     * Saved as the enum constant name, at most 40 characters. It selects the stock branch in
     * processItemWriteoff and the writeoff transaction type.
     */
    @Column(length = 40)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    @NotNull
    private IncomingReturnedInvoiceProcessingMode processingMode;

    /**
     * No-argument constructor for persistence; the mode stays null until the stored value is
     * loaded.
     */
    @ConstructorWithoutArgs
    protected IncomingReturnedInvoice() {
        this.processingMode = null;
    }

    public IncomingReturnedInvoice(
            @org.jetbrains.annotations.NotNull Date dateIncoming,
            @Nullable User supplier,
            @org.jetbrains.annotations.NotNull String documentNumber,
            @Nullable Account revenueAccount,
            @Nullable Account accountTo,
            @Nullable Account revenueDebitAccount,
            @Nullable Guid outgoingInvoiceId,
            @org.jetbrains.annotations.NotNull IncomingReturnedInvoiceProcessingMode processingMode,
            boolean isAutomatic,
            boolean editable) {
        // The three accounts go to the base class; revenueDebitAccount may be null here and is
        // then resolved during processing.
        super(dateIncoming, supplier, documentNumber, revenueAccount, accountTo, revenueDebitAccount);
        this.outgoingInvoiceId = outgoingInvoiceId;
        this.processingMode = processingMode;
        this.isAutomatic = isAutomatic;
        this.editable = editable;
    }

    @Override
    protected TransactionType getRevenueTransactionType() {
        return TransactionType.INCOMING_RETURNED_INVOICE_REVENUE;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_RETURNED_INVOICE;
    }

    @Override
    public void restoreProducers(@Nullable IncomingReturnedInvoice oldDocument) throws IllegalArgumentException {
        DocumentProducerHelper.restoreProducers(this, oldDocument);
    }

    @Override
    public TransactionType getWriteoffTransactionType() {
        // RETURN_GOOD has its own transaction type; RETURN_DISH and DO_NOT_RETURN both report the
        // plain returned invoice type.
        return (processingMode == IncomingReturnedInvoiceProcessingMode.RETURN_GOOD ? TransactionType.INCOMING_RETURNED_INVOICE_RETURN_GOOD : TransactionType.INCOMING_RETURNED_INVOICE);
    }

    @Override
    public Store getStoreFromForItem(IncomingReturnedInvoiceItem item) {
        return item.getStore();
    }

    @Override
    @Nullable
    public User getCounteragentTo() {
        return null;
    }

    /**
     * Items with zero or negative amount are skipped entirely, so no tax, stock or revenue
     * postings are made for them. For example, an item with amount 0 contributes nothing. The
     * order for each positive item is tax, then stock, then revenue, then local taxes.
     */
    @Override
    protected void doProcessPartially(Collection<IncomingReturnedInvoiceItem> itemsToProcess) {
        // Automatic invoices may lack a supplier. Manual ones are rejected before anything is
        // posted.
        if (!isAutomatic() && getSupplier() == null) {
            throw DisplayableException.error(RestoServerErrors.Document_supplier_is_missed);
        }

        for (IncomingReturnedInvoiceItem item : itemsToProcess) {
            Store store = item.getStore();
            if (item.getAmount().signum() > 0) {
                Account ndsAccount = StoreUtil.getNdsAccount(store);
                // The tax posting is made only when the item's store has an NDS account and the
                // item's NDS including local taxes is nonzero; it moves that sum between the
                // outgoing NDS account and the store's account.
                if (ndsAccount != null && !DecimalUtils.isZero(item.getSumNdsWithLocalTaxesNds())) {
                    // создаем проводку по налогам и сборам, включая НДС
                    TransactionSettings ndsTransactionSettings =
                            new TransactionSettings(
                                    this.dateIncoming, getNdsTransactionType(),
                                    new AccountingTransactionPart(getOutgoingNdsAccount(), item.getProduct(), item.getAmount()),//НДС
                                    new AccountingTransactionPart(ndsAccount, item.getProduct(), item.getAmount()),//налоги и сборы
                                    item.getSumNdsWithLocalTaxesNds())
                                    .department(item.getStore().getDepartment())
                                    .sessionId(getSessionId());
                    AccountingTransaction ndsTransaction = new AccountingTransaction(ndsTransactionSettings, this, item);
                    ndsTransaction.save();
                }

                processItemWriteoff(item);

                // The revenue debit account is resolved once and written into the field, so later
                // items in the loop and later header comparisons see the resolved account.
                // Automatic invoices use the chart's incoming revenue account; the others derive
                // it from the document type and supplier.
                if (revenueDebitAccount == null) {
                    if (isAutomatic()) {
                        revenueDebitAccount = CafeSetup.getCafe().getChartOfAccounts().getRevenueIncoming();
                    } else {
                        revenueDebitAccount = DocumentHelper.getRevenueDebitAccountFor(getType(), getSupplier());
                    }
                }
                // The revenue transaction pairs the debit account and supplier with the revenue
                // account for this product and amount, valued at getRevenueSum(item) and assigned
                // to the store's department.
                TransactionSettings transactionSettings =
                        new TransactionSettings(
                                dateIncoming, getRevenueTransactionType(),
                                new AccountingTransactionPart(revenueDebitAccount, getSupplier()),
                                new AccountingTransactionPart(getRevenueAccount(), item.getProduct(), item.getAmount()),
                                getRevenueSum(item))
                                .department(store.getDepartment())
                                .sessionId(getSessionId());
                saveTransaction(item, transactionSettings);//выручка
                processLocalTaxes(item, false);
            }
        }
    }

    @Override
    protected void processItemWriteoff(IncomingReturnedInvoiceItem item) {
        // Decides how the returned stock is booked for one item.
        switch (processingMode) {
            case RETURN_GOOD:
                // RETURN_GOOD hands the item to the assembly chart processor, passing true,
                // instead of posting a single transaction here.
                AssemblyChartWriteoffEventProcessor assemblyWriteoffEventProcessor =
                        new AssemblyChartWriteoffEventProcessor(this, item, true);
                assemblyWriteoffEventProcessor.process();
                break;
            case RETURN_DISH:
                // RETURN_DISH values the stock by the item's income sum. A null income sum throws
                // NullPointerException with this message instead of posting a zero value.
                BigDecimal incomeSum = Objects.requireNonNull(item.getIncomeSum(), String.format("IncomingReturnedInvoiceItem incomeSum %s " +
                        "must be not null for store cost affected invoice %s", item, invoice));
                // Posts the amount of product from accountTo, with the supplier as counteragent,
                // into the item's store; unlike the tax and revenue postings, no department is
                // set.
                TransactionSettings transactionSettings = new TransactionSettings(
                        this.dateIncoming, TransactionType.INCOMING_RETURNED_INVOICE,
                        new AccountingTransactionPart(this.accountTo, getSupplier()),
                        new AccountingTransactionPart(item.getStore(), item.getProduct(), item.getAmount()),
                        incomeSum)
                        .sessionId(getSessionId());
                AccountingTransaction accountingTransaction = new AccountingTransaction(transactionSettings, this, item);
                accountingTransaction.save();
                break;
            // DO_NOT_RETURN makes no stock posting, so only tax and revenue entries are produced
            // for the item.
            case DO_NOT_RETURN:
                break;
            // Any enum constant added later must get a branch here; otherwise processing throws.
            default:
                throw new EnumNotImplementedException(processingMode);
        }
    }

    @Override
    protected void processSales(Collection<IncomingReturnedInvoiceItem> itemsToProcess) {
        // Revenue is posted inside doProcessPartially, so this path throws for any call.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void validateSupplier(@Nullable DocumentStatus newStatus) {
        // Automatic invoices skip supplier validation, matching the missing-supplier allowance in
        // doProcessPartially.
        if (!isAutomatic()) {
            super.validateSupplier(newStatus);
        }
    }


    @Override
    protected boolean areItemsEquivalent(IncomingReturnedInvoiceItem item, IncomingReturnedInvoiceItem oldItem) {
        // Beyond the base checks, a change in income price, income sum or producer makes an item
        // count as changed, since these feed the RETURN_DISH valuation and producer data.
        return super.areItemsEquivalent(item, oldItem) &&
                DecimalUtils.areEqual(item.getIncomePrice(), oldItem.getIncomePrice()) &&
                DecimalUtils.areEqual(item.getIncomeSum(), oldItem.getIncomeSum()) &&
                Objects.equals(item.getProducer(), oldItem.getProducer());
    }

    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument<IncomingReturnedInvoiceItem> oldDocument) {
        // The cast assumes the old document is also a returned invoice; any other class throws
        // ClassCastException. Partial reprocessing is allowed only when mode, session and link are
        // unchanged, because each affects every posting.
        IncomingReturnedInvoice oldInvoice = (IncomingReturnedInvoice) oldDocument;
        return super.isPartialReprocessingSupported(oldInvoice) &&
                getProcessingMode() == oldInvoice.getProcessingMode() &&
                Objects.equals(getSessionId(), oldInvoice.getSessionId()) &&
                Objects.equals(getOutgoingInvoiceId(), oldInvoice.getOutgoingInvoiceId());
    }

    @Override
    protected boolean areDocumentHeadersEqual(ProcessableDocument<IncomingReturnedInvoiceItem> oldDocument) {
        // Headers also differ when the revenue or revenue debit account, the link or the mode
        // changes. The debit account can differ after processing, because doProcessPartially may
        // fill it in.
        IncomingReturnedInvoice old = (IncomingReturnedInvoice) oldDocument;
        return super.areDocumentHeadersEqual(oldDocument) &&
                Objects.equals(getRevenueAccount(), old.getRevenueAccount()) &&
                Objects.equals(getOutgoingInvoiceId(), old.getOutgoingInvoiceId()) &&
                Objects.equals(getRevenueDebitAccount(), old.getRevenueDebitAccount()) &&
                getProcessingMode() == old.getProcessingMode();
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull IncomingReturnedInvoiceItem item) {
        super.addItem(item);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Map<Guid, WithProducer> getItemsWithProducer() {
        // Item-to-producer mapping is built by the shared helper, which also restores producers in
        // restoreProducers.
        return DocumentProducerHelper.getItemsWithProducer(this);
    }

    @Nullable
    public Guid getOutgoingInvoiceId() {
        return outgoingInvoiceId;
    }

    /**
     * Unlike the session and flag setters, this change is not wrapped in updating() and update().
     */
    public void setOutgoingInvoiceId(@org.jetbrains.annotations.NotNull Guid outgoingInvoiceId) {
        this.outgoingInvoiceId = outgoingInvoiceId;
    }

    @Override
    public IncomingReturnedInvoiceListRecord createRecord() {
        IncomingReturnedInvoiceListRecord record = new IncomingReturnedInvoiceListRecord();
        record.copyFrom(super.createRecord());
        if (outgoingInvoiceId != null) {
            DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
            OutgoingInvoice outgoingInvoice = documentsDao.getDocument(OutgoingInvoice.class, outgoingInvoiceId);
            if (outgoingInvoice != null) {
                // The caption is a localized message filled with the outgoing invoice's number and
                // its incoming date in DateUtils.DATE_FORMAT.
                record.setOutgoingInvoiceCaption(LocalizationUtil.getMessage(
                        RestoServerResources.RETURNEDINVOICE_DATE,
                        outgoingInvoice.getDocumentNumber(),
                        DateUtils.DATE_FORMAT.format(outgoingInvoice.getDateIncoming())));
            }
        }
        return record;
    }

    @Override
    public IncomingReturnInvoiceHeader getHeader() {
        return new IncomingReturnInvoiceHeader(this);
    }

    @Nullable
    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    @Override
    public boolean isCorrected() {
        // Returned invoices are never reported as corrected, and setCorrected rejects every call.
        return false;
    }

    @Override
    public void setCorrected(boolean corrected) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSessionId(@Nullable Guid sessionId) {
        // updating() comes before the assignment and update() after it; the same pattern is used
        // for the automatic and editable flags.
        updating();
        this.sessionId = sessionId;
        update();
    }

    @Override
    public boolean isAutomatic() {
        return Boolean.TRUE.equals(isAutomatic);
    }

    @Override
    public void setAutomatic(boolean automatic) {
        updating();
        isAutomatic = automatic;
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

    @org.jetbrains.annotations.NotNull
    public IncomingReturnedInvoiceProcessingMode getProcessingMode() {
        return processingMode;
    }

    public void setProcessingMode(@org.jetbrains.annotations.NotNull IncomingReturnedInvoiceProcessingMode processingMode) {
        // The mode changes without updating() and update(), unlike the session and flag setters.
        this.processingMode = processingMode;
    }

    @Override
    public boolean isBoundToOperationalDay() {
        // The document is not tied to an operational day.
        return false;
    }

    /**
     * Builds an item from explicit price, sum and tax figures and appends it. The line number is
     * the current item count plus one, so numbering follows insertion order. Both unit arguments
     * are the product's main unit, and the container is its default.
     */
    public IncomingReturnedInvoiceItem addItem(@org.jetbrains.annotations.NotNull Product product,
                                               @org.jetbrains.annotations.NotNull Store store,
                                               @org.jetbrains.annotations.NotNull BigDecimal price,
                                               @org.jetbrains.annotations.NotNull BigDecimal amount,
                                               @org.jetbrains.annotations.NotNull BigDecimal sum,
                                               @org.jetbrains.annotations.NotNull BigDecimal discountSum,
                                               @Nullable User producer,
                                               @org.jetbrains.annotations.NotNull BigDecimal incomePrice,
                                               @org.jetbrains.annotations.NotNull BigDecimal incomeSum,
                                               @org.jetbrains.annotations.NotNull BigDecimal ndsSum,
                                               @org.jetbrains.annotations.NotNull BigDecimal ndsPercent,
                                               @Nullable ProductSize productSize,
                                               @org.jetbrains.annotations.NotNull BigDecimal amountFactor) {

        IncomingReturnedInvoiceItem item = new IncomingReturnedInvoiceItem(items.size() + 1, product,
                store, price, amount, sum, product.getMainUnit(), product.getMainUnit(), product.getDefaultContainerId(), this,
                producer, incomePrice, incomeSum, productSize, amountFactor);
        item.setDiscountSum(discountSum);
        // The sum without NDS is the sum after discount minus the given tax. For example, 120
        // after discount with ndsSum 20 gives 100; the discount must be set first, since it
        // changes the sum after discount.
        item.setSumWithoutNds(item.getSumAfterDiscount().subtract(ndsSum));
        item.setNdsPercent(ndsPercent);
        // The price without NDS is recomputed only after the NDS-free sum and the percent are set,
        // because it is derived from them.
        item.recomputeAndUpdatePriceWithoutNds();
        addItem(item);
        return item;

    }
}
