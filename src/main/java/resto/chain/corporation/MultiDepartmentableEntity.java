/*
 * Declares an entity that can belong to several departments at once; callers assign the whole set
 * of departments in one call. A default reference check reports that nothing refers to the entity,
 * and entities that other objects can reference override it.
 */
package resto.chain.corporation;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.Guid;

/**
 * Сущность, которая может принадлежать сразу нескольким отделам.
 */
public interface MultiDepartmentableEntity extends MultiDepartmentable {

    /**
     * Установить список отделов, к которым принадлежит сущность.
     * @param departments Отделы, к которым принадлежит сущность.
     */
    void setDepartments(@Nullable Set<DepartmentEntity> departments);

    /**
     * Если на объект могут ссылаться другие объекты, переопределить
     * @param entitiesExport все сущности в экспорте данных
     * @param departmentIds id всех отделов
     */
    default boolean isReferencedByAnotherObject(@NotNull Collection<CachedEntity> entitiesExport, @NotNull Set<Guid> departmentIds) {
        // Ignores both arguments and always answers false.
        return false;
    }
}
