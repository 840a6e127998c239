/*
 * Emits a C# class that imitates a Java enum. The class is marked DataClass and EnumClass, and
 * each constant becomes a public static readonly instance built by a private constructor that
 * takes the constant name, then the values of persistedFields. The class also gets a Parse switch,
 * a VALUES array, a _Value property, a resource-id field and property for each localizable
 * interface the enum implements, and a ToString override. The constant argument lists and the
 * constructor parameter list both iterate persistedFields, so the two must stay in the same order.
 */
package resto.tool.classconverter.csharp.entities;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizableEnum;
import resto.localization.enums.LocalizableName;
import resto.tool.classconverter.ConverterConfig;
import resto.tool.classconverter.ErrorsHolder;
import resto.tool.classconverter.csharp.CSharpAccessModifier;
import resto.tool.classconverter.csharp.CSharpTypeConverter;

public class CSharpEnumConverter extends CSharpDataClassEnumBaseConverter {

    CSharpEnumConverter(@NotNull final Class<?> cls,
                               @NotNull final ConverterConfig config,
                               @NotNull final PrintWriter pw,
                               @NotNull final ErrorsHolder errorsHolder) {
        super(cls, config, pw, errorsHolder);
    }

    /**
     * Генерирует тело класса.
     */
    @Override
    protected void convertDataClassImpl() throws NoSuchFieldException {
        generateEnumJavadoc();
        pw.printf("    [DataClass(\"%s\")]", cls.getSimpleName());
        pw.println();
        pw.println("    [EnumClass]");
        writeClassDefinition();
        writeEnumConstants();
        writeSharpFields();

        // __value - поле, хранящее строковое представление enum'а.
        pw.println("        " + CSharpAccessModifier.Mod.PRIVATE + " readonly string __value;");

        // _NameResId, _DescriptionResId ...
        for (Map.Entry<Class<? extends LocalizableEnum>, String> localizableEnumClass :
                LocalizationUtil.LOCALIZABLE_ENUM_FIELD_NAMES.entrySet()) {
            // Adds one resource-id field for each LocalizableEnum type in the map that this enum
            // implements; the constructor and the properties loop over the same map with the same
            // test.
            if (localizableEnumClass.getKey().isAssignableFrom(cls)) {
                pw.println("        " + CSharpAccessModifier.Mod.PRIVATE + " readonly string __" +
                        localizableEnumClass.getValue() + "ResId;");
            }
        }

        pw.println();
        writeEnumConstructorAndMethods();
        pw.println();
        writeSharpProperties();

        pw.println("    }");
    }

    /**
     * Each constant is created with its name first and then one converted argument per persisted
     * field, taken from that constant. Any conversion error is wrapped and rethrown, which aborts
     * this class; CSharpEntitiesConverter's loop then records it.
     */
    private void writeEnumConstants() throws NoSuchFieldException {
        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        Enum[] values = (Enum[]) cls.getEnumConstants();

        for (Enum value : values) {
            generateEnumConstantJavadoc(value);
            pw.printf("        %s static readonly %s %s = new %s(",
                    CSharpAccessModifier.Mod.PUBLIC,
                    cls.getSimpleName(),
                    value.name(),
                    cls.getSimpleName());

            pw.printf("\"%s\"", value.name());

            for (Field field : persistedFields) {
                // Needed so that field.get can read non-public fields of the enum constant.
                field.setAccessible(true);
                try {
                    // The comma goes before each value because the name argument always comes
                    // first.
                    pw.print(", ");
                    String fieldValueCode = convertValue(
                            field.getGenericType(), field.get(value));
                    pw.print(fieldValueCode);
                }
                catch (Exception e) {
                    throw RestoException.wrap(e).format("Cannot convert field %s of %s", field, cls);
                }
            }
            pw.println(");");
        }
        pw.println();
    }

