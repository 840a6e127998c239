/*
 * Names the C# access modifiers and gives each one the keyword that toString returns when the
 * generated code is written out.
 */
package resto.tool.classconverter.csharp;

import org.jetbrains.annotations.NotNull;

/**
 * Модификаторы доступа CSharp.
 */
public enum CSharpAccessModifier {

    PUBLIC("public"),
    PROTECTED("protected"),
    PRIVATE("private"),
    INTERNAL("internal"),
    DEFAULT("");

    @NotNull
    private final String value;

    CSharpAccessModifier(@NotNull String value) {

        this.value = value;
    }

    @Override
    public @NotNull String toString() {

        return value;
    }

    /**
     * Сокращения для модификаторов доступа.
     */
    public interface Mod {

        /**
         * Repeats the constants in an interface so code that implements or statically imports it
         * can write the short names.
         */
        CSharpAccessModifier PUBLIC = CSharpAccessModifier.PUBLIC;
        CSharpAccessModifier PROTECTED = CSharpAccessModifier.PROTECTED;
        CSharpAccessModifier PRIVATE = CSharpAccessModifier.PRIVATE;
        CSharpAccessModifier INTERNAL = CSharpAccessModifier.INTERNAL;
        CSharpAccessModifier DEFAULT = CSharpAccessModifier.DEFAULT;
    }
}
