/*
 * Persistent write-off document that owns an ordered list of WriteoffDocumentItem rows and builds
 * list records and headers from its state. Items come in two ways: ready-made, after a check that
 * they point back to this document, or created here with the next item number. Saving runs the
 * base processing first and then the automatic-transfer processing with status PROCESSED. Links to
 * an outgoing invoice and a production document are stored only as GUIDs and resolved through
 * DocumentService each time they are read.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.Validate;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.WriteoffDocumentListRecord;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.front.processing.WriteoffDocumentHeader;

/**
 * Документ 'Списание'.
 */
@Entity
@DiscriminatorValue("WROFF")
@Access(AccessType.FIELD)
@RootCachedEntity(loader = LoadedDocuments.Loader.class, inheritance = true)
@ObsoleteFields("session")
public class WriteoffDocument extends AbstractProductsWriteoffDocument<WriteoffDocumentItem, WriteoffDocumentHeader> implements AutomaticTransferDocument {

    /**
     * No-argument constructor that JPA needs to instantiate the entity when loading it.
     */
    protected WriteoffDocument() {
    }

    /**
     * Конструктор для создания документа.
     */
    public WriteoffDocument(@org.jetbrains.annotations.NotNull String documentNumber, @org.jetbrains.annotations.NotNull Date dateIncoming,
                            @org.jetbrains.annotations.NotNull Store store, @org.jetbrains.annotations.NotNull Account accountTo) {
        // The superclass takes the date before the number, the reverse of this constructor's
        // parameter order.
        super(dateIncoming, documentNumber, store, accountTo);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.WRITEOFF_DOCUMENT;
    }

    /**
     * Mapped by the item's writeoffDocument field. Items are loaded eagerly and kept sorted by
     * DocumentItem.NumComparator. With DELETE_ORPHAN, an item removed from this list is deleted on
     * save.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "writeoffDocument")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<WriteoffDocumentItem> items = new ArrayList<WriteoffDocumentItem>();

    @Override
    protected List<WriteoffDocumentItem> getModifiableItems() {
        return items;
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull WriteoffDocumentItem item) {
        // Validate.isTrue throws IllegalArgumentException when the item belongs to another
        // document. The item keeps the number it was built with and is not renumbered.
        Validate.isTrue(equals(item.getDocument()));
        items.add(item);
    }

    @Override
    public WriteoffDocumentItem addItem(@org.jetbrains.annotations.NotNull final Product product, @Nullable final ProductSize productSize,
                                       @org.jetbrains.annotations.NotNull final BigDecimal amountFactor, final BigDecimal amount) {
        // The new number is one past the current count, so with three items the new one gets 4.
        // Its unit is the product's main unit and it has no container id.
        final int itemNum = items.size() + 1;
        WriteoffDocumentItem writeoffDocumentItem = new WriteoffDocumentItem(this, itemNum, product, productSize, amountFactor, amount, product.getMainUnit(), null);
        items.add(writeoffDocumentItem);
        return writeoffDocumentItem;
    }

    @Override
    public TransactionType getWriteoffTransactionType() {
        return TransactionType.WRITEOFF;
    }

    @Override
    public WriteoffDocumentListRecord createRecord() {
        WriteoffDocumentListRecord record = new WriteoffDocumentListRecord();
        // Base record fields are copied first, then the write-off specific flags and target
        // account are set on top.
        record.copyFrom(super.createRecord());
        record.setEditable(isEditable());
        record.setAutomatic(isAutomatic());
        record.setDisableUserSaving(getDisableUserSaving());
        record.setAccountTo(getAccountTo());
        return record;
    }

    @Override
    public WriteoffDocumentHeader getHeader() {
        return new WriteoffDocumentHeader(this);
    }

    @Override
    protected void processSaveOrUpdate() {
        super.processSaveOrUpdate();
        // Runs only after the base save processing has finished, and saves this document with
        // status PROCESSED.
        new AutomaticTransferDocumentProcessing<WriteoffDocument, WriteoffDocumentItem, WriteoffDocumentHeader>().saveWithStatus(this, DocumentStatus.PROCESSED);
    }

    @Override
    @Nullable
    public OutgoingInvoice getExternalOutgoingInvoice() {
        // A null id returns null without a lookup; otherwise the document is fetched by type and
        // id on every call.
        return getExternalOutgoingInvoiceId() == null ? null
                : (OutgoingInvoice) DocumentService.getDocument(DocumentType.OUTGOING_INVOICE, getExternalOutgoingInvoiceId());
    }

    @Override
    public void setExternalOutgoingInvoice(@Nullable OutgoingInvoice externalOutgoingInvoice) {
        // Only the id is kept, so passing null clears the link.
        setExternalOutgoingInvoiceId(externalOutgoingInvoice == null ? null : externalOutgoingInvoice.getId());
    }

    @Override
    @Nullable
    public ProductionDocument getExternalProductionDocument() {
        return getExternalProductionDocumentId() == null ? null
                : (ProductionDocument) DocumentService.getDocument(DocumentType.PRODUCTION_DOCUMENT, getExternalProductionDocumentId());
    }

    @Override
    public void setExternalProductionDocument(@Nullable ProductionDocument externalProductionDocument) {
        setExternalProductionDocumentId(externalProductionDocument == null ? null : externalProductionDocument.getId());
    }

    @Nullable
    public Guid getExternalOutgoingInvoiceId() {
        return externalOutgoingInvoiceId;
    }

    public void setExternalOutgoingInvoiceId(@Nullable Guid externalOutgoingInvoiceId) {
        this.externalOutgoingInvoiceId = externalOutgoingInvoiceId;
    }

    /**
     * An updatable column stored as a GUID that defaults to null; the same mapping is used for
     * externalProductionDocumentId below.
     */
    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid externalOutgoingInvoiceId;

    @Nullable
    public Guid getExternalProductionDocumentId() {
        return externalProductionDocumentId;
    }

    public void setExternalProductionDocumentId(@Nullable Guid externalProductionDocumentId) {
        this.externalProductionDocumentId = externalProductionDocumentId;
    }

    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid externalProductionDocumentId;
}
