/*
 * Persists an EDI purchase order for one store: the EDI system, seller, payer, requested and
 * confirmed delivery dates, ordered items and a separately tracked EDI status. Saving through
 * onBeforeUserSave blocks a store change once incoming invoices refer to the order, checks that
 * the number is unique and that item fields are filled, then passes the order and its target
 * status to the order processor. setEdiStatus records who changed the status and fires one event
 * per status. duplicate and updateDuplicatedItem wipe confirmation data so that copies start
 * unconfirmed. Setters wrap each change in an updating()/update() pair.
 */
package resto.edi.documents;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.store.AbstractProductDocumentItem;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.Store;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.JurPerson;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterProperties;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.edi.documents.dao.EdiDocumentsDao;
import resto.edi.documents.processing.KonturOrderProcessor;
import resto.edi.systems.EdiSystem;
import resto.front.User;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;

@Entity
@RootCachedEntity(
        loader = LoadedDocuments.Loader.class
)
@Access(AccessType.FIELD)
public class EdiOrderDocument extends AbstractStoreDocument<EdiOrderItem> implements CachedEntityWithItems {

    /**
     * EDI channel the order goes through; onBeforeUserSave switches on its system type, so it must
     * be set before saving.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private EdiSystem ediSystem;

    /**
     * Identifier of the order inside the EDI exchange; it is null for new and duplicated orders,
     * and createRecord marks a row as an EDI document only when this is non-null and isEdiDocument
     * is true.
     */
    @Embedded
    @Nullable
    private EdiDocumentIdentifier ediId;

    /**
     * A primitive boolean, so it can never be null, and it defaults to false.
     */
    @NotNull
    private boolean isEdiDocument;

    /**
     * Starts as CREATED, and within this class only setEdiStatus writes it, so every change goes
     * through its same-status check and event firing.
     */
    @NotNull
    @ConverterProperties(createSetter = false)
    @org.jetbrains.annotations.NotNull
    private EdiOrderStatus ediStatus = EdiOrderStatus.CREATED;

    @Nullable
    private Date sentDate;

    @Nullable
    private String promoAction;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private User seller;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private Store store;

    /**
     * Delivery date the buyer asked for; createRecord shows it only while confirmedDeliveryDate is
     * null.
     */
    @Nullable
    private Date deliveryDate;

    @Nullable
    private Date confirmedDeliveryDate;

    @Nullable
    private String currency;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private JurPerson payer;

