/*
 * Base of the entity classes resolvers: the subclass finds candidate classes once (on first request)
 * and keeps the data classes among them (TypesUtil.isDataClass).
 */
package resto.db;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractEntityClassesResolver implements EntityClassesResolver {

    private volatile Set<Class<?>> entityClasses;

    protected abstract Set<Class<?>> initEntityClasses();

    @NotNull
    @Override
    public Collection<Class<?>> getEntityClasses() {
        Set<Class<?>> result = entityClasses;
        if (result == null) {
            synchronized (this) {
                result = entityClasses;
                if (result == null) {
                    result = Collections.unmodifiableSet(initEntityClasses());
                    entityClasses = result;
                }
            }
        }
        return result;
    }

    /**
     * Adds the data classes among the classes to the result.
     */
    protected static void addFilteredDataClasses(@NotNull Set<Class<?>> result, @NotNull Set<Class<?>> classes) {
        for (Class<?> cls : classes) {
            if (TypesUtil.isDataClass(cls)) {
                result.add(cls);
            }
        }
    }
}
