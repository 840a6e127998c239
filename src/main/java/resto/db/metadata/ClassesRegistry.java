package resto.db.metadata;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.EntitiesCutoffStrategy;

/**
 * Classes registry interface.
 */
public interface ClassesRegistry extends ClassResolver {

    /**
     * Set registered classes.
     */
    void setClasses(Collection<Class<?>> classes);

    /** Read all registered classes */
    Set<Class<?>> getClasses();

    /**
     * Return classes having specified annotation.
     */
    Set<Class<?>> getClassesWithAnnotation(Class<? extends Annotation> annotation);

    /**
     * Find classes extending class.
     *
     * @param superClass Super class/interface to build sub classes list for.
     * @param <T> Generic parameter of super class/interface
     * @return Classes list extended from super class
     */
    @NotNull
    <T> Set<Class<? extends T>> getSubClasses(Class<T> superClass);

    /**
     * Return names of classes extending this class.
     *
     * @param superClass Class to build sub classes for.
     * @return Set of sub classes names.
     */
    Set<String> getSubclassesNames(Class<?> superClass);

    /**
     * Return meta information about specified DTO field nested classes.
     * @param fieldClass DTO field class to build nested classes of.
     * @return Map of nested classes to their names.
     */
    @NotNull
    Map<Class<?>, Set<String>> getNestedClassesDirect(Class<?> fieldClass);

    /**
     * Return meta information about specified DTO nested classes recursively.
     * @param fieldClass Class to build nested classes of.
     * @param cutoffStrategy Cut-off strategy for nested entities.
     * @return Map of nested classes to their names.
     */
    @NotNull
    Map<Class<?>, Set<String>> getNestedClassesRecursive(Class<?> fieldClass, EntitiesCutoffStrategy cutoffStrategy);

    /**
     * Build root class for specified class.
     * Root class describes database table. It does not mean it is base class after all.
     */
    @Nullable
    Class<? extends CachedEntity> getRootClass(Class<? extends CachedEntity> fieldClass);
}
