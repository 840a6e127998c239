/*
 * Persistent production order document: ordered items, a source store, a destination department,
 * an optional supplier, and the ids of internal transfers and outgoing invoices created from the
 * order. Linked documents are kept only as Guid sets and are loaded on demand through DocumentsDao
 * or DocumentService, which isReadyForShipment, getLinkedDocuments and createRecord all read. Most
 * setters wrap their change between updating() and update(). createRecord turns the document into
 * a list row, adding shipment and receipt flags only in the chain edition. The executor-store
 * methods group items by store and ignore items whose amount is zero.
 */
package resto.chain.production;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ProcessableDocument;
import resto.back.store.InternalTransfer;
import resto.back.store.OutgoingInvoice;
import resto.back.store.Store;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.production.dao.ProductionDao;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.db.hibernate.type.GuidType;
import resto.franchise.FranchiseReplicatableEntity;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class ProductionOrderDocument extends ProcessableDocument<ProductionOrderItem> implements FranchiseReplicatableEntity {

    /**
     * Each string matches the name of a field declared below, so renaming one of those fields
     * means changing the string here too.
     */
    public static final Property<Guid> ORDER_BLANK_ID = new Property<Guid>("orderBlankId");
    public static final Property<DepartmentEntity> DEPARTMENT_TO = new Property<>("departmentTo");
    public static final Property<DepartmentEntity> DEPARTMENT_FROM = new Property<>("departmentFrom");
    public static final ComparableProperty<Date> DATE_CHANGED_AMOUNTS = new ComparableProperty<>("dateChangedAmounts");

    /**
     * Optional link to a ProductionOrderBlank; createRecord shows the blank's name only when this
     * id is set and the blank is found.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid orderBlankId;

    /**
     * When this is null and a supplier is set, isSupplierFrom reports true and createRecord shows
     * the supplier in the supplierFrom column.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private Store storeFrom;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private DepartmentEntity departmentFrom;

    /**
     * Also what getDepartment returns; when null with a supplier set, isSupplierTo becomes true.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private DepartmentEntity departmentTo;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User supplier;

    /**
     * The setter stores a copy made by DateUtils.copyDate.
     */
    @DefaultNull
    private Date dateChangedAmounts;

    private OrderTimeLimit orderLimitTime;

    private OrderTimeLimit orderEndTime;

    /**
     * Backs both getFranchiseOriginalId and getFranchiseMasterId, so either setter overwrites the
     * value the other getter returns.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid franchiseOriginalId;

    /**
     * Ids of internal transfers created from this order; the column is not nullable, so entries
     * are never null. The set is final and only ever cleared and refilled, through
     * setLinkedInternalTransfers, deleteLinkedDocuments and duplicate.
     */
    @ElementCollection(targetClass = GuidType.class, fetch = FetchType.EAGER)
    @JoinTable(name = "ProductionOrder_InternalTransfer",
            joinColumns = @JoinColumn(name = "productionOrder_id"))
    @Column(name = "internalTransfer_id", nullable = false)
    @Fetch(FetchMode.SUBSELECT)
    @DefaultNull
    private final Set<Guid> linkedInternalTransfers = new HashSet<>();

    /**
     * Same scheme as the transfer ids, for outgoing invoices, in its own join table.
     */
    @ElementCollection(targetClass = GuidType.class, fetch = FetchType.EAGER)
    @JoinTable(name = "ProductionOrder_OutgoingInvoice",
            joinColumns = @JoinColumn(name = "productionOrder_id"))
    @Column(name = "outgoingInvoice_id", nullable = false)
    @Fetch(FetchMode.SUBSELECT)
    @DefaultNull
    private final Set<Guid> linkedOutgoingInvoices = new HashSet<>();

    /**
     * The document owns its items: cascade ALL plus DELETE_ORPHAN mean an item removed from this
     * list, for example by clearZeroItems, is deleted with it. Hibernate keeps the list ordered by
     * DocumentItem.NumComparator.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "document")
    @Cascade({
            org.hibernate.annotations.CascadeType.ALL,
            org.hibernate.annotations.CascadeType.DELETE_ORPHAN
    })
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private List<ProductionOrderItem> items;

    // Конструкторы

    protected ProductionOrderDocument() {
    }

    /**
     * Starts with an empty item list; departmentFrom, supplier and both time limits stay null
     * until set.
     */
    public ProductionOrderDocument(@Nullable Guid orderBlankId,
                                   @org.jetbrains.annotations.NotNull Date dateIncoming,
                                   @org.jetbrains.annotations.NotNull String documentNumber,
                                   Store storeFrom,
                                   DepartmentEntity departmentTo) {
        super(documentNumber, dateIncoming);
        this.orderBlankId = orderBlankId;
        items = new ArrayList<>();
        this.storeFrom = storeFrom;
        this.departmentTo = departmentTo;
    }

    /**
     * Copies only the header fields into a new number; items and linked-document ids are not
     * carried over.
     */
    private ProductionOrderDocument(@org.jetbrains.annotations.NotNull ProductionOrderDocument originalDocument,
            @org.jetbrains.annotations.NotNull String newDocumentNumber) {
        this(originalDocument.getOrderBlankId(),
                originalDocument.getDateIncoming(),
                newDocumentNumber,
                originalDocument.getStoreFrom(),
                originalDocument.getDepartmentTo());
    }


    //Логика

    public boolean isReadyForShipment() {
        // Returns true at the first linked transfer or invoice that still exists and is not
        // DELETED; transfers are checked before invoices, and ids that no longer resolve are
        // skipped. Example: one deleted transfer and one processed invoice gives true; only
        // deleted or missing links give false.
        DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);
        for (Guid id : linkedInternalTransfers) {
            InternalTransfer transfer = dao.getDocument(InternalTransfer.class, id);
            if (transfer != null && transfer.getStatus() != DocumentStatus.DELETED) {
                return true;
            }
        }

        for (Guid id : linkedOutgoingInvoices) {
            OutgoingInvoice invoice = dao.getDocument(OutgoingInvoice.class, id);
            if (invoice != null && invoice.getStatus() != DocumentStatus.DELETED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the destination department, whereas getDepartments is built from departmentFrom.
     */
    @Nullable
    public DepartmentEntity getDepartment() {
        return departmentTo;
    }

    @Override
    protected void doProcess() {

    }

    @Override
    protected void doUndoProcess() {

    }

    @Override
    protected List<ProductionOrderItem> getModifiableItems() {
        return items;
    }

    /**
     * Removes zero-amount items only when the document is PROCESSED and the corporation setting
     * enables it, and reports whether anything was removed. Example: amounts 5, 0, 0 on a
     * processed order with the setting on leaves one item and returns true; a NEW order returns
     * false untouched.
     */
    public boolean clearZeroItems() {
        if (status == DocumentStatus.PROCESSED
                && RestoServiceLocator.get(EntityManager.class).getSingleton(Corporation.class).isDeleteZeroProductionOrderItems()) {
            return getModifiableItems().removeIf(item -> DecimalUtils.isZero(item.getAmount()));
        }
        return false;
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull ProductionOrderItem item) {
        items.add(item);
    }

    public void deleteLinkedDocuments() {
        // Guard: soft-deleting several documents and clearing the id sets must happen in one
        // transaction, otherwise this throws.
        if (!RestoServiceLocator.get(EntityManager.class).isInsideTransaction()) {
            throw RestoException.format("Method ProductionOrderDocument.deleteLinkedDocuments() should be called within transaction");
        }

        // Passes true so documents already marked deleted are fetched as well and soft-deleted
        // again.
        Collection<ProductionOrderLinkedDocument> oldLinkedDocuments = getLinkedDocuments(true);
        for (ProductionOrderLinkedDocument oldDocument : oldLinkedDocuments) {
            oldDocument.softDelete();
        }

        // The id sets are cleared only after the loop, because getLinkedDocuments reads them to
        // find what to delete.
        updating();
        linkedInternalTransfers.clear();
        linkedOutgoingInvoices.clear();
        update();
    }


    @org.jetbrains.annotations.NotNull
    public List<ProductionOrderLinkedDocument> getLinkedDocuments(boolean includeDeleted) {
        // Transfers come first in the result, then invoices.
        List<ProductionOrderLinkedDocument> result = Lists.newArrayList();
        if (linkedInternalTransfers != null) {
            result.addAll(getLinkedDocuments(DocumentType.INTERNAL_TRANSFER, linkedInternalTransfers, includeDeleted));
        }
        if (linkedOutgoingInvoices != null) {
            result.addAll(getLinkedDocuments(DocumentType.OUTGOING_INVOICE, linkedOutgoingInvoices, includeDeleted));
        }
        return result;
    }

    @org.jetbrains.annotations.NotNull
    private static <T extends AbstractDocument<?>> List<T> getLinkedDocuments(DocumentType documentType,
            Collection<Guid> documentsIds, boolean includeDeleted) {
        // The cast is unchecked, so the caller must choose T to match documentType; ids with no
        // document are skipped, and deleted ones are dropped unless includeDeleted is true.
        List<T> result = new ArrayList<>();
        for (Guid documentId : documentsIds) {
            T document = (T) DocumentService.getDocument(documentType, documentId);
            if (document != null && (includeDeleted || document.getStatus() != DocumentStatus.DELETED)) {
                result.add(document);
            }
        }

        return result;
    }

    /**
     * Устанавливает список внутренних перемещений, в который включены перемещения,
     * созданные на основании заказ-заявки.
     * Такая связь позволяет контролировать отгрузку-приемку заказ-заявки
     */
    public void setLinkedInternalTransfers(Collection<InternalTransfer> internalTransfers) {
        // Replaces the whole set rather than adding to it; an empty collection removes every link,
        // which is how duplicate resets the copy.
        updating();
        linkedInternalTransfers.clear();
        for (InternalTransfer internalTransfer : internalTransfers) {
            linkedInternalTransfers.add(internalTransfer.getId());
        }
        update();
    }

    /**
     * Устанавливает список исходящих накладных, в который включены накладные,
     * созданные на основании заказ-заявки.
     * Такая связь позволяет контролировать отгрузку-приемку заказ-заявки
     */
    public void setLinkedOutgoingInvoices(Collection<OutgoingInvoice> outgoingInvoices) {
        // Replaces the stored invoice ids entirely, as the transfer setter does.
        updating();
        linkedOutgoingInvoices.clear();
        for (OutgoingInvoice outgoingInvoice : outgoingInvoices) {
            linkedOutgoingInvoices.add(outgoingInvoice.getId());
        }
        update();
    }

    @Override
    public DocumentType getType() {
        return DocumentType.PRODUCTION_ORDER;
    }

    /**
     * Перекрытие для хранения оригинальных значения количеств.
     */
    @Override
    protected boolean updateDuplicatedItem(ProductionOrderItem item, int itemNumber) {
        // The current amount is saved as the original amount before the inherited update runs.
        updating();
        item.setAmountOriginal(item.getAmount());
        boolean result = super.updateDuplicatedItem(item, itemNumber);
        update();
        return result;
    }

    // Cвойства

    @Nullable
    public Guid getOrderBlankId() {
        return orderBlankId;
    }

    public void setOrderBlankId(@Nullable Guid orderBlankId) {
        updating();
        this.orderBlankId = orderBlankId;
        update();
    }

    @Nullable
    public Store getStoreFrom() {
        return storeFrom;
    }

    public void setStoreFrom(Store storeFrom) {
        updating();
        this.storeFrom = storeFrom;
        update();
    }

    @Nullable
    public DepartmentEntity getDepartmentFrom() {
        return departmentFrom;
    }

    public void setDepartmentFrom(@Nullable DepartmentEntity departmentFrom) {
        this.departmentFrom = departmentFrom;
    }

    @Nullable
    public DepartmentEntity getDepartmentTo() {
        return departmentTo;
    }

    public void setDepartmentTo(DepartmentEntity departmentTo) {
        updating();
        this.departmentTo = departmentTo;
        update();
    }

    @Nullable
    public User getSupplier() {
        return supplier;
    }

    public void setSupplier(@Nullable User supplier) {
        updating();
        this.supplier = supplier;
        update();
    }

    /**
     * Заказ-зявка внутреннего перемещения если поставщик заполнен и
     * цех-получатель не задан. Не зависит от состояния документа.
     *
     * @return true если поставщик выбран
     */
    public boolean isSupplierTo() {
        return supplier != null && departmentTo == null;
    }

    /**
     * Заказ-зявка исходящей накладной если поставщик заполнен и
     * цех-отправитель не задан. Не зависит от состояния документа.
     *
     * @return true если поставщик выбран
     */
    public boolean isSupplierFrom() {
        return supplier != null && storeFrom == null;
    }

    public Date getDateChangedAmounts() {
        return dateChangedAmounts;
    }

    public void setDateChangedAmounts(Date dateChangedAmounts) {
        updating();
        this.dateChangedAmounts = DateUtils.copyDate(dateChangedAmounts);
        update();
    }

    public OrderTimeLimit getOrderLimitTime() {
        return orderLimitTime;
    }

    public void setOrderLimitTime(OrderTimeLimit orderLimitTime) {
        updating();
        this.orderLimitTime = orderLimitTime;
        update();
    }

    public OrderTimeLimit getOrderEndTime() {
        return orderEndTime;
    }

    public void setOrderEndTime(OrderTimeLimit orderEndTime) {
        updating();
        this.orderEndTime = orderEndTime;
        update();
    }

    public Collection<InternalTransfer> getInternalTransfers(boolean includeDeleted) {
        // Goes to ProductionDao by this document's id, independently of the
        // linkedInternalTransfers set.
        return RestoServiceLocator.get(ProductionDao.class).getByProductionOrderId(getId(), includeDeleted);
    }

    @Override
    public ProductionListRecord createRecord() {
        // Base fields come from super.createRecord(); the order-specific columns are filled after
        // that.
        ProductionListRecord record = new ProductionListRecord();
        record.copyFrom(super.createRecord());
        if (orderBlankId != null) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            ProductionOrderBlank blank = em.get(ProductionOrderBlank.class, orderBlankId);
            if (blank != null) {
                record.setOrderBlankName(blank.getBlankName());
            }
        }

        record.setStoreFrom(storeFrom);
        record.setDepartmentTo(departmentTo);
        // The supplier lands only in the column matching its role. Example: supplier set,
        // departmentTo null, storeFrom set gives supplierTo = supplier and supplierFrom = null; if
        // both store and department are null, both columns show it.
        record.setSupplierTo(isSupplierTo() ? supplier : null);
        record.setSupplierFrom(isSupplierFrom() ? supplier : null);
        record.setDocumentSummaryFromItems(getItems());
        record.setOrderEndTime(orderEndTime);

        // Shipment status is computed only in the chain edition; otherwise those record fields are
        // not set here.
        if (EditionManager.INSTANCE.current().isChain()) {
            record.setReadyForShipment(isReadyForShipment());
            List<ProductionOrderLinkedDocument> linkedDocuments = getLinkedDocuments(false);
            if (linkedDocuments.isEmpty()) {
                record.setReceived(false);
                record.setShipped(false);
            } else {
                // One shipped or received linked document is enough to mark the whole order that
                // way; deleted links were excluded above.
                boolean anyShipped = linkedDocuments.stream().anyMatch(ProductionOrderLinkedDocument::isShipped);
                boolean anyReceived = linkedDocuments.stream().anyMatch(ProductionOrderLinkedDocument::isReceived);
                record.setShipped(anyShipped);
                record.setReceived(anyReceived);
            }
        }
        return record;
    }

    @Nullable
    @Override
    public Set<DepartmentEntity> getDepartments() {
        // Empty set rather than null when no source department is set.
        return departmentFrom == null ? Collections.emptySet() : Collections.singleton(departmentFrom);
    }

    /**
     * Возвращает склады исполнители для строк заказ-заявки с ненулевым количеством с учетом сортировки.
     *
     * @return склады-исполнители
     */
    @org.jetbrains.annotations.NotNull
    public Set<Store> getExecutorStores() {
        // Stores of all items with a non-zero amount, with duplicates collapsed. Example: item A
        // at S1 with 2, B at S2 with 0, C at S1 with 1 gives {S1}.
        Set<Store> result = new LinkedHashSet<>();
        List<ProductionOrderItem> sortedItems = new ArrayList<>(getItems());
        sortedItems.sort(ProductionOrderItem.POSITION_COMPARATOR);
        for (ProductionOrderItem item : sortedItems) {
            if (!DecimalUtils.isZero(item.getAmount())) {
                result.add(item.getStore());
            }
        }
        return result;
    }

    @org.jetbrains.annotations.NotNull
    public List<ProductionOrderItem> getItemsByExecutionStore(@org.jetbrains.annotations.NotNull Store executionStore) {
        // Keeps the items at the given store with a non-zero amount, in POSITION_COMPARATOR order;
        // the item list itself is not reordered because a copy is sorted.
        List<ProductionOrderItem> result = new ArrayList<>();
        List<ProductionOrderItem> sortedItems = new ArrayList<>(getItems());
        sortedItems.sort(ProductionOrderItem.POSITION_COMPARATOR);
        for (ProductionOrderItem item : sortedItems) {
            if (executionStore.equals(item.getStore()) && !DecimalUtils.isZero(item.getAmount())) {
                result.add(item);
            }
        }

        return result;
    }


    /**
     * Для копии заказ-заявки очищаем связанные документы.
     *
     * @param newDocumentNumber номер копии
     */
    @Override
    public AbstractDocument<ProductionOrderItem> duplicate(String newDocumentNumber) {
        // The inherited copy is cast back to this type, then both link sets are emptied so the
        // copy shows no shipments of the original.
        AbstractDocument<ProductionOrderItem> duplicateDocument = super.duplicate(newDocumentNumber);
        ProductionOrderDocument result = (ProductionOrderDocument) duplicateDocument;

        // Удаляем результаты из копии
        result.setLinkedOutgoingInvoices(Collections.emptySet());
        result.setLinkedInternalTransfers(Collections.emptySet());

        return result;
    }

    @Nullable
    @Override
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        updating();
        this.franchiseOriginalId = franchiseOriginalId;
        update();
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        // The unique franchise id is always the document's own id, so it cannot be set
        // independently.
        return getId();
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        // Always throws, because the value is derived from getId().
        throw RestoException.format("ProductionOrderDocument#setFranchiseUniqueId must not be called");
    }

    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return franchiseOriginalId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        // Writes the same field as setFranchiseOriginalId.
        updating();
        this.franchiseOriginalId = franchiseMasterId;
        update();
    }

    @Override
    public boolean isDeleted() {
        // Reports false regardless of status, including DELETED.
        return false;
    }

}
