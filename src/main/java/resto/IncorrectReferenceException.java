/*
 * An entity refers to entities that are not stored (missing references), or a reference itself is
 * wrong: a null id, or another entity stored under the referenced id. The missing entities can be
 * asked for from the server the data came from.
 */
package resto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.intellij.lang.annotations.PrintFormat;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IncorrectReferenceException extends RestoException {
    private static final String MISSING_FORMAT = "Entities refer to %d entities that are not saved: %s";

    @NotNull
    private final List<MissingReference> missingReferences;

    public IncorrectReferenceException(@NotNull Collection<MissingReference> missingReferences) {
        super(Err.class, null, null, null, MISSING_FORMAT, MISSING_FORMAT, missingReferences.size(), missingReferences);
        this.missingReferences = Collections.unmodifiableList(new ArrayList<>(missingReferences));
    }

    private IncorrectReferenceException(@NotNull String formatString, @Nullable Object... args) {
        super(Err.class, null, null, null, formatString, formatString, args);
        this.missingReferences = Collections.emptyList();
    }

    /**
     * For a reference to an entity without an id.
     */
    @NotNull
    public static Builder newNullId() {
        return new Builder();
    }

    /**
     * For a reference to an entity other than the one stored under its id.
     */
    @NotNull
    public static Builder newSameId() {
        return new Builder();
    }

    @NotNull
    public List<MissingReference> getMissingReferences() {
        return missingReferences;
    }

    /**
     * The missing entities, each once.
     */
    @NotNull
    public Collection<CachedEntityInfo> getMissingEntities() {
        return missingReferences.stream()
                .map(MissingReference::getReferenced)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public static class Builder {
        private Builder() {
        }

        @NotNull
        public IncorrectReferenceException format(@NonNls @NotNull @PrintFormat String formatString, @Nullable Object... args) {
            return new IncorrectReferenceException(formatString, args);
        }
    }
}
