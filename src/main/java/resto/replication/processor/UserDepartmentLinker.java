/*
 * Links replicated users to the department the replica came from, using the hooks of
 * AbstractDepartmentLinker. getDepartment reports whether a user already has a department,
 * linkToSourceDepartment decides whether to link, and setDepartment writes the link. Only the
 * incoming object is changed; nothing is saved here.
 */
package resto.replication.processor;

import com.google.common.collect.Sets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.front.User;

/**
 * Привязка сотрудников к подразделению, с которого получена реплика.
 * Подразделение задается в свойствах assignedToDepartments и responsibilityDepartments.
 */
public class UserDepartmentLinker extends AbstractDepartmentLinker<User> {

    public UserDepartmentLinker() {
        super(User.class);
    }

    @Nullable
    @Override
    protected DepartmentEntity getDepartment(@NotNull User entity) {
        //Используем любое из привязанных или закрепленных подразделений.
        return entity.getAnyDepartment();
    }

    //Привязывает без сохранения в БД
    @Override
    protected void linkToSourceDepartment(@NotNull User entity, @Nullable User existing, @NotNull DepartmentEntity sourceDepartment) {
        //Если входящий не привязан к подразделению и в БД его нет.
        if (getDepartment(entity) == null && existing == null
                //Либо ранее был обычным пользователем, а теперь стал сотрудником.
                || (existing != null && !existing.isEmployee() && entity.isEmployee())) {
            setDepartment(entity, sourceDepartment);
        }
    }

    @Override
    protected void setDepartment(@NotNull User entity, @NotNull DepartmentEntity department) {
        // Both the assigned and the responsibility sets are replaced by new one-element sets, so
        // any departments the incoming user already had are dropped; for example, {X, Y} becomes
        // {source}.
        entity.setAssignedDepartments(Sets.newHashSet(department));
        entity.setResponsibilityDepartments(Sets.newHashSet(department));
    }
}
