/*
 * Serves documents by combining two sources: documents the entity manager holds in memory for the
 * current period, and the database queried through Hibernate criteria. Single-document reads look
 * in the entity manager first, on the RestoExecutor, and fall back to HibernateUtil.getById. Range
 * reads split the requested date interval at the current period: the part inside it comes from
 * loadedDocuments within callTransacted, and the part before it comes from the database.
 * Menu-change documents are matched by validity span instead, and database rows whose ids were
 * already found in memory are dropped. Several queries go straight to dbDocuments, and three
 * always throw UnsupportedOperationException.
 */
package resto.back.documents;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.store.AbstractInvoiceDocument;
import resto.back.store.ReturnedInvoice;
import resto.back.store.Store;
import resto.back.timetable.TimeTableItem;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.production.ProductionOrderDocument;
import resto.core.RestoContexts;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.XMLConverter;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.front.User;
import resto.front.processing.PartiallyProcessableDocument;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;

/**
 * Отвечает за разделение логики получения документов из entity manager и БД.
 */
@ServiceContext(RestoContexts.NOT_AEM)
public class AllDocuments implements DocumentsDao {
    
    /**
     * Supplies the current in-memory period, callTransacted for reading loaded documents, and
     * direct lookups by class and id.
     */
    private final EntityManager entityManager;
    private final LoadedDocuments loadedDocuments;
    private final DbDocumentsDao dbDocuments;

    public AllDocuments(
        EntityManager entityManager,
        LoadedDocuments loadedDocuments,
        DbDocumentsDao dbDocuments
    ) {
        this.entityManager = entityManager;
        this.loadedDocuments = loadedDocuments;
        this.dbDocuments = dbDocuments;
    }

    /**
     * Возвращает копию документа по его типу и идентификатору.
     */
    @Override
    public <T extends AbstractDocument<?>> T getDocument(Class<T> cls, Guid id) {
        // в первую очередь проверяем, вдруг уже загруженный документ возвращаем
        T document = RestoServiceLocator.get(RestoExecutor.class).execNow(() ->
            XMLConverter.INSTANCE.deepClone(entityManager.get(cls, id), false)
        );
        // A null from the in-memory step is treated as not found, and the database result is
        // returned as it is, so it can still be null.
        if (document == null) {
            document = HibernateUtil.getById(cls, id);
        }
        return document;
    }

    @Override
    @Nullable
    public <TDoc extends AbstractDocument<?>, TResult> TResult getFromDocument(@NotNull Class<TDoc> cls, @NotNull Guid id, @NotNull Function<TDoc, TResult> getter) {
        // в первую очередь проверяем, вдруг уже загруженный документ возвращаем
        TResult result = RestoServiceLocator.get(RestoExecutor.class).execNow(() -> {
            TDoc document = entityManager.get(cls, id);
            if (document == null) {
                return null;
            }
            return getter.apply(document);
        });
        // Null is also the not-found signal here, so a getter that returns null for an in-memory
        // document triggers a second read from the database, and the getter runs again on that
        // row.
        if (result == null) {
            TDoc document = HibernateUtil.getById(cls, id);
            return document == null ? null : getter.apply(document);
        }
        return result;
    }

    @NotNull
    @Override
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsCopy(Class<T> cls, IntervalCriteria<Date> dateCriteria) {
        // Copy mode deep-clones only the documents taken from memory; database rows are added as
        // loaded in both modes.
        return getDocuments(cls, dateCriteria, true);
    }

    @NotNull
    @Override
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsReadOnly(Class<T> cls, IntervalCriteria<Date> dateCriteria) {
        return getDocuments(cls, dateCriteria, false);
    }

