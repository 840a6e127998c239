/*
 * Generates the C# source of a data class from a Java class by reflection, printing each part in a
 * fixed order to the shared PrintWriter inherited from the base converter. The entry method writes
 * the attributes, the class header, then for non-interfaces the fields and constructors, then the
 * properties and the closing brace. Constructor output depends on which constructor fields are
 * required, on the Java no-arg constructor and its ConstructorWithoutArgs annotation, and on the
 * superclass's constructor fields, which are forwarded to a base call.
 */
package resto.tool.classconverter.csharp.entities;

import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.ConstructorWithoutArgs;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.tool.classconverter.ConverterConfig;
import resto.tool.classconverter.ConverterHelper;
import resto.tool.classconverter.ErrorsHolder;
import resto.tool.classconverter.csharp.CSharpAccessModifier;
import resto.tool.classconverter.csharp.CSharpTypeConverter;

public class CSharpDataClassConverter extends CSharpDataClassEnumBaseConverter {
    CSharpDataClassConverter(@NotNull Class<?> cls, @NotNull ConverterConfig config, @NotNull PrintWriter pw, @NotNull ErrorsHolder errorsHolder) {
        super(cls, config, pw, errorsHolder);
    }

    @Override protected void convertDataClassImpl() {
        generateClassJavadoc();

        // Both conditions must hold: the annotation alone, on a class that is not a
        // PersistedEntity, adds no attribute.
        if (cls.isAnnotationPresent(RootCachedEntity.class) && PersistedEntity.class.isAssignableFrom(cls))
            pw.println("    [RootEntity]");

        pw.printf("    [DataClass(\"%s\")]", cls.getSimpleName());
        pw.println();
        writeClassDefinition();
        // Interfaces get only properties, because C# interfaces cannot declare these fields or
        // constructors.
        if (!cls.isInterface()) {
            writeSharpFields();
            pw.println();
            writeSharpConstructors();
        }
        pw.println();
        writeSharpProperties();
        pw.println("    }");
    }

    private void writeSharpConstructors() {
        List<Field> constructorFields = ConverterHelper.getConstructorFields(cls);

        // If there are no fields for the constructor, we should not generate any constructors in C#.
        if (constructorFields.isEmpty())
            return;

        List<Field> requiredConstructorFields = constructorFields.stream().filter(ConverterHelper::isRequiredField).collect(Collectors.toList());

        writeEmptySharpConstructor(requiredConstructorFields);

        // Abstract classes cannot be instantiated directly, so their parameterised constructors
        // are only reachable from subclasses.
        CSharpAccessModifier modifier = Modifier.isAbstract(cls.getModifiers()) ? CSharpAccessModifier.Mod.PROTECTED : CSharpAccessModifier.Mod.PUBLIC;

        // The superclass's constructor fields become the arguments of the generated base call.
        List<Field> superFields = ConverterHelper.getConstructorFields(cls.getSuperclass());

        writeSharpConstructor(modifier, constructorFields, superFields);
        // A second, shorter constructor is written only when the required fields are a proper
        // non-empty subset. With fields a (required) and b (optional), this gives a constructor
        // taking (a, b) and one taking (a); with both required, or none required, only the full
        // one is written.
        if (!requiredConstructorFields.isEmpty() && requiredConstructorFields.size() != constructorFields.size()) {
            List<Field> requiredSuperFields = superFields.stream().filter(ConverterHelper::isRequiredField).collect(Collectors.toList());
            pw.println();
            writeSharpConstructor(modifier, requiredConstructorFields, requiredSuperFields);
            pw.println();
        }
    }

    /**
     * Fails with a wrapped exception when the Java class has no declared no-arg constructor, since
     * every data class is expected to have one.
     */
    private void writeEmptySharpConstructor(@NotNull List<Field> requiredConstructorFields) {
        Constructor<?> emptyConstructor;
        try {
            emptyConstructor = cls.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw RestoException.wrap(e).format("There is no default constructor for class: %s", cls);
        }

        ConstructorWithoutArgs constructorWithoutArgs = emptyConstructor.getAnnotation(ConstructorWithoutArgs.class);
        // The annotation picks public or protected outright; without it the modifier falls through
        // to the rules below.
        CSharpAccessModifier constructorModifierByConstructorWithoutArgs = constructorWithoutArgs == null ? null : constructorWithoutArgs.publicInSharp() ?
                CSharpAccessModifier.Mod.PUBLIC : CSharpAccessModifier.Mod.PROTECTED;
        CSharpAccessModifier constructorModifier;
        if (constructorModifierByConstructorWithoutArgs != null) {
            if (constructorModifierByConstructorWithoutArgs == CSharpAccessModifier.Mod.PUBLIC)
                pw.println("        [ObsoleteAttribute(\"Although this constructor is public, it is advisable not to call it in C# code, because it is intended for RPC purposes only.\")]");
            constructorModifier = constructorModifierByConstructorWithoutArgs;
        } else if (requiredConstructorFields.isEmpty() && cls.getSuperclass().getName().equals(Object.class.getName())) {
            int javaConstructorModifier = emptyConstructor.getModifiers();
            constructorModifier = Modifier.isPublic(javaConstructorModifier) ? CSharpAccessModifier.Mod.PUBLIC : Modifier.isPrivate(javaConstructorModifier) ? CSharpAccessModifier.Mod.PRIVATE : CSharpAccessModifier.Mod.PROTECTED;
        } else {
            // With required fields or a non-Object superclass, the empty constructor stays
            // protected.
            constructorModifier = CSharpAccessModifier.Mod.PROTECTED;
        }
        pw.printf("        %s %s() {}", constructorModifier, cls.getSimpleName());
        pw.println();
    }

    /**
     * Parameter types come from CSharpTypeConverter. The body is closed without a trailing
     * newline, so callers print the line break themselves.
     */
    private void writeSharpConstructor(@NotNull CSharpAccessModifier modifier, @NotNull List<Field> constructorFields, @NotNull List<Field> superConstructorFields) {
        pw.println();
        pw.printf("        %s %s(%s)", modifier, cls.getSimpleName(),
        constructorFields.stream().map(field -> String.format("%s %s", CSharpTypeConverter.convertFieldTypeToCSharp(field).getSecondStrict(), field.getName()))
                .collect(Collectors.joining(", ")));

        // The base call passes the superclass fields by name, so each must also be one of this
        // constructor's parameters.
        if (!superConstructorFields.isEmpty()) {
            pw.println();
            pw.printf("            : base(%s)",
            superConstructorFields.stream().map(Field::getName).collect(Collectors.joining(", ")));
        }
        pw.println();
        // Assignments follow the order of persistedFields, not the parameter order, and cover only
        // fields that are both persisted and parameters.
        pw.printf("        {%n%s%n        }",
        persistedFields.stream().filter(constructorFields::contains).map(f -> String.format("            this.%s = %s;", f.getName(), f.getName())).collect(Collectors.joining(String.format("%n"))));
    }
}
