/*
 * Translates Java reflective types (field types, method return and parameter types, nested generic
 * arguments) into C# type names, or into Java simple names, for a class converter. A static table
 * from Java class to C# name drives every translation, and from it the static block derives a
 * canonical concrete class per C# name. A second set marks types that gain a C# nullable "?"
 * suffix unless a NotNull annotation is present. The field and method entry points collect
 * annotations and the declaring class's ConverterGenerics flag, then call convertToCSharp, which
 * recurses through convertType over type arguments and returns a Pair of "contains a type
 * variable" and the rendered name.
 */
package resto.tool.classconverter.csharp;

import com.google.common.collect.Sets;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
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
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import resto.RestoException;
import resto.back.cache.EntitiesUpdate;
import resto.db.ByValue;
import resto.db.ByValueCachedEntity;
import resto.db.CachedEntity;
import resto.db.ConverterGenerics;
import resto.db.EntitiesUpdateItem;
import resto.db.Entity;
import resto.db.EntityList;
import resto.db.Guid;
import resto.db.PagingResultList;
import resto.db.PersistedEntity;
import resto.db.TypesUtil;
import resto.db.XmlAsValue;
import resto.db.metadata.RestoValidatorProvider;
import resto.tool.classconverter.TypeConverter;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.utils.collect.UnionIterator;
import resto.utils.math.Decimal;
import resto.utils.reflect.GenericType;

public class CSharpTypeConverter implements TypeConverter {
  /**
   * Reported through getReservedWords; wrapped unmodifiable so the single shared instance cannot
   * be altered by callers.
   */
  private static final Collection<String> RESERVED_WORDS = Collections.unmodifiableSet(
      Sets.newLinkedHashSet(Arrays.asList("event", "delegate", "Type", "out", "readonly")));

  /**
   * Reported through getValueTypes; each entry is also a value of CSHARP_TYPE_MAPPING.
   */
  private static final Collection<String> VALUE_TYPES = Collections.unmodifiableSet(
      Sets.newLinkedHashSet(Arrays.asList("int", "bool", "long", "decimal", "double", "Guid", "short", "sbyte", "char", "float", "DateTime", "TimeSpan")));

  /**
   * Insertion order matters: the static block makes the first concrete class added for each C#
   * name the canonical one, so BigDecimal (added before Decimal) becomes canonical for "decimal".
   */
  private static final Map<Class, String> CSHARP_TYPE_MAPPING = new LinkedHashMap<>();
  /**
   * Holds only non-primitive, non-interface classes from the mapping, so getCanonicalType returns
   * primitives, interfaces and unmapped classes unchanged.
   */
  private static final Map<Class, Class> CANONICAL_TYPES;
  /**
   * Raw types whose C# name gets "?" appended in convertToCSharp; primitives are never listed, so
   * int stays "int".
   */
  private static final Set<Class> FORCED_NULLABLE_TYPES = new HashSet<>();

