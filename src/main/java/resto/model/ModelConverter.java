/*
 * Builds the class model from classes by reflection: for each class its inherited classes and the
 * persisted fields it declares itself (as ClassMetaData lists them), with their types, default
 * value and nullability flags and their Hibernate and JPA mapping; for each enum its constants.
 */
package resto.model;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.EmbeddedId;
import javax.persistence.Enumerated;
import javax.persistence.Lob;

import org.apache.commons.lang3.ClassUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.metadata.ClassMetaData;

/**
 * Turns a set of classes into a ModelInfo. createModel builds one ClassInfo per class and sorts
 * the result. createClassInfo picks the package-relative name, the inherited non-JDK types, and
 * either the enum constants or the persisted fields the class declares itself. createFieldInfo
 * reads a field's mapping annotations and, through createTypeInfo, its generic type as a tree of
 * TypeInfo. It keeps no state.
 */
public class ModelConverter {

    private ModelConverter() {
    }

    /**
     * An empty iterable gives an empty model. The order of the input does not matter, since
     * sortByName reorders both the classes and their fields.
     */
    @NotNull
    public static ModelInfo createModel(@NotNull Iterable<Class<?>> classes) {
        List<ClassInfo> classInfos = new ArrayList<>();
        for (Class<?> cls : classes) {
            classInfos.add(createClassInfo(cls));
        }
        ModelInfo model = new ModelInfo(classInfos);
        model.sortByName();
        return model;
    }

    @NotNull
    private static ClassInfo createClassInfo(@NotNull Class<?> cls) {
        // getPackage can return null; the canonical name is then kept whole as the name.
        final String packageName = cls.getPackage() == null ? "" : cls.getPackage().getName();
        final String name = getNameInPackage(cls, packageName);
        final List<String> inheritedClasses = getInheritedClasses(cls);
        if (cls.isEnum()) {
            List<String> values = new ArrayList<>();
            for (Object constant : cls.getEnumConstants()) {
                values.add(((Enum<?>) constant).name());
            }
            return new EnumInfo(name, packageName, inheritedClasses, values);
        }
        List<FieldInfo> fields = new ArrayList<>();
        if (!cls.isInterface()) {
            for (Field field : ClassMetaData.getMetaData(cls).getFields()) {
                // Only fields declared by this very class are kept; inherited ones belong to the
                // entry of the class that declares them.
                if (field.getDeclaringClass() == cls) {
                    fields.add(createFieldInfo(field));
                }
            }
        }
        return new ClassInfo(name, packageName, inheritedClasses, fields);
    }

    @NotNull
    private static String getNameInPackage(@NotNull Class<?> cls, @NotNull String packageName) {
        final String canonicalName = cls.getCanonicalName() != null ? cls.getCanonicalName() : cls.getName();
        // Strips the package and its dot: resto.model.Outer.Inner in package resto.model gives
        // Outer.Inner. Without a canonical name, as for an anonymous class, the binary name
        // resto.model.Outer$1 gives Outer$1.
        return packageName.isEmpty() ? canonicalName : canonicalName.substring(packageName.length() + 1);
    }

    /**
     * Superclasses and all implemented interfaces, sorted by name; the JDK's own (java.*) are left
     * out so that the model does not change with the Java version.
     */
    @NotNull
    private static List<String> getInheritedClasses(@NotNull Class<?> cls) {
        TreeSet<String> result = new TreeSet<>();
        for (Class<?> superClass : ClassUtils.getAllSuperclasses(cls)) {
            if (!isJdkClass(superClass)) {
                result.add(getTypeName(superClass));
            }
        }
        for (Class<?> anInterface : ClassUtils.getAllInterfaces(cls)) {
            if (!isJdkClass(anInterface)) {
                result.add(getTypeName(anInterface));
            }
        }
        return new ArrayList<>(result);
    }

    private static boolean isJdkClass(@NotNull Class<?> cls) {
        // Only the java. prefix counts, so javax.* and other library types stay in the list.
        return cls.getName().startsWith("java.");
    }

