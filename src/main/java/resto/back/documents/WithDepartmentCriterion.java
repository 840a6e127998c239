/*
 * A replication filter that can restrict the entities of a class to the given departments right in
 * the database query.
 */
package resto.back.documents;

import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;

public interface WithDepartmentCriterion<T> {

    /** The criterion selecting entities of the class that belong to the departments; null for none. */
    @Nullable
    Criterion getDepartmentsCriterion(@NotNull Class<?> replicatedClass, @NotNull Collection<DepartmentEntity> departments);

    Collection<? extends DepartmentEntity> getDepartments(T entity);
}
