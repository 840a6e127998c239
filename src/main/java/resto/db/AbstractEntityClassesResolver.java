/*
 * Base of the entity classes resolvers: the subclass finds candidate classes once (on first request)
 * and keeps the data classes (TypesUtil.isDataClass) and the remote services among them.
 */
package resto.db;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.rpc.RemoteService;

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
     * Adds the data classes and the remote services among the classes to the result.
     */
    protected static void addFilteredDataClasses(@NotNull Set<Class<?>> result, @NotNull Set<Class<?>> classes) {
        for (Class<?> cls : classes) {
            if (TypesUtil.isDataClass(cls) || cls.isAnnotationPresent(RemoteService.class)) {
                result.add(cls);
            }
        }
    }
}
