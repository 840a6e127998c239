/*
 * Something that belongs to one department (or to none, when the department is null).
 */
package resto.chain.corporation;

import com.google.common.base.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Объект, принадлежащий отделению.
 */
public interface Departmentable {

    Function<Departmentable, DepartmentEntity> FUNCTION_DEPARTMENT = Departmentable::getDepartment;

    @Nullable
    DepartmentEntity getDepartment();
}
