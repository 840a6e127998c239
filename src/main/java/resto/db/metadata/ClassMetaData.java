/*
 * Builds per-class reflection metadata: the no-arg constructor, non-static fields split into
 * persistent, transient and updatable lists, and methods looked up by name. It also resolves
 * annotation-driven default values for fields. getMetaData creates one instance per class on first
 * request and keeps it in a concurrent cache for the application's lifetime. The constructor walks
 * the hierarchy from the topmost superclass down, so every list keeps parent-first declaration
 * order. Default values are computed once per Field and cached separately, with marker objects
 * telling an explicit null default apart from no default. isNotNull also consults
 * RestoValidatorProvider for javax.validation constraints.
 */
package resto.db.metadata;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Entity;
import resto.db.TypesUtil;
import resto.db.Updatable;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.math.Decimal;
import resto.utils.reflect.ReflectionUtil;

/**
 * Meta data of class.
 * This meta data is created on class meta data initialization and will work on entire application life time.
 */
public final class ClassMetaData<T> {

    // Meta data cache. Here the cache resides.
    private static final Map<Class<?>, ClassMetaData<?>> META_DATA_CACHE = new ConcurrentHashMap<>(100);

    // Default value cache
    private static final Map<Field, Object> DEFAULT_VALUE_CACHE = new ConcurrentHashMap<>();
    
    // Constant for 'field default value is null'
    private static final ValueStub NULL_DEFAULT_VALUE = new ValueStub("NULL_DEFAULT_VALUE");

    // Constant for 'field has no default fallback value'. Special object instead of 'null' is needed because default value could be null
    private static final ValueStub NO_DEFAULT_VALUE = new ValueStub("NO_DEFAULT_VALUE");

    /** 'id' field of Entity class */
    public static final Field ENTITY_ID_FIELD;
    static {
        try {
            // Entity.id is resolved once so the constructor can recognise it by equality and
            // classify it as transient in every entity subclass.
            ENTITY_ID_FIELD = Entity.class.getDeclaredField("id");
            ENTITY_ID_FIELD.setAccessible(true);
        }
        catch (NoSuchFieldException e) {
            throw RestoException.wrap(e).format("Impossible");
        }
    }

    /** Class for which this meta data was created */
    private final Class<T> cls;

    /** Default constructor */
    private final Constructor<T> constructor;

    /** Cache of fields by their names as they were accessible by reflection */
    private final Map<String, Field> fieldsByName = new LinkedHashMap<>();
    /** Cache of transient fields by their names as they were accessible by reflection */
    private final Map<String, Field> transientFieldsByName = new LinkedHashMap<>();

    private final List<Field> allFields;
    private final List<Field> fields;
    private final List<Field> transientFields;
    private final List<Field> updatableFields;

    /** Cache of methods by their names as them were accessible by reflection */
    private final Map<String, List<Method>> methodsByName = new ConcurrentHashMap<>();

    /** Return meta data describing specified class */
    public static <T> ClassMetaData<T> getMetaData(Class<T> cls) {
        // computeIfAbsent builds metadata at most once per class, even under concurrent calls. If
        // the constructor throws (for example for an interface), nothing is cached and the next
        // call tries again. The unchecked cast holds because each key maps to metadata for that
        // same class.
        return (ClassMetaData<T>) META_DATA_CACHE.computeIfAbsent(cls, metaDataCls -> new ClassMetaData<>(metaDataCls));
    }

