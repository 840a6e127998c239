/*
 * Holds in memory the deletion markers of all persisted entity types from a starting revision
 * onward, keyed by revision in ascending order. load reads DeletedEntity rows through a read-only
 * Hibernate session and records the lowest revision found. getDeleted then answers from memory
 * with every marker at or after a given revision.
 */
package resto.back.cache;

import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.hibernate.Criteria;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntitiesUpdateItem;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.deleted.DeletedEntity;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedProjection;
import resto.db.metadata.ClassesRegistry;
import resto.utils.LocalRevisionHelper;
import resto.utils.collect.CollectionsUtil;

class OldDeletedEntities {

    /**
     * Each revision maps to a LinkedHashSet of items, copied in load from the multimap built
     * there.
     */
    private final NavigableMap<Integer, Collection<EntitiesUpdateItem>> deletedEntitiesMetadata = new TreeMap<>();
    /**
     * Volatile so that readers of getStartRevision see the value set by load; it is 0 when nothing
     * was loaded.
     */
    private volatile int minRevision;

    void initEmpty() {
        minRevision = 0;
    }

    /**
     * The map is not cleared first, so a second call adds to what is already held.
     */
    void load(int fromRevision) {
        ClassesRegistry classesRegistry = RestoServiceLocator.get(ClassesRegistry.class);
        Set<String> classes = classesRegistry.getSubclassesNames(PersistedEntity.class);
        TypedProjection<Guid> prjId = DeletedEntity.ID.typedValue();
        TypedProjection<String> prjType = DeletedEntity.ENTITY_TYPE.typedValue();
        TypedProjection<Integer> prjRevision = DeletedEntity.REVISION_PROPERTY.typedValue();

        HibernateSession.execReadonly(() -> {
            List<CriteriaResult> criteriaResultList = PropertyUtil.split1(classes,
                    classesPart -> {
                        TypedProjection<CriteriaResult> projection = new ProjectionBuilder().
                                append(prjId).
                                append(prjType).
                                append(prjRevision).
                                build();
                        // The bound here is inclusive, unlike the strict greater-than used in the
                        // DbUpdateManager queries.
                        Criteria criteria = HibernateSession.get().createCriteria(DeletedEntity.class)
                                .add(CachedEntity.REVISION_PROPERTY.greaterOrEquals(fromRevision))
                                .add(DeletedEntity.ENTITY_TYPE.isIn(classesPart));
                        return ProjectionBuilder.list(criteria, projection);
                    });

            SetMultimap<Integer, EntitiesUpdateItem> multimap = Multimaps.newSetMultimap(
                    new TreeMap<Integer, Collection<EntitiesUpdateItem>>(),
                    CollectionsUtil.linkedHashSetSupplier());

            for (CriteriaResult row : criteriaResultList) {
                Guid id = row.get(prjId);
                EntitiesUpdateItem item =
                        EntitiesUpdateItem.newDeletedItem(id, row.get(prjType), row.get(prjRevision));
                // The revision part comes from the id hash, as for deletion items in
                // DbUpdateManager.
                item.setRevisionPart(LocalRevisionHelper.trimRevisionPart(id.hashCode(), 1));
                multimap.put(item.getRevision(), item);
            }
            multimap.asMap().forEach((revision, items) -> deletedEntitiesMetadata
                    .computeIfAbsent(revision, r -> new LinkedHashSet<>()).addAll(items));
            if (deletedEntitiesMetadata.isEmpty()) {
                initEmpty();
            } else {
                // The first key is the lowest loaded revision, because the TreeMap sorts its keys.
                this.minRevision = deletedEntitiesMetadata.firstKey();
            }

        });
    }

    public Collection<EntitiesUpdateItem> getDeleted(int fromRevision) {
        // tailMap is inclusive and ascending: with revisions 3, 7 and 9 held, fromRevision 7
        // returns the items of 7 then 9 as a new list.
        return deletedEntitiesMetadata.tailMap(fromRevision)
                .values()
                .stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    public int getStartRevision() {
        return minRevision;
    }
}