    @NotNull
    private <T extends AbstractDocument<?>> List<T> getDocuments(Class<T> cls, IntervalCriteria<Date> dateCriteria, boolean needCopy) {
        // Checked before anything else because this method opens entity-manager transactions
        // itself through callTransacted.
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        // An empty interval returns the shared immutable empty list, while every other path
        // returns a new mutable list.
        if (IntervalCriteria.isEmpty(dateCriteria)) {
            //noinspection unchecked
            return Collections.<T>emptyList();
        }

        RootCachedEntity rootAnnotation = cls.getAnnotation(RootCachedEntity.class);
        if (rootAnnotation != null) {
            // Classes loaded by NonCachingHibernateEntityLoader are never split by period: the
            // whole interval is read from the database by DATE_INCOMING.
            if (Objects.equal(rootAnnotation.loader(), NonCachingHibernateEntityLoader.class)) {
                return TypedCriteria.forClass(cls)
                        .add(AbstractDocument.DATE_INCOMING.satisfies(dateCriteria))
                        .list();
            }
            // Menu-change documents are matched by their validity span rather than by
            // DATE_INCOMING, and are cloned only when a copy was requested.
            if (Objects.equal(rootAnnotation.loader(), TreeMenuChangeDocument.TreeMenuChangeDocumentLoader.class)) {
                List<T> allDocs = getTimeTableDocuments((Class) cls, dateCriteria);
                //noinspection unchecked
                return needCopy ? Lists.newArrayList(XMLConverter.INSTANCE.deepCloneParallel(allDocs, false)) : allDocs;
            }
        }

        Collection<T> docs = new ArrayList<>();
        IntervalCriteria<Date> currentPeriodDate = entityManager.getCurrentPeriod(true);

        // сначала возвращаем загруженные в аем документы, если нужно
        IntervalCriteria<Date> rangeInsidePeriod = IntervalCriteria.intersection(dateCriteria, currentPeriodDate);
        if (!IntervalCriteria.isEmpty(rangeInsidePeriod)) {
            // Cloning happens after callTransacted returns, so the transaction lasts only as long
            // as the read.
            Collection<T> loaded = this.entityManager.callTransacted(
                    () -> this.loadedDocuments.getDocumentsReadOnly(cls, rangeInsidePeriod)
            );
            if (needCopy) {
                //noinspection unchecked
                docs.addAll(XMLConverter.INSTANCE.deepCloneParallel(loaded, false));
            } else {
                docs.addAll(loaded);
            }
        }

        // потом дочитываем из БД, если нужно
        IntervalCriteria<Date> rangeOutsidePeriod = IntervalCriteria.intersection(dateCriteria, currentPeriodDate.leftComplement());
        if (!IntervalCriteria.isEmpty(rangeOutsidePeriod)) {
            Collection<T> loaded = TypedCriteria.forClass(cls)
                    .add(AbstractDocument.DATE_INCOMING.satisfies(rangeOutsidePeriod))
                    .list();
            docs.addAll(loaded);
        }
        // Copies into a new list so the declared List return type holds and callers get an
        // independent list.
        return Lists.newArrayList(docs);
    }

    private <T extends CachedEntity & TimeTableItem> List<T> getTimeTableDocuments(@NotNull Class<T> cls, @NotNull IntervalCriteria<Date> dateCriteria) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        List<T> result = new ArrayList<>();

        // A non-negative offset queries the database over the whole requested range; a negative
        // one queries only the part before the current period, leaving the rest to memory.
        int loadOffset = RestoServiceLocator.get(RestoProperties.class).getMenuChangeDocumentLoadDaysOffset();
        IntervalCriteria<Date> rangeForBase;
        if (loadOffset >= 0) {
            rangeForBase = dateCriteria;
        } else {
            IntervalCriteria<Date> currentPeriodDate = entityManager.getCurrentPeriod(true);
            rangeForBase = IntervalCriteria.intersection(dateCriteria, currentPeriodDate.leftComplement());
        }

