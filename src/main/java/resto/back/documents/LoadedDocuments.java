/*
 * Serves documents kept in an in-memory entity manager and answers queries by class and incoming
 * date, by document number, by the franchise original id of production orders, and by the incoming
 * invoice behind processed returned invoices. The constructor registers four indexed views with
 * the manager. Every date-range query goes through getDocuments, which expands the requested class
 * into its registered subclasses and merges the per-class date ranges of the class index. The
 * public methods then narrow that merged set by status, departments, supplier or stores. Item
 * costs are summed from accounting transactions fetched from TransactionsDao, and the nested
 * Loader loads documents keyed by incoming date.
 */
package resto.back.documents;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.IncomingInvoice;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ReturnedInvoice;
import resto.back.store.SalesDocument;
import resto.back.store.Store;
import resto.back.store.WriteoffDocument;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.production.ProductionOrderDocument;
import resto.core.RestoContexts;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.loaders.TimestampedEntityLoader;
import resto.db.metadata.ClassesRegistry;
import resto.front.User;
import resto.front.processing.PartiallyProcessableDocument;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.utils.DecimalUtils;
import resto.utils.collect.AmountMap;
import resto.utils.collect.CollectionsUtil;

@ServiceContext(RestoContexts.AEM)
public class LoadedDocuments implements DocumentsDao {

    /**
     * The key of the class index is the exact runtime class. A query for a base type therefore has
     * to search each subclass separately, as getDocuments does.
     */
    private static final Function<AbstractDocument<?>, Class<? extends AbstractDocument<?>>> FUNCTION_CLASS = LoadedDocuments::classOf;
    /**
     * The sort key inside every date-ordered index here. It reads the field directly, so a null
     * date is possible and the orderings put nulls first.
     */
    private static final Function<AbstractDocument<?>, Date> FUNCTION_DATE = doc -> doc.dateIncoming;

    /**
     * Buckets documents by exact runtime class, ordered by incoming date. Identity hashing matches
     * how Class objects compare.
     */
    private final DefaultIndexedView<AbstractDocument<?>, Class<? extends AbstractDocument<?>>, Date, Guid> indexByClass =
            DefaultIndexedView.createIndexedView("Document_class_date", LoadedDocuments.FUNCTION_CLASS, LoadedDocuments.FUNCTION_DATE, IndexHashingStrategy.IDENTITY);

    /**
     * Only production orders whose franchise original id is non-null enter this view. Each one is
     * keyed by that id and ordered within its key by incoming date.
     */
    private final DefaultIndexedView<ProductionOrderDocument, Guid, Date, Guid> indexByFranchiseOriginalId = new DefaultIndexedView<>("Document_franchiseOriginalId", ProductionOrderDocument::getFranchiseOriginalId, IndexHashingStrategy.EQUALITY,
            doc -> doc.getFranchiseOriginalId() != null, Entity.FUNCTION_ID, Ordering.natural().nullsFirst(), doc -> doc.getDateIncoming(), Ordering.natural().nullsFirst(), false);

    /**
     * Buckets every document by number with equality hashing. One number can map to documents of
     * different classes, so getDocumentByNumber filters by type afterwards.
     */
    private final DefaultIndexedView<AbstractDocument<?>, String, Date, Guid> indexByDocumentNumber =
            DefaultIndexedView.createIndexedView("Document_number", doc -> doc.documentNumber, LoadedDocuments.FUNCTION_DATE, IndexHashingStrategy.EQUALITY);

    /**
     * Holds only returned invoices whose status is PROCESSED, keyed by the incoming invoice id
     * they point to. A returned invoice in any other status is never found through this view.
     */
    private final DefaultIndexedView<ReturnedInvoice, Guid, Date, Guid> indexReturnedInvoiceByIncomingInvoiceId = new DefaultIndexedView<>("Document_incomingInvoiceId_Processed", invoice -> invoice.getIncomingInvoiceId(), IndexHashingStrategy.EQUALITY,
            invoice -> invoice.getStatus() == DocumentStatus.PROCESSED, Entity.FUNCTION_ID, Ordering.natural().nullsFirst(), doc -> doc.getDateIncoming(), Ordering.natural().nullsFirst(), false);