    /**
     * Private constructor of meta data instance. This instance is loaded into cache only once and resides inside cache until application stopped.
     *
     * @param cls Class to build meta data for.
     * @throws IllegalStateException In case if class is interface.
     */
    private ClassMetaData(Class<T> cls) {
        if (cls.isInterface()) {
            throw Exceptions.illegalState("Class is interface: %s", cls);
        }
        this.cls = cls;

        // Try to get default object constructor
        Constructor<T> constructorObj;
        try {
            // getDeclaredConstructor() finds a no-arg constructor of any visibility, and
            // setAccessible lets private ones be used. Without one, constructor stays null and
            // getConstructor returns null.
            constructorObj = cls.getDeclaredConstructor();
            constructorObj.setAccessible(true);
        }
        catch (NoSuchMethodException ignored) {
            constructorObj = null;
        }
        constructor = constructorObj;

        // Get super class list for this class until 'Object' type exclusive
        List<Class> superClasses = new ArrayList<>();
        // Prepending at index 0 puts the topmost parent first: for C extends B extends A the list
        // becomes [A, B, C]. Object itself is excluded, so its fields are never scanned.
        for (Class base=this.cls; base != Object.class; base = base.getSuperclass()) {
            superClasses.add(0, base);
        }

        // Iterate classes from top (means topmost parent class is the first one) and put fields in this order as well
        // Field with the same name will be replaced in maps (in case if some child class has field with the same name as parent's one)
        final List<Field> allFields = new ArrayList<>();
        final List<Field> fields = new ArrayList<>();
        final List<Field> transientFields = new ArrayList<>();
        final List<Field> updatableFields = new ArrayList<>();
        for (Class<?> base : superClasses) {
            for (Field field : base.getDeclaredFields()) {
                String fieldName = field.getName();
                if ((field.getModifiers() & Modifier.STATIC) != 0) {
                    // Ignore static fields
                    continue;
                }
                // trySetAccessible returns false instead of throwing when access cannot be
                // granted; the result is ignored here and surfaces later as IllegalAccessException
                // in shallowCopy.
                field.trySetAccessible();

                allFields.add(field);
                if (field.isAnnotationPresent(Updatable.class)) {
                    updatableFields.add(field);
                }
                // Entity id and @Transient fields are treated as transient ones
                if (field.isAnnotationPresent(Transient.class) || field.equals(ENTITY_ID_FIELD)) {
                    transientFieldsByName.put(fieldName, field);
                    transientFields.add(field);
                }
                else {
                    // A child field with the same name as a parent's overwrites the parent entry
                    // in the name map, so lookups by name return the child's field. Both fields
                    // still stay in the lists.
                    fieldsByName.put(fieldName, field);
                    fields.add(field);
                }
            }
        }

        // Unmodifiable views keep callers from altering lists that are shared through the static
        // cache.
        this.fields = Collections.unmodifiableList(fields);
        this.transientFields = Collections.unmodifiableList(transientFields);
        this.updatableFields = Collections.unmodifiableList(updatableFields);
        this.allFields = Collections.unmodifiableList(allFields);
    }

    /** Return fields annotated with @Updatable annotation */
    public List<Field> getUpdatableFields() {
        return updatableFields;
    }

    /** Return fields represented by this class and its super classes. Except 'static' fields of course */
    public List<Field> getAllFields() {
        return allFields;
    }

    public List<Field> getFields() {
        return fields;
    }

    public List<Field> getTransientFields() {
        return transientFields;
    }

    /**
     * Return field for specified field name.
     */
    @NotNull
    public Field getAllFieldStrict(@NotNull String name) {
        Field field = getAllField(name);
        assertFieldExist(field, name);
        return field;
    }

    @Nullable
    public Field getAllField(@NotNull String name) {
        // The non-transient lookup is passed ahead of the transient one, so it is the first
        // candidate when a name appears in both maps.
        return CollectionsUtil.firstNotNull(new Field[]{fieldsByName.get(name), transientFieldsByName.get(name)});
    }

    /** Return field by its name (strict version) */
    @NotNull
    public Field getFieldStrict(@NotNull String name) {
        Field field = getField(name);
        assertFieldExist(field, name);
        return field;
    }

    /**
     * Returns field by name
     *
     * @param name the field name.
     *
     * @return Class field descriptor.
     */
    @Nullable
    public Field getField(String name) {
        // Only non-transient fields are found here, so Entity.id and @Transient fields yield null;
        // getAllField covers them.
        return fieldsByName.get(name);
    }

    /** Method to perform assertions for 'getField()' and 'getAllField()' methods */
    private void assertFieldExist(@Nullable Field field, @NotNull String name) {
        if (field == null) {
            throw RestoException.format("Field is not defined in class or any of its parent classes: %s.%s", cls.getName(), name);
        }
    }

    /** Check is field transient */
    public boolean isTransientField(Field field) {
        // Linear search using Field.equals, which compares declaring class, name and type.
        return transientFields.contains(field);
    }

    /** Check is updatable fields exists */
    public boolean hasUpdatableFields() {
        return !updatableFields.isEmpty();
    }

    /**
     * Return default constructor or null if class has none
     */
    public Constructor<T> getConstructor() {
        return constructor;
    }