  static {
    CSHARP_TYPE_MAPPING.put(void.class, "void");
    CSHARP_TYPE_MAPPING.put(Void.class, "void");

    CSHARP_TYPE_MAPPING.put(String.class, "string");
    CSHARP_TYPE_MAPPING.put(Class.class, "Type");
    CSHARP_TYPE_MAPPING.put(Field.class, "System.Reflection.FieldInfo");

    CSHARP_TYPE_MAPPING.put(int.class,           "int");
    CSHARP_TYPE_MAPPING.put(Integer.class,       "int");
    FORCED_NULLABLE_TYPES.add(Integer.class);

    CSHARP_TYPE_MAPPING.put(long.class,          "long");
    CSHARP_TYPE_MAPPING.put(Long.class,          "long");
    FORCED_NULLABLE_TYPES.add(Long.class);

    CSHARP_TYPE_MAPPING.put(short.class,         "short");
    CSHARP_TYPE_MAPPING.put(Short.class,         "short");
    FORCED_NULLABLE_TYPES.add(Short.class);

    CSHARP_TYPE_MAPPING.put(byte.class,          "sbyte");
    CSHARP_TYPE_MAPPING.put(Byte.class,          "sbyte");
    FORCED_NULLABLE_TYPES.add(Byte.class);

    CSHARP_TYPE_MAPPING.put(boolean.class,       "bool");
    CSHARP_TYPE_MAPPING.put(Boolean.class,       "bool");
    FORCED_NULLABLE_TYPES.add(Boolean.class);

    CSHARP_TYPE_MAPPING.put(char.class,          "char");
    CSHARP_TYPE_MAPPING.put(Character.class,     "char");
    FORCED_NULLABLE_TYPES.add(Character.class);

    CSHARP_TYPE_MAPPING.put(double.class,        "double");
    CSHARP_TYPE_MAPPING.put(Double.class,        "double");
    FORCED_NULLABLE_TYPES.add(Double.class);

    CSHARP_TYPE_MAPPING.put(float.class,         "float");
    CSHARP_TYPE_MAPPING.put(Float.class,         "float");
    FORCED_NULLABLE_TYPES.add(Float.class);

    CSHARP_TYPE_MAPPING.put(BigDecimal.class,    "decimal");
    FORCED_NULLABLE_TYPES.add(BigDecimal.class);

    CSHARP_TYPE_MAPPING.put(Decimal.class,       "decimal");
    FORCED_NULLABLE_TYPES.add(Decimal.class);

    CSHARP_TYPE_MAPPING.put(Date.class,          "DateTime");
    CSHARP_TYPE_MAPPING.put(java.sql.Date.class, "DateTime");
    CSHARP_TYPE_MAPPING.put(Timestamp.class,     "DateTime");
    CSHARP_TYPE_MAPPING.put(LocalDate.class,     "DateTime");
    CSHARP_TYPE_MAPPING.put(LocalDateTime.class, "DateTime");

    FORCED_NULLABLE_TYPES.add(Date.class);
    FORCED_NULLABLE_TYPES.add(java.sql.Date.class);
    FORCED_NULLABLE_TYPES.add(Timestamp.class);
    FORCED_NULLABLE_TYPES.add(LocalDate.class);
    FORCED_NULLABLE_TYPES.add(LocalDateTime.class);

    CSHARP_TYPE_MAPPING.put(Time.class, "TimeSpan");
    CSHARP_TYPE_MAPPING.put(LocalTime.class, "TimeSpan");

    FORCED_NULLABLE_TYPES.add(Time.class);
    FORCED_NULLABLE_TYPES.add(LocalTime.class);

    CSHARP_TYPE_MAPPING.put(Object.class, "Object");

    CSHARP_TYPE_MAPPING.put(Guid.class, "Guid");
    FORCED_NULLABLE_TYPES.add(Guid.class);

    CSHARP_TYPE_MAPPING.put(PersistedEntity.class, "PersistedEntity");
    CSHARP_TYPE_MAPPING.put(Entity.class, "Entity");
    CSHARP_TYPE_MAPPING.put(CachedEntity.class, "CachedEntity");
    CSHARP_TYPE_MAPPING.put(EntityList.class, "EntityList");
    CSHARP_TYPE_MAPPING.put(ByValue.class, "ByValue");
    CSHARP_TYPE_MAPPING.put(Pair.class, "Pair");
    CSHARP_TYPE_MAPPING.put(ByValueCachedEntity.class, "ByValue");
    CSHARP_TYPE_MAPPING.put(XmlAsValue.class, "XmlAsValue");
    CSHARP_TYPE_MAPPING.put(EntitiesUpdate.class, "EntitiesUpdate");
    CSHARP_TYPE_MAPPING.put(EntitiesUpdateItem.class, "EntitiesUpdateItem");

    CSHARP_TYPE_MAPPING.put(Comparable.class, "IComparable");

    CSHARP_TYPE_MAPPING.put(Collection.class, "ICollection");

    // Set is an interface and is skipped for canonical types, so HashSet becomes canonical for
    // "HashSet" and LinkedHashSet maps to it.
    CSHARP_TYPE_MAPPING.put(Set.class, "HashSet");
    CSHARP_TYPE_MAPPING.put(HashSet.class, "HashSet");
    CSHARP_TYPE_MAPPING.put(LinkedHashSet.class, "HashSet");

    // ArrayList is the first concrete class mapped to "List", so LinkedList and TreeSet
    // canonicalize to ArrayList; Iterator and SortedSet are also rendered as List.
    CSHARP_TYPE_MAPPING.put(List.class, "List");
    CSHARP_TYPE_MAPPING.put(ArrayList.class, "List");
    CSHARP_TYPE_MAPPING.put(LinkedList.class, "List");
    CSHARP_TYPE_MAPPING.put(TreeSet.class, "List");
    CSHARP_TYPE_MAPPING.put(SortedSet.class, "List");
    CSHARP_TYPE_MAPPING.put(Iterator.class, "List");
    CSHARP_TYPE_MAPPING.put(PagingResultList.class, "List");
    CSHARP_TYPE_MAPPING.put(UnionIterator.class, "List");

    // All map interfaces are skipped, so HashMap is canonical for "Dictionary" and TreeMap and
    // LinkedHashMap resolve to it.
    CSHARP_TYPE_MAPPING.put(Map.class, "Dictionary");
    CSHARP_TYPE_MAPPING.put(SortedMap.class, "Dictionary");
    CSHARP_TYPE_MAPPING.put(NavigableMap.class, "Dictionary");
    CSHARP_TYPE_MAPPING.put(HashMap.class, "Dictionary");
    CSHARP_TYPE_MAPPING.put(TreeMap.class, "Dictionary");
    CSHARP_TYPE_MAPPING.put(LinkedHashMap.class, "Dictionary");

    CSHARP_TYPE_MAPPING.put(Exception.class, "Exception");

    // The first concrete class registered for a C# name becomes the canonical class for that name
    CANONICAL_TYPES = new LinkedHashMap<>();
    // Remembers, per C# name, the first concrete class seen while walking the mapping in insertion
    // order.
    Map<String, Class> firstClassByName = new HashMap<String, Class>();
    for (Map.Entry<Class, String> classStringEntry : CSHARP_TYPE_MAPPING.entrySet()) {
      String str = classStringEntry.getValue();
      // For example int.class is skipped as primitive, so Integer becomes canonical for "int", and
      // Void (not void) becomes canonical for "void".
      if (!classStringEntry.getKey().isPrimitive() && !classStringEntry.getKey().isInterface()) {
        if (firstClassByName.containsKey(str))
          CANONICAL_TYPES.put(classStringEntry.getKey(), firstClassByName.get(str));
        else {
          firstClassByName.put(str, classStringEntry.getKey());
          CANONICAL_TYPES.put(classStringEntry.getKey(), classStringEntry.getKey());
        }
      }
    }
  }

