/*
 * Represents a document that moves products from one store to another, holding numbered items that
 * are loaded eagerly and saved in cascade with it. Processing works item by item:
 * doProcessPartially writes one TRANSFER accounting transaction per item, debiting the source
 * store and crediting the target store, and partial undo removes those per-item transactions
 * again. A full undo drops every transaction of the document. Earlier processing is reused only
 * when the header, both stores and the session are unchanged and an item keeps its product and
 * amount. Flag setters bracket each change with updating() and update().
 */
package resto.back.store;

import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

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

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.EditableDocumentListRecord;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.chain.production.ProductionOrderLinkedDocument;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.front.processing.InternalTransferHeader;
import resto.front.processing.PartiallyProcessableDocument;
import resto.front.processing.PartiallyProcessableDocumentUtil;
import resto.utils.DecimalUtils;
import resto.validate.ValidationInfo;

/**
 * Внутреннее перемещение.
 * <p/>
 * Хранит информацию о перемещении между двумя складами.
 */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
@TableIndexes(
		@TableIndex(columnNames = "idPreparedRegisterDocument")
)
public class InternalTransfer extends AbstractStorePairDocument<InternalTransferItem>
		implements PartiallyProcessableDocument<InternalTransferItem, InternalTransferHeader>,
		ProductionOrderLinkedDocument {

	/**
	 * Идентификатор производственного заказа.
	 */
	@Type(type = "resto.db.hibernate.type.GuidType")
	@DefaultNull
	private Guid idProductionOrder;

	/**
	 * This field is the indexed column, and PREPARED_REGISTER_DOCUMENT_ID names it by the same
	 * string. Renaming the field means changing the index and the property too.
	 */
	@Type(type = "resto.db.hibernate.type.GuidType")
	@DefaultNull
	private Guid idPreparedRegisterDocument;
	public static final Property<Guid> PREPARED_REGISTER_DOCUMENT_ID = new Property<>("idPreparedRegisterDocument");

	/**
	 * The mapping is owned by the item's transfer field. DELETE_ORPHAN means that removing an item
	 * from this list deletes its row on save, and NumComparator keeps the list ordered by item
	 * number.
	 */
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "transfer")
	@Cascade(value = { org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN })
	@Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
	@NotNull
	private @org.jetbrains.annotations.NotNull List<InternalTransferItem> items;

	/**
	 * The session id is copied into every accounting transaction that doProcessPartially creates.
	 */
	@DefaultNull
	@Type(type = "resto.db.hibernate.type.GuidType")
	private Guid sessionId;

	/**
	 * No method here sets this field; it is only read by isBoundToOperationalDay.
	 */
	@Deprecated
	@Type(type = "resto.db.hibernate.type.GuidType")
	@DefaultNull
	private Guid operationalDayId;

	/**
	 * Автоматически сгенерированный документ.
	 */
	@DefaultBool(false)
	private Boolean isAutomatic = Boolean.FALSE;

	/**
	 * Редактируемый документ.
	 */
	@DefaultBool(true)
	private Boolean editable = Boolean.TRUE;

	// Конструктор для Hibernate.
	protected InternalTransfer() {
	}

	/**
	 * The item list is created only here. With the protected no-arg constructor it stays null
	 * until the persistence layer fills it.
	 */
	public InternalTransfer(@org.jetbrains.annotations.NotNull Date dateIncoming,
			@org.jetbrains.annotations.NotNull String documentNumber, Store storeFrom, Store storeTo) {
		super(documentNumber, dateIncoming, storeFrom, storeTo);

		items = new ArrayList<>();
	}

	@Override
	public void addItem(@org.jetbrains.annotations.NotNull InternalTransferItem item) {
		// The item keeps whatever number it already has; nothing checks it for duplicates or
		// renumbers it.
		items.add(item);
	}

	/**
	 * The new item gets number size()+1 and the product's main unit, so a transfer holding 3 items
	 * gives the next one number 4. Numbers are never compacted, so mixing this with removals can
	 * repeat a number.
	 */
	public InternalTransferItem addItem(Product product, BigDecimal amount) {
		InternalTransferItem item = new InternalTransferItem(this, items.size() + 1, product, amount,
				product.getMainUnit());
		items.add(item);
		return item;
	}

	@Override
	public DocumentType getType() {
		return DocumentType.INTERNAL_TRANSFER;
	}

	@Override
	public EditableDocumentListRecord createRecord() {
		EditableDocumentListRecord record = new EditableDocumentListRecord();
		// Base record fields are copied first, then the transfer-specific flags and both stores
		// are laid over them.
		record.copyFrom(super.createRecord());

		record.setEditable(isEditable());
		record.setAutomatic(isAutomatic());
		record.setDisableUserSaving(getDisableUserSaving());
		record.setStoreFrom(getStoreFrom());
		record.setStoreTo(getStoreTo());

		return record;
	}

	@Override
	public void doUndoProcessPartially(Collection<InternalTransferItem> itemsToUnprocess) {
		removeItemsAccountingTransactions(itemsToUnprocess);
	}

	@Override
	public void doProcessPartially(Collection<InternalTransferItem> itemsToProcess) {
		// Each item yields its own saved transaction dated with the document's incoming date. For
		// 5 units of product P, both the source part and the target part carry P with amount 5.
		for (InternalTransferItem item : itemsToProcess) {
			new AccountingTransaction(new TransactionSettings(getDateIncoming(), TransactionType.TRANSFER,
					new AccountingTransactionPart(getStoreFrom(), item.getProduct(), item.getAmount()),
					new AccountingTransactionPart(getStoreTo(), item.getProduct(), item.getAmount()))
					.sessionId(sessionId), this, item)
					.save();
		}
	}

	@Override
	protected void doUndoProcess() {
		removeDocumentAccountingTransactions();
	}

	@Override
	protected boolean isPartialReprocessingSupported(ProcessableDocument<InternalTransferItem> oldDocument) {

		// The cast expects the old document to be an InternalTransfer; any other type throws
		// ClassCastException.
		InternalTransfer doc = (InternalTransfer) oldDocument;

		// Every value compared here goes into each item's transaction, so a change to any of them
		// forces full reprocessing instead of partial reuse.
		return super.areDocumentHeadersEqual(oldDocument)
				&& Objects.equal(getStoreFrom(), doc.getStoreFrom())
				&& Objects.equal(getStoreTo(), doc.getStoreTo())
				&& Objects.equal(getSessionId(), doc.getSessionId());
	}

	@Override
	protected boolean areItemsEquivalent(InternalTransferItem item, InternalTransferItem oldItem) {

		// The amount check goes through DecimalUtils.areEqual instead of BigDecimal.equals, which
		// would treat 5 and 5.00 as different.
		return Objects.equal(item.getProduct(), oldItem.getProduct())
				&& DecimalUtils.areEqual(item.getAmount(), oldItem.getAmount());
	}

	@Override
	public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
		PartiallyProcessableDocumentUtil.validate(this, info);
	}

	@Override
	public void softDelete() {
		DocumentService.deleteIncomingDocument(getId(), getType());
	}

	@Override
	public boolean isShipped() {
		// A transfer has no separate shipping or receiving stage, so both states are true exactly
		// when the status is PROCESSED.
		return status == DocumentStatus.PROCESSED;
	}

	@Override
	public boolean isReceived() {
		return status == DocumentStatus.PROCESSED;
	}

	/**
	 * Нельзя проводить документ, если не указан любой из двух складов.
	 */
	@Override
	public boolean vetoProcessing() {
		// A missing store on either side blocks processing before the parent's own veto rules are
		// even checked.
		return getStoreFrom() == null || getStoreTo() == null || super.vetoProcessing();
	}

	@Override
	public InternalTransferHeader getHeader() {
		return new InternalTransferHeader(this);
	}

	@Override
	public InternalTransfer duplicate(String newDocumentNumber) {
		InternalTransfer newTransfer = (InternalTransfer) super.duplicate(newDocumentNumber);
		return PartiallyProcessableDocumentUtil.fillDocumentForDuplication(newTransfer);
	}

	@Override
	protected List<InternalTransferItem> getModifiableItems() {
		return items;
	}

	public Guid getIdProductionOrder() {
		return idProductionOrder;
	}

	/**
	 * Unlike setIdProductionOrderNoUpdate and setPreparedRegisterDocumentId, this setter calls
	 * update() after the change.
	 */
	public void setIdProductionOrder(Guid idProductionOrder) {
		this.idProductionOrder = idProductionOrder;
		update();
	}

	public Guid getPreparedRegisterDocumentId() {
		return idPreparedRegisterDocument;
	}

	public void setPreparedRegisterDocumentId(Guid preparedRegisterDocumentId) {
		this.idPreparedRegisterDocument = preparedRegisterDocumentId;
	}

	public void setIdProductionOrderNoUpdate(Guid idProductionOrder) {
		this.idProductionOrder = idProductionOrder;
	}

	@Override
	public Guid getSessionId() {
		return sessionId;
	}

	@Override
	public void setSessionId(Guid sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public boolean isAutomatic() {
		// A null stored flag counts as false.
		return Boolean.TRUE.equals(isAutomatic);
	}

	@Override
	public void setAutomatic(boolean automatic) {
		// updating() must come before the change and update() after it, so the change is bracketed
		// the same way in setEditable.
		updating();
		isAutomatic = automatic;
		update();
	}

	@Override
	public boolean isEditable() {
		// A null value is lazily replaced by true through setEditable, so even a plain read can
		// trigger updating() and update().
		if (null == editable)
			setEditable(true); // отсутствующее значение считается редактируемым

		return editable;
	}

	@Override
	public void setEditable(boolean isEditable) {
		updating();
		editable = isEditable;
		update();
	}

	@Override
	@Deprecated
	public boolean isBoundToOperationalDay() {
		return operationalDayId != null;
	}

}
