/*
 * Writes a Java enum as a C# enum declaration tagged with a DataClass attribute that carries the
 * Java simple name. Each constant is written under its Java name, in declaration order, after its
 * own Javadoc.
 */
package resto.tool.classconverter.csharp.entities;

import java.io.PrintWriter;

import org.jetbrains.annotations.NotNull;

import resto.tool.classconverter.ConverterConfig;
import resto.tool.classconverter.ErrorsHolder;
import resto.tool.classconverter.csharp.CSharpAccessModifier;

public class CSharpSimpleEnumConverter extends CSharpEntityConverterFactory {

    CSharpSimpleEnumConverter(@NotNull Class<?> cls, @NotNull ConverterConfig config, @NotNull PrintWriter pw, @NotNull ErrorsHolder errorsHolder) {
        super(cls, config, pw, errorsHolder);
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected void convertDataClassImpl() throws NoSuchFieldException {
        generateEnumJavadoc();

        pw.printf("    [DataClass(\"%s\")]", cls.getSimpleName());
        pw.println();

        final Enum[] values = (Enum[]) cls.getEnumConstants();
        pw.printf("    " + CSharpAccessModifier.Mod.PUBLIC + " enum %s", cls.getSimpleName());
        pw.println();
        pw.println("    {");
        for (int i = 0; i < values.length; i++) {
            final Enum value = values[i];
            // A comma is written before every constant except the first, so the last constant has
            // no trailing comma; the println after the loop ends its line.
            if (i > 0) {
                pw.println(",");
            }
            generateEnumConstantJavadoc(value);
            pw.printf("        %s", value.name());
        }
        pw.println();
        pw.println("    }");
    }
}
