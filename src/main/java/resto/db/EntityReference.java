/*
 * Holds an entity's concrete data class and id instead of the object, and looks the entity up
 * again through the EntityManager on every get call. create is shorthand for the constructor, and
 * resolve maps a null reference to null.
 */
package resto.db;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;

/**
 * Ссылка на сущность.
 * Заменяет прямые ссылки на сущности хранением класса и id сущности.
 * {@link #get()} получает сущность через {@link EntityManager}.
 *
 * @noinspection ClassWithoutLogger
 */
public class EntityReference<T extends CachedEntity> {

    private final Class<? extends T> cls;
    private final Guid id;

    /**
     * Leaves both fields null, so get on such a reference passes nulls to the EntityManager.
     */
    @SuppressWarnings("UnusedDeclaration")
    private EntityReference() {
        cls = null;
        id = null;
    }

    public EntityReference(T entity) {
        this(TypesUtil.getDataClass(entity), entity.getId());
    }

    public EntityReference(@NotNull Class<? extends T> cls, @NotNull Guid id) {
        this.cls = cls;
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public T get() {
        // Nothing is cached in the reference; each call asks the EntityManager again.
        CachedEntity result = RestoServiceLocator.get(EntityManager.class).getStrict(cls, id);
        return (T) result;
    }

    public static <T extends CachedEntity> EntityReference<T> create(T entity) {
        return new EntityReference<>(entity);
    }

    @Nullable
    public static <T extends CachedEntity> T resolve(@Nullable EntityReference<T> ref) {
        return ref != null ? ref.get() : null;
    }

}
