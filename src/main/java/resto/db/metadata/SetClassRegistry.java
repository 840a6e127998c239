/*
 * Builds in-memory lookup indexes over a given set of classes and answers registry queries from
 * them. initClasses copies the classes and then builds, in order: a subclass index keyed by every
 * ancestor type, an annotation index, a direct map of nested data-class fields, the class-name
 * mapping, and the root cached-entity mapping. getNestedClassesRecursive starts from the direct
 * map and keeps joining field paths until nothing new appears. The constructor with classes and
 * setClasses both rebuild every index from scratch.
 */
package resto.db.metadata;

import com.google.common.collect.Sets;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.db.CachedEntity;
import resto.db.EntitiesCutoffStrategy;
import resto.db.RootCachedEntity;
import resto.db.TypesUtil;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.GenericType;
import resto.utils.reflect.ReflectionUtil;

/**
 * Registry based on cache in {@link Set}
 */
public class SetClassRegistry extends AbstractClassResolver implements ClassesRegistry {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Replaced by a fresh HashSet on every initClasses call, so duplicates in the input collapse;
     * the no-argument constructor starts with an empty set.
     */
    private Set<Class<?>> classes;

    /**
     * Maps each registered CachedEntity subtype to its nearest class annotated with
     * RootCachedEntity, or to null when none is found; cleared and refilled on each
     * re-initialisation.
     */
    private final HashMap<Class<?>, Class<?>> rootClasses = new HashMap<>();

    /**
     * Keyed by every superclass and interface that ReflectionUtil reports for a registered class;
     * the value holds the registered classes below that type.
     */
    private Map<Class<?>, Set<Class<?>>> classesByParent;
    /**
     * Holds simple names only, so two classes with the same simple name in different packages
     * count as one entry.
     */
    private Map<Class<?>, Set<String>> classNamesByParent;
    private Map<Class<? extends Annotation>, Set<Class<?>>> classesByAnnotation;

    // Класс, и вложенные в него классы | список полей этого класса, в которых они находятся
    private Map<Class<?>, Map<Class<?>, Set<String>>> nestedClassesDirect;

    private Class<?> nestedCutoffClass;

    private Map<Class<?>, Map<Class<?>, Set<String>>> classUsages;

    public SetClassRegistry() {
        this.classes = Collections.emptySet();
    }

    public SetClassRegistry(Collection<Class<?>> classes) {
        initClasses(classes);
    }

    private void initClasses(Collection<Class<?>> newClasses) {
        LOG.debug.format("Initializing classes registry...");
        this.classes = Sets.newHashSet(newClasses);
        // All the builders below iterate this.classes, so the copy must be made before them.
        int parentCount = initClassesByParent();
        int annotationCount = initClassesByAnnotation();
        this.nestedCutoffClass = CachedEntity.class;
        int nestedClassesDirectCount = initNestedClassesDirect();
        int nestedClassesCount = 0;
        LOG.debug.format("Initialized classes registry: %d classes, %d parent relations, %d annotation relations, %d nested relations, %d nested recursive",
                classes.size(), parentCount, annotationCount, nestedClassesDirectCount, nestedClassesCount);
        // Составляем маппинг classname -> Class
        initClassToNameMapping(classes);

        // Составляем маппинг cached_class -> root_class
        rootClasses.clear();
        for (Class<?> entityClass : classes) {
            if (CachedEntity.class.isAssignableFrom(entityClass)) {
                Class<?> rootClass = entityClass;
                // Walks up from the class itself: if B extends A and only A carries
                // RootCachedEntity, B maps to A; an annotated class maps to itself.
                while (!rootClass.isAnnotationPresent(RootCachedEntity.class)) {
                    rootClass = rootClass.getSuperclass();
                    // Reaching Object, or null when an interface has no superclass, means there is
                    // no root, and the walk stops with null.
                    if (rootClass == Object.class || rootClass == null) {
                        rootClass = null;
                        break;
                    }
                }
                // Null is stored as well, so getRootClass returns null both for unrooted entities
                // and for classes outside the registry.
                rootClasses.put(entityClass, rootClass);
            }
        }
    }

