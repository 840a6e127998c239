/*
 * Empties static caches held by Spring core classes and the JDK's per-thread-group bean info
 * cache, reaching the private fields by reflection. invalidateCaches clears the fixed Spring list
 * first and then the cache of the caller's thread group. Each cache goes through apply, which
 * reads one static field and hands its value to a consumer. Holders given only by name are loaded
 * through forName, so a class missing from the classpath is logged and skipped without stopping
 * the remaining clears.
 */
package resto.core;

import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.core.GenericTypeResolver;
import org.springframework.core.ResolvableType;
import org.springframework.core.convert.Property;

import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

public class MemoryLeakUtils {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Each targeted field is expected to hold a Map; a field of another type fails with
     * ClassCastException when this consumer runs.
     */
    private static final Consumer<Map<?, ?>> MAP_CLEAR = m -> m.clear();

    public static void invalidateCaches() {
        // Spring caches
        apply(GenericTypeResolver.class, "typeVariableCache", MAP_CLEAR);

        apply(Property.class, "annotationCache", MAP_CLEAR);

        apply(ResolvableType.class, "cache", MAP_CLEAR);

        apply("org.springframework.core.SerializableTypeWrapper", "cache", MAP_CLEAR);

        // Introspector bean info cache of the current thread group
        invalidateCachesByThreadGroup(Thread.currentThread().getThreadGroup());
    }

    public static void invalidateCachesByThreadGroup(@Nullable final ThreadGroup threadGroup) {
        // A null group is ignored.
        if (threadGroup != null) {
            apply("java.beans.ThreadGroupContext", "contexts", contexts -> {
                // The static contexts field of ThreadGroupContext is asked, by reflection, for
                // this group's entry, and that entry's bean info cache is then cleared.
                Object tgc = ReflectionUtil.callMethodByReflection(contexts, "get", threadGroup);
                ReflectionUtil.callMethodByReflection(tgc, "clearBeanInfoCache");
            });
        }
    }

    // Looks the holder class up by name; a missing class is only logged and skipped.
    private static <TValue> void apply(
            @NotNull String classHolderName,
            @NotNull String fieldName,
            @NotNull Consumer<TValue> action
    ) {
        Class<?> clsHolder = forName(classHolderName);
        if (clsHolder != null) {
            apply(clsHolder, fieldName, action);
        }
    }

    @SuppressWarnings("unchecked")
    private static <THolder, TValue> void apply(
            @NotNull Class<THolder> clsHolder,
            @NotNull String fieldName,
            @NotNull Consumer<TValue> action
    ) {
        TValue cache = (TValue) ReflectionUtil.getStaticFieldByReflection(clsHolder, fieldName);
        action.accept(cache);
    }

    private static @Nullable Class<?> forName(@NotNull String className) {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        // With no context loader, Class.forName uses the loader of this class; otherwise the class
        // is loaded and initialized through the context loader.
        try {
            return contextClassLoader == null
                ?
                    Class.forName(className)
                :
                    Class.forName(className, true, contextClassLoader);
        }
        catch (ClassNotFoundException e) {
            LOG.warn.format(e, "Class not found when trying to clear soft-referenced caches: %s", className);
        }

        return null;
    }
}
