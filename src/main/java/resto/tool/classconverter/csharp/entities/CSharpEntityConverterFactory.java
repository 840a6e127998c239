/*
 * Base class for the per-class C# converters, with a static factory that picks the subclass. Enums
 * go to the simple or the full enum converter depending on ConverterHelper.isSimpleEnum, and every
 * other class goes to the data class converter. All of them share one CSharpTypeConverter and use
 * 4-space class and 8-space member indentation, the same widths the registry in
 * CSharpEntitiesConverter writes by hand.
 */
package resto.tool.classconverter.csharp.entities;

import java.io.PrintWriter;

import org.jetbrains.annotations.NotNull;

import resto.tool.classconverter.AbstractEntityConverter;
import resto.tool.classconverter.ConverterConfig;
import resto.tool.classconverter.ConverterHelper;
import resto.tool.classconverter.ErrorsHolder;
import resto.tool.classconverter.TypeConverter;
import resto.tool.classconverter.csharp.CSharpTypeConverter;

/**
 * Конвертор {@link Class}'а в классы C#
 */
public abstract class CSharpEntityConverterFactory extends AbstractEntityConverter {
    /**
     * One instance is shared by every converter this factory creates.
     */
    private static final TypeConverter TYPE_CONVERTER = new CSharpTypeConverter();

    protected CSharpEntityConverterFactory(@NotNull final Class<?> cls,
                                           @NotNull final ConverterConfig config,
                                           @NotNull final PrintWriter pw,
                                           @NotNull final ErrorsHolder errorsHolder) {
        super(cls, config, pw, errorsHolder);
    }

    /**
     * The parameter order here (pw, errorsHolder, config) differs from the constructors (config,
     * pw, errorsHolder); callers then run convertDataClass on the returned converter.
     */
    public static CSharpEntityConverterFactory createEntityConverter(@NotNull Class<?> cls,
                                                                     @NotNull final PrintWriter pw,
                                                                     @NotNull final ErrorsHolder errorsHolder,
                                                                     @NotNull final ConverterConfig config) {
        // Enum classes are checked first, so an enum never reaches the data class converter.
        if (cls.isEnum()) {
            return ConverterHelper.isSimpleEnum(cls)
                    ? new CSharpSimpleEnumConverter(cls, config, pw, errorsHolder)
                    : new CSharpEnumConverter(cls, config, pw, errorsHolder);
        } else {
            return new CSharpDataClassConverter(cls, config, pw, errorsHolder);
        }
    }

    @Override
    @NotNull
    protected TypeConverter getTypeConverter() {
        return TYPE_CONVERTER;
    }

    /**
     * Class-level lines are indented one level inside the generated file.
     */
    @NotNull
    @Override
    protected String getClassIndent() {
        return "    ";
    }

    /**
     * Members are indented two levels, one deeper than the class.
     */
    @NotNull
    @Override
    protected String getMemberIndent() {
        return "        ";
    }

}
