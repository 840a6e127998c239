/*
 * Builds the replication export for one entity class: entities changed after the context's
 * starting revision, deletion records for that class and its subclasses, and entities requested
 * explicitly by id. getExportedData drives the three loads. Changed entities come through the
 * class's cached-entity loader with a revision restriction plus any caller criterion, and
 * deletions come from DeletedEntity rows. Requested ids are handed to PropertyUtil.split1 in
 * parts. In DB mode loaded entities are deep-cloned before being returned, and the
 * construction-time flag can skip all live-entity loading.
 */
package resto.replication.export;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.UpdatableConversionContext;
import resto.db.deleted.DeletedEntity;
import resto.db.deleted.DeletedEntityInfo;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.RestrictionUtils;
import resto.db.hibernate.TypedCriteria;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.metadata.ClassesRegistry;
import resto.replication.Replicatable;
import resto.replication.ReplicationContext;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

class ClassDescriptionDataExporter<T extends CachedEntity>
        implements DataExporter<T>
{
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final Class<T> dataClass;
    /**
     * When true the export holds only deletions: existing entities are not loaded and no deletion
     * records are filtered out.
     */
    private final boolean onlyDeletedEntities;

    ClassDescriptionDataExporter(Class<T> dataClass, boolean onlyDeletedEntities) {
        this.dataClass = dataClass;
        this.onlyDeletedEntities = onlyDeletedEntities;
    }

    @Override
    public EntitiesExport<T> getExportedData(@Nullable Criterion criterion,
                                             @Nullable Collection<Guid> forcedEntityIds,
                                             String rootAlias,
                                             ReplicationContext replicationContext,
                                             UpdatableConversionContext context)
    {
        // загружаем изменённые/добавленные объекты
        Collection<T> existingEntities;
        existingEntities = onlyDeletedEntities
                ? Lists.newArrayList()
                : getExistingEntities(criterion, rootAlias, replicationContext, context);

        // A hash set gives constant-time membership checks when each deletion record is tested
        // below; with onlyDeletedEntities it stays empty, so every deletion passes.
        Set<Guid> liveEntitiesIds = onlyDeletedEntities ? Sets.newHashSet() :
                Sets.newHashSet(EntityUtil.getEntitiesIds(existingEntities));

        // объекты, помеченные, как удаленные
        Collection<DeletedEntityInfo> deletedEntities = getDeletedEntities(replicationContext)
                .stream()
                // удалённые, но снова присутствующие среди существующих, пропускаем
                .filter(info -> !liveEntitiesIds.contains(info.getDeletedEntityId()))
                .collect(Collectors.toList());

        // загружаем объекты с явно запрошенными идентификаторами
        Collection<T> referencedEntities = (forcedEntityIds == null || forcedEntityIds.isEmpty())
                ? new LinkedHashSet<>()
                : getReferencedEntities(forcedEntityIds, rootAlias, context);
        // Requested entities are kept apart from changed ones; a null or empty id collection gives
        // an empty LinkedHashSet without querying.
        return new EntitiesExport<T>(existingEntities, referencedEntities, deletedEntities);
    }

    private Collection<T> getExistingEntities(@Nullable Criterion criterion,
                                              String rootAlias,
                                              ReplicationContext replicationContext,
                                              UpdatableConversionContext context)
    {
        CachedEntityLoader<T> loader = getEntityLoader(dataClass);

        Conjunction findCriterion = Restrictions.conjunction();
        // The comparison is strict, e.g. revisionFrom 100 exports entities at revision 101 and
        // above but not 100.
        findCriterion.add(Replicatable.REVISION_PROPERTY.greaterThan(replicationContext.getRevisionFrom()));
        // The shared recompile criterion from RestrictionUtils is added to the same conjunction as
        // the revision test.
        findCriterion.add(RestrictionUtils.OPTION_RECOMPILE_CRITERION);

        if (criterion != null) {
            // The caller's criterion is ANDed with the revision test; null leaves the revision
            // test alone.
            findCriterion.add(criterion);
        }

        Collection<T> entities = loader.findAll(dataClass, findCriterion, rootAlias, context);
        return deepCloneIfDbMode(entities);
    }

    @SuppressWarnings("unchecked")
    private Collection<T> getReferencedEntities(Collection<Guid> entityIds,
                                                String rootAlias,
                                                UpdatableConversionContext context)
    {
        // No revision restriction applies here, so requested entities are loaded whatever their
        // revision; each part of the ids goes through an id-in criterion.
        Collection<T> entities =  PropertyUtil.split1(entityIds, part -> {
            CachedEntityLoader<T> loader = getEntityLoader(dataClass);
            Criterion loadCriterion = Entity.ID.isIn(part);
            return loader.findAll(dataClass, loadCriterion, rootAlias, context);
        });
        return deepCloneIfDbMode(entities);
    }

    private Collection<T> deepCloneIfDbMode(Collection<T> collection) {
        // In DB mode each entity is replaced by its EntityUtil.deepClone in a new list; otherwise
        // the loader's collection itself is returned.
        if (RestoServiceLocator.DB_MODE) {
            return collection.stream()
                    .map(EntityUtil::deepClone)
                    .collect(Collectors.toList());
        } else
            return collection;
    }

    private List<DeletedEntityInfo> getDeletedEntities(ReplicationContext replicationContext) {
        // Deletion rows store the entity type as a name, so matching uses the registry's subclass
        // names of dataClass.
        final Set<String> subclassesNames = RestoServiceLocator.<ClassesRegistry>get(ClassesRegistry.class).getSubclassesNames(dataClass);
        final Collection<DeletedEntity> deletedEntities =
                PropertyUtil.split1(subclassesNames, subclassesNamesPart -> {
                    final TypedCriteria<DeletedEntity> criteria = TypedCriteria.forClass(DeletedEntity.class)
                            .add(Replicatable.REVISION_PROPERTY.greaterThan(replicationContext.getRevisionFrom()))
                            .add(DeletedEntity.ENTITY_TYPE.isIn(subclassesNamesPart));
                    // With a target department, deletions with no department or that department's
                    // id are kept; without one, every matching deletion is returned.
                    final DepartmentEntity department = replicationContext.getTargetDepartmentForCriteria();
                    if (department != null) {
                        criteria.add(HibernateUtil.or(DeletedEntity.DEPARTMENT_ID.isNull(),
                                DeletedEntity.DEPARTMENT_ID.isEqualTo(department.getId())));
                    }
                    return criteria.list();
                });
        // Each DeletedEntity row is converted with DeletedEntityInfo.fromDeletedEntity, keeping
        // the order of the loaded collection.
        final List<DeletedEntityInfo> deletedEntityInfos = deletedEntities.stream()
                .map(DeletedEntityInfo::fromDeletedEntity)
                .collect(Collectors.toList());
        return deletedEntityInfos;
    }

    @Override
    public Class<T> getDataClass() {
        return dataClass;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CachedEntity> CachedEntityLoader<T> getEntityLoader(Class<T> cls) {
        // Checked at runtime; a class that is not a CachedEntity fails with an illegal-argument
        // exception naming it.
        if (!CachedEntity.class.isAssignableFrom(cls))
            throw Exceptions.illegalArgument("Class is not CachedEntity: %s", cls.getName());

        return AllEntityLoaders.getEntityLoader(cls);
    }

    @Override
    public String toString() {
        return String.format("ClassDescriptionDataExporter{dataClass=%s}", dataClass);
    }
}