  /**
   * Annotations from RestoValidatorProvider are merged with the field's declared ones, so a
   * NotNull from either source suppresses the "?" suffix.
   */
  public static Pair<Boolean, String> convertFieldTypeToCSharp(Field field) {
    Collection<Annotation> validatorAnnotations = RestoValidatorProvider.getAnnotations(field);
    Annotation[] annotations = Stream.concat(validatorAnnotations.stream(), Arrays.stream(field.getAnnotations()))
            .toArray(Annotation[]::new);
    return CSharpTypeConverter.convertToCSharp(field.getGenericType(), annotations, field.getDeclaringClass().isAnnotationPresent(ConverterGenerics.class));
  }

  /**
   * Only the rendered name is returned; the type-variable flag is dropped.
   */
  public static String convertReturnType(Method method) {
    return convertToCSharp(method.getGenericReturnType(), method.getAnnotations(), method.getDeclaringClass().isAnnotationPresent(ConverterGenerics.class)).getSecondStrict();
  }

  /**
   * index must be below the parameter count or the array access throws.
   */
  public static String convertArgumentType(Method method, int index) {
    return convertToCSharp(method.getGenericParameterTypes()[index], method.getParameterAnnotations()[index], method.getDeclaringClass().isAnnotationPresent(ConverterGenerics.class)).getSecondStrict();
  }

  /**
   * The suffix depends only on the outer raw type: an Integer field renders "int?", or "int" with
   * javax NotNull, while List<Integer> stays "List<int>" because nested arguments never get "?".
   */
  public static Pair<Boolean, String> convertToCSharp(Type type, Annotation[] annotations, boolean retainTypeVariables) {
    Pair<Boolean, String> pair = convertToCSharp(type, retainTypeVariables);
    if (isForcedNullable(annotations, GenericType.of(type).getRawType())) {
      pair = Pair.create(pair.getFirstStrict(), pair.getSecondStrict() + "?");
    }
    return pair;
  }

  /**
   * Uses the C# names from the mapping rather than Java simple names.
   */
  public static Pair<Boolean, String> convertToCSharp(Type type, boolean retainTypeVariables) {
    return convertType(type, true, retainTypeVariables);
  }

  /**
   * Mapped classes render by Java simple name and, since type variables are retained, unmapped
   * classes also render by simple name with arguments, e.g. List<Integer> gives "List<Integer>".
   */
  public static String convertToJava(Type type) {
    return convertType(type, false, true).getSecondStrict();
  }

  /**
   * A null array means no annotations to inspect and yields false; only the javax.validation
   * NotNull cancels the suffix, not the JetBrains annotation used elsewhere in this class.
   */
  public static boolean isForcedNullable(Annotation[] annotations, Class rawType) {
    if (annotations == null) return false;
    for (Annotation annotation : annotations) {
      if (annotation instanceof NotNull) return false;
    }
    return isForcedNullableType(rawType);
  }

  public static boolean isForcedNullableType(Class rawType) {
    return FORCED_NULLABLE_TYPES.contains(rawType);
  }

