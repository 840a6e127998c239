/*
 * A time table of role requirement items keyed by department and role. It narrows an intersection
 * query to exact department and role pairs when both filters are given.
 */
package resto.back.employees.planning;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.planning.model.RoleRequirementItem;
import resto.back.employees.planning.model.RoleRequirementKey;
import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDao;
import resto.chain.corporation.DepartmentEntity;
import resto.front.Role;

public class RoleRequirementItemTable extends TimeTable<RoleRequirementKey, RoleRequirementItem> {

    public RoleRequirementItemTable(TimeTableItemDao<RoleRequirementKey, RoleRequirementItem> itemDao) {
        super(itemDao);
    }

    /**
     * With both collections given, the keys are their cross product; e.g. 2 departments and 3
     * roles give 6 keys. If either is null, null keys are passed to the base query. An empty
     * collection gives an empty key list.
     */
    public Map<RoleRequirementKey, Collection<RoleRequirementItem>> getAllByIntersectionMap(
            @Nullable Collection<DepartmentEntity> departments,
            @Nullable Collection<Role> roles,
            @NotNull Date dateFrom, @NotNull Date dateTo) {
        if(departments == null || roles == null) {
            // No optimizations
            return getAllByIntersectionMap(null, dateFrom, dateTo);
        }

        Collection<RoleRequirementKey> keys = new ArrayList<>(departments.size() * roles.size());
        for(DepartmentEntity d : departments) {
            for(Role r : roles) {
                keys.add(RoleRequirementKey.of(d, r));
            }
        }
        return getAllByIntersectionMap(keys, dateFrom, dateTo);
    }
}
