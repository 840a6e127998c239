/*
 * Generates C# source text for a Java data class or enum and writes it to the shared PrintWriter
 * inherited from the parent factory. writeClassDefinition emits the declaration header, base-type
 * list, where clauses and opening brace. writeSharpFields then emits one private backing field per
 * persisted field, with initializers and attributes. writeSharpProperties emits the public
 * properties that wrap those fields. Both member passes walk the same persistedFields, so each
 * property reads and writes the field of the same Java name. Conversion failures for a single
 * field are caught and recorded in errorsHolder so the rest of the class still gets written, and
 * convertValue turns Java values into C# expressions.
 */
package resto.tool.classconverter.csharp.entities;

import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.db.ConverterGenerics;
import resto.db.ConverterProperties;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.db.XMLConverter;
import resto.db.metadata.ClassMetaData;
import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizableName;
import resto.tool.classconverter.ConverterConfig;
import resto.tool.classconverter.ConverterHelper;
import resto.tool.classconverter.ErrorsHolder;
import resto.tool.classconverter.csharp.CSharpAccessModifier;
import resto.tool.classconverter.csharp.CSharpTypeConverter;
import resto.utils.Escape;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.GenericType;
import resto.utils.reflect.ReflectionUtil;

/**
 * Базовый конвертор java-датакласса или перечисления в c#-класс
 */
@SuppressWarnings("squid:S1214")
public abstract class CSharpDataClassEnumBaseConverter extends CSharpEntityConverterFactory
{
    /**
     * Used only to log collection fields that are not marked not-null; it has no effect on the
     * generated text.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Everything is handed to the parent; cls, pw, errorsHolder and persistedFields used below all
     * come from there.
     */
    protected CSharpDataClassEnumBaseConverter(@NotNull Class<?> cls,
                                               @NotNull ConverterConfig config,
                                               @NotNull PrintWriter pw,
                                               @NotNull ErrorsHolder errorsHolder)
    {
        super(cls, config, pw, errorsHolder);
    }

    /**
     * Записываем первую строку, объявляющую класс
     * format: public (abstract) partial (class|interface) <name>\n
     * examples
     * --------
     *      public partial class Command
     *      public abstract partial class Command
     *      public partial interface Command
     */
    protected void writeClassDefinition()
    {
        //sharp class, interface or abstract class
        String classDefName = cls.isInterface() ? "partial interface" :
                (Modifier.isAbstract(cls.getModifiers()) && !cls.isEnum() ? "abstract partial class" : "partial class");
        // An enum is never emitted as abstract, even when its modifiers report abstract. All three
        // clauses are built before anything is printed, so the header is written in one pass.
        String typeVariableClause = getClassGenericTypeVariablesClause();
        String superTypeList = getSuperTypeList();
        String typeConstraintClauses = getClassGenericTypeConstraintClauses();

        // Example: an abstract non-enum class Foo<K> annotated with ConverterGenerics, extending
        // Bar, gives "    public abstract partial class Foo<K> : Bar".
        pw.printf("    %s %s %s%s",
                CSharpAccessModifier.Mod.PUBLIC,
                classDefName,
                cls.getSimpleName(),
                typeVariableClause);
        if (!superTypeList.isEmpty())
            pw.printf(" : %s", superTypeList);
        pw.println();
        // Each where clause carries its own eight-space indent and trailing newline, so they land
        // between the header line and the opening brace; with no clauses only the brace is
        // printed.
        pw.printf("%s    {", typeConstraintClauses);
        pw.println();
    }

    @NotNull
    private String getClassGenericTypeVariablesClause()
    {
        //we can restrict generic types only with ConverterGenerics annotation
        String typeNames = Arrays.stream(cls.getTypeParameters()).map(TypeVariable::getName).collect(Collectors.joining(", "));
        // Type parameters are kept only when the class carries ConverterGenerics; otherwise a
        // generic Java class becomes a non-generic C# class. For example, Map<K,V> yields "<K,
        // V>", and a non-generic class yields "".
        return !typeNames.isEmpty() && cls.isAnnotationPresent(ConverterGenerics.class) ? String.format("<%s>", typeNames) : "";
    }