    private void writeEnumConstructorAndMethods() {
        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        Enum[] values = (Enum[]) cls.getEnumConstants();

        // The first parameter receives the constant name, which becomes __value; the field
        // parameters keep their Java names so the assignments below can copy them one to one.
        pw.printf("        " + CSharpAccessModifier.Mod.PRIVATE + " %s(string __value", cls.getSimpleName());

        for (Field field : persistedFields) {
            pw.printf(", %s %s", CSharpTypeConverter.convertFieldTypeToCSharp(field).getSecondStrict(), field.getName());
        }

        pw.println(")");
        pw.println("        {");
        pw.println("            this.__value = __value;");

        // инициализация _NameResId, _DescriptionResId ...
        for (Map.Entry<Class<? extends LocalizableEnum>, String> localizableEnumClass :
                LocalizationUtil.LOCALIZABLE_ENUM_FIELD_NAMES.entrySet()) {
            if (localizableEnumClass.getKey().isAssignableFrom(cls)) {
                // Builds the id from the upper-cased class name and map value plus the constant
                // name, e.g. enum Color with value Name gives "COLOR_NAME_" + __value, so RED
                // becomes COLOR_NAME_RED. Locale.ROOT keeps the upper-casing independent of the
                // default locale.
                pw.printf("            this.__%sResId = \"%s_%s_\" + __value;",
                        localizableEnumClass.getValue(),
                        cls.getSimpleName().toUpperCase(Locale.ROOT),
                        localizableEnumClass.getValue().toUpperCase(Locale.ROOT));
                pw.println();
            }
        }
        for (Field field : persistedFields) {
            pw.printf("            this.%s = %s;", field.getName(), field.getName());
            pw.println();
        }
        pw.println("        }");
        pw.println();
        pw.printf("        " + CSharpAccessModifier.Mod.PUBLIC + " static %s Parse(string value)",
                cls.getSimpleName());
        pw.println();
        pw.println("        {");
        pw.println("            switch(value)");
        pw.println("            {");

        // генерация статической функции Parse
        for (Enum value : values) {
            // Matches on the constant name, which is the same string stored in __value, so Parse
            // of an instance's _Value returns that instance; any other string reaches the default
            // branch.
            pw.printf("                case \"%s\": return %s;",
                    value.name(),
                    value.name());
            pw.println();
        }

        pw.println("                default: throw new ArgumentException(\"Undefined enum constant:\" + value);");
        pw.println("            }");
        pw.println("        }");
        // генерация статического свойства VALUES
        pw.println();
        pw.printf("        " + CSharpAccessModifier.Mod.PUBLIC + " static %s[] VALUES", cls.getSimpleName());
        pw.println();
        pw.println("        {");
        pw.println("            get");
        pw.println("            {");
        pw.println("                return new []");
        pw.println("                {");

        // Lists constants in getEnumConstants order with commas only between them. The generated
        // getter builds a new array on every call.
        for (int i = 0; i < values.length; i++) {
            Enum value = values[i];
            if (i > 0) {
                pw.println(", ");
            }
            pw.printf("                    %s", value.name());
        }

        pw.println();
        pw.println("                };");
        pw.println("            }");
        pw.println("        }");
        pw.println();

        pw.println("        " + CSharpAccessModifier.Mod.PUBLIC + " string _Value");
        pw.println("        {");
        pw.println("            get { return __value; }");
        pw.println("        }");

        // _NameResId, _DescriptionResId ...
        for (Map.Entry<Class<? extends LocalizableEnum>, String> localizableEnumClass :
                LocalizationUtil.LOCALIZABLE_ENUM_FIELD_NAMES.entrySet()) {
            if (localizableEnumClass.getKey().isAssignableFrom(cls)) {
                // The property name is this string with its first letter capitalized; only the
                // LocalizableName entry is declared as an override.
                String resIdName = localizableEnumClass.getValue() + "ResId";
                pw.println("");
                pw.println("        " + CSharpAccessModifier.Mod.PUBLIC
                                + (LocalizableName.class.equals(localizableEnumClass.getKey()) ? " override" : "")
                                + " string " + StringUtils.capitalize(resIdName));
                pw.println("        {");
                pw.println("            get { return __" + resIdName + "; }");
                pw.println("        }");
            }
        }

        // Enums that implement LocalizableName get no ToString override; all others return the
        // constant name from ToString.
        if (!LocalizableName.class.isAssignableFrom(cls)) {
            pw.println("");
            pw.println("        " + CSharpAccessModifier.Mod.PUBLIC + " override string ToString()");
            pw.println("        {");
            pw.println("            return this.__value;");
            pw.println("        }");
        }
    }
}
