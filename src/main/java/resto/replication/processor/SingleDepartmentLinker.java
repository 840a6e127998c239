/*
 * Links single-department entities to a department during replication, reading and writing the
 * entity's own department field. Only entities arriving without a department are changed.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;

/**
 * Заполняет корпорацию объектам, реализующим интерфейс @{@link DepartmentableEntity}
 *
 */
public class SingleDepartmentLinker extends AbstractDepartmentLinker<DepartmentableEntity> {

    public SingleDepartmentLinker() {
        super(DepartmentableEntity.class);
    }

    @Nullable
    @Override
    protected DepartmentEntity getDepartment(@NotNull DepartmentableEntity entity) {
        return entity.getDepartment();
    }

    @Override
    protected void setDepartment(@NotNull DepartmentableEntity entity, @NotNull DepartmentEntity department) {
        entity.setDepartment(department);
    }

    @Override
    protected void linkToSourceDepartment(@NotNull DepartmentableEntity entity, @Nullable DepartmentableEntity existing, @NotNull DepartmentEntity sourceDepartment) {
        // Если у объекта нет подразделения: новому ставим исходное, существующему - сохранённое в базе.
        DepartmentEntity existingEntityDepartment = existing == null ? null : getDepartment(existing);
        final DepartmentEntity department = getDepartment(entity);
        // An entity that already has a department is never changed. A new entity with no stored
        // copy gets the source department, and an existing one reuses the stored copy's
        // department. If the stored copy has none either, the entity stays without a department.
        if (department == null) {
            if (existing == null) {
                setDepartment(entity, sourceDepartment);
            } else if (existingEntityDepartment != null) {
                setDepartment(entity, existingEntityDepartment);
            }
        }
    }

}