    @NotNull
    private String getSuperTypeList()
    {
        // The superclass comes first, then interfaces in declaration order; for enums the whole
        // list is re-sorted at the end.
        List<String> superTypeList = Lists.newArrayList();
        // Object and Enum add nothing to the list, so plain classes and enums get no superclass
        // entry.
        if(cls.getSuperclass() != null && cls.getSuperclass() != Object.class && cls.getSuperclass() != Enum.class)
        {
                // Whether the superclass keeps its type arguments depends on the superclass's own
                // ConverterGenerics annotation, not on cls.
                String superType = CSharpTypeConverter.convertToCSharp(cls.getGenericSuperclass(), cls.getSuperclass().isAnnotationPresent(ConverterGenerics.class)).getSecondStrict();
                superTypeList.add(superType);
        }

        for(Type iface : cls.getGenericInterfaces())
        {
            // An interface is listed only if its raw type carries ConverterGenerics, in which case
            // its type arguments are kept, or if it is a convertible non-basic data class, in
            // which case they are not; all other interfaces are dropped.
            Class<?> superClassRawType = GenericType.of( iface ).getRawType();
            if( superClassRawType.isAnnotationPresent( ConverterGenerics.class )) {
                superTypeList.add(CSharpTypeConverter.convertToCSharp( iface, true ).getSecondStrict());
            }
            else if(TypesUtil.isConvertibleDataClass(superClassRawType) && !CSharpTypeConverter.isBasicType(superClassRawType))
            {
                superTypeList.add(CSharpTypeConverter.convertToCSharp(iface, false).getSecondStrict());
            }
        }

        if(cls.isEnum())
        {
            //добавим интерфейсы локализуемых перечислений, которые реализует enum
            for( Class<?> enumInterface : LocalizationUtil.LOCALIZABLE_ENUM_FIELD_NAMES.keySet()) {
                // Each localizable-enum interface that the enum implements is added.
                // LocalizableName takes the enum itself as its type argument, so enum Color gives
                // "LocalizableName<Color>", and any other interface gets an "I" prefix on its
                // simple name.
                if( enumInterface.isAssignableFrom( cls )) {
                    if( LocalizableName.class.equals( enumInterface )) {
                        superTypeList.add( String.format( "%s<%s>", enumInterface.getSimpleName(), cls.getSimpleName()));
                    }
                    else {
                        superTypeList.add("I" + enumInterface.getSimpleName());
                    }
                }
            }
            // This is a reverse string sort over the whole list, including converted interfaces.
            // For example, ["IFoo", "LocalizableName<Color>"] becomes ["LocalizableName<Color>",
            // "IFoo"].
            superTypeList.sort(Collections.reverseOrder());
        }

        // An empty list gives "", which makes writeClassDefinition omit the colon.
        return String.join(", ", superTypeList);
    }

    /**
     * Генерим строки where
     * --------
     * @return
     *      where K : IComparable, Serializable
     *
     *      where e : Enum
     */
    @NotNull
    private String getClassGenericTypeConstraintClauses()
    {
        // Uses the same annotation test as getClassGenericTypeVariablesClause, so a where clause
        // is only written for a parameter that was declared.
        if(cls.isAnnotationPresent(ConverterGenerics.class))
        {
            // Unbounded parameters, whose only bound is Object, produce no clause. Each bound name
            // is cut to the text after its last dot by getFilenameExtension, so a bound
            // "java.lang.Comparable" prints as "Comparable".
            return Arrays.stream(cls.getTypeParameters())
                /*
                    генерик должен быть не только с границей,
                    но и с границей, не совпадающей с Object
                */
                    .filter(t -> t.getBounds().length > 0)
                    .filter(t -> t.getBounds().length != 1 || !t.getBounds()[0].getTypeName().equals(Object.class.getName()))
                    .map(t -> String.format("        where %s : %s%n", t.getName(),Arrays.stream(t.getBounds())
                            .map(b -> StringUtils.getFilenameExtension(b.getTypeName()))
                            .collect(Collectors.joining(", "))))
                    .collect(Collectors.joining());
        }
        else
        {
            return "";
        }
    }

