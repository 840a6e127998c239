/*
 * Records goods returned to a supplier as an outgoing document, optionally linked by id to the
 * incoming invoice they came from. Items are built with addItem, which derives the price from
 * amount and sum. Processing posts revenue to accountTo and saves one writeoff transaction per
 * item, moving the product from the item's store to accountTo for the supplier. When
 * storeCostAffected is set, the writeoff sum is taken from the item's income price instead. The
 * nested loader also loads returns whose linked incoming invoice falls in the requested dates, and
 * lets a return be unloaded only once its linked invoice can be.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.documents.DocumentsDao;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.ReturnedInvoiceListRecord;
import resto.back.store.producer.DocumentProducerHelper;
import resto.back.store.producer.ProducerDocument;
import resto.back.store.producer.WithProducer;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DependsOn;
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
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

@Entity
@RootCachedEntity(loader = ReturnedInvoice.LinkedReturnedInvoiceLoader.class)
@Access(AccessType.FIELD)
@TableIndexes({
        @TableIndex(columnNames = "incomingInvoiceId"),
        @TableIndex(columnNames = "storeCostAffected")
})
@DependsOn(IncomingInvoice.class)
public class ReturnedInvoice extends AbstractOutgoingDocument<ReturnedInvoiceItem>
        implements ProducerDocument<ReturnedInvoice, ReturnedInvoiceItem> {

    // Column name used to build Hibernate criteria on the link, as in the loader's isIn filter
    // over incoming invoice ids.
    public static final Property<Guid> INCOMING_INVOICE_ID = new Property<>("incomingInvoiceId");

    // Null when the return has no linked incoming invoice. Then createRecord adds no caption and
    // canBeUnloaded checks no linked invoice.
    @Type( type = "resto.db.hibernate.type.GuidType" )
    private Guid incomingInvoiceId = null;
    // Picks the writeoff transaction type and whether the writeoff sum comes from the income
    // price. This class assigns it only in the constructor.
    @DefaultBool( false )
    private boolean storeCostAffected;

    @ConstructorWithoutArgs( publicInSharp = true )
    protected ReturnedInvoice() {
    }

    public ReturnedInvoice( @NotNull Date dateIncoming, User supplier,
                            @NotNull String documentNumber,
                            Account accountTo, Account revenueDebitAccount,
                            Guid incomingInvoiceId, boolean storeCostAffected )
    {
        // accountTo is given to the superclass twice, in both account positions after
        // documentNumber, and revenueDebitAccount goes last.
        super( dateIncoming, supplier, documentNumber, accountTo, accountTo, revenueDebitAccount );
        this.incomingInvoiceId = incomingInvoiceId;
        this.storeCostAffected = storeCostAffected;
    }

    public ReturnedInvoiceItem addItem( Product product, Store store, BigDecimal amount, BigDecimal sum ) {
        BigDecimal price = AbstractInvoiceItem.calcPrice(amount, sum, product, null);
        // Item numbers follow the current list size, so the first item added gets 1 and the next
        // gets 2. The product's main unit fills both unit arguments.
        ReturnedInvoiceItem ii = new ReturnedInvoiceItem( items.size()+1, product, store, price, amount, sum, product.getMainUnit(), product.getMainUnit(), this, null );
        // Runs before the item is added to the list, so the stored item already carries its price
        // without NDS.
        ii.recomputeAndUpdatePriceWithoutNds();
        items.add( ii );
        return ii;
    }

    @Override
    protected void doProcessPartially( Collection<ReturnedInvoiceItem> itemsToProcess )
    {
        // Set before calling the base processing so that revenue for the processed items posts to
        // accountTo.
        this.revenueAccount = this.accountTo;
        super.doProcessPartially( itemsToProcess );
    }

    @Override
    public Account getRevenueDebitAccount() {
        // Derived from the document type alone, so the revenue debit account given to the
        // constructor is not what this returns.
        return DocumentHelper.getRevenueDebitAccountFor( getType(), null );
    }

    @Override
    protected TransactionType getRevenueTransactionType() {
        return TransactionType.RETURNED_INVOICE_REVENUE;
    }

    @Override
    public TransactionType getWriteoffTransactionType() {
        // A return created with storeCostAffected true writes off as
        // RETURNED_INVOICE_COST_AFFECTED. Otherwise it writes off as RETURNED_INVOICE.
        return isStoreCostAffected()? TransactionType.RETURNED_INVOICE_COST_AFFECTED : TransactionType.RETURNED_INVOICE;
    }

    @Override
    public DocumentType getType() {
        return DocumentType.RETURNED_INVOICE;
    }

    public Guid getIncomingInvoiceId() {
        return incomingInvoiceId;
    }

    public void setIncomingInvoiceId( Guid incomingInvoiceId ) {
        this.incomingInvoiceId = incomingInvoiceId;
    }

    public boolean isStoreCostAffected() {
        return storeCostAffected;
    }

    @Override
    public ReturnedInvoiceListRecord createRecord() {
        ReturnedInvoiceListRecord rec = new ReturnedInvoiceListRecord();
        // Copies the common list fields first, then adds the caption naming the linked incoming
        // invoice.
        rec.copyFrom( super.createRecord() );
        if( incomingInvoiceId != null ) {
            DocumentsDao documentsDao = RestoServiceLocator.get( DocumentsDao.class );
            IncomingInvoice incomingInvoice = documentsDao.getDocument( IncomingInvoice.class, incomingInvoiceId );
            // If the linked invoice is not found, the record is returned without a caption instead
            // of failing.
            if( incomingInvoice != null ) {
                String description = LocalizationUtil.getMessage(
                        RestoServerResources.RETURNEDINVOICE_DATE,
                        incomingInvoice.getDocumentNumber(),
                        DateUtils.DATE_FORMAT.format( incomingInvoice.getDateIncoming() ) );
                rec.setIncomingInvoiceCaption(description);
            }
        }
        return rec;
    }

    @Override
    protected void processItemWriteoff( ReturnedInvoiceItem item ) {
        // Builds two parts: the store side (store, product, amount) and the supplier side on
        // accountTo (supplier, product, amount).
        final AccountingTransaction tr = new AccountingTransaction(
                new TransactionSettings( dateIncoming, getWriteoffTransactionType(),
                        new AccountingTransactionPart( item.getStore(), item.getProduct(), item.getAmount() ),
                        new AccountingTransactionPart(accountTo, getSupplier(), item.getProduct(), item.getAmount()) ),
                        this, item );
        if (isStoreCostAffected()) {
            // A cost-affected return requires an income price, and a null one throws before
            // anything is saved. Example: income price 12.50 and amount 4 give a sum of 50.00.
            final BigDecimal cost = Objects.requireNonNull(item.getIncomePrice(),
                            String.format("IncomingInvoiceItem %s must be not null for store cost affected invoice %s", item, invoice));
            tr.setSum( cost.multiply( item.getAmount() ) );
        }
        // The NDS sum is recorded only for stores that keep costs without NDS.
        if( StoreUtil.isUsingCostsWithoutNds( item.getStore() ) ) {
            tr.setSumNds( item.getSumNds() );
        }
        // Saved last, so the stored transaction includes the sum and NDS adjustments above.
        tr.save();
    }

    @Override
    public Account getOutgoingNdsAccount() {
        // Outgoing NDS for returns always goes to the cafe's suppliers account.
        return CafeSetup.getCafe().getAccounts().getSuppliersAccount();
    }

    @Override
    protected BigDecimal getRevenueSum( ReturnedInvoiceItem item ) {
        BigDecimal sumAfterDiscount = item.getSumAfterDiscount();
        BigDecimal sumWithoutNds = item.getSumWithoutNds();
        // Example: sumAfterDiscount 120 and sumWithoutNds 100 give an NDS of 20. A store using
        // costs without NDS then gets 100, and any other store gets 120.
        BigDecimal ndsSum = sumAfterDiscount.subtract( sumWithoutNds );
        if( StoreUtil.isUsingCostsWithoutNds( item.getStore() ) && ndsSum.signum() != 0 ) {
            return sumWithoutNds;
        } else {
            return sumAfterDiscount;
        }
    }

    @Override
    public void restoreProducers(@Nullable ReturnedInvoice oldDocument) throws IllegalArgumentException {
        // Delegates to the shared helper, which receives the previous state of this document, or
        // null if there is none.
        DocumentProducerHelper.restoreProducers( this, oldDocument );
    }

    @Override
    public @NotNull Map<Guid, WithProducer> getItemsWithProducer() {
        return DocumentProducerHelper.getItemsWithProducer( this );
    }

    /**
     * Загрузчик возвратной накладной.
     * Возвратная накладная не может быть выгружена, пока не выгружена связанная с ней приходная накладная.
     */
    public static class LinkedReturnedInvoiceLoader extends LoadedDocuments.Loader {

        @Override
        protected @NotNull Criterion createFilterCriterion( @Nullable DateInterval interval) {
            // Subquery selecting the ids of incoming invoices whose incoming date falls in the
            // interval, using the base loader's inclusive flag.
            final DetachedCriteria incomingInvoiceCriteria = DetachedCriteria.forClass(IncomingInvoice.class)
                    .setProjection(IncomingInvoice.ID.value())
                    .add(createDateCriterion(interval, IncomingInvoice.DATE_INCOMING, inclusive));
            // Loads a return if its own dates match, or if its linked incoming invoice does, so a
            // return arrives together with the invoice it refers to.
            return HibernateUtil.or(super.createFilterCriterion(interval),
                    INCOMING_INVOICE_ID.isIn(incomingInvoiceCriteria));
        }

        @Override
        public boolean canBeUnloaded(@NotNull AbstractDocument<?> entity, @NotNull Date periodStartDate) {
            // The base loader's veto comes first, and the link is only checked when the base
            // allows unloading.
            if (!super.canBeUnloaded(entity, periodStartDate))
                return false;

            if ((entity instanceof ReturnedInvoice)
                    && ((ReturnedInvoice) entity).getIncomingInvoiceId() != null) {
                final ReturnedInvoice returnedInvoice = (ReturnedInvoice) entity;
                final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
                final IncomingInvoice incomingInvoice =
                        entityManager.get(IncomingInvoice.class,
                                returnedInvoice.getIncomingInvoiceId());

                // A linked invoice that cannot be found leaves nothing to wait for, so unloading
                // is allowed.
                if (incomingInvoice == null)
                    return true;

                final CachedEntityLoader<IncomingInvoice> incomingInvoiceLoader =
                        AllEntityLoaders.getEntityLoader(IncomingInvoice.class);
                // Defers to the incoming invoice loader, so the return stays loaded while its
                // linked invoice must stay loaded.
                return incomingInvoiceLoader.canBeUnloaded(incomingInvoice, periodStartDate);
            }
            return true;
        }
    }
}