    @NotNull
    private static FieldInfo createFieldInfo(@NotNull Field field) {
        final org.hibernate.annotations.Type hibernateType = field.getAnnotation(org.hibernate.annotations.Type.class);
        final Column column = field.getAnnotation(Column.class);
        final Enumerated enumerated = field.getAnnotation(Enumerated.class);
        // Nullability is stored as the inverse of ClassMetaData.isNotNull. The embedded flag is
        // set for @Embedded and @EmbeddedId alike. A missing @Type, @Column or @Enumerated becomes
        // null.
        return new FieldInfo(field.getName(),
                createTypeInfo(field.getGenericType()),
                ClassMetaData.hasDefaultValue(field),
                !ClassMetaData.isNotNull(field),
                hibernateType == null ? null : hibernateType.type(),
                column == null ? null : new ColumnInfo(column),
                field.isAnnotationPresent(Embedded.class) || field.isAnnotationPresent(EmbeddedId.class),
                field.isAnnotationPresent(Lob.class),
                enumerated == null ? null : enumerated.value(),
                getAttributeOverrides(field));
    }

    @Nullable
    private static List<AttributeOverrideInfo> getAttributeOverrides(@NotNull Field field) {
        List<AttributeOverride> overrides = new ArrayList<>();
        final AttributeOverrides attributeOverrides = field.getAnnotation(AttributeOverrides.class);
        if (attributeOverrides != null) {
            overrides.addAll(Arrays.asList(attributeOverrides.value()));
        }
        final AttributeOverride attributeOverride = field.getAnnotation(AttributeOverride.class);
        if (attributeOverride != null) {
            overrides.add(attributeOverride);
        }
        if (overrides.isEmpty()) {
            return null;
        }
        List<AttributeOverrideInfo> result = new ArrayList<>(overrides.size());
        for (AttributeOverride override : overrides) {
            result.add(new AttributeOverrideInfo(override));
        }
        return result;
    }

    @NotNull
    private static TypeInfo createTypeInfo(@NotNull Type type) {
        if (type instanceof Class) {
            final Class<?> cls = (Class<?>) type;
            // Arrays become "[]" with the component type as their single argument: String[][]
            // gives [] of [] of java.lang.String.
            if (cls.isArray()) {
                return new TypeInfo("[]", new ArrayList<>(Collections.singletonList(createTypeInfo(cls.getComponentType()))));
            }
            return new TypeInfo(getTypeName(cls), new ArrayList<>());
        }
        if (type instanceof ParameterizedType) {
            final ParameterizedType parameterizedType = (ParameterizedType) type;
            List<TypeInfo> arguments = new ArrayList<>();
            for (Type argument : parameterizedType.getActualTypeArguments()) {
                arguments.add(createTypeInfo(argument));
            }
            // A parameterized type is named by its raw class, and each actual argument is
            // converted recursively: List<String[]> gives java.util.List with the argument [] of
            // java.lang.String.
            return new TypeInfo(getTypeName((Class<?>) parameterizedType.getRawType()), arguments);
        }
        if (type instanceof GenericArrayType) {
            return new TypeInfo("[]", new ArrayList<>(Collections.singletonList(createTypeInfo(((GenericArrayType) type).getGenericComponentType()))));
        }
        if (type instanceof WildcardType) {
            final WildcardType wildcardType = (WildcardType) type;
            // A wildcard is replaced by its bound, a lower bound first. So ? super Integer gives
            // java.lang.Integer, ? extends Number gives java.lang.Number, and a bare ? gives
            // java.lang.Object, its implicit upper bound.
            final Type[] bounds = wildcardType.getLowerBounds().length > 0 ? wildcardType.getLowerBounds() : wildcardType.getUpperBounds();
            return createTypeInfo(bounds[0]);
        }
        if (type instanceof TypeVariable) {
            // A type variable is kept as its name only, for example T, without its bounds.
            return new TypeInfo(((TypeVariable<?>) type).getName(), new ArrayList<>());
        }
        return new TypeInfo(type.getTypeName(), new ArrayList<>());
    }

    @NotNull
    private static String getTypeName(@NotNull Class<?> cls) {
        // The canonical name writes nested classes with dots, java.util.Map.Entry rather than
        // java.util.Map$Entry. Classes that have no canonical name fall back to getName.
        return cls.getCanonicalName() != null ? cls.getCanonicalName() : cls.getName();
    }
}