    /**
     * Записываем все поля класса в формате C#, в соответствии с конфигурацией.
     */
    protected void writeSharpFields()
    {
        // Fields are written in persistedFields order. writeSharpProperties walks the same list,
        // so fields and properties appear in matching order.
        for(Field field : persistedFields)
        {
            // This check and the lowercase check below sit outside the try. They throw out of the
            // whole pass instead of being recorded per field.
            if (getTypeConverter().getReservedWords().contains(field.getName())) {
                throw RestoException.format("Field name cannot be reserved word: %s", field);
            }
            if (!Character.isLowerCase(field.getName().charAt(0))) {
                throw RestoException.format("Field name must start with lowercase letter: %s", field);
            }
            // This only logs; it changes nothing in the output.
            if (ReflectionUtil.isCollection(field.getType()) && !ClassMetaData.isNotNull(field)) {
                LOG.info.format("Collection: %s", field);
            }

            try
            {
                // Server-side-only fields get no backing field at all.
                if(ConverterHelper.isServerSideOnly( field )) {
                    continue;
                }

                // получаем строчку с типом поля
                Pair<Boolean, String> pair = CSharpTypeConverter.convertFieldTypeToCSharp(field);
                // The first element flags a field whose type is a type variable; it drives the
                // ForceTypeAttributeInXml attribute below.
                boolean isTypeVariable = pair.getFirstStrict();
                String typeStr = pair.getSecondStrict();
                // A read-only collection gets a new-instance initializer here, the readonly
                // modifier, and no setter in writeSharpProperties.
                boolean isReadOnlyCollection = ConverterHelper.isReadonlyCollection(field);

                // пишем инициализацию. получаем само значение
                //строчка инициализации по умолчанию
                StringBuilder initializer = new StringBuilder();
                //флаг отвечает, есть ли вообще значение по умолчанию
                boolean hasDefaultValue = true;

                // Only the first match applies, in priority order DefaultString, DefaultNumber,
                // DefaultBool, then read-only collection.
                if(field.isAnnotationPresent(DefaultString.class))
                {
                    // Goes through convertValue, so the text is escaped and quoted: a default of
                    // abc becomes ` = "abc"`.
                    initializer.append(" = ").append(convertValue(String.class, field.getAnnotation(DefaultString.class).value()));
                }
                else if(field.isAnnotationPresent(DefaultNumber.class))
                {
                    // The annotation value is appended as-is, so 5 becomes " = 5".
                    initializer.append(" = ").append(field.getAnnotation(DefaultNumber.class).value());
                }
                else if(field.isAnnotationPresent(DefaultBool.class))
                {
                    initializer.append(" = ").append(field.getAnnotation(DefaultBool.class).value());
                }
                else if(isReadOnlyCollection)
                {
                    // The initializer instantiates the implementation type chosen by
                    // getCollectionImplType. Its type arguments are kept according to the
                    // declaring class's ConverterGenerics annotation.
                    String implTypeStr = CSharpTypeConverter.convertToCSharp(ReflectionUtil.getCollectionImplType(field.getGenericType()),
                            field.getDeclaringClass().isAnnotationPresent(ConverterGenerics.class)).getSecondStrict();
                    initializer.append(" = new ").append(implTypeStr).append("()");
                }
                else
                {
                    // Remains false unless a not-null String or Number field gets an implicit
                    // default further down.
                    hasDefaultValue = false;
                }

                //TODO: Обработка дефолтных значений для полей типа enum?

                // пишем javadoc для поля из аннотации, если таковой есть.
                generateFieldJavadoc(field);

                //Если deprecated, то пометим соответствующим аттрибутом и комментарием, чтобы нигде не юзали эти поля
                if(field.isAnnotationPresent(Deprecated.class))
                {
                    // Attributes always come out in this order: javadoc, Obsolete,
                    // ForceTypeAttributeInXml, NotNull/NotNullField, HasDefaultValue, then the
                    // field line.
                    writeObsoleteAttribute();
                }

                //Если у нас generic поле - навесим аттрибут,
                // чтобы сериализовалась корректно с корректным фактическим типом
                if (isTypeVariable)
                {
                    pw.printf("        [ForceTypeAttributeInXml]");
                    pw.println();
                }

                if (ClassMetaData.isNotNull(field))
                {
                    if (field.isAnnotationPresent(DefaultNull.class))
                    {
                        // The throw is caught at the bottom of the loop and recorded. Lines
                        // already printed for this field, such as the javadoc, stay in the output.
                        throw RestoException.format("Annotations NotNull and DefaultNull cannot be used for the same field: %s", field);
                    }
                    if (! hasDefaultValue)
                    {
                        // добавляем дефолт на строки и числа, чтобы разменять нулы
                        if(field.getType() == String.class)
                        {
                            // A not-null String without an explicit default starts as an empty
                            // string, and a boxed Number subtype starts as 0. Primitive fields
                            // fail the isAssignableFrom test and get nothing.
                            initializer.append(" = \"\"");
                            hasDefaultValue = true;
                        }
                        else if (Number.class.isAssignableFrom(field.getType()))
                        {
                            initializer.append(" = 0");
                            hasDefaultValue = true;
                        }
                    }

                    // The NotNull markers are skipped for forced-nullable types, simple enums and
                    // types whose C# name is in the converter's value-type set. This is the same
                    // exclusion that isNotNull uses in writeSharpProperties.
                    if(!CSharpTypeConverter.isForcedNullableType(field.getType()) &&
                            !ConverterHelper.isSimpleEnum(field.getType()) &&
                            !getTypeConverter().getValueTypes().contains(typeStr))
                    {
                        pw.printf("        [NotNull, NotNullField]");
                        pw.println();
                    }
                }
                // Printed whenever any initializer was produced, whether explicit or implicit.
                if(hasDefaultValue) {
                  pw.printf("        [HasDefaultValue]");
                  pw.println();
                }
                //пишем само поле
                String readOnly = cls.isEnum() || isReadOnlyCollection ? " readonly" : "";
                // The readonly modifier goes on enum fields and read-only collections. This
                // matches the condition under which writeSharpProperties withholds the setter.
                pw.printf("        %s%s %s %s%s;", CSharpAccessModifier.Mod.PRIVATE,
                        readOnly,
                        typeStr,
                        field.getName(), initializer);
                pw.println();
            }
            catch (Exception e)
            {
                // Any exception from converting this field is recorded, and the loop moves on to
                // the next field.
                appendFieldError(field, e);
            }
        }
    }

