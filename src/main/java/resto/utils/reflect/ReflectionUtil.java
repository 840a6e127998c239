/*
 * Static reflection helpers for the persistence layer: reading, writing and calling members by
 * name, building instances and proxies, hashing and comparing objects field by field, and mapping
 * declared types to concrete collection and wrapper classes. Instance field access goes through
 * ClassMetaData field lists, while static members use the class's own declared members. The
 * by-value helpers (hash, equal, diff) all walk a caller-supplied field list and can compare
 * Entity-typed fields by id alone. The nested entity scan stops on cycles with an identity set,
 * and the nested class scan stops on them through the result map itself. Superclass lists are
 * cached in concurrent maps, so repeated lookups for one class return the same unmodifiable list.
 */
package resto.utils.reflect;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntitiesCutoffStrategy;
import resto.db.Entity;
import resto.db.EntityList;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.db.TypesUtil;
import resto.db.metadata.ClassMetaData;
import resto.db.metadata.ClassResolver;
import resto.db.metadata.ClassesRegistry;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.utils.collect.IdentityHashSet;
import resto.utils.log4j.RestoLogger;

public class ReflectionUtil {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Keyed by exact class, and getDefaultNullValue does a plain map lookup, so ArrayList.class,
     * boolean, Boolean, double and float all get null. The Map entry yields a new HashMap for
     * each caller, while the other collection entries are the immutable Collections
     * empties.
     */
    private static final Map<Class<?>, Object> DEFAULT_NOT_NULL_VALUES = Maps.newHashMap();

    static {
        // Filled once during class initialization, which finishes before any static method of this
        // class can run, so getDefaultNullValue always sees the complete table.
        setDefaultNullValue(char.class, (char) 0x20);
        setDefaultNullValue(Character.class, (char) 0x20);
        setDefaultNullValue(byte.class, (byte) 0);
        setDefaultNullValue(Byte.class, (byte) 0);
        setDefaultNullValue(short.class, (short) 0);
        setDefaultNullValue(Short.class, (short) 0);
        setDefaultNullValue(int.class, 0);
        setDefaultNullValue(Integer.class, 0);
        setDefaultNullValue(long.class, 0L);
        setDefaultNullValue(Long.class, 0L);
        setDefaultNullValue(Double.class, 0.0d);
        setDefaultNullValue(Float.class, 0.0f);
        setDefaultNullValue(String.class, "");
        setDefaultNullValue(BigDecimal.class, BigDecimal.ZERO);
        setDefaultNullValue(Collection.class, Collections.emptySet());
        setDefaultNullValue(Set.class, Collections.emptySet());
        setDefaultNullValue(List.class, Collections.emptyList());
        setDefaultNullValue(Map.class, Maps.newHashMap());
    }

    /**
     * Typing the pair as Class<T> and T ties each value to its key at compile time; that is what
     * lets the unchecked cast in getDefaultNullValue hold.
     */
    private static <T> void setDefaultNullValue(Class<T> cls, T value) {
        DEFAULT_NOT_NULL_VALUES.put(cls, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getDefaultNullValue(Class<T> cls) {
        // Null for any class not registered in the static block, including subclasses and
        // implementations of registered types.
        if (cls == Map.class) {
            return (T) Maps.newHashMap();
        }
        return (T) DEFAULT_NOT_NULL_VALUES.get(cls);
    }

    /**
     * The field is found by name in the metadata of the runtime class via getAllFieldStrict.
     * ensureInitialized runs on obj before the read. A null obj fails with NullPointerException at
     * getClass, before the try block; every later failure is wrapped with class, field and object
     * named in the message.
     */
    public static Object getFieldByReflection(Object obj, String fieldName) {
        Class<?> cls = obj.getClass();
        try {
            final ClassMetaData<?> md = ClassMetaData.getMetaData(cls);
            EntityUtil.ensureInitialized(obj);
            final Field field = md.getAllFieldStrict(fieldName);
            return field.get(obj);
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Cannot read field %s.%s of object: %s",
                    cls.getName(), fieldName, obj);
        }
    }

    /**
     * Same lookup as getFieldByReflection, but obj does not go through ensureInitialized. A null
     * value on a primitive field makes Field.set throw IllegalArgumentException, which is wrapped
     * like any other failure.
     */
    public static void setFieldByReflection(Object obj, String fieldName, @Nullable Object value)
    {
        Class<?> cls = obj.getClass();
        try {
            final ClassMetaData<?> md = ClassMetaData.getMetaData(cls);
            final Field field = md.getAllFieldStrict(fieldName);
            field.set(obj, value);
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Cannot write to field %s.%s of object: %s",
                    cls.getName(), fieldName, obj);
        }
    }

