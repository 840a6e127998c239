/*
 * Decides which persisted entity types are sent to each client type. getIncludedTypes walks all
 * persisted entity loaders and, for each loader that updates the given client type, adds every
 * subclass the registry reports for its data class. filterClassesForClient intersects a collection
 * with that set, and AemUpdateManager's production constructor uses getIncludedTypes as its
 * Context.
 */
package resto.back.cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.PersistedEntity;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.PersistedEntityLoader;
import resto.db.metadata.ClassesRegistry;

public interface Context {
    /**
     * Возвращает типы для заданного типа клиента
     */
    @NotNull
    Set<Class<? extends PersistedEntity>> getIncludedTypesForClient(@Nullable String clientType);

    /**
     * Возвращает коллекцию, отфильтрованную по типам, которые обновляются для данного типа клиента
     */
    @NotNull
    static Set<Class<? extends PersistedEntity>> filterClassesForClient(
            @NotNull Collection<Class<? extends PersistedEntity>> classes,
            @Nullable String clientType) {
        // The included set is rebuilt from all loaders on every call; nothing is cached.
        final Set<Class<? extends PersistedEntity>> classesForType = getIncludedTypes(clientType);
        // Returns a new set of the classes that are also included; for example, [A, B, A] with
        // included {A, C} gives {A}.
        return classes.stream()
                .filter(classesForType::contains)
                .collect(Collectors.toSet());
    }

    /**
     * Возвращает множество типов, которые должны обновляться для данного типа клиента.
     */
    @NotNull
    static Set<Class<? extends PersistedEntity>> getIncludedTypes(@Nullable String clientType) {
        final ClassesRegistry classesRegistry = RestoServiceLocator.get(ClassesRegistry.class);
        final Set<Class<? extends PersistedEntity>> persistentEntityTypes = new HashSet<>();
        for (PersistedEntityLoader<?> loader : AllEntityLoaders.getPersistedEntityLoaders()) {
            // A null client type is passed to each loader unchanged, and the loader decides
            // whether it applies.
            if (loader.isUpdateClientsOfType(clientType)) {
                Set<? extends Class<? extends PersistedEntity>> subClasses = classesRegistry
                        .getSubClasses(
                                loader.getDataClass()
                                        .asSubclass(PersistedEntity.class)
                        );
                persistentEntityTypes.addAll(subClasses);
            }
        }
        return persistentEntityTypes;
    }
}
