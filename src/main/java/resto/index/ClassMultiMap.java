/*
 * Looks up the values registered for a class's supertypes and caches each answer in preparedMap
 * under the queried class. Any add or remove that changes map clears the whole cache, so later
 * lookups rebuild it.
 */
package resto.index;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.reflect.ReflectionUtil;

public class ClassMultiMap<T> {
    private final Multimap<Class<?>, T> map = LinkedHashMultimap.create();
    private final Multimap<Class<?>, T> preparedMap = LinkedHashMultimap.create();

    private ClassMultiMap() {
    }

    public static <T> ClassMultiMap<T> newInstance() {
        return new ClassMultiMap<>();
    }

    public boolean add(@NotNull Class<?> cls, T value) {
        // LinkedHashMultimap stores each class-value pair only once, so a repeated add returns
        // false and leaves the cache in place.
        boolean result = map.put(cls, value);
        if (result) {
            preparedMap.clear();
        }
        return result;
    }

    public boolean remove(@NotNull Class<?> cls, T value) {
        boolean result = map.remove(cls, value);
        if (result) {
            preparedMap.clear();
        }
        return result;
    }

    @Nullable
    public T getFirst(@NotNull Class<?> cls) {
        final Collection<T> all = getAll(cls);
        return all.isEmpty() ? null : all.iterator().next();
    }

    public Collection<T> getAll(@NotNull Class<?> cls) {
        prepare(cls);
        return preparedMap.get(cls);
    }

    // Caches under cls the values registered for cls and all of its supertypes.
    private void prepare(@NotNull Class<?> cls) {
        // If no supertype has values, nothing is cached for cls, so the walk repeats on every
        // lookup. A value found under several supertypes is kept only once.
        if (!preparedMap.containsKey(cls)) {
            Collection<? extends Class<?>> superClasses = ReflectionUtil.getAllSuperclassesAndInterfaces(cls);
            for (Class<?> k : superClasses) {
                preparedMap.putAll(cls, map.get(k));
            }
        }
    }

    public void clear() {
        map.clear();
        preparedMap.clear();
    }
}
