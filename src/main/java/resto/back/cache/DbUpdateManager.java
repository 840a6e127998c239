/*
 * Builds EntitiesUpdate objects straight from the database. For the requested entity classes it
 * expands them to persisted subclass names and loads stored entity records whose revision is above
 * the client's revision. It then adds deletion markers from DeletedEntity rows, deduplicated per
 * department and entity id. Revision bounds come from DbRevisionManager, which gives both the
 * target revision and whether the update is flagged full. waitForData polls the committed revision
 * and builds updates inside a transaction through the inherited three-argument getUpdate, until
 * one is non-empty or the timeout passes.
 */
package resto.back.cache;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.DbEntityManager;
import resto.db.EntitiesUpdateItem;
import resto.db.EntityManager;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.UpdatableConversionContext;
import resto.db.deleted.DeletedEntity;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.metadata.ClassesRegistry;
import resto.db.revisions.DbRevisionManager;
import resto.replication.Replicatable;
import resto.utils.Exceptions;
import resto.utils.LocalRevisionHelper;
import resto.utils.Pair;
import resto.utils.Timeout;
import resto.utils.log4j.RestoLogger;

public class DbUpdateManager extends UpdateManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final DbEntityManager em;
    private final DbRevisionManager revisionManager;

    /**
     * Пауза между проверками ревизии при ожидании данных
     */
    private static final long MAX_SLEEP_MS = 1_000;

    public DbUpdateManager(
            DbEntityManager em,
            Context context,
            DbRevisionManager revisionManager) {
        super(context);
        this.em = em;
        this.revisionManager = revisionManager;
    }

    public DbUpdateManager(
            DbEntityManager em,
            DbRevisionManager revisionManager) {
        this(em, Context::getIncludedTypes, revisionManager);
    }

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    @Override
    public EntitiesUpdate getUpdate(int fromRevision,
                                    Collection<Class<? extends PersistedEntity>> classes,
                                    String clientType,
                                    boolean useRawEntities) {
        if (classes.isEmpty())
            throw Exceptions.illegalArgument("Classes list is empty");
        if (LOG.isTraceEnabled())
            LOG.trace(String.format("requesting update from %s revision", fromRevision));

        // revisionTo is read before any query, and the queries below have no upper revision bound,
        // so rows committed meanwhile may also appear while the update is still stamped with this
        // revision.
        int revisionTo = revisionManager.getMaxCommittedRevision();
        Guid serverInstanceId = RestoServiceLocator.get(SystemEnvironment.class).getInstanceId();
        // A client at or below the highest cleaned revision gets an update flagged full; with
        // cleaned revision 100, fromRevision 100 is full and 101 is incremental.
        boolean isFullUpdate = fromRevision <= revisionManager.getMaxCleanedRevision();
        if (LOG.isTraceEnabled())
            LOG.trace(String.format("preparing %s update", isFullUpdate ? "full" : "incremental"));
        EntitiesUpdate update = new EntitiesUpdate(revisionTo, serverInstanceId, isFullUpdate);

        // Nothing is committed past the client's revision, so the empty update is returned, still
        // carrying revisionTo and the full flag.
        if (fromRevision == revisionTo)
            return update;

        ClassesRegistry classesRegistry = RestoServiceLocator.get(ClassesRegistry.class);
        Set<String> typeNames = Sets.newHashSet();
        // Each requested class widens to all its persisted subclass names, and the set merges
        // overlapping hierarchies. A class with none is rejected instead of silently yielding
        // nothing.
        for (Class<? extends PersistedEntity> aClass : classes) {
            Set<String> subclassesNames = classesRegistry.getSubclassesNames(aClass);
            if (subclassesNames.isEmpty())
                throw Exceptions.illegalArgument("Class is not persisted and has no persisted subclasses: %s", aClass);
            typeNames.addAll(subclassesNames);
        }

        fillLiveEntities(update, fromRevision, typeNames, useRawEntities);

        // A negative fromRevision returns live entities only, with no deletion markers.
        if (fromRevision >= 0)
            fillDeletedEntities(update, fromRevision, typeNames);

        return update;
    }

    /**
     * Загружает изменённые живые сущности и добавляет их в update
     */
    private void fillLiveEntities(
            EntitiesUpdate update,
            int fromRevision,
            Set<String> typeNames,
            boolean useRawEntities) {

        // The type names go through PropertyUtil.split1, which runs the query for each part and
        // joins the rows. Only records with revision strictly above fromRevision match.
        Collection<EntityRecord> records = PropertyUtil.split1(typeNames,
                typeNamesPart ->
                        TypedCriteria.forClass(EntityRecord.class)
                                .add(EntityRecord.TYPE.isIn(typeNamesPart))
                                .add(Replicatable.REVISION_PROPERTY.greaterThan(fromRevision))
                                .list());

        if (LOG.isTraceEnabled())
            LOG.trace(String.format("found %s entity records for update", records.size()));

        // One conversion context is shared by every record deserialized in this call.
        UpdatableConversionContext conversionContext = UpdatableConversionContext.newInstance(em);
        for (EntityRecord record : records) {
            PersistedEntity entity = record.deserialize(conversionContext);
            // Raw items carry the deserialized entity as is; otherwise the live item is built
            // without the user password hash.
            EntitiesUpdateItem item = useRawEntities
                    ? EntitiesUpdateItem.newRawItem(
                    entity.getId(),
                    entity,
                    false)
                    : EntitiesUpdateItem.newLiveItemWithoutUserPasswordHash(entity);
            // The item takes its revision part from the entity itself, unlike deletion items
            // below, which derive it from the id.
            item.setRevisionPart(entity.getRevisionPart());
            update.addEntity(item);
        }
    }

    /**
     * Добавляет информацию об удаленных к обновлению
     */
    private void fillDeletedEntities(
            EntitiesUpdate update,
            int fromRevision,
            Set<String> typeNames) {

        Collection<DeletedEntity> deletedEntities = PropertyUtil.split1(typeNames,
                typeNamesPart ->
                        TypedCriteria.forClass(DeletedEntity.class)
                                .add(DeletedEntity.ENTITY_TYPE.isIn(typeNamesPart))
                                .add(Replicatable.REVISION_PROPERTY.greaterThan(fromRevision))
                                .list());

        if (LOG.isTraceEnabled())
            LOG.trace(String.format("found %s deleted entities for update", deletedEntities.size()));

        // Rows are indexed by the pair of department id and deleted entity id, keeping query order
        // within each key.
        ImmutableMultimap<Pair<Guid, Guid>, DeletedEntity> deletedEntityByDepIdAndEntityId =
                Multimaps.index(deletedEntities,
                        DeletedEntity.DEPARTMENT_ID_DELETED_ID_PAIR_FUNCTION);

        List<DeletedEntity> dupFilteredDeletedEntities = Lists.newArrayList();
        // Only the first row per pair survives. Repeated deletions of the same entity in the same
        // department yield one item, carrying that first row's revision.
        for (Pair<Guid, Guid> key : deletedEntityByDepIdAndEntityId.keySet()) {
            Collection<DeletedEntity> deletedEntitiesForSameDepAndEntity = deletedEntityByDepIdAndEntityId.get(key);
            DeletedEntity firstDeletedEntity = deletedEntitiesForSameDepAndEntity.iterator().next();
            dupFilteredDeletedEntities.add(firstDeletedEntity);
        }

        if (LOG.isTraceEnabled())
            LOG.trace(String.format("filtered to %s deleted entities for update", dupFilteredDeletedEntities.size()));


        for (DeletedEntity deletedEntity : dupFilteredDeletedEntities) {
            Guid id = deletedEntity.getDeletedEntityId();
            EntitiesUpdateItem item = EntitiesUpdateItem.newDeletedItem(id,
                    deletedEntity.getEntityType(),
                    deletedEntity.getRevision());
            // The revision part is derived from the id hash, the same way OldDeletedEntities
            // builds its deletion items.
            item.setRevisionPart(LocalRevisionHelper.trimRevisionPart(id.hashCode(), 1));
            update.addEntity(item);
        }
    }

    @NotNull
    @Override
    public Map<Class<?>, Integer> getFilteredLastRevisions(int fromRevision, Collection<Class<?>> classes) {
        throw new NotImplementedException("");
    }

    /**
     * Returns once an update from fromRevision would be non-empty, or once the timeout passes;
     * timing out returns normally, without any signal.
     */
    @Override
    public void waitForData(String clientType, final int fromRevision, long timeoutMillis, boolean useRawEntities) {
        int revisionToCheck = fromRevision;
        Timeout timeout = new Timeout(timeoutMillis);
        while (!timeout.occured()) {
            int maxCommittedRevision = revisionManager.getMaxCommittedRevision();
            // Only a newly committed revision triggers the costly check. For example, from 10 with
            // committed 12 and an empty result, revisionToCheck becomes 12, and later rounds just
            // sleep until something above 12 commits.
            if (maxCommittedRevision > revisionToCheck) {
                // The update is always built from the caller's fromRevision, not revisionToCheck,
                // so it mirrors what the client would receive.
                EntitiesUpdate update = em.callTransacted(
                        () -> getUpdate(fromRevision, clientType, useRawEntities));
                if (!update.isEmpty())
                    return;
                revisionToCheck = maxCommittedRevision;
            }
            try {
                Thread.sleep(MAX_SLEEP_MS);
            } catch (InterruptedException e) {
                throw RestoException.rethrow(e);
            }
        }
    }
}