  /**
   * A live values view with repeats, e.g. ArrayList appears once for each of ArrayList, LinkedList
   * and TreeSet.
   */
  public static Collection<Class> getCanonicalBasicTypes() {
    return CANONICAL_TYPES.values();
  }

  public static Class getCanonicalType(Class cls) {
    Class canonicalClass = CANONICAL_TYPES.get(cls);
    return canonicalClass != null ? canonicalClass : cls;
  }

  /**
   * True for any mapped class, including primitives and interfaces.
   */
  public static boolean isBasicType(Class cls) {
    return CSHARP_TYPE_MAPPING.containsKey(cls);
  }

  public static String getCSharpTypeDeclaration(Class cls) {
    return CSHARP_TYPE_MAPPING.get(cls);
  }

  private static Pair<Boolean, String> convertType(Type type, boolean useMapping, boolean retainTypeVariables) {
    final GenericType helper = GenericType.of(type);
    final Class cls = helper.getRawType();
    final Type[] args = helper.getActualTypeArguments();
    // A type variable is rendered by its own name only when retainTypeVariables is set, and that
    // result carries the flag true.
    if (helper.getTypeVariableName() != null && retainTypeVariables)
      return Pair.create(true, helper.getTypeVariableName());
    else
      return convertType(cls, args, useMapping, retainTypeVariables);

  }

  private static Pair<Boolean, String> convertType(Class cls, Type[] typeArgs, boolean useMapping, boolean retainTypeVariables) {
    StringBuilder typeArgsString = new StringBuilder();
    boolean isTypeVariable = false;
    // Arguments are rendered only for mapped classes or when retaining type variables, so an
    // unmapped generic class otherwise loses its arguments; with mapping, Map<String,
    // List<Integer>> becomes "Dictionary<string, List<int>>".
    if (typeArgs.length > 0 && (isBasicType(cls) || retainTypeVariables)) {
      typeArgsString.append("<");
      for (int i = 0; i < typeArgs.length; i++) {
        Type arg = typeArgs[i];

        Pair<Boolean, String> pair = convertType(arg, useMapping, retainTypeVariables);
        // OR-ing means a type variable at any nesting depth marks the whole result.
        isTypeVariable |= pair.getFirstStrict();
        String argType = pair.getSecondStrict();

        if (i > 0) typeArgsString.append(", ");
        typeArgsString.append(argType);
      }
      typeArgsString.append(">");
    }
    if (CSHARP_TYPE_MAPPING.containsKey(cls)) {
      String typeName = useMapping ? CSHARP_TYPE_MAPPING.get(cls) : cls.getSimpleName();
      // When TypesUtil.isDataClass accepts a mapped class, its built argument string is discarded
      // and the flag is forced to false.
      if (TypesUtil.isDataClass(cls))
        return Pair.create(false, typeName);
      else
        return Pair.create(isTypeVariable, typeName + typeArgsString);
    } else if (retainTypeVariables) {
      // With type variables retained, any unmapped class is accepted as its simple name plus
      // arguments, so the checks below are skipped.
      return Pair.create(isTypeVariable, cls.getSimpleName() + typeArgsString);
    } else if (!cls.getName().startsWith("java.")) {
      if (TypesUtil.isConvertibleDataClass(cls))
        return Pair.create(false, cls.getSimpleName());
      else
        throw RestoException.format("Class is not converted (try to declare it as @DataClass): %s", cls.getName());
    } else {
      // Any unmapped java.* class reaches this branch and throws, with the rendered arguments
      // included in the message.
      throw RestoException.format("Cannot convert type: %s%s", cls, typeArgsString);
    }
  }

  @org.jetbrains.annotations.NotNull
  @Override
  public Collection<String> getReservedWords() {
    // The same unmodifiable collection is returned on every call.
    return RESERVED_WORDS;
  }

  @org.jetbrains.annotations.NotNull
  @Override
  public Collection<String> getValueTypes() {
    // Shared unmodifiable collection, as for reserved words.
    return VALUE_TYPES;
  }

  @org.jetbrains.annotations.NotNull
  public static String convertToSharpMethodOrPropertyName(@org.jetbrains.annotations.NotNull String javaName) {
    // Any first character that is not lowercase is rejected, including digits and "_"; an empty
    // name throws from charAt(0). For example "getName" becomes "GetName".
    if (!Character.isLowerCase(javaName.charAt(0)))
      throw Exceptions.illegalArgument("Do not start method or field name with uppercase letter: %s", javaName);
    return Character.toUpperCase(javaName.charAt(0)) + javaName.substring(1);
  }
}