    /**
     * Eager, cascaded collection sorted by item number; with DELETE_ORPHAN, an item removed from
     * this list is deleted along with the order's save.
     */
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "ediOrder")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private final List<EdiOrderItem> items = Lists.newArrayList();

    /**
     * Persisted as an XML-serialized value rather than as a relation; it stays null until
     * addAdditionalItem or setAdditionalItems supplies a list.
     */
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "EdiOrderDocument"),
                    @Parameter(name = "fieldName", value = "additionalItems")
            }
    )
    @Nullable
    private List<EdiAdditionalItem> additionalItems;

    /**
     * Used for loading; it leaves the required references unset, so they must be filled before the
     * entity is used.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected EdiOrderDocument() {

    }

    public EdiOrderDocument(
            @org.jetbrains.annotations.NotNull EdiSystem ediSystem,
            @org.jetbrains.annotations.NotNull User seller,
            @org.jetbrains.annotations.NotNull Store store,
            @org.jetbrains.annotations.NotNull String documentNumber,
            @org.jetbrains.annotations.NotNull Date dateIncoming) {
        // The superclass stores the document number and incoming date; the EDI status keeps its
        // CREATED default.
        super(documentNumber, dateIncoming);
        this.ediSystem = ediSystem;
        this.seller = seller;
        this.store = store;
    }

    @Override
    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(items);
    }

    @Override
    protected boolean updateDuplicatedItem(EdiOrderItem item, int itemNumber) {
        item.setConfirmedSum(null);
        item.setConfirmedAmount(null);
        item.setConfirmedSumVAT(null);
        item.setConfirmedComment(null);
        item.setConfirmedPrice(null);
        item.setConfirmedPriceVAT(null);
        item.setConfirmedEdiAmountUnit(null);
        item.setConfirmedOnePlaceAmount(null);
        item.setStatus(EdiOrderItemStatus.NOT_CONFIRMED);
        return super.updateDuplicatedItem(item, itemNumber);
    }

    @Nullable
    @Override
    public EdiOrderDocumentListRecord createRecord() {
        // Starts the row with the EDI system and EDI status, then overlays the fields of the
        // generic store-document record.
        final EdiOrderDocumentListRecord res = new EdiOrderDocumentListRecord(this.ediSystem, this.ediStatus);
        res.copyFrom(super.createRecord());
        res.setEdiDocument(getEdiId() != null && isEdiDocument());

        // Runs an invoice lookup each time a row is built; nulls are dropped, and collecting into
        // a set removes repeated invoices.
        res.setInvoiceIds(getInvoicesByOrderId(getId()).stream().filter(Objects::nonNull).collect(Collectors.toSet()));

        res.setStoreTo(getStore());
        res.setSeller(getSeller());
        res.setPayer(getPayer());

        // Confirmed date wins: requested on the 10th and confirmed for the 12th shows the 12th;
        // with no confirmation the 10th is shown.
        res.setDeliveryDate(getConfirmedDeliveryDate() != null ? getConfirmedDeliveryDate() : getDeliveryDate());
        final boolean confirmedByEdiServer = res.getEdiStatus().isConfirmedByEdiServer();
        // Once the server has confirmed the order, or it is DISCARDED or CANCELED, totals come
        // from the confirmed fields, otherwise from the ordered ones: a line ordered at 10 and
        // confirmed at 8 shows 8 when CONFIRMED but 10 while SENT.
        final boolean getConfirmedSums = confirmedByEdiServer
                || res.getEdiStatus() == EdiOrderStatus.DISCARDED
                || res.getEdiStatus() == EdiOrderStatus.CANCELED;
        if (getConfirmedSums) {
            res.setAmount(DecimalUtils.safeSumNullable(getItems(), EdiOrderItem::getConfirmedAmount));
            res.setSum(DecimalUtils.safeSumNullable(getItems(), EdiOrderItem::getConfirmedSumVAT));
            // Sum is taken with VAT and SumWithoutNds without it, in both branches.
            res.setSumWithoutNds(DecimalUtils.safeSumNullable(getItems(), EdiOrderItem::getConfirmedSum));
        } else {
            res.setAmount(DecimalUtils.safeSumNullable(getItems(), AbstractProductDocumentItem::getAmount));
            res.setSum(DecimalUtils.safeSumNullable(getItems(), EdiOrderItem::getSumWithVAT));
            res.setSumWithoutNds(DecimalUtils.safeSumNullable(getItems(), EdiOrderItem::getSum));
        }

        return res;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Set<Store> getAllStores() {
        // Orders target exactly one store, so the set always has one element.
        return Sets.newHashSet(store);
    }


    @Override
    protected List<EdiOrderItem> getModifiableItems() {
        return this.items;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.EDI_ORDER;
    }

    @Override
    public void onBeforeUserSave(@Nullable AbstractDocument<?> oldDocument, @Nullable DocumentStatus newStatus) {
        super.onBeforeUserSave(oldDocument, newStatus);

        // The cast assumes the previous version is also an order; a null oldDocument means a first
        // save, so the store check is skipped.
        final EdiOrderDocument oldOrderDocument = (EdiOrderDocument)oldDocument;
        // The store may not change once any incoming invoice refers to this order, since those
        // invoices would then point to a different store.
        if (oldOrderDocument != null && !Objects.equals(getStore(), oldOrderDocument.getStore())) {
            if (!getInvoicesByOrderId(getId()).isEmpty()) {
                throw DisplayableException.error(RestoServerErrors.ErrorToChangeEdiOrderStore);
            }
        }

        // The number is checked only on first save or when it changed, so re-saving under the same
        // number does not collide with itself.
        if (oldDocument == null || !Objects.equals(oldDocument.getDocumentNumber(), getDocumentNumber())) {
            final DocumentNumberManager numberManager = RestoServiceLocator.get(DocumentNumberManager.class);
            // Uniqueness is scoped to the EDI order type and the document's year, so the same
            // number may appear in another year.
            boolean isAlreadyUsed = numberManager.isUsed(DocumentType.EDI_ORDER, DocumentNumberManager.documentYear(this), getDocumentNumber());
            if (isAlreadyUsed) {
                throw DisplayableException.error(RestoServerErrors.ErrorToSaveEdiOrderDocumentNumberConflict, getDocumentNumber());
            }
        }
        // Each line needs a unit, price and sum; missing price and sum are collected and reported
        // together, while a missing unit throws from requireNonNull before the message is built.
        for (EdiOrderItem item : items) {
            final Set<String> requiredFieldsAreNull = Sets.newHashSet();
            if (item.getEdiAmountUnit() == null) {
                requiredFieldsAreNull.add("ediAmountUnit");
            }
            Objects.requireNonNull(item.getEdiAmountUnit());
            if (item.getPrice() == null) {
                requiredFieldsAreNull.add("price");
            }
            if (item.getSum() == null) {
                requiredFieldsAreNull.add("sum");
            }
            if (!requiredFieldsAreNull.isEmpty()) {
                throw RestoException.format("Fields %s are required to set in %s", requiredFieldsAreNull, item);
            }
        }
        // The processor gets the status being saved, falling back to the current status when no
        // new status is passed.
        final KonturOrderProcessor ediProcessor = RestoServiceLocator.get(KonturOrderProcessor.class);
        switch (this.ediSystem.getSystemType()) {
            case INTERNAL_EDI_SYSTEM:
            case KONTUR_EDI_SYSTEM: {
                ediProcessor.processDocumentSaving(this, newStatus == null ? getStatus() : newStatus);
                break;
            }
            case EXTERNAL_EDI_SYSTEM: {
                ediProcessor.processDocumentSaving(this, newStatus == null ? getStatus() : newStatus);
                break;
            }
            case UNSPECIFIED_EDI_SYSTEM: {
                ediProcessor.processDocumentSaving(this, newStatus == null ? getStatus() : newStatus);
                break;
            }
        }
    }

    /**
     * Loads the order first: if it exists and lies in an open period the DAO lookup is used;
     * otherwise, including when no order with this id is stored, a read-only criteria query
     * matches invoices by order id through the executor.
     */
    public static Collection<EdiIncomingInvoice> getInvoicesByOrderId(@org.jetbrains.annotations.NotNull final Guid orderId) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        EdiOrderDocument order = entityManager.get(EdiOrderDocument.class, orderId);
        if(order != null && order.isInOpenPeriod()){
            EdiDocumentsDao dao = RestoServiceLocator.get(EdiDocumentsDao.class);
            return dao.getEdiInvoicesByOrderId(orderId);
        } else {
            RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
            return executor.execUnsafe(() -> HibernateSession.execReadonly(
                    () -> TypedCriteria.forClass(EdiIncomingInvoice.class)
                            .add(EdiIncomingInvoice.EDI_ORDER_ID.isEqualTo(orderId))
                            .list()
            ));
        }
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull EdiOrderItem item) {
        // Appends straight to the persistent list; load order comes from the item-number
        // comparator on the mapping.
        items.add(item);
    }

    @Override
    protected void doUndoProcess() {
    }

    @Override
    protected void doProcessPartially(Collection<EdiOrderItem> itemsToProcess) {
        // Acts only on a chain server and only for the request statuses CANCELED_REQ and
        // TO_SEND_REQ, handing them to the processor; all other cases do nothing, and the items
        // passed in are not used.
        if (ServerInstance.isChain() && (
                getEdiStatus() == EdiOrderStatus.CANCELED_REQ
                        || getEdiStatus() == EdiOrderStatus.TO_SEND_REQ)) {
            RestoServiceLocator.get(KonturOrderProcessor.class).processRequestStatuses(this);
        }
    }

    @Nullable
    @Override
    public EdiOrderDocument duplicate(String newDocumentNumber) {
        // The base copy may be null; a non-null copy gets its EDI status, identifier and
        // additional items reset, and every line loses its confirmed values, so it behaves as a
        // fresh unsent order.
        final EdiOrderDocument duplicate = (EdiOrderDocument) super.duplicate(newDocumentNumber);
        if (duplicate != null) {
            duplicate.setEdiStatus(EdiOrderStatus.CREATED);
            duplicate.setEdiId(null);
            duplicate.setAdditionalItems(null);
            for (EdiOrderItem item : duplicate.getItems()) {
                item.setStatus(EdiOrderItemStatus.NOT_CONFIRMED);
                item.setConfirmedEdiAmountUnit(null);
                item.setConfirmedAmount(null);
                item.setConfirmedAmountInPrimaryUnits(null);
                item.setConfirmedComment(null);
                item.setConfirmedOnePlaceAmount(null);
                item.setConfirmedPrice(null);
                item.setConfirmedPriceVAT(null);
                item.setConfirmedSum(null);
                item.setConfirmedSumVAT(null);
            }
        }
        return duplicate;
    }

    @org.jetbrains.annotations.NotNull
    public EdiSystem getEdiSystem() {
        return ediSystem;
    }


    public void setEdiSystem(@org.jetbrains.annotations.NotNull EdiSystem ediSystem) {
        this.updating();
        this.ediSystem = ediSystem;
        this.update();
    }

    @org.jetbrains.annotations.NotNull
    public EdiOrderStatus getEdiStatus() {
        return ediStatus;
    }

    public void setEdiStatus(@org.jetbrains.annotations.NotNull EdiOrderStatus ediStatus) {
        // Returns early on an unchanged status, so modification info is not touched and no event
        // is fired a second time.
        if (getEdiStatus() == ediStatus)
            return;
        this.updating();
        // Records the current terminal operation as the modifier before the status itself changes.
        setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        this.ediStatus = ediStatus;
        this.update();
        // Events fire after update(), so listeners see the new status; CANCELED and CANCELED_REQ
        // share the canceled event, and statuses not listed, such as CREATED, fire none.
        switch (ediStatus) {
            case TO_SEND:
                EdiDocumentEventsHelper.fireEdiDocumentToSend(this);
                break;
            case SENT:
                EdiDocumentEventsHelper.fireEdiDocumentSent(this);
                break;
            case CONFIRMED:
                EdiDocumentEventsHelper.fireEdiDocumentConfirmed(this);
                break;
            case CONFIRMED_WITH_CHANGES:
                EdiDocumentEventsHelper.fireEdiDocumentConfirmedWithChanges(this);
                break;
            case DESPATCHED:
                EdiDocumentEventsHelper.fireEdiDocumentDespatched(this);
                break;
            case EXECUTED:
                EdiDocumentEventsHelper.fireEdiDocumentExecuted(this);
                break;
            case DISCARDED:
                EdiDocumentEventsHelper.fireEdiDocumentDiscarded(this);
                break;
            case CANCELED:
            case CANCELED_REQ:
                EdiDocumentEventsHelper.fireEdiDocumentCanceled(this);
                break;
        }
    }

    @Nullable
    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(@Nullable Date sentDate) {
        this.updating();
        this.sentDate = DateUtils.copyDate(sentDate);
        this.update();
    }

    @Nullable
    public String getPromoAction() {
        return promoAction;
    }

    public void setPromoAction(@Nullable String promoAction) {
        this.updating();
        this.promoAction = promoAction;
        this.update();
    }

    @org.jetbrains.annotations.NotNull
    public User getSeller() {
        return seller;
    }

    public void setSeller(@org.jetbrains.annotations.NotNull User seller) {
        this.updating();
        this.seller = seller;
        this.update();
    }

    @org.jetbrains.annotations.NotNull
    public Store getStore() {
        return store;
    }

    public void setStore(@org.jetbrains.annotations.NotNull Store store) {
        this.updating();
        this.store = store;
        this.update();
    }

    @Nullable
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(@Nullable String currency) {
        this.updating();
        this.currency = currency;
        this.update();
    }

    @Nullable
    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(@Nullable Date deliveryDate) {
        this.updating();
        // Stores a clone, so later changes to the caller's Date object do not alter the order.
        this.deliveryDate = deliveryDate != null ? (Date)deliveryDate.clone() : null;
        this.update();
    }

    @Nullable
    public Date getConfirmedDeliveryDate() {
        return confirmedDeliveryDate;
    }

    public void setConfirmedDeliveryDate(@Nullable Date confirmedDeliveryDate) {
        this.updating();
        // Cloned for the same reason as deliveryDate; createRecord prefers this value when it is
        // set.
        this.confirmedDeliveryDate = confirmedDeliveryDate != null ? (Date)confirmedDeliveryDate.clone() : null;
        this.update();
    }

    @Nullable
    public EdiDocumentIdentifier getEdiId() {
        return ediId;
    }

    public void setEdiId(@Nullable EdiDocumentIdentifier ediId) {
        this.updating();
        this.ediId = ediId;
        this.update();
    }

    public boolean isEdiDocument() {
        return isEdiDocument;
    }

    /**
     * Unlike the other setters, this writes the field without the updating()/update() pair.
     */
    public void setIsEdiDocument(boolean ediDocument) {
        isEdiDocument = ediDocument;
    }

    @Nullable
    public JurPerson getPayer() {
        return payer;
    }

    public void setPayer(@Nullable JurPerson payer) {
        this.updating();
        this.payer = payer;
        this.update();
    }

    @Nullable
    public List<EdiAdditionalItem> getAdditionalItems() {
        return additionalItems;
    }

    public void setAdditionalItems(@Nullable List<EdiAdditionalItem> items) {
        this.updating();
        this.additionalItems = items;
        this.update();
    }

    public void addAdditionalItem(@org.jetbrains.annotations.NotNull  EdiAdditionalItem newItem) {
        this.updating();
        // The list is created on first use, inside the updating() bracket, so the first add is
        // recorded like any later one.
        if (this.additionalItems == null) {
            additionalItems = new ArrayList<>();
        }
        this.additionalItems.add(newItem);
        this.update();
    }

    @Override
    protected String toStringOverride() {
        return super.toStringOverride();
    }
}
