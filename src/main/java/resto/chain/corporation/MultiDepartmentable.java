/*
 * Something that belongs to a set of departments; a null set means it is not limited to any.
 */
package resto.chain.corporation;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Объект, принадлежащий нескольким отделениям.
 */
public interface MultiDepartmentable {

    @Nullable
    Set<DepartmentEntity> getDepartments();
}