    /**
     * Переводим значение поля в грамотное изображение для c#
     * @param genericType тип значения.
     * @param value само значение.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    protected static String convertValue(@NotNull Type genericType, @Nullable  Object value)
    {
        // The branches are tested in order, and null fails every instanceof test, so it reaches
        // the null branch. Strings are escaped with Escape.js and wrapped in quotes.
        if (value instanceof String)
        {
            return "\"" + Escape.js((String) value) + "\"";
        }
        else if (value instanceof Number || value instanceof Boolean)
        {
            return value.toString(); // Numbers are fine as is.
        }
        else if (value instanceof Enum)
        {
            // Gives "CSharpType.CONSTANT", using the constant's toString, which is its name unless
            // overridden. The type's own annotations are passed, and generics are not kept.
            return String.format("%s.%s", CSharpTypeConverter.convertToCSharp(value.getClass(), value.getClass().getAnnotations(), false).getSecondStrict(), value);
        }
        else if(value instanceof Guid)
        {
            // Embeds the Guid's string form in a runtime Guid.Parse call.
            return String.format("Guid.Parse(\"%s\")", value);
        }
        else if (value instanceof Class<?>)
        {
            Class<?> type = (Class<?>) value;
            //Гоним без таннотации общности, мы передаем конкретное значение, а не описываем тип поля
            return String.format("typeof(%s)", CSharpTypeConverter.convertToCSharp(type, type.getAnnotations(),false).getSecondStrict());
        }
        else if (value == null)
        {
            // Yields "null" whatever genericType is.
            return "null";
        }
        else
        {
            // Any other value is serialized to XML against its raw type and embedded as an escaped
            // string literal, so the C# side rebuilds it at runtime. genericType is used only in
            // this branch.
            String xml = XMLConverter.INSTANCE.getXml( GenericType.of(genericType).getRawType(), value );
            return String.format("Serializer.Deserialize<%s>(\"%s\", false)",
                    CSharpTypeConverter.convertToCSharp(genericType, false).getSecondStrict(), Escape.js(xml));
        }
    }

    /**
     * Пишем саму декларацию полей данного класса.
     * В соответствии с конфигурацией
     */
    protected void writeSharpProperties()
    {
        // Makes one property per persisted field. The backing field named here is the one
        // writeSharpFields declared under the Java field name.
        for(Field field : persistedFields)
        {
            try
            {
                // C# forbids a member named like its enclosing type. Such a field is recorded as
                // an error and gets no property.
                String csName = CSharpTypeConverter.convertToSharpMethodOrPropertyName(field.getName());
                if(csName.equals(cls.getSimpleName()))
                {
                    Throwable exception = RestoException.format("Member names cannot be the same as their enclosing type: %s", field);
                    appendFieldError(field, exception);
                    continue;
                }

                ConverterProperties converterProperties = field.getAnnotation(ConverterProperties.class);

                boolean createSetter = true;
                boolean createGetter = true;
                // Without the annotation both accessors are generated. With the annotation, if
                // both accessor flags are false, no property is written even when createField is
                // true, because writeSharpProperty returns early.
                if (converterProperties != null)
                {
                    createSetter = converterProperties.createSetter();
                    createGetter = converterProperties.createGetter();

                    // не будет генерить GET и SET свойства вообще
                    if(!converterProperties.createField() && !createGetter && !createSetter)
                        continue;
                }

                // A forced-nullable field gets a "?" appended, so "int" becomes "int?". The
                // value-type checks below test the raw name without it.
                boolean forcedNullable = CSharpTypeConverter.isForcedNullable(field.getAnnotations(), field.getType());
                String rawCsType = CSharpTypeConverter.convertToCSharp(field.getGenericType(), cls.isAnnotationPresent(ConverterGenerics.class)).getSecondStrict();

                // Uses the same condition that made the backing field readonly, so no setter is
                // generated for a readonly field.
                boolean isReadOnly  = cls.isEnum() || ConverterHelper.isReadonlyCollection(field);
                boolean canHaveSetter = !isReadOnly && createSetter;
                boolean isDeprecated = field.isAnnotationPresent(Deprecated.class);
                // isNotNull and isNullable use the same exclusions. When both are true,
                // writeSharpProperty prints only NotNull.
                boolean isNotNull  =  ClassMetaData.isNotNull(field) &&
                        !CSharpTypeConverter.isForcedNullableType(field.getType()) &&
                        !ConverterHelper.isSimpleEnum(field.getType()) &&
                        !getTypeConverter().getValueTypes().contains(rawCsType);
                boolean isNullable  =  ClassMetaData.isNullable(field) &&
                        !CSharpTypeConverter.isForcedNullableType(field.getType()) &&
                        !ConverterHelper.isSimpleEnum(field.getType()) &&
                        !getTypeConverter().getValueTypes().contains(rawCsType);

                String csType = forcedNullable ? String.format("%s?", rawCsType) : rawCsType;
                writeSharpProperty(csType, field.getName(), csName, createGetter, canHaveSetter, isNotNull, isNullable, isDeprecated);
            }
            catch (Exception e)
            {
                appendFieldError(field, e);
            }
        }
    }