    /**
     * getDeclaredField finds only fields declared on cls itself, not inherited ones; setAccessible
     * allows private fields, and the null target is what Field.get takes for a static field.
     */
    public static Object getStaticFieldByReflection(Class<?> cls, String fieldName) {
        try {
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Cannot read static field %s.%s",
                    cls.getName(), fieldName);
        }
    }

    /**
     * Same lookup rules as getStaticFieldByReflection; a value of the wrong type makes Field.set
     * fail, and the failure is wrapped with class and field name.
     */
    public static void setStaticFieldByReflection(Class<?> cls, String fieldName, Object value) {
        try {
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Cannot set static field %s.%s",
                    cls.getName(), fieldName);
        }
    }

    /**
     * NoSuchFieldException or SecurityException from the lookup comes back as a RestoException
     * naming class and field.
     */
    public static Field getDeclaredField(@NotNull Class<?> cls, @NotNull String fieldName) throws RestoException {
        try {
            return cls.getDeclaredField(fieldName);
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Cannot read field %s.%s", cls.getName(), fieldName);
        }
    }

    /**
     * Each call of the returned function reads fieldName through getFieldByReflection; the cast to
     * V is unchecked, so a wrong V only shows where the caller uses the value.
     */
    public static <T, V> Function<T, V> getFieldAsFunction(final String fieldName) {
        return t -> (V) getFieldByReflection(t, fieldName);
    }

    /**
     * Takes the first method of that name, in the order ClassMetaData.getMethods returns them,
     * whose parameter count equals args.length. Parameter types are not checked, so among
     * same-count overloads the first listed wins and a type mismatch surfaces as a wrapped invoke
     * failure; exceptions thrown by the target come back wrapped too.
     */
    public static Object callMethodByReflection(Object obj, String methodName, Object... args) {
        final Class<?> cls = obj.getClass();
        try {
            final ClassMetaData<?> cmd = ClassMetaData.getMetaData(cls);
            final Collection<Method> methods = cmd.getMethods(methodName);
            for (Method m : methods) {
                if (m.getParameterTypes().length == args.length) {
                    return m.invoke(obj, args);
                }
            }
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Cannot call method '%s' of object: %s",
                    methodName, obj);
        }
        // Reached only when no candidate matched; it sits outside the try so it is not wrapped a
        // second time.
        throw RestoException.format("Method not found: %s.%s(%d arguments)",
                cls.getName(), methodName, args.length);
    }

    /**
     * Searches getDeclaredMethods of cls alone, so a static method inherited from a superclass is
     * not found. The first declared method with matching name and argument count is made
     * accessible and invoked with a null target.
     */
    public static Object callStaticMethodByReflection(Class<?> cls, String methodName,
            Object... args) throws RestoException {
        try {
            Method[] methods = cls.getDeclaredMethods();
            for (Method m : methods) {
                if (m.getName().equals(methodName) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Cannot call method: %s.%s", cls.getName(), methodName);
        }
        throw RestoException.format("Method not found: %s.%s(%d arguments)", cls, methodName, args.length);
    }

    /**
     * When getStackTrace itself appears at index 0 and this method at 1, as on typical JVMs, index
     * 3 is two frames above this method. Called directly from a method X, it gives X's caller;
     * through getCallerMethodName or getCallerClassAndMethodName it gives whoever called those. A
     * shorter stack, or any failure, which is logged, gives null.
     */
    @Nullable
    public static StackTraceElement getCallerStackElement()
    {
        try {
            final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            return (elements.length < 4) ? null : (elements[3]);
        } catch (Exception e) {
            LOG.warn.format(e,"Error getting stack trace");
            return null;
        }
    }

    public static String getCallerMethodName()
    {
        // Empty string when no frame is available, so callers never get null.
        final StackTraceElement element = getCallerStackElement();
        return (element == null) ? ("") : (element.getMethodName());
    }

    @NotNull
    public static String getCallerClassAndMethodName()
    {
        // Formatted as class name, a dot and method name, such as pkg.Cls.run; empty when the
        // frame is missing.
        final StackTraceElement element = getCallerStackElement();
        return (element == null) ? ("")
            : (String.format("%s.%s", element.getClassName(), element.getMethodName()));
    }

    /**
     * Uses the first declared constructor with no parameters, whatever its visibility, forcing it
     * accessible. A non-static inner class has none, since its constructors take the enclosing
     * instance, so it ends in the not-found error; failures inside the constructor are rethrown
     * through RestoException.rethrow.
     */
    public static <T> T createInstance(Class<T> cls) {
        try {
            for (Constructor c : cls.getDeclaredConstructors()) {
                if (c.getParameterTypes().length == 0) {
                    c.setAccessible(true);
                    return (T) c.newInstance();
                }
            }
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
        throw RestoException.format("Default constructor not found for %s", cls);
    }

    /**
     * The runtime class of source picks the field list, so target is expected to be of that class;
     * a target lacking those fields makes Field.set throw IllegalArgumentException, which is not
     * among the caught exceptions and propagates as is.
     */
    public static <T> void unsafeDeepCopy(T source, T target) {
        @SuppressWarnings("unchecked")
        final Class<? super T> cls = (Class<? super T>) source.getClass();
        unsafeDeepCopy(cls, source, target);
    }

    /**
     * Both objects pass through ensureInitialized first. Every field in the metadata list of cls
     * is then read from source and assigned to target as the same reference, with no further
     * copying done here. Passing a supertype as cls limits the copy to that type's field list.
     */
    public static <T> void unsafeDeepCopy(
            Class<? super T> cls, T source, T target) {
        try {
            EntityUtil.ensureInitialized(source);
            EntityUtil.ensureInitialized(target);
            final List<Field> fields = ClassMetaData.getMetaData(cls).getAllFields();
            for (Field field : fields) {
                final Object value = field.get(source);
                field.set(target, value);
            }
        } catch (IllegalAccessException e) {
            throw RestoException.wrap(e).format("Error");
        }
    }

    /**
     * Walks the superclass chain of o1's class until it reaches a class o2 is an instance of;
     * interfaces are never considered. Example: an Integer and a Long give Number, while an
     * Integer and a String go all the way to Object.
     */
    public static <T> Class<T> getCommonClass(T o1, T o2) {
        //noinspection unchecked
        Class<T> result = (Class<T>) o1.getClass();
        while (result != Object.class && !result.isAssignableFrom(o2.getClass())) {
            //noinspection unchecked
            result = (Class<T>) result.getSuperclass();
        }
        return result;
    }

    /**
     * The anonymous object answers the methods Object declares, so toString on the proxy gives the
     * interface name, '-Proxy@' and that object's identity hash, and hashCode gives the object's
     * identity hash. Every other method goes to h with the proxy as its first argument.
     */
    public static <T> T createInterfaceProxy(final Class<T> iface, final InvocationHandler h) {
        final Object objectHandler = new Object() {
            // FIXME: there can be several same iface proxies, what if cache identityHashCode ???
            private final String string = iface.getName() + "-Proxy@" +
                    System.identityHashCode(this);

            @Override
            public String toString() {
                return string;
            }
        };
        // The interface's own class loader defines the proxy class, so iface must be visible from
        // that loader.
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(objectHandler, args);
                    } else {
                        return h.invoke(proxy, method, args);
                    }
                });
    }

    public static int byValueHashCode(Object o) {
        // Hashes every field in the metadata list of the runtime class, with the entity cut-off
        // off.
        return byValueHashCode(o, getAllFields(o), false);
    }

    /**
     * If {@code entityCutOff} is set, but o is not {@code Entity}, it's base decomposition is
     * still performed.
     */
    public static int byValueHashCode(Object o, Iterable<Field> fields, boolean entityCutOff)
    {
        // Polynomial hash in field order: each step multiplies the running hash by 31 and adds the
        // value's hash, a null adding nothing; int overflow wraps. Example: two fields hashing to
        // 1 and 2 give (0*31+1)*31+2 = 33, while a null first field gives 2. The cut-off test
        // reads the declared field type, so an Entity held in a field declared as Object still
        // hashes in full.
        int hash = 0;
        try {
            for (Field field : fields) {
                final Object value = field.get(o);
                hash *= 31;
                if (value != null) {
                    // XXX: Может, лучше entity всегда кастовать?
                    hash += (entityCutOff && Entity.class.isAssignableFrom(field.getType()))
                            ? ((Entity) value).getId().hashCode()
                            : value.hashCode();
                }
            }
            return hash;
        } catch (IllegalAccessException e) {
            throw RestoException.wrap(e).format("Error");
        }
    }

    public static List<Field> getFields(Object o) {
        return ClassMetaData.getMetaData(o.getClass()).getFields();
    }

    public static List<Field> getAllFields(Object o) {
        return ClassMetaData.getMetaData(o.getClass()).getAllFields();
    }

    /**
     * Filters the getAllFields list and keeps its order; isAnnotationPresent looks only at
     * annotations placed on the field itself.
     */
    public static List<Field> getAllAnnotatedFields(
            @NotNull Object o, @NotNull Class<? extends Annotation> annotation) {
        return getAllFields(o).stream()
                .filter(field -> field.isAnnotationPresent(annotation))
                .collect(Collectors.toList());
    }

    public static void assertFieldExists(@NotNull Class<?> cls, @NotNull String path) {
        // Throws instead of returning false; the message joins class name and path with '#'.
        if (!checkFieldExists(cls, path)) {
            throw RestoException.format("Class field does not exist: %s#%s", cls.getName(), path);
        }
    }

    /**
     * Follows a dotted path one segment at a time, switching each time to the declared type of the
     * matched field. Example: 'a.b.c' needs a field a on cls, a field b on a's declared type, then
     * c on b's type. A segment after a collection field is searched on the collection type, not
     * its elements, and a primitive type reached before the last segment ends the walk with false.
     */
    public static boolean checkFieldExists(@NotNull Class<?> cls, @NotNull String path) {
        final String[] fieldNames = path.split("\\.");
        for (String fieldName : fieldNames) {
            if (cls.isPrimitive()) {
                return false;
            }
            final Optional<Field> optField = ClassMetaData.getMetaData(cls)
                    .getAllFields().stream()
                    .filter(field -> field.getName().equals(fieldName))
                    .findFirst();
            if (!optField.isPresent()) {
                return false;
            }
            final Field field = optField.get();
            cls = field.getType();
        }
        return true;
    }

    /**
     * @return differences map (even for identical objects), {@code null} for non-comparable objects
     */
    @Nullable
    public static <T> Map<Field, Pair<Object, Object>> byValueFullDiff(
            @Nullable T o1, @Nullable T o2, @NotNull Iterable<Field> valueFields, boolean cutOffEntities) {
        // Runs with fullDiff on, so every differing field is collected instead of stopping at the
        // first.
        return byValueFullDiffImpl(o1, o2, valueFields, cutOffEntities, true);
    }

    public static <T> boolean byValueEqual(@Nullable T o1, @Nullable T o2) {
        // With o1 null there is no class to list fields from, and the answer rests on identity
        // alone: true only when o2 is also null.
        final Iterable<Field> valueFields = (o1 == null) ?
                Collections.<Field>emptyList() : getAllFields(o1);
        return byValueEqual(o1, o2, valueFields, false);
    }

    public static <T> boolean byValueEqual(@Nullable T o1, @Nullable T o2,
            @NotNull Iterable<Field> valueFields, boolean cutOffEntities) {
        // With fullDiff off the map holds at most one entry, so empty means nothing differed;
        // null, for a null on one side or differing runtime classes, counts as unequal.
        final Map<Field, Pair<Object, Object>> result =
                byValueFullDiffImpl(o1, o2, valueFields, cutOffEntities, false);
        return ((result != null) && result.isEmpty());
    }

    /**
     * The order of checks matters: identity first makes two nulls equal, then a null side or
     * differing runtime classes give null, since the field list may not fit both. Per field, the
     * same reference is skipped, one null differs, Entity-typed fields under cut-off compare ids
     * with Objects.equals, BigDecimal fields go through DecimalUtils.areEqual, and the rest use
     * equals. The LinkedHashMap keeps differences in field order.
     */
    @Nullable
    private static <T> Map<Field, Pair<Object, Object>> byValueFullDiffImpl(
            @Nullable T o1, @Nullable T o2, @NotNull Iterable<Field> valueFields,
            boolean cutOffEntities, boolean fullDiff)
    {
        if (o1 == o2) {
            return Collections.emptyMap(); // even if they're null
        } else if ((o1 == null) || (o2 == null) || (o1.getClass() != o2.getClass())) {
            return null; // otherwise only equals() can be used
        } else {
            final Map<Field, Pair<Object, Object>> result = new LinkedHashMap<>();
            try {
                for (Field field : valueFields) {
                    // The comparison rules key on the declared field type, so a BigDecimal stored
                    // in a field declared as Object is compared with equals.
                    final Class<?> fieldType = field.getType();
                    final Object value1 = field.get(o1);
                    final Object value2 = field.get(o2);
                    if (value1 == value2) {
                        continue;
                    }
                    boolean fieldsAreDifferent = false;
                    if ((value1 == null) || (value2 == null)) {
                        fieldsAreDifferent = true;
                    } else if (cutOffEntities && Entity.class.isAssignableFrom(fieldType)) {
                        if (!Objects.equals(((Entity) value1).getId(), ((Entity) value2).getId())) {
                            fieldsAreDifferent = true;
                        }
                    } else if (fieldType == BigDecimal.class) {
                        if (!DecimalUtils.areEqual((BigDecimal) value1, (BigDecimal) value2))
                            fieldsAreDifferent = true;
                    } else if (!value1.equals(value2)) {
                        fieldsAreDifferent = true;
                    }
                    if (fieldsAreDifferent) {
                        result.put(field, Pair.create(value1, value2));
                        // In equality mode one difference settles the answer, so the loop stops
                        // early.
                        if (!fullDiff) {
                            break;
                        }
                    }
                }
                return result;
            } catch (IllegalAccessException e) {
                throw RestoException.wrap(e).format("Error");
            }
        }
    }

    @NotNull
    public static Collection<Entity> getNestedEntities(@Nullable Object entity) {
        if (entity == null) {
            return Lists.newArrayList();
        } else {
            return getNestedEntitiesRecursive(entity, false, new IdentityHashSet<>());
        }
    }

    /**
     * Depth-first scan over fields of data classes and ByValue objects. The identity set is shared
     * by every branch of one top-level call, so cyclic graphs end and an object reached twice is
     * reported once. Objects of other classes, such as strings or numbers, end their branch with
     * nothing.
     */
    @SuppressWarnings("unchecked")
    private static Collection<Entity> getNestedEntitiesRecursive(
            @NotNull Object entity, boolean includeRoot, @NotNull IdentityHashSet<Object> alreadyScanned)
    {
        Collection<Entity> result = Lists.newArrayList();
        // Checked before the visited set, so an EntityManager is refused wherever in the graph it
        // is reached.
        if (EntityManager.class.isAssignableFrom(entity.getClass())) {
            throw RestoException.format("Do not pass EntityManager to getInternalEntitiesRecursive()");
        }
        if (alreadyScanned.contains(entity)) {
            return result;
        }
        if (!TypesUtil.isDataClass(entity.getClass()) && // not entity/ByValue
                !ByValue.class.isAssignableFrom(entity.getClass())) {
            return result; // like String or Integer
        }
        // Marked before its fields are scanned, so a field leading back here returns at the
        // visited check instead of looping.
        alreadyScanned.add(entity);
        if (Entity.class.isAssignableFrom(entity.getClass()) && includeRoot) {
            result.add((Entity) entity);
        }
        for (Field field : getFields(entity)) {
            Class<?> fieldType = field.getType();
            Object value;
            try {
                value = field.get(entity);
            } catch (IllegalAccessException e) {
                LOG.warn(String.format("Skipping value from %s.%s",
                        entity.getClass().getSimpleName(), field.getName()), e);
                continue;
            }
            if (value == null) {
                continue;
            }
            // The declared field type picks the branch: a Collection value gives its elements, a
            // Map value its keys and then its values, each scanned with includeRoot true and nulls
            // skipped. A field typed as Iterator passes isCollection but matches neither
            // instanceof, so it yields nothing.
            if (isCollection(fieldType)) {
                if (value instanceof Collection) {
                    for (Object o : (Collection) value) {
                        if (o != null) {
                            result.addAll(getNestedEntitiesRecursive(o, true, alreadyScanned));
                        }
                    }
                }
                if (value instanceof Map) {
                    Map map = (Map) value;
                    for (Object o : map.keySet()) {
                        if (o != null) {
                            result.addAll(getNestedEntitiesRecursive(o, true, alreadyScanned));
                        }
                    }
                    for (Object o : map.values()) {
                        if (o != null) {
                            result.addAll(getNestedEntitiesRecursive(o, true, alreadyScanned));
                        }
                    }
                }
            } else {
                result.addAll(getNestedEntitiesRecursive(value, true, alreadyScanned));
            }
        }
        return result;
    }

    //##################################################################################################
    //#      Nested classes
    //##################################################################################################

    /**
     * @param cutoff strategy deciding which classes are scanned deeper
     * @return nested classes map scanned recursively, with the field paths leading to each class
     */
    @NotNull
    public static Map<Class<?>, Set<String>> getNestedClasses(@NotNull Type type,
                                    @NotNull String fieldName, @NotNull EntitiesCutoffStrategy cutoff)
    {
        // Maps every class reached from type to the set of field paths that reach it.
        final Map<Class<?>, Set<String>> result = new HashMap<>();
        fillNestedClassesRecursive(type, fieldName, cutoff, result);
        final Class<?> rawType = GenericType.of(type).getRawType();
        final Set<String> paths = result.get(rawType);
        // The starting type is recorded under fieldName itself when it is a leaf or data class; if
        // that is its only path, the entry is dropped. Example: with fieldName 'order' and paths
        // {'order'} the entry goes, but if a cycle also recorded 'order/parent', both paths stay.
        if (Collections.singleton(fieldName).equals(paths)) {
            LOG.trace.format("Removing reference to self: %s => %s", rawType, paths);
            result.remove(rawType);
        }
        return result;
    }

    /**
     * @param fieldType can be:
     *   a) Class          - if, for instance, field is typed with: {@code private OrderItem[] items;}
     *   b) ParameterizedType - both for interfaces & Classes: {@code private Map<OrderItem, EnterpriseComponent> items;}
     */
    @SuppressWarnings("unchecked")
    private static void fillNestedClassesRecursive(@NotNull Type fieldType, @NotNull String fieldPath,
                    @NotNull EntitiesCutoffStrategy cutoff, @NotNull Map<Class<?>, Set<String>> result)
    {
        // Branches in priority order: a class the cutoff declines to expand is a leaf; a class
        // already in result is recorded but not expanded, which ends cycles; arrays descend into
        // their component type; collections descend into each type argument; data classes are
        // recorded and expanded through their registry subclasses; anything else is a leaf. Each
        // step down uses cutoff.getInnerStrategy(), so the strategy can differ by depth.
        final GenericType genericType = GenericType.of(fieldType);
        final Class<?> rawClass = genericType.getRawType();
        if (!cutoff.needRecursiveProcessing(rawClass)) {
            result.computeIfAbsent(rawClass, c -> new HashSet<String>()).add(fieldPath);
        } else if (result.containsKey(rawClass)) { // exclude circular nested classes from recursive processing
            result.computeIfAbsent(rawClass, c -> new HashSet<String>()).add(fieldPath);
        } else if (rawClass.isArray()) {
            Class<?> itemClass = Objects.requireNonNull(rawClass.getComponentType(),
                    () -> "Array without component type: " + rawClass);
            // Example: a byte[] field 'photo' is recorded as byte[] under 'photo', while an
            // OrderItem[] field 'items' records nothing for the array class and descends with the
            // path 'items[j]'.
            if (byte.class.isAssignableFrom(itemClass)) { // byte array, don't scan deeper
                result.computeIfAbsent(rawClass, c -> new HashSet<String>()).add(fieldPath);
            } else {
                final String fieldPathDeeper = String.format("%s[j]", fieldPath);
                fillNestedClassesRecursive(itemClass, fieldPathDeeper, cutoff.getInnerStrategy(), result);
            }
        } else if (isCollection(rawClass)) {
            final Type[] itemTypes = genericType.getActualTypeArguments();
            // Index names depend on the argument count: one argument uses 'i', two use 'k' and
            // 'v', three or more use the numeric position. Example: a Map<OrderItem,
            // EnterpriseComponent> field 'items' descends to 'items[k]' and 'items[v]', a List
            // field 'lines' to 'lines[i]'. The collection class itself is never recorded.
            final String[][] indexNames = { { "i" }, { "k", "v" } };
            for (int i = 0; i < itemTypes.length; i++) {
                final String fieldPathDeeper = String.format("%s[%s]", fieldPath,
                        (itemTypes.length < 3) ? indexNames[itemTypes.length - 1][i] : i);
                fillNestedClassesRecursive(itemTypes[i],
                        fieldPathDeeper, cutoff.getInnerStrategy(), result);
            }
        } else if (TypesUtil.isDataClass(rawClass)) {
            // Recorded before its fields are walked, so a field leading back to this class lands
            // in the already-seen branch; enums are recorded without expansion.
            result.computeIfAbsent(rawClass, c -> new HashSet<String>()).add(fieldPath);
            if (!rawClass.isEnum()) {
                // Subclasses come from the ClassesRegistry; interfaces among them are skipped, and
                // the getFields list of each remaining class's metadata is walked.
                final Collection<Class<?>> subClasses = new HashSet<>(); // excluding interfaces,
                subClasses.addAll(RestoServiceLocator.get(ClassesRegistry.class).getSubClasses(rawClass));
                for (Class<?> subClass : subClasses) {
                    if (subClass.isInterface()) {
                        continue;
                    }
                    for (Field field : ClassMetaData.getMetaData(subClass).getFields()) {
                        // If subClass is rawClass or one of its supertypes, the path is
                        // 'path/field'; otherwise the resolver's name for subClass follows '::',
                        // marking a field found only on a subtype. Example: path 'order' and field
                        // 'total' give 'order/total'.
                        final String fieldPathDeeper = subClass.isAssignableFrom(rawClass) ?
                            String.format("%s/%s", fieldPath, field.getName()) :
                            String.format("%s::%s)/%s", fieldPath,
                                    RestoServiceLocator.get(ClassResolver.class).getName(subClass), field.getName());
                        fillNestedClassesRecursive(field.getGenericType(),
                                                fieldPathDeeper, cutoff.getInnerStrategy(), result);
                    }
                }
            }
        } else {
            // Any type that is neither array, collection nor data class is a leaf recorded under
            // its path.
            result.computeIfAbsent(rawClass, c -> new HashSet<String>()).add(fieldPath);
        }
    }

    @NotNull
    private static Set<String> combinePaths(
            @NotNull Set<String> basePaths, @NotNull Set<String> appendPaths) {
        // Cross product by string concatenation: {'a','b'} with {'/x','/y'} gives 'a/x', 'a/y',
        // 'b/x' and 'b/y'. An empty set on either side gives an empty result.
        final Set<String> result = new HashSet<>();
        basePaths.forEach(base -> appendPaths.forEach(append -> result.add(base + append)));
        return result;
    }

    /**
     * Builds a ParameterizedType at run time, e.g. List.class with String.class stands for
     * List<String>.
     */
    public static ParameterizedType getParameterizedType(Class rawType, Type... arguments) {
        return new CustomParameterizedType(rawType, arguments);
    }

    /**
     * Owner type is always null, matching the constructor's refusal of non-static inner classes.
     * equals accepts only other instances of this class, so it is not equal to a ParameterizedType
     * from the JDK reflection API even for the same type.
     */
    private static class CustomParameterizedType implements ParameterizedType {
        private final Type[] arguments;
        private final Class rawType;

        public CustomParameterizedType(Class rawType, Type... arguments) {
            if (rawType == null) {
                throw RestoException.format("rawType == null");
            }
            if (arguments == null) {
                throw RestoException.format("arguments == null");
            }
            // Example: Map.class with one argument fails here, since Map declares two type
            // parameters.
            if (rawType.getTypeParameters().length != arguments.length) {
                throw Exceptions.illegalArgument("Wrong number of type arguments for %s. Expected: %d, but was: %d",
                        rawType, rawType.getTypeParameters().length, arguments.length);
            }
            if (rawType.getEnclosingClass() != null && !Modifier.isStatic(rawType.getModifiers())) {
                throw Exceptions.illegalArgument("Non-static inner class are not supported");
            }
            // A null argument is reported with its index and the raw type's parameter list, e.g.
            // 'Argument #1 (V) is null for type java.util.Map<K, V>'.
            for (int i = 0; i < arguments.length; i++) {
                Type argument = arguments[i];
                if (argument == null) {
                    String message = "Argument #" + i + " (" + rawType.getTypeParameters()[i] +
                            ") is null for type " + rawType.getName() + '<' +
                            Joiner.on(", ").join(Lists.transform(Arrays.asList(rawType.getTypeParameters()), Functions.toStringFunction())) +
                            '>';
                    throw Exceptions.illegalArgument(message);
                }
            }
            this.arguments = arguments;
            this.rawType = rawType;
        }

        public Type[] getActualTypeArguments() {
            return arguments;
        }

        public Type getRawType() {
            return rawType;
        }

        @Nullable
        public Type getOwnerType() {
            return null;
        }

        public String toString() {
            // Both parts print through Class.toString, so List.class with String.class gives
            // 'interface java.util.List<class java.lang.String>'.
            return String.format("%s<%s>", getRawType(), StringUtils.join(arguments, ", "));
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CustomParameterizedType)) return false;

            CustomParameterizedType that = (CustomParameterizedType) o;
            return Arrays.equals(arguments, that.arguments) && rawType.equals(that.rawType);
        }

        public int hashCode() {
            // Combines the same two parts equals compares, so equal instances share a hash code.
            return 31 * Arrays.hashCode(arguments) + rawType.hashCode();
        }
    }

    public static boolean isPrimitiveWrapper(@NotNull Class<?> cls) {
        // Exact class matches only; Void counts alongside the eight wrappers.
        return  (cls == Boolean.class)   ||
                (cls == Long.class)      ||
                (cls == Integer.class)   ||
                (cls == Short.class)     ||
                (cls == Byte.class)      ||
                (cls == Double.class)    ||
                (cls == Float.class)     ||
                (cls == Character.class) ||
                (cls == Void.class);
    }

    public static Class getPrimitiveWrapper(Class cls) {
        // Maps each of the nine primitive classes, void included, to its wrapper; any other class,
        // wrappers included, is rejected through Exceptions.illegalArgument.
        if (cls == boolean.class) {
            return Boolean.class;
        }
        if (cls == long.class) {
            return Long.class;
        }
        if (cls == int.class) {
            return Integer.class;
        }
        if (cls == short.class) {
            return Short.class;
        }
        if (cls == byte.class) {
            return Byte.class;
        }
        if (cls == double.class) {
            return Double.class;
        }
        if (cls == float.class) {
            return Float.class;
        }
        if (cls == char.class) {
            return Character.class;
        }
        if (cls == void.class) {
            return Void.class;
        }
        throw Exceptions.illegalArgument("Class is not primitive or is unknown: %s", cls);
    }

    public static Class normalizeClass(Class<?> cls) {
        // Checks run in order: collection and map types become their implementation class,
        // primitives their wrapper, and any Date subclass collapses to Date; other classes pass
        // through. Example: List gives ArrayList, int gives Integer and java.sql.Timestamp gives
        // Date.
        if (Collection.class.isAssignableFrom(cls) || Map.class.isAssignableFrom(cls)) {
            return getCollectionImplClass(cls);
        } else if (cls.isPrimitive()) {
            return getPrimitiveWrapper(cls);
        } else if (Date.class.isAssignableFrom(cls)) {
            return Date.class;
        } else {
            return cls;
        }
    }

    public static Class getCollectionImplClass(Class<?> cls) {
        // Concrete classes in the first list come back unchanged; the rest map by interface, with
        // each sorted check ahead of its general form so a SortedSet becomes TreeSet rather than
        // HashSet. ArrayList is not in the list but still maps to ArrayList through Collection. An
        // Iterator type, though isCollection accepts it, is neither Collection nor Map and is
        // rejected.
        if (cls == LinkedHashSet.class || cls == TreeSet.class || cls == HashSet.class ||
            cls == LinkedHashMap.class || cls == TreeMap.class || cls == HashMap.class ||
            cls == LinkedList.class || cls == EntityList.class) {

            return cls;
        } else if (SortedSet.class.isAssignableFrom(cls)) {
            return TreeSet.class;
        } else if (Set.class.isAssignableFrom(cls)) {
            return HashSet.class;
        } else if (Collection.class.isAssignableFrom(cls)) {
            return ArrayList.class;
        } else if (SortedMap.class.isAssignableFrom(cls)) {
            return TreeMap.class;
        } else if (Map.class.isAssignableFrom(cls)) {
            return HashMap.class;
        } else {
            throw Exceptions.illegalArgument("Unsupported collection found: %s", cls);
        }
    }

    public static Type getCollectionImplType(Type collectionType) {
        // Keeps the type arguments and swaps the raw type, e.g. Set<String> becomes
        // HashSet<String> and SortedMap<K, V> becomes TreeMap<K, V>; the new raw type must take
        // the same number of arguments or CustomParameterizedType throws.
        final GenericType helper = GenericType.of(collectionType);
        return getParameterizedType(getCollectionImplClass(helper.getRawType()), helper.getActualTypeArguments());
    }

    public static boolean isCollection(Class<?> cls) {
        // Iterator counts as well, so iterator-typed fields take the container branches of callers
        // such as getNestedEntitiesRecursive.
        return Collection.class.isAssignableFrom(cls) ||
            Map.class.isAssignableFrom(cls) ||
            Iterator.class.isAssignableFrom(cls);
    }

    public static boolean isEnum(Class<?> cls) {
        return Enum.class.isAssignableFrom(cls);
    }

    public static Type elemType(ParameterizedType ptype) {
        // Null or no arguments fall back to Object, a single argument is returned as is, and two
        // or more, as in Map<K, V>, throw.
        if (ptype == null) {
            return Object.class;
        }
        Type[] args = ptype.getActualTypeArguments();
        if (args.length == 0) {
            return Object.class;
        } else if (args.length == 1) {
            return args[0];
        } else {
            throw RestoException.format("Too many type arguments: %s", ptype);
        }
    }

    /**
     * One unmodifiable list per class, filled lazily by getAllSuperclasses and never cleared.
     */
    private static final ConcurrentMap<Class<?>, List<Class<?>>> ALL_SUPER_CLASSES = new ConcurrentHashMap<>();

    public static <T> List<Class<? super T>>
    getAllSuperclasses(Class<T> cls) throws IllegalArgumentException {
        // The list runs from cls itself up to Object. putIfAbsent followed by get leaves all
        // concurrent first callers with the single stored list, even if several built one.
        // Interfaces throw before anything is stored, so the check runs on every call; a primitive
        // class gives a list of just itself, since its getSuperclass is null.
        List<Class<?>> classes = ALL_SUPER_CLASSES.get(cls);
        if (classes == null) {
            if (cls.isInterface()) {
                throw Exceptions.illegalArgument("No interface allowed %s", cls);
            }
            classes = Lists.newArrayList();
            Class<?> parent = cls;
            while (parent != null) {
                classes.add(parent);
                parent = parent.getSuperclass();
            }
            ALL_SUPER_CLASSES.putIfAbsent(cls, Collections.unmodifiableList(classes));
            classes = ALL_SUPER_CLASSES.get(cls);
        }
        //noinspection unchecked
        return (List<Class<? super T>>) (List) classes;
    }

    private static final ConcurrentMap<Class<?>, Collection<Class<?>>> ALL_SUPER_CLASSES_ANS_INTERFACES =
            new ConcurrentHashMap<>();

    public static <T> Collection<Class<? super T>> getAllSuperclassesAndInterfaces(Class<T> cls) {
        Collection<Class<?>> classes = ALL_SUPER_CLASSES_ANS_INTERFACES.get(cls);
        if (classes == null) {
            final List<Class<?>> allClasses = Lists.newArrayList();
            final Set<Class<?>> ifaces = Sets.newLinkedHashSet();
            Class<?> superClass = cls;
            while (superClass != null) {
                allClasses.add(superClass);
                enumerateInterfaces(superClass, ifaces);
                superClass = superClass.getSuperclass();
            }
            // enumerateInterfaces also adds each class it starts from, so those classes are
            // removed before the interfaces are appended.
            ifaces.removeAll(allClasses);
            allClasses.addAll(ifaces);
            ALL_SUPER_CLASSES_ANS_INTERFACES.putIfAbsent(cls, Collections.unmodifiableList(allClasses));
            classes = ALL_SUPER_CLASSES_ANS_INTERFACES.get(cls);
        }
        //noinspection unchecked
        return (Collection<Class<? super T>>) (Collection<?>) classes;
    }

    private static <T> void enumerateInterfaces(Class<T> cls, Collection<Class<?>> collection) {
        // add returning false stops the recursion, so an interface reachable along two paths is
        // expanded only once.
        if (collection.add(cls)) {
            final Class<?>[] interfaces = cls.getInterfaces();
            for (Class<?> iface : interfaces) {
                enumerateInterfaces(iface, collection);
            }
        }
    }

    /**
     * Only narrows the static type of getClass; a null entity throws NullPointerException.
     */
    public static <T> Class<? extends T> getClass(T entity) {
        //noinspection unchecked
        return (Class<? extends T>) entity.getClass();
    }


  @Nullable
  public static <S, T> S checkedCast(@NotNull Class<S> targetClass, @Nullable T value) {
    // Null passes through as null; a value whose class is not assignable to targetClass throws
    // ClassCastException naming the target class, the value and its class.
    if (value == null) {
      return null;
    }
    Class<?> valueClass = value.getClass();
    if (!targetClass.isAssignableFrom(valueClass)) {
      throw new ClassCastException(String.format("Cannot convert to %s instance %s of %s",
          targetClass, value, valueClass));
    }
    return targetClass.cast(value);
  }

  @Nullable
  public static <S> S softCast(@NotNull Class<S> targetClass, @Nullable Object value) {
    // isInstance is false for null, so both a null value and a value of another class give null
    // without a separate check.
    return targetClass.isInstance(value) ? targetClass.cast(value) : null;
  }

  @Nullable
  public static <S> Class<? extends S> softCast(@NotNull Class<S> targetClass, @NotNull Class<?> cls) {
    // Class counterpart: cls narrowed to a subtype of targetClass, or null when it is not one.
    return targetClass.isAssignableFrom(cls) ? cls.asSubclass(targetClass) : null;
  }

  public static <T> Class<? extends T> asSubclass(Class<?> cls, Class<T> baseClass) {
      return cls.asSubclass(baseClass);
  }

  public static <T> Set<Class<? extends T>> getSubclasses(Iterable<? extends Class<?>> classes, Class<T> base) {
    // The result is a HashSet, so duplicate input classes collapse and input order is lost.
    Set<Class<? extends T>> subclasses = Sets.newHashSet();
    for (Class<?> cls : classes) {
      if (base.isAssignableFrom(cls)) {
        subclasses.add(cls.asSubclass(base));
      }
    }
    return subclasses;
  }

    public static <TB, TS extends TB> boolean isMethodOverridden(String methodName,
            Class<TB> baseClass, Class<? extends TS> subClass) {
        // getAllMethods lists the most derived class's declared methods first, so the first name
        // match is the lowest declaration on the chain from subClass. Matching uses the name only,
        // so with overloads the first one listed decides, and the answer is true whenever its
        // declaring class is anything but baseClass.
        List<Method> methods = getAllMethods(subClass);
        for (Method method : methods) {
            if (methodName.equals(method.getName())) {
                return method.getDeclaringClass() != baseClass;
            }
        }
        // No method of that name anywhere on the chain: the message lists every method scanned,
        // one per line.
        throw RestoException.format("Method not found: %s in %s:%n%s",
                methodName, subClass, Joiner.on("\n").join(methods));
    }

    public static List<Method> getAllMethods(Class<?> cls) {
        // Interfaces use getMethods, giving their public methods including inherited ones; classes
        // collect getDeclaredMethods of each class from cls up to Object, all visibilities,
        // subclass first. A new list is built on every call.
        if (cls.isInterface()) {
            return Arrays.asList(cls.getMethods());
        }
        List<Method> methods = Lists.newArrayList();
        Class<?> superClass = cls;
        while (superClass != null) {
            methods.addAll(Arrays.asList(superClass.getDeclaredMethods()));
            superClass = superClass.getSuperclass();
        }
        return methods;
    }

    public static <E> boolean isAnyBoolean(Class<E> propertyType) {
        // True for both the primitive boolean class and the Boolean wrapper.
        return Boolean.class.equals(propertyType) || Boolean.TYPE.equals(propertyType);
    }

    public static Iterable<Method> findMethods(Class<?> cls, final String regexp) {
        // String.matches needs the whole name to match, so 'get' finds only methods named exactly
        // get while 'get.*' finds every getter. The result is a lazy Guava view over a list built
        // once per call.
        return Iterables.filter(getAllMethods(cls), method -> method.getName().matches(regexp));
    }

    public static List<Class<? extends PersistedEntity>> getClasses(List<String> classNames) {
        // Each name is resolved through ClassResolver and narrowed to PersistedEntity, keeping the
        // order of classNames; the first name that cannot be resolved or is not a PersistedEntity
        // subclass aborts the whole call through RestoException.rethrow.
        final List<Class<? extends PersistedEntity>> classes = Lists.newArrayList();
        for (String className : classNames) {
            try {
                //noinspection unchecked
                classes.add(RestoServiceLocator.get(ClassResolver.class)
                        .forName(className).asSubclass(PersistedEntity.class));
            } catch (Exception e) {
                throw RestoException.rethrow(e);
            }
        }
        return classes;
    }

}
