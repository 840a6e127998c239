/*
 * Loads, saves, updates and deletes entities of one root class through the current Hibernate
 * session, mostly with Criteria queries. Bulk loading has two forms: allocateAll fetches only ids
 * (plus the discriminator when inheritance is set) and creates empty instances, while loadAll
 * fetches full rows, split into id batches for some classes with one-to-many associations. Every
 * filtered query starts from createLoadEntitiesCriteria, so a subclass overriding
 * createFilterCriterion narrows load, allocateAll and loadAll alike. When the concrete loader
 * class carries UsesRestoTempSubQueryIfTooManyEntities, those three run their work inside
 * RestoTempSession.exec. Update and delete choose a merge-based or direct path from the entity
 * class's associations and a core property.
 */
package resto.db.loaders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.DiscriminatorValue;

import org.hibernate.Criteria;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.RestoTempSession;
import resto.db.TypesUtil;
import resto.db.UpdatableConversionContext;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionListCached;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.metadata.ClassesRegistry;
import resto.utils.DateInterval;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Lädt Objekte mit {@link org.hibernate.Criteria}.<br>
 * Unterstützt optional das RestoTempSession-Konzept über Annotation.
 */
public abstract class HibernateEntityLoader<T extends CachedEntity> extends BaseEntityLoader<T> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected HibernateEntityLoader(Class<? super T> rootClass) {
        super(rootClass);
    }

    /**
     * Lädt ein Objekt direkt aus der DB.
     * Kann null zurückliefern, wenn das Objekt nicht existiert.
     *
     * @param cls      Klasse, die dem Objekt entspricht.
     * @param id       ID des zu ladenden Objektes.
     */
    @Override
    public T get(@NotNull Class<T> cls, @NotNull Guid id) {
        // Looks up by id through HibernateUtil; unlike load, no filter criterion or date interval
        // applies here.
        return HibernateUtil.getById(cls, id);
    }

    /**
     * Lädt alle Objekte zur Klasse
     */
    public Collection<T> getAll(@NotNull Class<T> cls) {
        // Returns every row of cls, with no filter criterion and no removal of duplicates.
        return TypedCriteria.forClass(cls).list();
    }

    /**
     * Speichert dieses Objekt in die DB.
     *
     * @param entity Das zu speichernde Objekt.
     */
    @Override
    public void save(@NotNull T entity) {
        HibernateSession.get().persist(entity);
    }

    /**
     * Persistiert alle Änderungen am Objekt in die DB.
     *
     * @param entity Das zu aktualisierende Objekt.
     */
    @Override
    public void update(@NotNull T entity) {
        // Goes through the static updateTransient, so merge may be used instead and the passed
        // instance can stay detached.
        updateTransient(entity);
    }

    /**
     * Löscht ein Objekt aus der DB.
     *
     * @param entity Das zu löschende Objekt.
     */
    @Override
    public void delete(@NotNull T entity) {
        // ifExists is false, so a missing row only produces a warning in the log, not an
        // exception.
        deleteTransient(entity, false);
    }

    /**
     * Aktualisiert das Objekt, wenn es in der Session enthalten ist, sonst wird es gemergt.
     *
     * @param entity Das zu speichernde Objekt.
     * @return Das Objekt aus der Session.
     */
    @Override
    public T updateOrMerge(@NotNull T entity) {
        Session session = HibernateSession.get();
        // A session-held instance is updated in place and returned as is; a detached one is
        // merged, and the caller must go on with the returned instance, not the argument.
        if (session.contains(entity)) {
            update(entity);
            return entity;
        }
        return (T) session.merge(entity);
    }

    /**
     * Löscht ein Objekt aus der DB, ohne Warnung, falls es nicht existiert.
     *
     * @param entity Das zu löschende Objekt.
     */
    @Override
    public void deleteIfExists(@NotNull T entity) {
        deleteTransient(entity, true);
    }

    /**
     * Lädt ein Objekt aus der DB.
     * Kann null zurückliefern, wenn das Objekt nicht existiert.
     *
     * @throws NonUniqueResultException Wenn mehrere Objekte mit der ID gefunden wurden.
     * @param cls Klasse, die dem Objekt entspricht.
     * @param id  ID des zu ladenden Objektes.
     * @return Das Objekt, oder null, wenn kein Objekt mit id zum cls-Typ gefunden wurde.
     */
    @Override
    @Nullable
    public <S extends T> S load(Class<S> cls, Guid id, DateInterval dateInterval) {
        // The annotation is read from the runtime loader class, so a subclass opts in by
        // annotating itself.
        return (this.getClass().isAnnotationPresent(UsesRestoTempSubQueryIfTooManyEntities.class))
                ? RestoTempSession.exec(() -> loadImpl(cls, id, dateInterval))
                : loadImpl(cls, id, dateInterval);
    }

    private <S extends T> S loadImpl(Class<S> cls, Guid id, DateInterval dateInterval) {
        // Applies the same filter as the bulk loaders, so an entity that exists but fails
        // createFilterCriterion for dateInterval yields null.
        final Criteria criteria = createLoadEntitiesCriteria(dateInterval);
        criteria.add(Entity.ID.isEqualTo(id));
        List<S> result = criteria.list();
        // Example: zero rows give null, one row gives that entity, two rows throw
        // NonUniqueResultException with size 2.
        switch (result.size()) {
            case 0:
                return null;
            case 1:
                return result.get(0);
            default:
                throw new NonUniqueResultException(result.size());
        }
    }

    /**
     * Besagt, ob der Loader die Objekte, die diese Klasse haben, aus der DB laden kann.
     */
    @Override
    public boolean acceptsClass(Class<?> cls) {
        // Both the base class check and the Hibernate persistence check must pass.
        return super.acceptsClass(cls) && TypesUtil.isHibernatePersisted(cls);
    }

    /**
     * Liefert Collection aller Objekte einer Klasse, welche dem Kriterium entsprechen, ohne Duplikate.
     */
    public <S extends T> Collection<S> findAll(Class<S> cls, Criterion criterion, String rootAlias, UpdatableConversionContext context) {
        // No createFilterCriterion is applied here; rootAlias lets criterion refer to root
        // properties by alias, and context is not used.
        final Criteria criteria = HibernateSession.get().createCriteria(cls, rootAlias);
        criteria.add(criterion);
        List<S> list = criteria.list();
        // Joins inside criterion can return the same root row more than once, so duplicates are
        // removed before returning.
        return CollectionsUtil.filterDuplicates(list);
    }

    /**
     * Aktualisiert das Objekt in der Session.
     * Für Klassen mit (kaskadierenden) Assoziationen wird merge() verwendet, sonst update().
     * Ist bereits ein anderes Objekt mit derselben ID im First-Level-Cache, wird ebenfalls merge() verwendet.
     *
     * @param entity das zu aktualisierende Entität
     */
    public static void updateTransient(Entity entity) {

        Session session = HibernateSession.get();
        // On the merge path the state is copied onto a session instance; the argument itself is
        // not attached.
        if (isForceMerge(entity)) {
            session.merge(entity);
        } else {
            try {
                // update attaches the given instance and fails with NonUniqueObjectException when
                // the session already holds another instance with the same id; the catch then
                // copies the state onto that instance with merge.
                session.update(entity);
            } catch (NonUniqueObjectException e) {
                LOG.warn.format(e, "Entity was already in first-level cache - wrong entities update order? Saving entity using merge: %s", entity);
                session.merge(entity);
            }
        }
    }

    public static void deleteTransient(Entity entity, boolean ifExists) {

        if (isForceMerge(entity)) {
            // The entity is reloaded by id and the session instance is deleted, so Hibernate
            // itself handles the associated rows; a null result means no row with that id.
            Entity dbEntity = HibernateUtil.getById(entity.getClass(), entity.getId());
            if (dbEntity != null) {
                HibernateSession.get().delete(dbEntity);
            } else if (!ifExists) {
                LOG.warn.format("Entity being deleted was not found in db: %s", entity);
            }
        } else {
            // A bulk HQL delete by id runs directly in the database, bypassing cascades and
            // leaving any instance already in the session untouched.
            final QueryBuilder qb = new QueryBuilder("DELETE FROM " + entity.getClass().getName() + " _this where _this.id = ?0", entity.getId());
            final Query query = qb.createQuery(HibernateSession.get());
            final int count = query.executeUpdate();
            // A count of 0 means no row matched the id; it is only logged, and skipped entirely
            // when ifExists is true.
            if (count != 1 && !ifExists) {
                LOG.warn.format("Entity being deleted was not found in db: %s", entity);
            }
        }
    }

    private static boolean isForceMerge(Entity entity) {
        final Class<? extends Entity> entityClass = entity.getClass();
        // The property decides whether any association forces merge or only cascading ones: a
        // class with only non-cascading associations is merged only when the property is true.
        return RestoServiceLocator.get(RestoCoreProperties.class).isForceMergeAllEntitiesWithAssociations()
                ? HibernateUtil.isClassWithAssociations(entityClass)
                : HibernateUtil.isClassWithCascadeAssociations(entityClass);
    }

    @Override
    public Map<Guid, T> allocateAll(DateInterval dateInterval) {
        return (this.getClass().isAnnotationPresent(UsesRestoTempSubQueryIfTooManyEntities.class))
                ? RestoTempSession.exec(() -> allocateAllImpl(dateInterval))
                : allocateAllImpl(dateInterval);
    }

    /**
     * Instances returned here carry only their id, so other state must be filled in elsewhere
     * before use.
     */
    private Map<Guid, T> allocateAllImpl(DateInterval dateInterval) {

        //
        // Loads only IDs (and discriminators) and creates empty instances for them.
        //

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Allocating instances: %s", dataClass.getSimpleName()));
        }

        final Criteria criteria = createLoadEntitiesCriteria(dateInterval);
        // With inheritance each row is an Object[] of id and discriminator string, as read below;
        // without it the single-column projection yields plain Guid values.
        if (inheritance) {
            criteria.setProjection(
                    ProjectionListCached.build()
                            .add(Entity.ID.value())
                            .add(Projections.property("class")));
        } else {
            criteria.setProjection(
                    Entity.ID.value());
        }
        //
        // Build map of loaded objects.
        //
        final Map<Guid, T> temporaryLoadMap = new HashMap<>();

        final int count;
        if (inheritance) {

            // Built from the registered subclasses of dataClass; classes without
            // DiscriminatorValue are skipped, and two classes sharing a value fail the whole
            // allocation.
            final Map<String, Class<? extends T>> discriminatorToType = new HashMap<>();
            for (Class<?> cls : RestoServiceLocator.get(ClassesRegistry.class).getSubClasses(dataClass)) {
                Class<? extends T> entityClass = (Class<? extends T>) cls;
                final DiscriminatorValue discriminator = cls.getAnnotation(DiscriminatorValue.class);
                if (discriminator != null) {
                    Class<?> oldClass = discriminatorToType.put(discriminator.value(), entityClass);
                    if (oldClass != null) {
                        throw RestoException.format("Two classes for same discriminator '%s': %s and %s",
                                discriminator.value(), oldClass.getSimpleName(), cls.getSimpleName());
                    }
                }
            }

            final List<Object[]> rows = criteria.list();
            for (Object[] row : rows) {
                final Guid id = (Guid) row[0];
                final String discriminator = (String) row[1];
                final Class<? extends T> entityClass = discriminatorToType.get(discriminator);
                // A discriminator with no mapped subclass aborts allocation instead of skipping
                // the row.
                if (entityClass == null) {
                    throw RestoException.format("Unknown discriminator for '%s': '%s'. Database probably corrupted. Valid values: %s",
                            dataClass.getSimpleName(), discriminator, discriminatorToType.keySet());
                }
                // Creates an instance of the concrete subclass holding only its id.
                T entity = Entity.create(entityClass, id);
                temporaryLoadMap.put(id, entity);
            }
            // Counts rows, not map entries, so a repeated id would be counted twice while its map
            // entry is overwritten.
            count = rows.size();

        } else {

            final List<Guid> ids = criteria.list();
            for (Guid id : ids) {
                T entity = Entity.create(dataClass, id);
                temporaryLoadMap.put(id, entity);
            }
            count = ids.size();
        }

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Allocated  instances: %s x %d", dataClass.getSimpleName(), count));
        }

        return temporaryLoadMap;
    }

    /**
     * Final so every filtered query shares one filter; a null dateInterval is handed on to
     * createFilterCriterion unchanged.
     */
    protected final Criteria createLoadEntitiesCriteria(@Nullable DateInterval dateInterval) {
        return HibernateSession.get()
                .createCriteria(dataClass)
                .add(createFilterCriterion(dateInterval));
    }

    @NotNull
    protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
        // An empty conjunction matches all rows; subclasses override this to restrict what is
        // loaded.
        return Restrictions.conjunction();
    }

    @Override
    public Collection<T> loadAll(@Nullable DateInterval dateInterval, UpdatableConversionContext conversionContext) {
        // conversionContext is not used by this implementation.
        return (this.getClass().isAnnotationPresent(UsesRestoTempSubQueryIfTooManyEntities.class))
                ? RestoTempSession.exec(() -> doLoadAll(dateInterval))
                : doLoadAll(dateInterval);
    }

    private Collection<T> doLoadAll(DateInterval dateInterval) {

        if (LOG.isTraceEnabled()) {
            // The extra row count query runs only when trace logging is on, costing one more
            // database round trip.
            final Criteria countCriteria = createLoadEntitiesCriteria(dateInterval);
            countCriteria.setProjection(Projections.rowCount());
            @SuppressWarnings({"UnnecessaryLocalVariable"})
            final Number count = (Number) countCriteria.uniqueResult();
            LOG.trace(String.format("Loading instances: %s x %s", dataClass.getSimpleName(), count));
        } else if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Loading instances: %s", dataClass.getSimpleName()));
        }

        final Collection<T> loaded = loadAllImpl(dateInterval);

        // The sum of getItemsCount over all loaded entities is computed even when info logging is
        // off.
        final int loadedItemsCount = loaded.stream().mapToInt(CachedEntity::getItemsCount).sum();
        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Loaded instances: %s", EntityUtil.toStringEntitiesCount(dataClass, loaded.size(), loadedItemsCount)));
        }

        return loaded;
    }

    @NotNull
    protected Collection<T> loadAllImpl(@Nullable DateInterval dateInterval) {

        final Set<T> loaded;
        // Batching is considered only for classes with a one-to-many association; the batch size
        // comes from a property keyed by the simple class name, and zero or less disables it.
        final boolean isOneToMany = HibernateUtil.isClassWithOneToManyAssociation(dataClass);

        if (isOneToMany) {
            int batchSize = RestoServiceLocator.get(RestoCoreProperties.class)
                    .getDbHibernateEntityLoaderOneToManyBatchSize(dataClass.getSimpleName());
            if (batchSize > 0) {
                loaded = loadBatches(dateInterval, batchSize);
            } else {
                loaded = loadWithoutBatching(createLoadEntitiesCriteria(dateInterval));
            }
        } else {
            loaded = loadWithoutBatching(createLoadEntitiesCriteria(dateInterval));
        }
        return loaded;
    }

    protected Set<T> loadWithoutBatching(Criteria criteria) {
        // LinkedHashSet keeps the query order and drops repeated instances, which joins to
        // one-to-many collections can produce.
        return new LinkedHashSet<>(criteria.list());
    }

    private Set<T> loadBatches(@Nullable DateInterval dateInterval, int batchSize) {
        // loading in batches is used only for loading all entities
        final Set<T> result = new LinkedHashSet<>();

        // A first query fetches only the ids, with the same filter as the full load.
        final List<Guid> allIds = createLoadEntitiesCriteria(dateInterval)
                .setProjection(Projections.property(CachedEntity.ID.getName())).list();
        // Example: with batchSize 500 and 300 ids, everything loads in one filtered query and the
        // id list is only used for this decision.
        if (allIds.size() <= batchSize) {
            return loadWithoutBatching(createLoadEntitiesCriteria(dateInterval));
        }

        int batchNumber = 0;
        Collection<Guid> batchOfIds = new ArrayList<>();

        // Example: 1200 ids with batchSize 500 give batches of 500, 500 and 200; the last one runs
        // because i reaches allIds.size() - 1.
        for (int i = 0; i < allIds.size(); i++) {
            batchOfIds.add(allIds.get(i));
            if (batchOfIds.size() == batchSize || i == allIds.size() - 1) {
                // Batch queries restrict by id only, not by createFilterCriterion, and rely on the
                // ids having been filtered already.
                List<T> batchOfEntities = PropertyUtil.split1(batchOfIds, item ->
                        TypedCriteria.forClass(dataClass).add(CachedEntity.ID.isIn(item)).list());

                result.addAll(batchOfEntities);
                // The list is reused, so it must be cleared before the next batch starts filling
                // it.
                batchOfIds.clear();

                if (LOG.isTraceEnabled()) {
                    final int loadedItemsCount = batchOfEntities.stream().mapToInt(CachedEntity::getItemsCount).sum();
                    LOG.trace(String.format("Loading  in batch: %s in batch no. %s",
                            EntityUtil.toStringEntitiesCount(dataClass, batchOfEntities.size(), loadedItemsCount), batchNumber + 1));
                }

                batchNumber++;
            }
        }
        return result;
    }

    @Override
    public boolean isCachedInMemory(T entity) {
        // The answer depends only on the loader's isCacheable, never on the given entity.
        return isCacheable();
    }
}