    private int initClassesByParent() {
        int parentCount = 0;
        this.classesByParent = new HashMap<>();
        this.classNamesByParent = new HashMap<>();

        for (Class<?> cls : classes) {
            for (Class<?> parent : ReflectionUtil.getAllSuperclassesAndInterfaces(cls)) {
                // Set.add returns false for a class that is already present, so only distinct
                // (parent, class) pairs are counted.
                boolean added = classesByParent.computeIfAbsent(parent, c -> new HashSet<>()).add(cls);
                parentCount += added ? 1 : 0;
                classNamesByParent.computeIfAbsent(parent, c -> new HashSet<>()).add(cls.getSimpleName());
            }
        }

        return parentCount;
    }

    private int initClassesByAnnotation() {
        int annotationCount = 0;
        this.classesByAnnotation = new HashMap<>();

        for (Class<?> cls : classes) {
            for (Annotation annotation : cls.getAnnotations()) {
                boolean added = classesByAnnotation.computeIfAbsent(annotation.annotationType(), c -> new HashSet<>()).add(cls);
                annotationCount += added ? 1 : 0;
            }
        }

        return annotationCount;
    }

    private int initNestedClassesDirect() {
        int contentDirectCount = 0;
        this.nestedClassesDirect = new HashMap<>();
        for (Class<?> cls : classes) {
            if (cls.isInterface())
                continue; // interfaces are skipped

            // every non-interface class gets an entry, even without nested classes
            nestedClassesDirect.computeIfAbsent(cls, c -> new HashMap<>());

            // A collection field records each type argument with its index; a Map<K, V> field
            // named items yields "/items[0]" for K and "/items[1]" for V, while a plain field x
            // yields "/x".
            for (Field field : ClassMetaData.getMetaData(cls).getFields()) {
                Class<?> fieldClass = field.getType();
                if (ReflectionUtil.isCollection(fieldClass)) {
                    Type[] itemTypes = GenericType.of(field.getGenericType()).getActualTypeArguments();
                    for (int i = 0; i < itemTypes.length; i++) {
                        Type itemType = itemTypes[i];
                        Class<?> itemClass = GenericType.of(itemType).getRawType();
                        contentDirectCount += addNested(cls, itemClass, String.format("/%s[%d]", field.getName(), i));
                    }
                } else {
                    contentDirectCount += addNested(cls, fieldClass, String.format("/%s", field.getName()));
                }
            }
        }
        return contentDirectCount;
    }

    private int addNested(Class<?> baseClass, Class<?> fieldClass, String fieldPath) {
        // Only field types that TypesUtil treats as data classes are recorded, and enum owners
        // never record any; a repeated path still adds 1 to the count.
        if (!baseClass.isEnum() && TypesUtil.isDataClass(fieldClass)) {
            nestedClassesDirect
                    .computeIfAbsent(baseClass, c -> new HashMap<>())
                    .computeIfAbsent(fieldClass, c -> new HashSet<>())
                    .add(fieldPath);
            return 1;
        }
        return 0;
    }

