/*
 * Records sales as a document whose items are built by createItem, posting revenue as
 * SALES_REVENUE and writeoffs as SESSION_WRITEOFF. It can point to an external outgoing invoice
 * and an external production document. Only their ids are stored, and the getters look the
 * documents up through DocumentService on every call. Each save runs the base save first, then
 * automatic transfer processing with the current status. A banquet flag is kept alongside and read
 * as false when absent.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.front.processing.SalesDocumentHeader;

/**
 * Сведения о продажах.
 */
@Entity
@RootCachedEntity( loader = LoadedDocuments.Loader.class )
@Access( AccessType.FIELD )
public class SalesDocument extends AbstractSalesDocument<SalesDocumentItem, SalesDocumentHeader> implements AutomaticTransferDocument {

    /**
     * Only the id is persisted and it is marked updatable. getExternalOutgoingInvoice resolves it
     * to a document on demand.
     */
    @DefaultNull
    @Updatable
    @Type( type = "resto.db.hibernate.type.GuidType" )
    private @Nullable
    Guid externalOutgoingInvoiceId;

    /**
     * Works like the outgoing invoice link. The id is resolved to a production document on each
     * call to getExternalProductionDocument.
     */
    @DefaultNull
    @Updatable
    @Type( type = "resto.db.hibernate.type.GuidType" )
    private @Nullable
    Guid externalProductionDocumentId;

    /**
     * A boxed Boolean, so a loaded value may be null. isBanquet turns that null into false.
     */
    @DefaultBool( false )
    private Boolean banquet = false;

    /**
     * Used when the document is created without arguments, so no fields are set here.
     */
    protected SalesDocument() {
    }

    public SalesDocument( final @NotNull Date dateIncoming,
                          final @NotNull String documentNumber,
                          final Account revenueAccount,
                          final Account accountTo,
                          final Account revenueDebitAccount, boolean banquet ) {
        super( dateIncoming, documentNumber, revenueAccount, accountTo, revenueDebitAccount );
        this.banquet = banquet;
    }

    public SalesDocument(@NotNull Date dateIncoming, @NotNull String documentNumber, Account revenueAccount, Account accountTo, Account revenueDebitAccount)
    {
        // Creates an ordinary sale, with the banquet flag off.
        this(dateIncoming, documentNumber, revenueAccount, accountTo, revenueDebitAccount, false);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.SALES_DOCUMENT;
    }

    @Override
    protected TransactionType getRevenueTransactionType() {
        return TransactionType.SALES_REVENUE;
    }

    @Override
    public TransactionType getWriteoffTransactionType() {
        return TransactionType.SESSION_WRITEOFF;
    }

    @Override
    protected SalesDocumentItem createItem( Product product, @Nullable ProductSize productSize,
                                            @NotNull BigDecimal amountFactor, Store store,
                                            BigDecimal amount, BigDecimal sum, BigDecimal discountSum, BigDecimal price ) {
        // Item numbers follow the current list size, starting at 1. The product's main unit fills
        // both unit arguments.
        return new SalesDocumentItem( this, items.size() + 1, product, productSize, amountFactor,
                                      store, price, amount, sum, discountSum, product.getMainUnit(), product.getMainUnit(), null );
    }

    @Override
    protected void processSaveOrUpdate() {
        // The base save runs first, so the automatic transfer processing sees this document
        // already saved and its status as it stands after that save.
        super.processSaveOrUpdate();
        new AutomaticTransferDocumentProcessing<SalesDocument, SalesDocumentItem, SalesDocumentHeader>().saveWithStatus( this, getStatus() );
    }

    @Override
    public @Nullable
    OutgoingInvoice getExternalOutgoingInvoice() {
        // Returns null when no id is stored. Otherwise each call fetches the document again
        // instead of caching it.
        return getExternalOutgoingInvoiceId() == null ? null :
               (OutgoingInvoice) DocumentService.getDocument( DocumentType.OUTGOING_INVOICE, getExternalOutgoingInvoiceId() );
    }

    @Override
    public void setExternalOutgoingInvoice( final @Nullable OutgoingInvoice externalOutgoingInvoice ) {
        // Stores just the document's id, and passing null removes the link.
        setExternalOutgoingInvoiceId( externalOutgoingInvoice == null ? null : externalOutgoingInvoice.getId() );
    }

    @Override
    public @Nullable ProductionDocument getExternalProductionDocument() {
        // Returns null when no id is stored. Otherwise the document is fetched again by type and
        // id on each call.
        return getExternalProductionDocumentId() == null ? null :
               (ProductionDocument) DocumentService.getDocument( DocumentType.PRODUCTION_DOCUMENT, getExternalProductionDocumentId() );
    }

    @Override
    public void setExternalProductionDocument( final @Nullable ProductionDocument externalProductionDocument ) {
        // Stores just the document's id, and passing null removes the link.
        setExternalProductionDocumentId( externalProductionDocument == null ? null : externalProductionDocument.getId() );
    }

    public @Nullable
    Guid getExternalOutgoingInvoiceId() {
        return externalOutgoingInvoiceId;
    }

    public void setExternalOutgoingInvoiceId( final @Nullable Guid externalOutgoingInvoiceId ) {
        this.externalOutgoingInvoiceId = externalOutgoingInvoiceId;
    }

    public @Nullable
    Guid getExternalProductionDocumentId() {
        return externalProductionDocumentId;
    }

    public void setExternalProductionDocumentId( final @Nullable Guid externalProductionDocumentId ) {
        this.externalProductionDocumentId = externalProductionDocumentId;
    }

    public boolean isBanquet() {
        // A missing stored value counts as not a banquet.
        return banquet == null ? false : banquet;
    }

    public void setBanquet( boolean banquet ) {
        this.banquet = banquet;
    }

    @Override
    public SalesDocumentHeader getHeader() {
        // Builds a new header from this document on every call, so it reflects the document's
        // state at that moment.
        return new SalesDocumentHeader( this );
    }
}