        Collection<T> fromMemory = null;
        // The memory read always uses the full requested range, whatever the offset; fromMemory
        // stays null only for an empty interval.
        if (!IntervalCriteria.isEmpty(dateCriteria)) {
            fromMemory = this.entityManager.callTransacted(() ->
                    collectTimeTableDocumentsFromEntityManager(cls, dateCriteria)
            );
            result.addAll(fromMemory);
        }
        if (!IntervalCriteria.isEmpty(rangeForBase)) {
            ComparableProperty<Date> from = TimeTableItem.getDateFromProperty(cls);
            ComparableProperty<Date> to = TimeTableItem.DATE_TO;
            TypedCriteria<T> criteria = TypedCriteria.forClass(cls)
                    .add(asIntersectCriterion(rangeForBase, from, to));
            List<T> dbDocs = criteria.list();
            // De-duplicates by id, so the in-memory version wins: if memory returned ids A and B
            // and the database returned B and C, only C is added from the database.
            if (fromMemory != null) {
                final Set<Guid> docsFromMemory = fromMemory.stream().map(e -> e.getId()).collect(Collectors.toSet());
                dbDocs = dbDocs.stream().filter(doc -> !docsFromMemory.contains(doc.getId())).collect(Collectors.toList());
            }
            result.addAll(dbDocs);
        }
        return result;
    }

    private <T extends CachedEntity & TimeTableItem> Collection<T> collectTimeTableDocumentsFromEntityManager(Class<T> cls,
                                                                                                              IntervalCriteria<Date> dateCriteria
    ) {
        // read all documents from aem
        Collection<T> all = entityManager.getAll(cls);
        // filter time-table documents by intersection
        Collection<T> result = all.stream()
                .filter(doc -> {
                    // A document whose dateTo equals MAX_DATE is matched by its start date alone,
                    // with both ends set to dateFrom; any other document is matched by the span
                    // from dateFrom to dateTo. This mirrors the database rule in
                    // asIntersectCriterion.
                    IntervalCriteria<Date> docIntervalCriteria = Objects.equal(DateUtils.MAX_DATE, doc.getDateTo())
                            ? new IntervalCriteria<>(doc.getDateFrom(), false, doc.getDateFrom(),false)
                            : new IntervalCriteria<>(doc.getDateFrom(), false, doc.getDateTo(),true);
                    return IntervalCriteria.intersects(dateCriteria, docIntervalCriteria);
                })
                .collect(Collectors.toList());
        return result;
    }

    /**
     * Builds the database form of the overlap test. For a range of days 10 to 20: a document from
     * day 5 to day 12 matches (5 < 20 and 12 > 10); an open-ended document starting at day 8 fails
     * because 8 < 10; one starting at day 15 matches.
     */
    private static Criterion asIntersectCriterion(@NotNull IntervalCriteria<Date> criteria, @NotNull ComparableProperty<Date> from, @NotNull ComparableProperty<Date> to) {
        // from < criteria.to AND
        // ((to <> Max AND to > criteria.from) OR (to = Max AND from >= criteria.from))
        Conjunction conjuction = Restrictions.conjunction();
        // A missing upper bound adds no limit on the start date, and a missing lower bound skips
        // the whole disjunction, so an interval open at both ends gives an empty conjunction that
        // matches every row.
        if (criteria.getTo() != null) {
            conjuction.add(from.lessThan(criteria.getTo()));
        }
        if (criteria.getFrom() != null) {
            Disjunction dis = Restrictions.disjunction();

            Conjunction notMaxConjunction = Restrictions.conjunction();
            // Open-ended rows must be excluded from this branch explicitly, because MAX_DATE would
            // always be greater than the range start.
            notMaxConjunction.add(to.isNotEqualTo(DateUtils.MAX_DATE));
            notMaxConjunction.add(to.greaterThan(criteria.getFrom()));
            dis.add(notMaxConjunction);
            Conjunction maxConjunction = Restrictions.conjunction();
            maxConjunction.add(to.isEqualTo(DateUtils.MAX_DATE));
            maxConjunction.add(from.greaterOrEquals(criteria.getFrom()));
            dis.add(maxConjunction);
            conjuction.add(dis);
        }
        return conjuction;
    }

    @NotNull
    @Override
    public <T extends AbstractDocument<?>> Collection<T> getDocumentsByDepartmentsAndStatus(
        @NotNull Class<T> cls,
        @NotNull IntervalCriteria<Date> dateCriteria,
        @NotNull Collection<DepartmentEntity> departments,
        @Nullable Set<DocumentStatus> allowedStatuses
    ) {
        // Only the database is consulted here, so changes held only in the entity manager are not
        // reflected.
        return dbDocuments.getDocumentsByDepartmentsAndStatus(cls, dateCriteria, departments, allowedStatuses);
    }

    @NotNull
    @Override
    public <T extends AbstractInvoiceDocument<?>> Collection<T> getProcessedInvoicesByDepartmentsAndSupplier(
        @NotNull Class<T> cls,
        @NotNull IntervalCriteria<Date> dateCriteria,
        @Nullable Collection<DepartmentEntity> departments,
        @Nullable User supplier
    ) {
        return dbDocuments.getProcessedInvoicesByDepartmentsAndSupplier(cls, dateCriteria, departments, supplier);
    }

    @Override
    public Collection<PartiallyProcessableDocument<?, ?>> getNotEditableAutomaticDocuments(@NotNull IntervalCriteria<Date> dateCriteria, @NotNull DepartmentEntity department) {
        // Always throws, whatever the arguments; callers must reach this query through another
        // DocumentsDao.
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public Collection<ReturnedInvoice> getProcessedReturnedInvoicesByIncomingInvoice(@NotNull Guid incomingInvoiceId) {
        // Always throws, whatever the argument; no lookup is attempted.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<ProductionOrderDocument> getAllProductionOrderDocumentsByOriginalId(
            @NotNull Guid originalId
    ) {
        // Always throws, whatever the argument; no lookup is attempted.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean existNotProcessedSalesDocuments(@NotNull IntervalCriteria<Date> interval, @Nullable Set<Store> stores) {
        // Answered from the database alone, without checking documents held in memory.
        return dbDocuments.existNotProcessedSalesDocuments(interval, stores);
    }

    @Override
    public boolean existNotProcessedWriteoffDocuments(@NotNull IntervalCriteria<java.util.Date> interval, @Nullable Set<Store> stores) {
        // Answered from the database alone, like the sales check above.
        return dbDocuments.existNotProcessedWriteoffDocuments(interval, stores);
    }

    @Override
    public Map<Guid, BigDecimal> getDocumentItemsCosts(Guid documentId) {
        // The lookup outside a transaction only decides which source to use; the costs themselves
        // are computed inside callTransacted when the document is loaded in memory.
        AbstractDocument<?> docCheck = loadedDocuments.getDocument(AbstractDocument.class, documentId);
        if (docCheck != null) {
            // сначала возвращаем загруженные в аем документы, если нужно
            return entityManager.callTransacted(() -> loadedDocuments.getDocumentItemsCosts(documentId));
        }
        // Reached when the document is not held in memory, so costs come from stored data.
        return dbDocuments.getDocumentItemsCosts(documentId);
    }

    @NotNull
    @Override
    public Collection<AbstractDocument> getDocumentByNumber(@NotNull DocumentType type, @NotNull String number) {
        // Number search runs only against the database and may return several documents of the
        // given type.
        return dbDocuments.getDocumentByNumber(type, number);
    }

}
