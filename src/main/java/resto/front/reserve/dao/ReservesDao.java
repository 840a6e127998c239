/*
 * Reads and writes Reserve records through typed criteria queries and the current
 * HibernateSession. Queries can filter by date interval and department list, by group and active
 * status, or by group and id set. Inputs that are empty but non-null return an empty list without
 * running a query.
 */
package resto.front.reserve.dao;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.config.Group;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyInCriteriaId;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.db.hibernate.TypedCriteria;
import resto.front.reserve.Reserve;
import resto.front.reserve.ReserveStatus;
import resto.index.IntervalCriteria;
import resto.rpc.UsesDB;

public class ReservesDao {
    /**
     * Criterion factory for the entity id property, used by getByIds to build the id membership
     * clause.
     */
    private static final PropertyInCriteriaId RESERVE_ID = PropertyInCriteriaId.forCriterionFactory(Entity.ID);

    @UsesDB
    @NotNull
    public Collection<Reserve> getByInterval(final Date dateFrom, final Date dateTo, @Nullable List<DepartmentEntity> departments) {
        // PropertyUtil.split1 calls the lambda with a PropertyValues part built from departments,
        // and each call builds its own criteria.
        return PropertyUtil.split1(departments, (PropertyValues<DepartmentEntity> departmentsPart) -> {
            // Every call applies the date interval criterion, whether or not a department filter
            // follows.
            TypedCriteria<Reserve> criteria =
                    TypedCriteria.forClass(Reserve.class).add(Reserve.DATE.satisfies(IntervalCriteria.betweenIncludingLower(dateFrom, dateTo)));
            // A null list means no department filter at all. An empty list means no department can
            // match, so the result is empty and no query runs.
            if (departments != null) {
                if (departments.isEmpty()) {
                    return Collections.emptyList();
                } else {
                    criteria.add(Reserve.DEPARTMENT.isIn(departmentsPart));
                }
            }
            return criteria.list();
        });
    }

    @UsesDB
    @NotNull
    public Collection<Reserve> getActiveByGroup(@NotNull Group group) {
        // Active here means status NEW or EATING. Reserves in any other status are left out.
        return TypedCriteria
                .forClass(Reserve.class)
                .add(Reserve.GROUP.isEqualTo(group))
                .add(Reserve.STATUS.isIn(ReserveStatus.NEW, ReserveStatus.EATING))
                .list();
    }

    @UsesDB(write = true)
    public void save(@NotNull final Reserve reserve) {
        // This is the only write in the class, so it alone is marked write = true. It uses the
        // session bound to the current call.
        HibernateSession.get().saveOrUpdate(reserve);
    }

    @UsesDB
    @NotNull
    public Collection<Reserve> getByIds(@NotNull final Group group, @NotNull Collection<Guid> ids) {
        // An empty id set returns an empty list at once, so no query is built with an empty
        // membership clause.
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        return TypedCriteria
                .forClass(Reserve.class)
                .add(Reserve.GROUP.isEqualTo(group))
                .add(RESERVE_ID.isIn(ids))
                .list();
    }
}