    private void writeSharpProperty(@NotNull String typeName,
                                    @NotNull String fieldName,
                                    @NotNull String propName,
                                    boolean haveGetter,
                                    boolean haveSetter,
                                    boolean notNullField,
                                    boolean nullableField,
                                    boolean isDeprecated)
    {
        // With no accessor requested, nothing at all is printed for the field, not even the
        // Obsolete attribute.
        if(!haveGetter && !haveSetter)
            return;

        //Если deprecated, то пометим соответствующим аттрибутом и комментарием, чтобы нигде не юзали эти поля или методы
        if( isDeprecated ) {
            writeObsoleteAttribute();
        }

        if (notNullField) {
            pw.printf("        [NotNull]");
            pw.println();
        } else if (nullableField) {
            pw.printf("        [CanBeNull]");
            pw.println();
        }
        pw.printf("        %s %s %s", CSharpAccessModifier.Mod.PUBLIC, typeName, propName);
        pw.println();
        pw.println("        {");
        if(haveGetter)
        {
            // The getter returns the backing field directly.
            pw.printf("            get { return %s; }", fieldName);
            pw.println();
        }
        if(haveSetter) {
            // A NotNull setter rejects null at runtime with ArgumentNullException before
            // assigning.
            if (notNullField) {
                pw.println("            set");
                pw.println("            {");
                pw.println("                  if(value == null) throw new ArgumentNullException(nameof(value), \"Unable to assign null to property marked as NotNull\");");
                // A backing field named "value" would be hidden by the setter's implicit
                // parameter, so it is written as "this.value = value;".
                pw.printf("                  %s = value;", ("value".equals(fieldName)) ? "this." + fieldName : fieldName);
                pw.println();
                pw.println("            }");
            }
            else {
                pw.printf("            set { %s = value; }",
                                ("value".equals(fieldName)) ? "this." + fieldName : fieldName);
                pw.println();
            }
        }
        // The closing brace is followed by a blank line to separate consecutive properties.
        pw.println("        }");
        pw.println();
    }

    private void writeObsoleteAttribute()
    {
        // Shared by both the field and property passes, so every deprecated member carries the
        // same message.
        pw.printf("        [Obsolete(\"Deprecated in Java code\")]");
        pw.println();
    }

    private void appendFieldError(@NotNull Field field,
                                  @NotNull Throwable e)
    {
        // The message names the field through its toString; the cause is passed along to
        // errorsHolder.
        errorsHolder.appendError("Cannot convert type for field " + field, e);
    }
}
