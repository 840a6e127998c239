/*
 * An entity that belongs to one department and whose department can be reassigned, for example
 * when replicated data are linked to the receiving department.
 */
package resto.chain.corporation;

import org.jetbrains.annotations.Nullable;

/**
 * Сущность, принадлежащая одному отделению.
 */
public interface DepartmentableEntity extends Departmentable {

    void setDepartment(@Nullable DepartmentEntity department);
}
