/*
 * Finds the single .java file for a class by looking in the src directory two levels above each
 * configured classes directory, and in its main/java directory (a Maven build's target/classes).
 * The class is first reduced to its top-level class, whose dotted name becomes a relative path.
 * Zero matches or more than one both throw.
 */
package resto.tool.classconverter.javasource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

public class StandardSourceProvider implements SourceProvider {
    private static final List<String> SOURCES_DIRS_RELATIVE_TO_CLASSES_DIR = List.of("../../src", "../../src/main/java");
    private static final Pattern PACKAGES_SEPARATOR_PATTERN = Pattern.compile("\\.");

    @NotNull private final List<Path> classesDirs;

    public StandardSourceProvider(@NotNull List<Path> classesDirs) {
        this.classesDirs = classesDirs;
    }

    @NotNull
    @Override
    public Path getSource(@NotNull Class<?> cls) {
        Class<?> topLevelClass = getTopLevelClass(cls);
        // For a nested class a.b.C$D the top-level class a.b.C gives the relative path a/b/C.java.
        String relativeSourcePath = PACKAGES_SEPARATOR_PATTERN
                .matcher(topLevelClass.getName()).replaceAll("/") + ".java";
        // For example a classes directory /p/build/classes resolves and normalizes to /p/src and
        // /p/src/main/java, and /p/target/classes to /p/src/main/java.
        List<Path> sourcePaths = classesDirs.stream()
                .flatMap((Path classesDir) -> SOURCES_DIRS_RELATIVE_TO_CLASSES_DIR.stream().map(classesDir::resolve))
                .map(Path::normalize)
                .map((Path sourcesDir) -> sourcesDir.resolve(relativeSourcePath))
                .filter(Files::exists)
                .collect(Collectors.toList());
        if (sourcePaths.isEmpty()) {
            throw RestoException.format("No source files found for class: %s", cls.getName());
        } else if (sourcePaths.size() > 1) {
            throw RestoException.format("More than one source files found for class: %s. Sources: %s",
                    cls.getName(), sourcePaths);
        }
        return sourcePaths.get(0);
    }

    @NotNull
    private static Class<?> getTopLevelClass(@NotNull Class<?> cls) {
        Class<?> topClass = cls;
        // Nested and inner classes live in their outermost class's file, so the enclosing chain is
        // followed to its end.
        while (topClass.getEnclosingClass() != null) {
            topClass = topClass.getEnclosingClass();
        }
        return topClass;
    }
}
