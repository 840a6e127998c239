/*
 * Gives products and groups the values of their parent groups where they still hold the default:
 * for each named field, an entity whose value equals the field's default takes the value of the
 * nearest ancestor group that holds another value. Fields are read and written directly.
 */
package resto.back.store;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

public class ProductTreeInheritanceHelper {

    /** Field name to the value that counts as not set. */
    @NotNull
    private final Map<String, Object> fieldDefaults;

    /**
     * The map is copied, so later changes to the caller's map do not affect this helper; HashMap
     * leaves the order of fields unspecified.
     */
    public ProductTreeInheritanceHelper(@NotNull Map<String, Object> fieldDefaults) {
        this.fieldDefaults = new HashMap<>(fieldDefaults);
    }

    /**
     * Example: with default null for a field, an entity holding null under a parent holding null
     * under a grandparent holding 5 gets 5; an entity already holding 3 keeps 3.
     */
    public void inheritValuesIfDefault(@NotNull Collection<? extends ProductTreeEntity> entities) {
        for (ProductTreeEntity entity : entities) {
            boolean updating = false;
            for (Map.Entry<String, Object> fieldDefault : fieldDefaults.entrySet()) {
                Field field = findField(entity.getClass(), fieldDefault.getKey());
                if (!Objects.equals(read(field, entity), fieldDefault.getValue()))
                    continue;
                // The search starts at the parent, not the entity itself; a root entity with a
                // null parent gets the default back and is skipped.
                Object inherited = findInheritedValue(entity.getParent(), fieldDefault.getKey(), fieldDefault.getValue());
                if (Objects.equals(inherited, fieldDefault.getValue()))
                    continue;
                // updating() is called once per entity and only before its first write, so
                // entities left unchanged never enter an update.
                if (!updating) {
                    entity.updating();
                    updating = true;
                }
                write(field, entity, inherited);
            }
            // A single update() closes all writes made to this entity.
            if (updating)
                entity.update();
        }
    }

    @Nullable
    private static Object findInheritedValue(@Nullable ProductGroup group, @NotNull String fieldName, @Nullable Object defaultValue) {
        // Each ancestor's field is looked up on its own class, since groups may be of different
        // classes.
        for (ProductGroup current = group; current != null; current = current.getParent()) {
            Object value = read(findField(current.getClass(), fieldName), current);
            if (!Objects.equals(value, defaultValue))
                return value;
        }
        // Returning the default makes the caller skip the field.
        return defaultValue;
    }

    @NotNull
    private static Field findField(@NotNull Class<?> cls, @NotNull String name) {
        // getDeclaredField sees only fields declared by that exact class, so inherited fields are
        // found by walking up the superclasses; setAccessible allows reading and writing private
        // fields.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached when no class in the chain declares the name, for example a misspelt field key.
        throw RestoException.format("No field %s in %s", name, cls.getName());
    }

    @Nullable
    private static Object read(@NotNull Field field, @NotNull Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            // The checked exception is wrapped in RestoException so callers need not declare it.
            throw new RestoException("Cannot read field " + field.getName(), e);
        }
    }

    private static void write(@NotNull Field field, @NotNull Object entity, @Nullable Object value) {
        try {
            field.set(entity, value);
        } catch (IllegalAccessException e) {
            throw new RestoException("Cannot write field " + field.getName(), e);
        }
    }
}
