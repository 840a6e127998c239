/*
 * Finds the Java source file of a class, for reading its Javadoc.
 */
package resto.tool.classconverter.javasource;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public interface SourceProvider {

    /**
     * @throws resto.RestoException if the source can't be found
     */
    @NotNull
    Path getSource(@NotNull Class<?> cls);
}
