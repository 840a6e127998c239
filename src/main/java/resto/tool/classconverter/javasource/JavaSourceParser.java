/*
 * Finds the Java source declarations that match reflected classes, enums, fields, enum constants
 * and methods, and hands their Javadoc to a JavadocConverter to produce text. Each lookup first
 * gets the class's CompilationUnit through getCompilationUnit, which asks the SourceProvider for
 * the file path, parses it with JavaParser and caches the result per class. Declarations are
 * matched by simple name and, for members, by the simple name of the enclosing type, and exactly
 * one match is required: none or several raise a RestoException. setIndent changes the shared
 * converter and so affects every later conversion.
 */
package resto.tool.classconverter.javasource;

import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.EnumConstantDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.PrimitiveType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.javadoc.Javadoc;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

public class JavaSourceParser {

    @NotNull
    private final Map<Class<?>, CompilationUnit> compilationUnits;

    @NotNull
    private final SourceProvider sourceProvider;

    @NotNull
    private final JavadocConverter javadocConverter;

    public JavaSourceParser(@NotNull final SourceProvider sourceProvider,
                            @NotNull final JavadocConverter javadocConverter) {
        this.compilationUnits = new HashMap<>();

        this.sourceProvider = sourceProvider;
        this.javadocConverter = javadocConverter;
    }

    @NotNull
    public String getClassJavadoc(@NotNull final Class<?> cls) {
        final CompilationUnit   cu          = getCompilationUnit(cls);
        final String            clsName   = cls.getSimpleName();

        // Searches every class or interface declaration in the unit, nested ones included, by
        // simple name only, so two same-named types in one file end in the "more than one" error.
        final List<ClassOrInterfaceDeclaration> declarations = cu.findAll(ClassOrInterfaceDeclaration.class, c -> clsName.equals(c.getNameAsString()));
        if (declarations.isEmpty()) {
            throw RestoException.format("No declaration found for class: %s", cls);
        }
        if (declarations.size() > 1) {
            throw RestoException.format("More than one declaration found for class: %s. Declarations: %s",
                            cls, declarations);
        }

        // A declaration without Javadoc is not an error here; null is handed on to the converter.
        final Javadoc           javaodc     = declarations.get(0).getJavadoc().orElse(null);

        // No code prefix and no member, only the class as context.
        return javadocConverter.convertJavadoc(javaodc, null, cls, null);
    }

    @NotNull
    public String getEnumJavadoc(@NotNull final Class<?> cls) {
        final CompilationUnit   cu          = getCompilationUnit(cls);
        final String            clsName   = cls.getSimpleName();

        // Only enum declarations are considered, so a class of the same simple name in the file
        // does not count.
        final List<EnumDeclaration>     declarations    = cu.findAll(EnumDeclaration.class, c -> clsName.equals(c.getNameAsString()));
        if (declarations.isEmpty()) {
            throw RestoException.format("No declaration found for enum: %s", cls);
        }
        if (declarations.size() > 1) {
            throw RestoException.format("More than one declaration found for enum: %s. Declarations: %s",
                    cls, declarations);
        }

        final Javadoc           javadoc     = declarations.get(0).getJavadoc().orElse(null);

        return javadocConverter.convertJavadoc(javadoc, null, cls, null);
    }

    @NotNull
    public String getFieldJavadoc(@NotNull final Field field) {
        final Class<?>        cls       = field.getDeclaringClass();
        final CompilationUnit cu        = getCompilationUnit(cls);
        final String          clsName   = cls.getSimpleName();

        final List<FieldDeclaration> declarations = cu.findAll(FieldDeclaration.class, c -> {
                                               // Every field found inside a parsed unit sits in a
                                               // type body, so the parent is present here.
                                               final Node parent = c.getParentNode().get();

                                               // Only the first variable of a declaration is
                                               // compared, so for int a, b; only field a is matched
                                               // by this search.
                                               return parent instanceof NodeWithSimpleName
                                                       && clsName.equals(((NodeWithSimpleName) parent).getNameAsString())
                                                       && field.getName().equals(c.getVariable(0).getNameAsString());
                                           });

        if (declarations.isEmpty()) {
            throw RestoException.format("No declaration found for field: %s#%s", cls, field.getName());
        }
        if (declarations.size() > 1) {
            throw RestoException.format("More than one declaration found for field: %s#%s. Declarations: %s",
                        cls, field.getName(), declarations);
        }

        final Javadoc javaodc = declarations.get(0).getJavadoc().orElse(null);

        return javadocConverter.convertJavadoc(javaodc, null, cls, field);
    }

    @NotNull
    public String getEnumConstantJavadoc(@NotNull final Field field) {
        // Same lookup with a null code prefix.
        return getEnumConstantJavadoc(field, null);
    }