    /**
     * Holds the entities and the views registered on them. Every query below reads from it.
     */
    private final AbstractMemoryEntityManager entityManager;

    public LoadedDocuments(AbstractMemoryEntityManager entityManager) {
        this.entityManager = entityManager;
        // The class and number views are registered against the base document class. The two
        // narrower views are registered against their own classes.
        @SuppressWarnings("unchecked") final Class<? extends AbstractDocument<?>> cls = (Class<? extends AbstractDocument<?>>) (Class<?>) AbstractDocument.class;
        this.entityManager.addIndexedView(cls, this.indexByClass);
        this.entityManager.addIndexedView(cls, this.indexByDocumentNumber);

        this.entityManager.addIndexedView(ReturnedInvoice.class, this.indexReturnedInvoiceByIncomingInvoiceId);
        this.entityManager.addIndexedView(ProductionOrderDocument.class, this.indexByFranchiseOriginalId);
    }

    @Override
    @org.jetbrains.annotations.Nullable
    public <T extends AbstractDocument<?>> T getDocument(Class<T> cls, Guid id) {
        // Returns null when no entity of that class with that id exists.
        return entityManager.get(cls, id);
    }

    @org.jetbrains.annotations.Nullable
    @Override
    public <TDoc extends AbstractDocument<?>, TResult> TResult getFromDocument(@org.jetbrains.annotations.NotNull Class<TDoc> cls, 
                                                                               @org.jetbrains.annotations.NotNull Guid id,
                                                                               @org.jetbrains.annotations.NotNull Function<TDoc, TResult> getter) {
        final TDoc doc = getDocument(cls, id);
        // The getter runs only on a found document. Because a missing document and a getter
        // returning null both give null, callers cannot tell the two apart.
        return doc == null ? null : getter.apply(doc);
    }