    @NotNull
    private Map<Class<?>, Set<String>> getNestedClassesRecursiveImpl(Class<?> base, EntitiesCutoffStrategy entitiesCutoffStrategy) {
        // Deep-cloned so that merging paths into the result never changes the sets inside
        // nestedClassesDirect; a null result means the class is unregistered or an interface.
        Map<Class<?>, Set<String>> result = EntityUtil.deepClone(nestedClassesDirect.get(base));

        if (result == null)
            throw RestoException.format("Cannot descend to list fields of %s", base);

        // Repeatedly expand the known nested classes with their own nested classes,
        // joining the field paths, until nothing new is added
        int added = 0;
        // Fixed-point loop: if A has /b of type B and B has /c of type C, the first pass adds C
        // with "/b/c"; the second pass finds only known classes, added stays 0, and the loop ends.
        do {
            added = 0;
            Map<Class<?>, Set<String>> addFields = new HashMap<>();
            for (Map.Entry<Class<?>, Set<String>> baseField : result.entrySet()) {
                Map<Class<?>, Set<String>> nestedFields = nestedClassesDirect.get(baseField.getKey());
                if (nestedFields == null) // not a registered class, nothing to descend into
                    continue;
                for (Map.Entry<Class<?>, Set<String>> nestedField : nestedFields.entrySet()) {
                    // Не спускаемся вниз, если класс был добавлен раньше
                    if (result.containsKey(nestedField.getKey()))
                        continue;
                    // The strategy is asked about the containing class; when it says no, that
                    // class's nested classes are not added through it.
                    if (entitiesCutoffStrategy.needRecursiveProcessing(baseField.getKey())) { // do recursion
                        boolean changed = addFields
                                .computeIfAbsent(nestedField.getKey(), c -> new HashSet<>())
                                .addAll(combinePaths(baseField.getValue(), nestedField.getValue()));
                        added += changed ? 1 : 0;
                    }
                }
            }
            // Merged after the pass rather than during it, because result is being iterated by the
            // loop above.
            result.putAll(addFields);
            LOG.trace.format("We need to go deeper: %d", added);
        } while (added > 0);
        return result;
    }

    @NotNull
    private Set<String> combinePaths(@NotNull Set<String> basePaths, @NotNull Set<String> appendPaths) {
        Set<String> result = new HashSet<>();
        basePaths.forEach(base -> {
            appendPaths.forEach(append -> {
                result.add(base + append);
            });
        });
        return result;
    }

    @Override
    public void setClasses(Collection<Class<?>> classes) {
        // Rebuilds every index from the new classes and drops the old ones.
        initClasses(classes);
    }

    @Override
    public Set<Class<?>> getClasses() {
        return classes;
    }

    @Override
    public Set<Class<?>> getClassesWithAnnotation(Class<? extends Annotation> annotationClass) {
        // Returns the registry's own set for known annotations, or an immutable empty set
        // otherwise.
        return classesByAnnotation.getOrDefault(annotationClass, Collections.emptySet());
    }

    @SuppressWarnings("unchecked")
    @NotNull
    @Override
    public <T> Set<Class<? extends T>> getSubClasses(Class<T> base) {
        // The cast goes through Object because Set<Class<?>> cannot be cast straight to
        // Set<Class<? extends T>>; every class under base was indexed as one of base's
        // descendants.
        Set<Class<? extends T>> orDefault = (Set<Class<? extends T>>) (Object) classesByParent.getOrDefault(base, Collections.emptySet());
        return orDefault;
    }

    @Override
    public Set<String> getSubclassesNames(Class<?> base) {
        return classNamesByParent.getOrDefault(base, Collections.emptySet());
    }

    @NotNull
    @Override
    public Map<Class<?>, Set<String>> getNestedClassesDirect(Class<?> base) {
        // Gives an empty map for unregistered classes and interfaces, whereas the recursive lookup
        // throws for them.
        Map<Class<?>, Set<String>> orDefault = nestedClassesDirect.getOrDefault(base, Collections.emptyMap());
        return orDefault;
    }

    @NotNull
    @Override
    public Map<Class<?>, Set<String>> getNestedClassesRecursive(Class<?> base, EntitiesCutoffStrategy entitiesCutoffStrategy) {
        return getNestedClassesRecursiveImpl(base, entitiesCutoffStrategy);
    }

    @Nullable
    @Override
    public Class<? extends CachedEntity> getRootClass(Class<? extends CachedEntity> entityClass) {
        Class<?> rootClass = rootClasses.get(entityClass);
        // asSubclass checks the stored class at runtime and narrows it to a CachedEntity subtype.
        return rootClass != null ? rootClass.asSubclass(CachedEntity.class) : null;
    }
}