    @NotNull
    public String getEnumConstantJavadoc(@NotNull final Field field,
                                         @Nullable final String codePrefix) {
        final Class<?>        cls       = field.getDeclaringClass();
        final CompilationUnit cu        = getCompilationUnit(cls);
        final String          clsName   = cls.getSimpleName();

        final List<EnumConstantDeclaration> declarations = cu.findAll(EnumConstantDeclaration.class, c -> {
                                               final Node parent = c.getParentNode().get();

                                               // The parent must be the enum declaration itself
                                               // with the declaring class's simple name.
                                               return parent instanceof EnumDeclaration
                                                       && clsName.equals(((EnumDeclaration) parent).getNameAsString())
                                                       && field.getName().equals(c.getName().asString());
                                           });

        if (declarations.isEmpty()) {
            throw RestoException.format("No declaration found for enum constant: %s#%s", cls, field.getName());
        }
        if (declarations.size() > 1) {
            throw RestoException.format("More than one declaration found for enum constant: %s#%s. Declarations: %s",
                                cls, field.getName(), declarations);
        }

        final Javadoc javadoc = declarations.get(0).getJavadoc().orElse(null);

        // codePrefix is passed through unchanged; what it does is up to the converter.
        return javadocConverter.convertJavadoc(javadoc, codePrefix,  cls, field);
    }

    @NotNull
    public NodeList<Parameter> getMethodParameters(@NotNull final Method method) {
        // Source-level parameters give the declared names and types, which reflection does not
        // always keep.
        final MethodDeclaration methodDeclaration = getMethodDeclaration(method);
        return methodDeclaration.getParameters();
    }

    @NotNull
    public String getMethodJavadoc(@NotNull final Method method) {
        final Class<?> cls = method.getDeclaringClass();

        final MethodDeclaration methodDeclaration = getMethodDeclaration(method);
        final Javadoc           javadoc    = methodDeclaration.getJavadoc().orElse(null);

        // The Method itself is passed as the member context.
        return javadocConverter.convertJavadoc(javadoc, null, cls, method);
    }

    /**
     * Matches enclosing type simple name, then method name, parameter count and finally each
     * parameter's type by position.
     */
    private MethodDeclaration getMethodDeclaration(@NotNull final Method method) {
        final Class<?>        cls     = method.getDeclaringClass();
        final String          clsName = cls.getSimpleName();

        final CompilationUnit cu = getCompilationUnit(cls);

        final List<MethodDeclaration> declarations = cu.findAll(MethodDeclaration.class, c -> {
            final Node parent = c.getParentNode().get();
            if (parent instanceof NodeWithSimpleName && clsName.equals(((NodeWithSimpleName) parent).getNameAsString())) {
                if (method.getName().equals(c.getNameAsString())) {
                    final NodeList<Parameter> parameters = c.getParameters();
                    final Class<?>[] paramTypes = method.getParameterTypes();
                    if (parameters.size() != paramTypes.length) {
                        return false;
                    }

                    // Types compare by simple name only: java.util.List<String> in source gives
                    // List, which equals List.class.getSimpleName(), and a primitive int gives
                    // int, which equals int.class.getSimpleName(). Types that are neither, such as
                    // arrays, pass both checks for any reflected type.
                    for(int i = 0; i < paramTypes.length; ++i) {
                        final Type type = parameters.get(i).getType();
                        if (type instanceof ClassOrInterfaceType
                                && !type.asClassOrInterfaceType().getNameAsString().equals(paramTypes[i].getSimpleName())) {
                            return false;
                        }

                        if (type instanceof PrimitiveType
                                && !type.asPrimitiveType().asString().equals(paramTypes[i].getSimpleName())) {
                            return false;
                        }
                    }

                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        });

        if (declarations.isEmpty()) {
            throw RestoException.format("No declaration found for method: %s#%s", cls, method.getName());
        }
        if (declarations.size() > 1) {
            throw RestoException.format("More than one declaration found for method: %s#%s. Declarations: %s",
                        cls, method.getName(), declarations);
        }

        return declarations.get(0);
    }

    @NotNull
    private CompilationUnit getCompilationUnit(@NotNull final Class<?> cls) {
        // On a miss the file is parsed and cached; an IOException leaves nothing cached, so a
        // later call parses again.
        CompilationUnit cu = compilationUnits.get(cls);
        if (cu == null) {
            final Path source = sourceProvider.getSource(cls);

            try {
                // Only IOException is wrapped below; JavaParser's unchecked parse errors pass
                // through as they are. The sources are read at the build's Java level (switch
                // expressions, instanceof patterns).
                StaticJavaParser.getParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17);
                cu = StaticJavaParser.parse(source);
                compilationUnits.put(cls, cu);
            } catch(final IOException e) {
                throw RestoException.wrap(e).format("Cannot parse source file: %s", source);
            }
        }

        return cu;
    }

    public void setIndent(@NotNull final String indent) {
        // The indent lives in the shared converter, so it applies to every later Javadoc
        // conversion from this parser.
        javadocConverter.setIndent(indent);
    }
}
