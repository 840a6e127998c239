/*
 * Decides which departments a replicated document belongs to by registering one filter per
 * document class in the constructor. A store filter reads store properties of the document and,
 * optionally, of its items. A type filter reads a single department property. Each filter is added
 * to the inherited filterMap under its document class. Item classes of the store filters are also
 * collected for getDocumentItemClasses. Documents are never trimmed to a subset of departments:
 * clipDepartments always marks them deleted.
 */
package resto.replication.processor;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentDepartmentsCriterionProvider;
import resto.back.documents.DocumentItem;
import resto.back.employees.payroll.Payroll;
import resto.back.sales.ClosedSessionDocument;
import resto.back.store.AbstractProductsWriteoffDocument;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.AbstractStorePairDocument;
import resto.back.store.IncomingInventory;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.IncomingReturnedInvoiceItem;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.ProductDocumentItem;
import resto.back.store.ReturnedInvoice;
import resto.back.store.ReturnedInvoiceItem;
import resto.back.store.SalesDocument;
import resto.back.store.SalesDocumentItem;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.production.ConsolidatedOrderDocument;
import resto.chain.production.PreparedRegisterDocument;
import resto.chain.production.ProductionOrderDocument;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.utils.log4j.RestoLogger;

/**
 * Фильтр реплицируемых документов по отделам.
 * Отделы документа определяются по складам документа и его позиций либо по полю отдела.
 * Документы, которые нельзя ограничить целевыми отделами, реплицируются как удалённые.
 */
public class DocumentDepartmentableFilter extends CompositeDepartmentableFilter<AbstractDocument> implements DocumentDepartmentsCriterionProvider<AbstractDocument> {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Only the constructor fills this set, through addStoreDocumentItemFilter. LinkedHashSet keeps
     * registration order and drops repeats, so it holds the sales, outgoing, incoming, returned
     * and incoming-returned invoice item classes in that order.
     */
    private final Set<Class<? extends DocumentItem>> documentItemClasses = new LinkedHashSet<>();

    public DocumentDepartmentableFilter() {
        super(AbstractDocument.class);

        // Pair documents count both the source and the destination store. No item class is given,
        // so the stores of their items are not read.
        addStoreDocumentFilter(AbstractStorePairDocument.class, Lists.<Property<? super Store>>newArrayList(AbstractStorePairDocument.STORE_FROM, AbstractStorePairDocument.STORE_TO));
        // For documents with items, both the document's default store and each item's own store
        // count towards its departments.
        addStoreDocumentItemFilter(SalesDocument.class, SalesDocumentItem.class, Lists.<Property<? super Store>>newArrayList(SalesDocument.DEFAULT_STORE), Lists.<Property<? super Store>>newArrayList(SalesDocumentItem.STORE));
        addStoreDocumentItemFilter(OutgoingInvoice.class, OutgoingInvoiceItem.class, Lists.<Property<? super Store>>newArrayList(OutgoingInvoice.DEFAULT_STORE), Lists.<Property<? super Store>>newArrayList(OutgoingInvoiceItem.STORE));
        addStoreDocumentItemFilter(IncomingInvoice.class, IncomingInvoiceItem.class, Lists.<Property<? super Store>>newArrayList(IncomingInvoice.DEFAULT_STORE), Lists.<Property<? super Store>>newArrayList(IncomingInvoiceItem.STORE));
        addStoreDocumentItemFilter(ReturnedInvoice.class, ReturnedInvoiceItem.class, Lists.<Property<? super Store>>newArrayList(ReturnedInvoice.DEFAULT_STORE), Lists.<Property<? super Store>>newArrayList(ReturnedInvoiceItem.STORE));
        addStoreDocumentItemFilter(IncomingReturnedInvoice.class, IncomingReturnedInvoiceItem.class, Lists.<Property<? super Store>>newArrayList(IncomingReturnedInvoice.DEFAULT_STORE), Lists.<Property<? super Store>>newArrayList(IncomingReturnedInvoiceItem.STORE));
        // ACCOUNT_TO is accepted here as a Property<? super Store> and is read together with
        // STORE.
        addStoreDocumentFilter(AbstractProductsWriteoffDocument.class, Lists.<Property<? super Store>>newArrayList(AbstractProductsWriteoffDocument.STORE, AbstractProductsWriteoffDocument.ACCOUNT_TO));
        addStoreDocumentFilter(IncomingInventory.class, Lists.<Property<? super Store>>newArrayList(IncomingInventory.STORE));

        // Documents without store properties are assigned through one department field each, using
        // the inherited addTypeFilter.
        addTypeFilter(ClosedSessionDocument.class, ClosedSessionDocument.DEPARTMENT);
        addTypeFilter(ConsolidatedOrderDocument.class, ConsolidatedOrderDocument.DEPARTMENT_TO);
        // Unlike the consolidated order and prepared register documents, which use their
        // destination department, production orders are filtered by their source department.
        addTypeFilter(ProductionOrderDocument.class, ProductionOrderDocument.DEPARTMENT_FROM);
        addTypeFilter(PreparedRegisterDocument.class, PreparedRegisterDocument.DEPARTMENT_TO);
        addTypeFilter(Payroll.class, Payroll.DEPARTMENT);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <T extends AbstractStoreDocument<?>> void addStoreDocumentFilter(Class<T> documentClass,
                                                                             List<? extends Property<? super Store>> documentStoreProperties)
    {
        // The store-only variant passes a null item class and an empty item property list, so
        // nothing is added to documentItemClasses.
        // The document's item type is unknown here, so the class is passed raw.
        addStoreDocumentItemFilter((Class) documentClass, null, documentStoreProperties, Collections.<Property<? super Store>>emptyList());
    }

    private <T extends AbstractStoreDocument<TI>, TI extends Entity & ProductDocumentItem> void addStoreDocumentItemFilter(@NotNull Class<T> documentClass,
                                                                                                                          @Nullable Class<TI> itemClass,
                                                                                                                          @NotNull List<? extends Property<? super Store>> documentStoreProperties,
                                                                                                                          @NotNull List<? extends Property<? super Store>> itemStoreProperties)
    {
        // itemClass is null only when the call comes from addStoreDocumentFilter.
        if (itemClass != null) {
            documentItemClasses.add(itemClass);
        }
        final StoreDocumentFilter<T, TI> filter = new StoreDocumentFilter<>(documentClass, itemClass, documentStoreProperties, itemStoreProperties);
        filterMap.add(documentClass, filter);
    }

    @Override
    public Collection<? extends DepartmentEntity> getDepartments(AbstractDocument entity) {
        // The result comes from the document's own getDepartments, not from the filters registered
        // in the constructor.
        return entity.getDepartments();
    }

    @Override
    @NotNull
    public EntityReplicationAction clipDepartments(@NotNull AbstractDocument o, Collection<Guid> targetDepartmentIds) {
        // targetDepartmentIds is not consulted. Every document that reaches this method is logged
        // at warn level and sent as deleted.
        LOG.warn.format("Document cannot be replicated, it has multiple departments. It will be replicated as deleted: %s", o);
        return EntityReplicationAction.REPLICATE_AS_DELETED;
    }

    /**
     * @return Список классов всех подчиненных документу позиций.
     */
    @NotNull
    public Set<Class<? extends DocumentItem>> getDocumentItemClasses() {
        // The live set is returned, not a copy, so a caller that changes it also changes this
        // filter's state.
        return documentItemClasses;
    }
}