    /**
     * Asserts that the caller is inside an executor context or a read-only context. It then runs
     * one date-range search per class that the registry returns for cls and unions the hits. For
     * example, a query for an invoice base class whose registered subclasses are IncomingInvoice
     * and ReturnedInvoice gives both kinds in one set. The returned objects are the live indexed
     * instances, not copies.
     */
    @org.jetbrains.annotations.NotNull
    private <T extends AbstractDocument<?>> Collection<T> getDocuments(final Class<T> cls, final IntervalCriteria<Date> dateCriteria) {
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContextOrReadonlyContext();
        final Set<Class<? extends T>> subClasses = RestoServiceLocator.get(ClassesRegistry.class).getSubClasses(cls);
        // The set uses the index's own ordering, so the merged hits of several subclasses stay
        // ordered by incoming date.
        @SuppressWarnings("unchecked") final SortedSet<T> result = (SortedSet) this.indexByClass.newDataSet();
        for (final Class<? extends T> subClass : subClasses) {
            result.addAll((Collection) this.indexByClass.searchRange(subClass, dateCriteria));
        }
        return result;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsCopy(final Class<T> cls, final IntervalCriteria<Date> dateCriteria) {
        // Deep-clones the matched documents so that callers can change them without touching the
        // instances behind the indexes.
        return XMLConverter.INSTANCE.deepCloneParallel(getDocuments(cls, dateCriteria), false);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsReadOnly(final Class<T> cls, final IntervalCriteria<Date> dateCriteria) {
        // Hands out the indexed instances themselves. Mutating them changes the in-memory entities
        // the indexes were built from.
        return getDocuments(cls, dateCriteria);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsByDepartmentsAndStatus(@org.jetbrains.annotations.NotNull final Class<T> cls,
                                                                                            @NotNull final IntervalCriteria<Date> dateCriteria,
                                                                                            @org.jetbrains.annotations.NotNull final Collection<DepartmentEntity> departments,
                                                                                            @org.jetbrains.annotations.NotNull final Set<DocumentStatus> statuses) {
        final Collection<T> documents = getDocuments(cls, dateCriteria);
        // Collections2.filter returns a live view, so this predicate runs again on every
        // iteration. A document with a null department list passes the department check. For
        // example, with departments {A}, a document in {B, A} passes, a document in {B} fails, and
        // a document in an empty list also fails.
        return Collections2.filter(documents, doc -> {
            if (doc == null) {
                return false;
            }
            if (!statuses.contains(doc.status)) {
                return false;
            }
            final Collection<DepartmentEntity> docDepartments = doc.getDepartments();
            if (docDepartments == null) {
                return true;
            } else {
                return Iterables.any(docDepartments, departments::contains);
            }
        });

    }

    @org.jetbrains.annotations.NotNull
    @Override
    public <T extends AbstractInvoiceDocument<?>> Collection<T> getProcessedInvoicesByDepartmentsAndSupplier(@org.jetbrains.annotations.NotNull final Class<T> cls,
                                                                                                             @org.jetbrains.annotations.NotNull final IntervalCriteria<Date> dateCriteria,
                                                                                                             @Nullable final Collection<DepartmentEntity> departments,
                                                                                                             @Nullable User supplier) {
        final Collection<T> documents = getDocuments(cls, dateCriteria);
        // A null supplier or null departments disables that check. A document with an empty
        // department list still fails, because Iterables.any finds no element to test.
        return Collections2.filter(documents, doc -> {
            final AbstractInvoiceDocument<?> invoice = doc;
            if (invoice == null) {
                return false;
            }
            if (invoice.status != DocumentStatus.PROCESSED) {
                return false;
            }
            if (supplier != null && !supplier.equals(invoice.getSupplier())) {
                return false;
            }
            final Collection<DepartmentEntity> docDepartments = invoice.getDepartments();
            if (docDepartments == null) {
                return true;
            } else {
                return Iterables.any(docDepartments, departmentEntity -> departments == null || departments.contains(departmentEntity));
            }
        });
    }

    @Override
    public Collection<PartiallyProcessableDocument<?, ?>> getNotEditableAutomaticDocuments(@org.jetbrains.annotations.NotNull final IntervalCriteria<Date> dateCriteria, 
                                                                                           @org.jetbrains.annotations.NotNull final DepartmentEntity department) {
        final Collection<PartiallyProcessableDocument<?, ?>> result = Lists.newLinkedList();
        // Scans every document in the range, because partially processable documents can be of any
        // class.
        for (final AbstractDocument<?> doc : getDocuments(AbstractDocument.class, dateCriteria)) {
            if (doc instanceof PartiallyProcessableDocument<?,?>) {
                final PartiallyProcessableDocument<?, ?> document = (PartiallyProcessableDocument<?, ?>) doc;
                final Collection<DepartmentEntity> departments = document.getDepartments();
                // Unlike the filters above, a null department list excludes the document here.
                if (document.isAutomatic() && !document.isEditable() && departments != null && departments.contains(department)) {
                    result.add(document);
                }
            }
        }
        return result;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Collection<ReturnedInvoice> getProcessedReturnedInvoicesByIncomingInvoice(@NotNull Guid incomingInvoiceId) {
        final Collection<ReturnedInvoice> result = Lists.newArrayList();
        final IncomingInvoice incomingInvoice = getDocument(IncomingInvoice.class, incomingInvoiceId);
        // The index is consulted only when the incoming invoice itself exists. Otherwise the
        // result is empty even if processed returns point at that id.
        if (incomingInvoice != null) {
            result.addAll(this.indexReturnedInvoiceByIncomingInvoiceId.getAll(incomingInvoiceId));
        }
        return result;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public List<ProductionOrderDocument> getAllProductionOrderDocumentsByOriginalId(@NotNull Guid originalId) {
        // Copies into a new list, so callers may modify the list but not the shared documents.
        // Entries keep the index order by incoming date.
        return Lists.newArrayList(this.indexByFranchiseOriginalId.getAll(originalId));
    }

    @Override
    public boolean existNotProcessedSalesDocuments(@org.jetbrains.annotations.NotNull IntervalCriteria<Date> interval, @Nullable Set<Store> stores) {
        return checkNotProcessedDocuments(SalesDocument.class, interval, stores);
    }

    @Override
    public boolean existNotProcessedWriteoffDocuments(@org.jetbrains.annotations.NotNull IntervalCriteria<Date> interval, @Nullable Set<Store> stores) {
        return checkNotProcessedDocuments(WriteoffDocument.class, interval, stores);
    }

    /**
     * Returns true at the first document in the interval that is automatic, NEW and editable and
     * that touches one of the stores, or any store when stores is null. An empty interval gives
     * false.
     */
    public <I extends Entity & ProductDocumentItem, T extends AbstractStoreDocument<I> & PartiallyProcessableDocument<I, ?>> boolean checkNotProcessedDocuments(@org.jetbrains.annotations.NotNull Class<T> cls, @org.jetbrains.annotations.NotNull IntervalCriteria<Date> interval, @Nullable Set<Store> stores) {
        final Collection<T> docs = getDocuments(cls, interval);
        for (final T doc : docs) {
            if (stores == null || CollectionsUtil.containsAny(stores, doc.getAllStores())) {
                if (doc.isAutomatic() && doc.getStatus() == DocumentStatus.NEW && doc.isEditable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A transaction with an item id adds its sum to that item when it leaves a store account,
     * names a product and has a non-zero sum. Any other transaction with an item id only marks
     * that item with zero. Transactions without an item id are skipped.
     */
    @Override
    public Map<Guid, BigDecimal> getDocumentItemsCosts(final Guid documentId) {
        final Map<Guid, BigDecimal> result = Maps.newHashMap();
        final AmountMap<Guid, BigDecimal> amountMap = AmountMap.newInstance();
        final TransactionsDao transactionsDao = RestoServiceLocator.get(TransactionsDao.class);
        final Collection<AccountingTransaction> transactions = transactionsDao.getByDocumentId(documentId);
        for (final AccountingTransaction transaction : transactions) {
            final Guid itemId = transaction.getDocumentItemId();
            if (itemId == null) {
                continue;
            }
            final BigDecimal sum = transaction.getSum();
            if (transaction.getAccountFrom().isStore() && transaction.getProductFrom() != null && !DecimalUtils.isNullOrZero(sum)) {
                amountMap.add(itemId, sum);
            } else {
                // проводка не со склада или без суммы: себестоимость позиции ноль, если сумм по ней больше нет
                result.put(itemId, BigDecimal.ZERO);
            }
        }
        // The sums are put last, so they overwrite zero markers. For example, an item with a store
        // transaction of 10 and a non-store one ends at 10, while an item with only non-store
        // transactions stays at 0.
        result.putAll(amountMap.getAmounts());
        return result;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Collection<AbstractDocument> getDocumentByNumber(@org.jetbrains.annotations.NotNull DocumentType type, @org.jetbrains.annotations.NotNull String number) {
        // Compares with isAssignableFrom, so documents of subclasses of the type's class also
        // match.
        return Lists.newArrayList(this.indexByDocumentNumber.getAll(number).stream().filter(doc -> type.getDocumentClass().isAssignableFrom(doc.getClass())).collect(Collectors.toList()));
    }

    /**
     * Uses raw types so that it fits the generic signature of FUNCTION_CLASS.
     */
    private static Class classOf(AbstractDocument accountingDocument) {
        return accountingDocument.getClass();
    }



    /**
     * Loads documents through TimestampedEntityLoader, using the incoming-date column and the same
     * date function the indexes sort by.
     */
    public static class Loader extends TimestampedEntityLoader<AbstractDocument<?>> {
        public Loader() {
            super(AbstractDocument.class, AbstractDocument.DATE_INCOMING, LoadedDocuments.FUNCTION_DATE, true, false);
        }
    }
}
