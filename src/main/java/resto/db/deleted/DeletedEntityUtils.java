/*
 * Reads from the DeletedEntity table the ids of entities of one type deleted after a known
 * revision, optionally limited to a set of departments.
 */
package resto.db.deleted;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.metadata.ClassResolver;

/**
 * Утилиты для объектов {@link DeletedEntity}
 */
public class DeletedEntityUtils {

    @NotNull
    public static Set<Guid> listDeletedItemIdsDb(
            @NotNull Class<? extends CachedEntity> entityType, int knownRevision, @Nullable Collection<DepartmentEntity> departments){
        // Null departments means no department filter at all. Otherwise the ids go to
        // PropertyUtil.split1, and the lambda uses the part it receives in the IN restriction.
        final List<Guid> departmentIds = departments == null ? null : EntityUtil.getEntitiesIds(departments);
        List<CriteriaResult> criteriaResults = PropertyUtil.split1(departmentIds, departmentIdsPart -> {
                    Criteria criteria = HibernateSession.get().createCriteria(DeletedEntity.class);
                    // Strictly greater than: with knownRevision 10, deletions at revision 11 and
                    // above are returned, and 10 itself is not.
                    criteria.add(DeletedEntity.REVISION_PROPERTY.greaterThan(knownRevision));
                    criteria.add(DeletedEntity.ENTITY_TYPE.isEqualTo(RestoServiceLocator.get(ClassResolver.class).getName(entityType)));
                    if(departments != null) {
                        // Rows with a null department id are included for any department filter.
                        criteria.add(Restrictions.disjunction()
                                .add(DeletedEntity.DEPARTMENT_ID.isNull())
                                .add(DeletedEntity.DEPARTMENT_ID.isIn(departmentIdsPart)));
                    }
                    return new ProjectionBuilder()
                            .append(DeletedEntity.DELETED_ENTITY_ID.typedValue())
                            .buildAndList(criteria);
                });
        // Results from all parts are merged into a set, so an id found in several rows appears
        // only once.
        final Set<Guid> deletedItemIds = new HashSet<>(criteriaResults.size());
        criteriaResults.forEach(cr -> deletedItemIds.add(cr.get(DeletedEntity.DELETED_ENTITY_ID.typedValue())));
        return deletedItemIds;
    }

}
