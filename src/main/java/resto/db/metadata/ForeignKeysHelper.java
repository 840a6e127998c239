/*
 * Orders entity classes and entities by their foreign keys, so that a referenced row is written
 * before the rows that refer to it. A class depends on the classes its owning @ManyToOne/@OneToOne
 * fields refer to, and on the class holding a unidirectional @OneToMany with a join column to it.
 * Sorting keeps the given order where the keys allow it; a cycle fails the sort when checking is
 * asked for, and is otherwise broken in the given order. It also lists the entities an entity refers
 * to: by its foreign keys, or anywhere in its data.
 */
package resto.db.metadata;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.CachedEntity;
import resto.db.EntitiesCutoffStrategies;
import resto.db.Entity;
import resto.db.XMLConverter;
import resto.utils.collect.IdentityHashSet;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.GenericType;

public class ForeignKeysHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final List<Class<? extends Entity>> persistedClasses;
    /** For each persisted class, the persisted classes whose rows must exist before its rows. */
    private final Map<Class<?>, Set<Class<?>>> dependencies = new HashMap<>();
    /** Owning foreign key fields by class, superclasses included. */
    private final Map<Class<?>, List<Field>> foreignKeyFields = new ConcurrentHashMap<>();
    /** Position of each class in the dependency order. */
    private final Map<Class<?>, Integer> classRanks = new HashMap<>();

    public ForeignKeysHelper(@NotNull List<Class<? extends Entity>> persistedClasses) {
        this.persistedClasses = new ArrayList<>(persistedClasses);
        for (Class<? extends Entity> cls : this.persistedClasses) {
            dependencies.computeIfAbsent(cls, c -> new LinkedHashSet<>());
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    if (isOwningForeignKey(field)) {
                        dependencies.get(cls).addAll(persistedSubclassesOf(field.getType()));
                    } else if (isUnidirectionalOneToManyWithJoinColumn(field)) {
                        java.lang.reflect.Type[] arguments = GenericType.of(field.getGenericType()).getActualTypeArguments();
                        Class<?> itemClass = arguments.length > 0 ? GenericType.of(arguments[0]).getRawType() : Object.class;
                        for (Class<?> target : persistedSubclassesOf(itemClass)) {
                            dependencies.computeIfAbsent(target, t -> new LinkedHashSet<>()).add(cls);
                        }
                    }
                }
            }
            dependencies.get(cls).remove(cls);
        }
        List<Class<? extends Entity>> ordered = new ArrayList<>(this.persistedClasses);
        sort(ordered, c -> dependencies.getOrDefault(c, Set.of()), false);
        for (int i = 0; i < ordered.size(); i++) {
            classRanks.put(ordered.get(i), i);
        }
    }

    private static boolean isOwningForeignKey(Field field) {
        ManyToOne manyToOne = field.getAnnotation(ManyToOne.class);
        OneToOne oneToOne = field.getAnnotation(OneToOne.class);
        return manyToOne != null || oneToOne != null && oneToOne.mappedBy().isEmpty();
    }

    private static boolean isUnidirectionalOneToManyWithJoinColumn(Field field) {
        OneToMany oneToMany = field.getAnnotation(OneToMany.class);
        return oneToMany != null && oneToMany.mappedBy().isEmpty() && field.isAnnotationPresent(JoinColumn.class);
    }

    private List<Class<?>> persistedSubclassesOf(Class<?> type) {
        return persistedClasses.stream().filter(type::isAssignableFrom).collect(Collectors.toList());
    }

    /**
     * Sorts the classes in place so that referenced classes come first.
     *
     * @param check fail on a cycle of foreign keys instead of breaking it
     */
    public <C extends Class<?>> void sortPersistedClasses(@NotNull List<C> classes, boolean check) {
        sort(classes, c -> dependencies.getOrDefault(c, Set.of()), check);
    }

    /**
     * Sorts the entities in place so that the entities they refer to by foreign keys come first.
     *
     * @param check fail on a cycle of foreign keys instead of breaking it
     */
    public <E extends Entity> void sortPersistedEntities(@NotNull List<E> entities, boolean check) {
        Map<Entity, E> byIdentity = new IdentityHashMap<>();
        entities.forEach(e -> byIdentity.put(e, e));
        // entities of classes ranked earlier go first; references among the entities come on top
        List<E> byClass = new ArrayList<>(entities);
        byClass.sort(Comparator.comparingInt(e -> classRanks.getOrDefault(e.getClass(), Integer.MAX_VALUE)));
        sort(byClass, e -> {
            Set<Entity> referenced = getReferencedEntities(e);
            referenced.removeIf(r -> r == e || !byIdentity.containsKey(r));
            return referenced;
        }, check);
        entities.clear();
        entities.addAll(byClass);
    }

    /**
     * The entities the entity refers to by its own foreign keys.
     */
    @NotNull
    public Set<Entity> getReferencedEntities(@NotNull Entity entity) {
        Set<Entity> result = new IdentityHashSet<>();
        for (Field field : getForeignKeyFields(entity.getClass())) {
            try {
                Object value = field.get(entity);
                if (value instanceof Entity) {
                    result.add((Entity) value);
                }
            } catch (IllegalAccessException e) {
                throw RestoException.rethrow(e);
            }
        }
        return result;
    }

    /**
     * Replaces each entity the entity refers to by its own foreign keys with the one the function gives.
     */
    public void replaceReferencedEntities(@NotNull Entity entity, @NotNull Function<Entity, Entity> replacement) {
        for (Field field : getForeignKeyFields(entity.getClass())) {
            try {
                Object value = field.get(entity);
                if (value instanceof Entity) {
                    field.set(entity, replacement.apply((Entity) value));
                }
            } catch (IllegalAccessException e) {
                throw RestoException.rethrow(e);
            }
        }
    }

    private List<Field> getForeignKeyFields(Class<?> cls) {
        return foreignKeyFields.computeIfAbsent(cls, c -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && isOwningForeignKey(field)) {
                        field.trySetAccessible();
                        fields.add(field);
                    }
                }
            }
            return fields;
        });
    }

    /**
     * Every cached entity referred to from the entity's data (not walked into), by the path of the
     * reference.
     */
    @NotNull
    public static Map<String, CachedEntity> getAllReferencedEntities(@NotNull CachedEntity entity) {
        Map<String, CachedEntity> result = new LinkedHashMap<>();
        XMLConverter.INSTANCE.enumerateReferencedEntities(entity, EntitiesCutoffStrategies.getByValueCachedEntityStrategy(),
                new IdentityHashSet<>(), (referenced, isAtCuttingEdge, path) -> {
                    if (isAtCuttingEdge) {
                        result.put(path, referenced);
                    }
                });
        return result;
    }

    /**
     * Stable topological sort: among the items whose dependencies are placed, the one given first goes
     * first.
     */
    private static <T> void sort(List<T> items, Function<T, Collection<?>> dependenciesOf, boolean check) {
        Map<Object, Integer> indexByKey = new IdentityHashMap<>();
        for (int i = 0; i < items.size(); i++) {
            indexByKey.putIfAbsent(items.get(i), i);
        }
        int[] waiting = new int[items.size()];
        Map<Integer, List<Integer>> dependents = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            for (Object dependency : dependenciesOf.apply(items.get(i))) {
                Integer j = indexByKey.get(dependency);
                if (j != null && j != i) {
                    waiting[i]++;
                    dependents.computeIfAbsent(j, x -> new ArrayList<>()).add(i);
                }
            }
        }
        PriorityQueue<Integer> ready = new PriorityQueue<>();
        for (int i = 0; i < items.size(); i++) {
            if (waiting[i] == 0) {
                ready.add(i);
            }
        }
        List<T> result = new ArrayList<>(items.size());
        boolean[] placed = new boolean[items.size()];
        while (result.size() < items.size()) {
            Integer next = ready.poll();
            if (next == null) {
                // a cycle: the first item not placed goes next
                int first = 0;
                while (placed[first]) {
                    first++;
                }
                if (check) {
                    throw RestoException.format("Cyclic foreign key dependency found at %s", items.get(first));
                }
                LOG.debug.format("Cyclic foreign key dependency broken at %s", items.get(first));
                next = first;
            }
            if (placed[next]) {
                continue;
            }
            placed[next] = true;
            result.add(items.get(next));
            for (int dependent : dependents.getOrDefault(next, List.of())) {
                if (--waiting[dependent] == 0 && !placed[dependent]) {
                    ready.add(dependent);
                }
            }
        }
        for (int i = 0; i < result.size(); i++) {
            items.set(i, result.get(i));
        }
    }
}
