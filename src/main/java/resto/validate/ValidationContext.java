/*
 * Holds the settings for one validation run: an owner name, a switch for XML character checks, a
 * switch for warnings, and a growing set of warning kinds to suppress. The suppression set is the
 * only mutable state and is returned directly, so callers holding it see later additions. Because
 * equals and hashCode include the set, they change as warnings are added.
 */
package resto.validate;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.utils.collect.CollectionsUtil;

public class ValidationContext {

    public ValidationContext(String ownerName, boolean enableValidationOfXmlCharacters, boolean enableWarnings) {
        this.ownerName = ownerName;
        this.enableValidationOfXmlCharacters = enableValidationOfXmlCharacters;
        this.enableWarnings = enableWarnings;
    }

    private final String ownerName;

    public String getOwnerName() {
        return ownerName;
    }

    private final boolean enableValidationOfXmlCharacters;

    public boolean isEnableValidationOfXmlCharacters() {
        return enableValidationOfXmlCharacters;
    }

    private final boolean enableWarnings;

    public boolean isEnableWarnings() {
        return enableWarnings;
    }

    /**
     * EnumSet keeps entries unique and in enum order, so suppressing the same warning twice leaves
     * one entry.
     */
    private final @NotNull Collection<ValidationWarning> suppressWarnings = EnumSet.noneOf(ValidationWarning.class);

    /**
     * Returns true only if at least one of the given warnings was not already suppressed.
     */
    public boolean addSuppressWarnings(Collection<? extends ValidationWarning> warnings) {
        return suppressWarnings.addAll(warnings);
    }

    public @NotNull Collection<ValidationWarning> getSuppressWarnings() {
        return suppressWarnings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ValidationContext that = (ValidationContext) o;
        return enableValidationOfXmlCharacters == that.enableValidationOfXmlCharacters &&
                enableWarnings == that.enableWarnings &&
                Objects.equals(ownerName, that.ownerName) &&
                suppressWarnings.equals(that.suppressWarnings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ownerName, enableValidationOfXmlCharacters, enableWarnings, suppressWarnings);
    }

    @Override
    public String toString() {
        // Prints only the number of suppressed warnings, not the warnings themselves, and leaves
        // out the XML character flag.
        return String.format("ValidationContext{ownerName=%s, enableWarnings=%s, suppressWarnings=%d}", ownerName, enableWarnings, CollectionsUtil.tryGetSize(suppressWarnings));
    }
}
