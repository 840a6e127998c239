/*
 * Filters users by department during replication. It cuts the user's assigned and responsibility
 * department sets down to the target department ids. getDepartments returns null and leaves all
 * department handling to clipDepartments. The user is changed through its setters, and null sets
 * stay null.
 */
package resto.replication.processor;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.Guid;
import resto.front.User;

public class UserDepartmentableFilter extends AbstractDepartmentableFilter<User> {
    public UserDepartmentableFilter() {
        super(User.class);
    }

    /**
     * Подразделения пользователя обрабатываются в clipDepartments.
     */
    @Override
    @Nullable
    public Collection<? extends DepartmentEntity> getDepartments(User o) {
        return null;
    }

    @NotNull
    @Override
    public EntityReplicationAction clipDepartments(@NotNull User user, @NotNull Collection<Guid> targetDepartmentIds) {
        // A null set is skipped, so the user keeps a null set instead of getting an empty one.
        Set<DepartmentEntity> assignedToDepartments = user.getAssignedToDepartments();
        if (assignedToDepartments != null){
            user.setAssignedDepartments(clip(assignedToDepartments, targetDepartmentIds));
        }
        Set<DepartmentEntity> responsibilityDepartments = user.getResponsibilityDepartments();
        if (responsibilityDepartments != null){
            user.setResponsibilityDepartments(clip(responsibilityDepartments, targetDepartmentIds));
        }
        // Always REPLICATE, even when both sets end up empty.
        return EntityReplicationAction.REPLICATE;
    }

    /**
     * Works on a copy, so the user's current set is not changed before the setter replaces it. For
     * example, {A, B, C} with targets {A, C} gives {A, C}. A null input returns null.
     */
    private Set<DepartmentEntity> clip(@Nullable Set<DepartmentEntity> linkedDepartments, @NotNull Collection<Guid> targetDepartmentIds){
        Set<DepartmentEntity> deps = null;
        if (linkedDepartments != null){
            deps = Sets.newHashSet(linkedDepartments);
            for (Iterator<DepartmentEntity> it = deps.iterator(); it.hasNext(); ) {
                DepartmentEntity department = it.next();
                if (!targetDepartmentIds.contains(department.getId())) {
                    it.remove();
                }
            }
        }
        return deps;
    }
}
