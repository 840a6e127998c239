/*
 * Base for store writeoff documents that take products out of one store and post them to a target
 * account, with an optional counteragent and session. Processing first checks that the store and
 * account are set, then hands each item to AssemblyWriteoffDocumentUtil.processWriteoffItem. Undo
 * removes accounting transactions and writeoff events, either for the whole document or only for
 * the given items. isPartialReprocessingSupported and areItemsEquivalent together decide when a
 * saved change can be reprocessed item by item. Most setters of persisted fields wrap the change
 * in updating() and update().
 */
package resto.back.store;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.documents.AbstractDocument;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.DocumentStatus;
import resto.back.documents.ProcessableDocument;
import resto.back.documents.StoresMapping;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.front.processing.DocumentHeader;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.PartiallyProcessableDocumentUtil;
import resto.utils.DecimalUtils;
import resto.validate.ValidationInfo;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractProductsWriteoffDocument<T extends AbstractProductsWriteoffDocumentItem, THeader extends DocumentHeader>
	extends AbstractStoreDocument<T>
    implements AssemblyWriteoffDocument<T>, PartiallyProcessableDocument<T, THeader> {

    /**
     * The strings match the field names store and accountTo below, so renaming either field means
     * changing its constant as well.
     */
    public static final Property<Store> STORE = new Property<Store>("store");
    public static final Property<Account> ACCOUNT_TO = new Property<Account>("accountTo");

    /**
     * The source store, exposed as getStoreFrom; validation requires it, but the no-argument
     * constructor leaves it null until the persistence layer fills it.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private Store store;

    /**
     * Target account of the writeoff; createRecord treats it as the receiving store when isStore()
     * is true.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private Account accountTo;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private User counteragentTo;

    /**
     * ID оперативного дня.
     */
    @Deprecated
    @Type(type="resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid operationalDayId;
    
    /**
     * Boolean wrappers can be null on rows that lack a value, so the getters map null to false
     * here and for isCorrected, and to true for editable.
     */
    @DefaultBool(false)
    private Boolean isAutomatic = false;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    protected Guid sessionId;

    @DefaultBool(false)
    private Boolean isCorrected = false;

    @DefaultBool(true)
    private Boolean editable = true;

    @ConstructorWithoutArgs
    protected AbstractProductsWriteoffDocument() {
    	// A document left in this state is rejected by doProcessPartially, which checks both
    	// fields before touching any item.
    	this.store = null;
    	this.accountTo = null;
    }

    protected AbstractProductsWriteoffDocument(
        @org.jetbrains.annotations.NotNull Date dateIncoming, @org.jetbrains.annotations.NotNull String documentNumber,
        @org.jetbrains.annotations.NotNull Store store, @org.jetbrains.annotations.NotNull Account accountTo) {
        super(documentNumber, dateIncoming);
        this.store = store;
        this.accountTo = accountTo;
    }

    /**
     * Конструктор для "дублирования" документа
     */
    protected AbstractProductsWriteoffDocument(@org.jetbrains.annotations.NotNull AbstractProductsWriteoffDocument<?, ?> originalDocument,
        @org.jetbrains.annotations.NotNull String newDocumentNumber) {
        // A duplicate keeps the date, store and account; counteragent, session and the flags fall
        // back to their field defaults.
        this(originalDocument.getDateIncoming(), newDocumentNumber, originalDocument.getStoreFrom(), originalDocument.getAccountTo());
    }

    public Store getStoreFrom() {
	return store;
    }

    public void setStoreFrom(@org.jetbrains.annotations.NotNull Store store) {
        // Compares by reference, so assigning the same instance skips updating()/update();
        // setAccountTo and setCounteragentTo notify on every call.
        if (store != this.store) {
            updating();
            this.store = store;
            update();
        }
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Account getAccountTo() {
	return accountTo;
    }

    public void setAccountTo(@org.jetbrains.annotations.NotNull Account accountTo) {
        updating();
        this.accountTo = accountTo;
        update();
    }

    @Override
    public User getCounteragentTo() {
        return counteragentTo;
    }

    public void setCounteragentTo(User counteragentTo) {
	updating();
        this.counteragentTo = counteragentTo;
	update();
    }

    @Override
    protected boolean isPartialReprocessingSupported(ProcessableDocument<T> oldDocument) {
        // The raw cast assumes oldDocument is an AbstractProductsWriteoffDocument; any other type
        // throws ClassCastException.
        AbstractProductsWriteoffDocument<T, THeader> doc = (AbstractProductsWriteoffDocument) oldDocument;
        // Any header difference blocks partial reprocessing, including a changed counteragent,
        // session or corrected flag; for example, the same items with a new counteragent still
        // return false.
        return areDocumentHeadersEqual(oldDocument)
                && Objects.equal(getStoreFrom(), doc.getStoreFrom())
                && Objects.equal(getAccountTo(), doc.getAccountTo())
                && Objects.equal(getCounteragentTo(), doc.getCounteragentTo())
                && Objects.equal(getSessionId(), doc.getSessionId())
                && isCorrected() == doc.isCorrected();
    }

    @Override
    protected boolean areItemsEquivalent(T item, T oldItem) {
        // Items match on product and amount; the corrected assembly charts are compared only when
        // this document is marked corrected, otherwise they are ignored.
        return Objects.equal(item.getProduct(), oldItem.getProduct())
                && DecimalUtils.areEqual(item.getAmount(), oldItem.getAmount())
                // если калькуляционная карта была исправлена, она тоже должна совпадать
                && (!isCorrected() || AssemblyWriteoffDocumentUtil.areCorrectedAssemblyChartsEqual(item, oldItem));
    }

    @Override
    public void doProcessPartially(Collection<T> itemsToProcess) {
	// Both checks run before the loop, so a missing store or account fails before any item is
	// written off.
	if (store == null) {
	    throw RestoException.format("Cannot process writeoff document: no store was specified");
	}
        if (accountTo == null) {
            throw RestoException.format("Cannot process writeoff document: no accountTo was specified");
        }

        for (T item : itemsToProcess) {
            AssemblyWriteoffDocumentUtil.processWriteoffItem(this, item);
        }
    }

    @Override
    protected void doUndoProcess() {
        // Full undo clears document-level accounting transactions first, then the writeoff events;
        // doUndoProcessPartially does the same limited to the given items.
        removeDocumentAccountingTransactions();

        removeDocumentWriteoffEvents();
    }

    @Override
    public void doUndoProcessPartially(Collection<T> itemsToUnprocess) {
        removeItemsAccountingTransactions(itemsToUnprocess);

        removeItemsWriteoffs(itemsToUnprocess);
    }

    /**
     * Добавить одну позицию в документ
     * @param product      Продукт
     * @param productSize  Размер продукта
     * @param factor       Коэффициент количества (для перевоплощения в единицу измерения продукта)
     * @param amount       Количество
     */
    public abstract T addItem(@org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize,
        @org.jetbrains.annotations.NotNull BigDecimal factor, BigDecimal amount);
    
    /**
     * Добавить одну позицию в документ
     * @param product  Продукт
     * @param amount   Количество
     */
    @VisibleForTesting
    public T addItem(@org.jetbrains.annotations.NotNull Product product, BigDecimal amount) {
	// Uses no size and a factor of one, so the amount is taken as is.
	return addItem(product, null, BigDecimal.ONE, amount);
    }
    
    @Override
    public AccountingDocumentListRecord createRecord() {
        final AccountingDocumentListRecord aRecord = super.createRecord();
        aRecord.setStoreFrom(getStoreFrom());
        // The cast to Store is guarded by isStore(); for a non-store account the record gets no
        // store-to.
        if (getAccountTo().isStore()) {
            aRecord.setStoreTo((Store)getAccountTo());
        }
        return aRecord;
    }

    @Override
    protected void updateStores(final StoresMapping storesMapping) {
	// Only the source store is remapped; accountTo is left as is, even when it is a store.
	store = storesMapping.getNewStore(store);
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Set<Store> getAllStores() {
	// Returns a new set on every call with at most one element, empty only while store is null.
	Set<Store> stores = Sets.newHashSet();
	if (store != null) {
            stores.add(store);
        }
	return stores;
    }

    @Override
    public boolean isAutomatic() {
        return isAutomatic != null ? isAutomatic : false;
    }

    @Override
    public void setAutomatic(boolean automatic) {
        updating();
        this.isAutomatic = automatic;
        update();
    }

    @Override
    public Guid getSessionId() {
	return sessionId;
    }

    @Override
    public void setSessionId(Guid sessionId) {
	// Unlike setAutomatic, this setter and setCorrected assign without calling
	// updating()/update().
	this.sessionId = sessionId;
    }

    @Override
    public boolean isCorrected() {
	return isCorrected != null ? isCorrected : false;
    }

    @Override
    public void setCorrected(boolean corrected) {
	isCorrected = corrected;
    }

    @Override
    public Store getStoreFromForItem(T item) {
	return getStoreFrom();
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Runs the writeoff checks and then the partial-processing checks into the same
        // ValidationInfo.
        AssemblyWriteoffDocumentUtil.validateDocument(this, info);
        PartiallyProcessableDocumentUtil.validate(this, info);
    }

    @Override
    public void onBeforeUserSave(AbstractDocument<?> oldDocument, DocumentStatus newStatus) {
        super.onBeforeUserSave(oldDocument, newStatus);
        // The cast requires the previous document to be an AssemblyWriteoffDocument; the old and
        // new states are compared to fire the correction event.
        AssemblyWriteoffDocumentUtil.fireEventIfCorrected((AssemblyWriteoffDocument)oldDocument, this);
    }

    @Override
    public AbstractProductsWriteoffDocument<T, THeader> duplicate(final String newDocumentNumber) {
        return PartiallyProcessableDocumentUtil.fillDocumentForDuplication((AbstractProductsWriteoffDocument) super.duplicate(newDocumentNumber));
    }

    @Override
    public boolean isEditable() {
        // Reading a null value writes true through setEditable, so this getter can mark the
        // document as updated.
        if (editable == null) {
            // корректируем значение по умолчанию для старых записей
            setEditable(true);
        }
        return editable;
    }

    @Override
    public void setEditable(final boolean isEditable) {
        updating();
        this.editable = isEditable;
        update();
    }

    @Override
    @Deprecated
    public boolean isBoundToOperationalDay() {
        // True only while the deprecated operationalDayId is set.
        return operationalDayId != null;
    }
}
