/*
 * Persists a document that turns ingredient items taken from a source store into one output
 * product at a destination store, and posts the matching accounting transactions. Full processing
 * posts one header transaction that credits the output product and amount to storeTo. Partial
 * processing posts one transaction per item. Each item goes either through an assembly-chart
 * write-off processor or as a direct pair that consumes from storeFrom and produces at storeTo.
 * The assemblyChartWriteoff flag chooses between those two paths and is pinned on user save, so a
 * saved document keeps its original mode. The document also serves as its own single
 * producer-bearing entry, keyed by its id.
 */
package resto.back.store;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.AbstractDocument;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.back.documents.SingleProductProcessingDocumentListRecord;
import resto.back.store.producer.DocumentProducerHelper;
import resto.back.store.producer.ProducerDocument;
import resto.back.store.producer.WithProducer;
import resto.core.RestoServiceLocator;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.front.User;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.TransformationDocumentHeader;
import resto.utils.DecimalUtils;
import resto.validate.ValidationInfo;

@Entity 
@Access(AccessType.FIELD) 
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
public class TransformationDocument extends AbstractSingleProductProcessingDocument<TransformationDocumentItem> implements
        PartiallyProcessableDocument<TransformationDocumentItem, TransformationDocumentHeader>, AssemblyWriteoffDocument<TransformationDocumentItem>, 
        ProducerDocument<TransformationDocument, TransformationDocumentItem>, WithProducer {

    /**
     * Items are loaded eagerly and kept sorted by DocumentItem.NumComparator. Because of
     * DELETE_ORPHAN, removing an item from this list deletes its row when the document is saved.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "document", fetch = FetchType.EAGER)
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @Cascade({
            org.hibernate.annotations.CascadeType.ALL,
            org.hibernate.annotations.CascadeType.DELETE_ORPHAN
    })
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<TransformationDocumentItem> items = Lists.newArrayList();

    /**
     * Copied into the settings of every transaction this document builds, in both doProcess and
     * doProcessPartially; null by default.
     */
    @DefaultNull @Type(type = "resto.db.hibernate.type.GuidType")
    protected Guid sessionId;

    /**
     * Both flags are copied into list records by createRecord.
     */
    @DefaultBool(false) private boolean isAutomatic = false;
    @DefaultBool(true) private boolean editable = true; 

    /**
     * Поставщик ингредиентов для приготовления (списания).
     */
    @DefaultNull @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User producer;

    /**
     * The initializer reads the application properties for every new instance, the Hibernate
     * constructor included; the public constructor then overwrites it with its argument, and
     * Hibernate field access overwrites it with the stored value.
     */
    @DefaultBool(false)
    private boolean assemblyChartWriteoff = isNewDocumentWriteoffByAssemblyChart();


    /** @deprecated Hibernate */
    protected TransformationDocument() {
    }

    public TransformationDocument(@org.jetbrains.annotations.NotNull Date dateIncoming, @org.jetbrains.annotations.NotNull String documentNumber,
            Store storeFrom,
            Store storeTo,
            @org.jetbrains.annotations.NotNull Product product,
            @org.jetbrains.annotations.NotNull BigDecimal amount,
            boolean assemblyChartWriteoff) {
        // The superclass takes the document number before the date, the reverse of this
        // constructor's parameter order.
        super(documentNumber, dateIncoming, storeFrom, storeTo, product, amount);                
        
        this.assemblyChartWriteoff = assemblyChartWriteoff;
        
        // The output amount unit defaults to the product's main unit.
        setAmountUnit(product.getMainUnit());
    }
    
    /**
     * Returns true only when the header, output product, both stores, amount and write-off mode
     * all match the old document; a change to any of them rules out partial reprocessing.
     */
    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument<TransformationDocumentItem> oldDocument) {
        // The cast assumes the old document is also a TransformationDocument; any other type
        // throws ClassCastException.
        TransformationDocument doc = (TransformationDocument) oldDocument;
        return super.areDocumentHeadersEqual(oldDocument) && 
                Objects.equal(getProduct(), doc.getProduct()) &&
                Objects.equal(getStoreFrom(), doc.getStoreFrom()) &&
                Objects.equal(getStoreTo(), doc.getStoreTo()) &&
                DecimalUtils.areEqual(getAmount(), doc.getAmount()) &&
                isAssemblyChartWriteoff() == doc.isAssemblyChartWriteoff();
    }

    @Override
    protected void doProcessPartially(Collection<TransformationDocumentItem> itemsToProcess) {
        for (TransformationDocumentItem item : itemsToProcess) {
            if (isAssemblyChartWriteoff()) {
                final AssemblyChartWriteoffEventProcessor eventProcessor = new AssemblyChartWriteoffEventProcessor(this, item, false);
                // Credits the write-off's incoming side to this document's output product instead
                // of the item's own product.
                eventProcessor.getEvent().setIncomingOverrideProduct(getProduct());
                eventProcessor.process();
            } else {
                // The consume part carries the item's product and amount, and the produce part
                // passes a null amount. The output quantity is posted only by the header
                // transaction in doProcess, which passes getAmount().
                TransactionSettings settings = new TransactionSettings(
                        getDateIncoming(), TransactionType.TRANSFORMATION,
                        
                        // Transformation consumes ingredient
                        new AccountingTransactionPart(getStoreFrom(), item.getProduct(), item.getAmount()),
                        // And transforms it to produce
                        new AccountingTransactionPart(getStoreTo(), getProduct(), null)
                ).sessionId(getSessionId());
                // Passing the item ties this transaction to that single line, unlike the
                // document-level transaction in doProcess.
                AccountingTransaction transaction = new AccountingTransaction(settings, this, item);
                transaction.save();
            }    
        }
    }

    @Override
    protected void doProcess() {
        // Base processing runs before the header transaction is posted.
        super.doProcess();

        // The source part has no product or amount; only the destination part records getProduct()
        // with getAmount() at storeTo.
        TransactionSettings settings = new TransactionSettings(
                getDateIncoming(), TransactionType.TRANSFORMATION,
                new AccountingTransactionPart(super.getStoreFrom(), null, null),
                new AccountingTransactionPart(super.getStoreTo(), getProduct(), getAmount())
        ).sessionId(getSessionId());
        AccountingTransaction transaction = new AccountingTransaction(settings, this);
        transaction.save();
    }

    @Override
    public AccountingDocumentListRecord createRecord() {
        final SingleProductProcessingDocumentListRecord record = new SingleProductProcessingDocumentListRecord();
        record.copyFrom(super.createRecord());
        record.setEditable(isEditable());
        record.setAutomatic(isAutomatic());
        record.setDisableUserSaving(getDisableUserSaving());

        // Average weight is ingredient weight divided by output amount. For example, 3 kg of
        // ingredients yielding 4 units gives 0.75. The division is skipped when the output amount
        // is zero, so it never divides by zero.
        final BigDecimal amountOut = getAmount();
        if (!DecimalUtils.isZero(amountOut)) {
            final BigDecimal weightIn = calculateWeightIn();
            record.setAverageWeight(DecimalUtils.MATH_AMOUNT_STRATEGY.divide(weightIn, amountOut));
        }
        final BigDecimal unitWeight = getProduct().getUnitWeight();
        // Deviation is the product's unit weight minus the average. For example, a unit weight of
        // 0.8 and an average of 0.75 give 0.05.
        record.setDeviationWeight(unitWeight.subtract(record.getAverageWeight()));
        return record;
    }

    @Override
    protected String getRecordSummaryDelimiter() {
        return "<-";
    }

    @Override
    public DocumentType getType() {
        return DocumentType.TRANSFORMATION_DOCUMENT;
    }

    @Override
    protected List<TransformationDocumentItem> getModifiableItems() {
        // Returns the live persisted list, not a copy, so changes made through it are saved with
        // the document.
        return items;
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull TransformationDocumentItem item) {
        // Appends without renumbering and without setting the item's document; the item
        // constructor supplies both its num and its document.
        items.add(item);
    }

    @Deprecated
    @Override
    public boolean isBoundToOperationalDay() {
        return false;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    protected BigDecimal calculateWeightOut() {
        // The output weight used by createRecord comes from the product side.
        return calculateProductWeight();
    }

    @org.jetbrains.annotations.NotNull
    @Override
    protected BigDecimal calculateWeightIn() {
        // The input weight, which createRecord divides by the output amount, comes from the
        // ingredient items.
        return calculateIngredientsWeight();
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
    }

    @Override
    public TransformationDocumentHeader getHeader() {
        return new TransformationDocumentHeader(this);
    }

    /**
     * On first save, the mode is re-read from the properties and replaces the constructor value.
     * On later saves, a changed mode is reverted to the old document's, so a saved document never
     * switches write-off mode. This runs before super so the base logic sees the final value.
     */
    @Override
    public void onBeforeUserSave(AbstractDocument<?> oldDocument, DocumentStatus newStatus) {
        if (oldDocument == null) {
            setAssemblyChartWriteoff(isNewDocumentWriteoffByAssemblyChart());
        } else if (((TransformationDocument) oldDocument).isAssemblyChartWriteoff() != isAssemblyChartWriteoff()) {
            setAssemblyChartWriteoff(((TransformationDocument) oldDocument).isAssemblyChartWriteoff());
        }
        super.onBeforeUserSave(oldDocument, newStatus);
    }

    // -- Implements Assembly write-off
    @Override
    public Guid getSessionId() {
        return sessionId;
    }

    @Override
    public boolean isCorrected() {
        return false;
    }

    @Override
    public void setCorrected(boolean corrected) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TransactionType getWriteoffTransactionType() {
        // Write-offs are posted as TRANSFORMATION, the same type used by doProcess and the direct
        // per-item path.
        return TransactionType.TRANSFORMATION;
    }

    @Override
    public Account getAccountTo() {
        return getStoreTo();
    }

    @Override
    public Store getStoreFromForItem(TransformationDocumentItem item) {
        return getStoreFrom();
    }

    @Override
    public User getCounteragentTo() {
        // There is no counteragent on the receiving side.
        return null;
    }

    @Override
    public void setSessionId(Guid sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public boolean isAutomatic() {
        return isAutomatic;
    }

    @Override
    public void setAutomatic(boolean automatic) {
        // Unlike setProducer and setAssemblyChartWriteoff, these setters wrap the change in
        // updating() and update() calls.
        updating();
        isAutomatic = automatic;
        update();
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
    public void restoreProducers(@Nullable TransformationDocument oldDocument) throws IllegalArgumentException {
        DocumentProducerHelper.restoreProducers(this, oldDocument);
    }
    
    @org.jetbrains.annotations.NotNull
    @Override
    public Map<Guid, WithProducer> getItemsWithProducer() {
        // The document itself is the only producer-bearing entry, keyed by its own id, because the
        // producer is held at header level.
        return Collections.<Guid, WithProducer>singletonMap(getId(), this);
    }
    
    @Nullable
    @Override
    public User getProducer() {
        return producer;
    }

    @Override
    public void setProducer(@Nullable User producer) {
        this.producer = producer;
    }

    public boolean isAssemblyChartWriteoff() {
        return assemblyChartWriteoff;
    }

    public void setAssemblyChartWriteoff(boolean assemblyChartWriteoff) {
        this.assemblyChartWriteoff = assemblyChartWriteoff;
    }
    
    public static boolean isNewDocumentWriteoffByAssemblyChart() {
        // Reads the current property on every call, so later property changes affect new documents
        // and first saves only.
        return RestoServiceLocator.get(RestoProperties.class).isNewTransformationDocumentWriteoffByAssemblyChart();
    }
}
