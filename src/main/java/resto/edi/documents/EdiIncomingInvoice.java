/*
 * Persistent incoming invoice stored under the "EDI" discriminator that adds EDI-specific data to
 * the base invoice: the EDI system, an optional EDI identifier, an optional linked EDI order,
 * delivery info, currency and a processing status. A user save checks the linked order's status
 * and the invoice's store, keeps the order consistent depending on whether its period is open, and
 * then fires an order event. Partial processing runs the base logic first and then hands the
 * invoice to KonturInvoiceProcessor. Most setters wrap the change in updating()/update().
 */
package resto.edi.documents;

import java.util.Collection;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.DependsOn;
import resto.db.Guid;
import resto.db.SystemOnlyChangesFilter;
import resto.db.hibernate.Property;
import resto.edi.documents.processing.KonturInvoiceProcessor;
import resto.edi.systems.EdiSystem;
import resto.localization.generated.RestoServerErrors;

/**
 * Входящая накладная по ЭДО
 */
@Entity
@DiscriminatorValue("EDI")
@Access(AccessType.FIELD)
@DependsOn(EdiOrderDocument.class)
public class EdiIncomingInvoice extends IncomingInvoice {
    /**
     * Property path pointing at the linked order's id through the ediOrder field, so it must be
     * kept in step if that field is renamed.
     */
    @SuppressWarnings("WeakerAccess")
    public static final Property<Guid> EDI_ORDER_ID = new Property<Guid>("ediOrder.id");

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private EdiSystem ediSystem = null;

    /**
     * Info allowing to identify this document in EDI system.
     */
    @Embedded
    @Nullable
    private EdiDocumentIdentifier ediId;