    /**
     * Return methods with specified name declared in meta data class or any of its super classes
     */
    @NotNull
    public Collection<Method> getMethods(@NotNull String name) {
        // Results are computed lazily per name and cached, including an empty list for unknown
        // names. The loop runs through Object inclusive, so its methods such as toString are found
        // too. Overrides and overloads from every level are all collected, subclass first.
        return methodsByName.computeIfAbsent(name, name2 -> {
            List<Method> result = new ArrayList<>();
            // Iterate class hierarchy from this class up to Object
            for (Class base = cls; base != null; base = base.getSuperclass()) {
                Method[] methods = base.getDeclaredMethods();

                for (Method m: methods) {
                    if (m.getName().equals(name2)) {
                        m.setAccessible(true);
                        result.add(m);
                    }
                }
            }
            return result;
        });
    }

    /** Copy updatable fields values, or all non-transient fields values if requested */
    public void shallowCopy(T from, T to, boolean includeNonUpdatableFields) {
        // *** Check that both objects are instances of meta data class ***
        if (!cls.isAssignableFrom(TypesUtil.getDataClass(from))) {
            // The checks use the class reported by TypesUtil.getDataClass, while the message shows
            // getClass of the offending object.
            throw RestoException.format("Cannot copy from %s", from.getClass());
        }
        if (!cls.isAssignableFrom(TypesUtil.getDataClass(to))) {
            throw RestoException.format("Cannot copy to %s", to.getClass());
        }

        try {
            // *** Copy field values from source ***
            for (Field field: (includeNonUpdatableFields ? fields : updatableFields)) {
                // Field.set copies references, so collections and other mutable values end up
                // shared between both objects. The true branch copies non-transient fields, which
                // never include Entity.id. The false branch copies @Updatable fields, which may be
                // transient ones.
                field.set(to, field.get(from));
            }
        }
        catch (IllegalAccessException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Check whether specified field has any default fallback value
     *
     * @return <tt>true</tt> if specified field has default fallback value
     */
    public static boolean hasDefaultValue(Field field) {
        Object defaultValue = getDefaultValueRaw(field);
        // An explicit @DefaultNull still counts as a default, so this returns true for it.
        return defaultValue != NO_DEFAULT_VALUE;
    }

    /**
     * Return default value of specified field.
     * If field has no default value or its default value is null, default value of field type is returned.
     *
     * @return Return default value of field or default value of its type
     */
    @Nullable
    public static Object getDefaultValue(Field field) {
        Object defaultValue = getDefaultValueRaw(field);
        // Both markers fall back to the type default: an unannotated int field yields 0, and a
        // String field with @DefaultNull yields null.
        if (defaultValue == NO_DEFAULT_VALUE || defaultValue == NULL_DEFAULT_VALUE) {
            defaultValue = getDefaultValueForType(field.getType());
        }
        return defaultValue;
    }

    @Nullable
    private static Object getDefaultValueForType(Class<?> type) {
        // Any reference type defaults to null; only primitives get a zero value.
        if (!type.isPrimitive()) {
            return null;
        }
        // Resolve default values for primitive types
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == char.class) {
            return (char) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == float.class) {
            return 0.0f;
        }
        if (type == double.class) {
            return 0.0;
        }
        // Reached only by void.class, the one primitive type without a zero value.
        throw Exceptions.illegalArgument("Unsupported primitive type: %s", type);
    }

    /**
     * Read value of default value annotation from specified field.<br>
     * As side effect it populates default value cache for much faster further reading
     *
     * @return Return object instance as value to be set to specified field or special object instance 'NO_DEFAULT_VALUE' if field does not have any fallback value
     */
    private static Object getDefaultValueRaw(Field field) {
        Object defaultValue;
        // Check if field is in cache
        if (DEFAULT_VALUE_CACHE.containsKey(field)) {
            defaultValue = DEFAULT_VALUE_CACHE.get(field);
        }
        else {
            // Next initialization will be stored to cache for further reading
            defaultValue = NO_DEFAULT_VALUE;
            Class<?> fieldType = field.getType();
            // Primitive types are replaced with their wrappers
            Class<?> fieldClass = field.getType().isPrimitive() ? ReflectionUtil.getPrimitiveWrapper(fieldType) : fieldType;

            // Checks run in a fixed order and later ones overwrite earlier results: number,
            // string, bool, null, then collection creation. For example, a @NotNull List field
            // with @DefaultNull ends up with a new collection instance.
            if (field.isAnnotationPresent(DefaultNumber.class)) {
                defaultValue = getDefaultNumberValue(field.getAnnotation(DefaultNumber.class), fieldClass);
            }
            if (field.isAnnotationPresent(DefaultString.class)) {
                defaultValue = field.getAnnotation(DefaultString.class).value();
            }
            if (field.isAnnotationPresent(DefaultBool.class)) {
                defaultValue = field.getAnnotation(DefaultBool.class).value();
            }
            if (field.isAnnotationPresent(DefaultNull.class)) {
                if (fieldType.isPrimitive()) {
                    // A primitive cannot hold null, so @DefaultNull on it is rejected before
                    // anything is cached.
                    throw Exceptions.illegalArgument("Annotation @DefaultNull is not allowed for primitive field: %s", field);
                }
                defaultValue = NULL_DEFAULT_VALUE;
            }
            if (isNotNull(field) && (Collection.class.isAssignableFrom(fieldType) || Map.class.isAssignableFrom(fieldType))) {
                try {
                    // Not-null Collection and Map fields get an instance from the public no-arg
                    // constructor of the class returned by normalizeClass. Any failure is wrapped
                    // with the field type's name.
                    defaultValue = ReflectionUtil.normalizeClass(fieldType).getConstructor().newInstance();
                }
                catch (Exception e) {
                    throw RestoException.wrap(e).format("Unable to instantiate default value of type %s", fieldType.getName());
                }
            }
            // The check uses the wrapper class, so an int field with @DefaultNumber passes as
            // Integer. An int field with @DefaultString fails because String is not assignable to
            // Integer. The exception skips the cache put, so it repeats on every call.
            if (defaultValue != NULL_DEFAULT_VALUE && defaultValue != NO_DEFAULT_VALUE && !fieldClass.isAssignableFrom(defaultValue.getClass())) {
                throw Exceptions.illegalArgument("Type mismatch in default value for field %s: cannot cast %s to %s", field, defaultValue.getClass(), fieldType);
            }
            // Store information to cache for further usages
            DEFAULT_VALUE_CACHE.put(field, defaultValue);
        }
        return defaultValue;
    }

    private static Number getDefaultNumberValue(DefaultNumber defaultNumber, Class type) {
        // The annotation holds an int that is widened per target type: @DefaultNumber(5) gives 5L
        // on a long field and BigDecimal 5 on a BigDecimal field. Types such as Short or Double
        // are rejected.
        int defaultInt = defaultNumber.value();
        if (type == Integer.class) {
            return defaultInt;
        }
        if (type == Long.class) {
            return (long) defaultInt;
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(defaultInt);
        }
        if (type == Decimal.class) {
            return Decimal.valueOf(defaultInt);
        }
        throw RestoException.format("Annotation @DefaultNumber is not applicable to field of type %s", type);
    }

    /**
     * Check if javax.validation.constraints.NotNull or {@link NotNull org.jetbrains.annotations.NotNull} annotation presents on this field
     * or field type is primitive
     *
     * @return <tt>true</tt> if not null javax validation or 'org.jetbrains' annotation was detected on specified field or field is primitive
     */
    public static boolean isNotNull(Field field) {
        // Primitives count as not-null, but in getDefaultValueRaw this matters only for the
        // Collection/Map check, which primitives never pass.
        return RestoValidatorProvider.isNotNullValidationPresent(field) || field.isAnnotationPresent(NotNull.class) || field.getType().isPrimitive();
    }

    /**
     * Check if field is nullable (means is annotated with {@link DefaultNull} or 'org.jetbrains.annotations.Nullable')
     *
     * @return <tt>true</tt> if field is "Nullable"
     */
    public static boolean isNullable(Field field) {
        // Unlike isNotNull, primitive types are not considered, so a primitive field is nullable
        // only through these annotations.
        return field.isAnnotationPresent(DefaultNull.class) || field.isAnnotationPresent(Nullable.class);
    }

    /**
     * Stub object used as marker for special default values
     */
    private static class ValueStub {
        /**
         * Markers are compared by identity; the name only makes them readable in toString output.
         */
        private final String name;

        private ValueStub(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
