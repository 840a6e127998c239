/*
 * Resolves the class names written in data (the simple name of a top-level data class, an old name,
 * or a full name) to classes, and classes back to the name to write.
 */
package resto.db.metadata;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ClassResolver {

    /**
     * The class of the name; throws IllegalArgumentException for an unknown name.
     */
    @NotNull
    <T> Class<T> forName(String className);

    @Nullable
    Class<?> forNameNonStrict(String className);

    boolean isKnownClass(String className);

    String getName(Class<?> clazz);
}