    /**
     * Статус, который отражает последнее состояние документа
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private EdiInvoiceStatus processingStatus = EdiInvoiceStatus.CREATED;

    /**
     * Loaded eagerly, so onBeforeUserSave can read the order's status, period and id without a
     * further load.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ediOrder")
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private EdiOrderDocument ediOrder;

    @Embedded
    @Nullable
    private InvoiceDeliveryInfo deliveryInfo;

    @Nullable
    private String currency;

    @org.jetbrains.annotations.NotNull
    @Override
    public DocumentType getType() {
        return DocumentType.INCOMING_INVOICE;
    }

    @Override
    public void onBeforeUserSave(@Nullable AbstractDocument<?> oldDoc, @Nullable DocumentStatus newStatus) {
        super.onBeforeUserSave(oldDoc, newStatus);
        // The cast assumes the previous version is null or another EdiIncomingInvoice; any other
        // type throws ClassCastException.
        final EdiIncomingInvoice oldInvoice = (EdiIncomingInvoice)oldDoc;
        // An invoice with a linked order can move to PROCESSED only once that order is itself
        // PROCESSED.
        if (newStatus == DocumentStatus.PROCESSED && ediOrder != null && ediOrder.getStatus() != DocumentStatus.PROCESSED) {
            throw DisplayableException.error(RestoServerErrors.ErrorToProcessInvoiceFromUnprocessedOrder, ediOrder.getDocumentNumber());
        }
        // A store change is rejected only when a previous version exists and an order is linked;
        // Objects.equals also treats two null stores as equal.
        if (oldInvoice != null && ediOrder != null && !Objects.equals(getDefaultStore(), oldInvoice.getDefaultStore())) {
            throw DisplayableException.error(RestoServerErrors.ErrorToChangeEdiInvoiceStore);
        }
        if (ediOrder != null) {
            // In an open period the order is saved again with a new revision; a closed period only
            // checks it and never writes it.
            if (ediOrder.isInOpenPeriod()) {
                ediOrder.updating();
                ediOrder.bumpRevision();
                ediOrder.mergeSaveOrUpdate();
            } else {
                AbstractMemoryEntityManager entityManager =
                        RestoServiceLocator.get(AbstractMemoryEntityManager.class);
                EdiOrderDocument linkedCache = entityManager.getOrLoadCachedEntity(EdiOrderDocument.class, ediOrder.getId());
                // Identity comparison: when the in-memory order is the cached instance there is
                // nothing to compare, otherwise its business fields must match the cached copy or
                // the save fails.
                if (linkedCache != ediOrder) {
                    SystemOnlyChangesFilter filter = RestoServiceLocator.get(SystemOnlyChangesFilter.class);
                    if (!filter.isBusinessFieldsEqual(ediOrder, linkedCache, true)) {
                        throw RestoException.format(
                                "Referenced entity in closed period was unexpectedly changed, it differs from its cached version. %s.",
                                ediOrder);
                    }
                }
            }
            // Reached only when the invoice is new or the order was not linked before, whichever
            // period branch ran.
            if (oldInvoice == null || oldInvoice.getEdiOrder() == null) {
                EdiDocumentEventsHelper.fireEdiOrderManualInvoiceCreated(ediOrder);
            }
        }
    }

    @Override
    protected void doProcessPartially(Collection<IncomingInvoiceItem> itemsToProcess) {
        super.doProcessPartially(itemsToProcess);
        // Runs after the base partial processing, and is passed the status the invoice has at that
        // point.
        KonturInvoiceProcessor invoiceProcessor = RestoServiceLocator.get(KonturInvoiceProcessor.class);
        invoiceProcessor.processDocumentSaving(this, getStatus());
    }

    @Override
    public EdiIncomingInvoiceListRecord createRecord() {
        // The second argument is true exactly when the invoice has no EDI identifier; a copy made
        // by duplicate always has none.
        EdiIncomingInvoiceListRecord record = new EdiIncomingInvoiceListRecord(
                getEdiOrder() == null ? null : getEdiOrder().getId(),
                getEdiId() == null
        );
        record.copyFrom(super.createRecord());
        return record;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public EdiIncomingInvoice duplicate(String number) {
        EdiIncomingInvoice copy = (EdiIncomingInvoice) super.duplicate(number);
        // Clearing the identifier keeps the copy from pointing at the same document in the EDI
        // system.
        copy.setEdiId(null);
        return copy;
    }

    public EdiIncomingInvoice() {
        this.ediSystem = null;
    }

    @org.jetbrains.annotations.NotNull
    public EdiSystem getEdiSystem() {
        return ediSystem;
    }

    public void setEdiSystem(@org.jetbrains.annotations.NotNull EdiSystem ediSystem) {
        this.ediSystem = ediSystem;
    }

    @Nullable
    public EdiDocumentIdentifier getEdiId() {
        return ediId;
    }

    public void setEdiId(@Nullable EdiDocumentIdentifier ediId) {
        this.ediId = ediId;
    }

    @org.jetbrains.annotations.NotNull
    public EdiInvoiceStatus getProcessingStatus() {
        return processingStatus;
    }

    /**
     * The operation info is recorded and the field changed inside updating()/update(). An event
     * fires afterwards only for TO_SEND, SENT and PAID; every other status changes the field with
     * no event.
     */
    public void setProcessingStatus(@org.jetbrains.annotations.NotNull EdiInvoiceStatus processingStatus) {
        updating();
        setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        this.processingStatus = processingStatus;
        update();
        switch (processingStatus) {
            case TO_SEND:
                EdiDocumentEventsHelper.fireEdiDocumentToSend(this);
                break;
            case SENT:
                EdiDocumentEventsHelper.fireEdiDocumentSent(this);
                break;
            case PAID:
                EdiDocumentEventsHelper.fireEdiDocumentPaid(this);
                break;

        }
    }

    @Nullable
    public EdiOrderDocument getEdiOrder() {
        return ediOrder;
    }

    /**
     * As in the other setters, updating() and update() bracket the assignment so the change is
     * tracked.
     */
    public void setEdiOrder(@Nullable EdiOrderDocument ediOrder) {
        updating();
        this.ediOrder = ediOrder;
        update();
    }

    @Nullable
    public InvoiceDeliveryInfo getDeliveryInfo() {
        return deliveryInfo;
    }

    public void setDeliveryInfo(@Nullable InvoiceDeliveryInfo deliveryInfo) {
        updating();
        this.deliveryInfo = deliveryInfo;
        update();
    }

    @Nullable
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(@Nullable String currency) {
        updating();
        this.currency = currency;
        update();
    }
}
