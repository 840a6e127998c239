/*
 * Ranks field visibility levels from PRIVATE lowest to PUBLIC highest by declaration order.
 */
package resto.back.reports.olap.engine;

import org.jetbrains.annotations.NotNull;

public enum FieldVisibility {
    PRIVATE, DEPRECATED, HIDDEN, PUBLIC;

    /**
     * Compares ordinals, so HIDDEN.isAtLeast(DEPRECATED) is true; reordering constants changes
     * results.
     */
    public boolean isAtLeast(@NotNull FieldVisibility requiredVisibility) {
        return requiredVisibility.ordinal() <= ordinal();
    }

    public boolean isDeprecated() {
        return this == DEPRECATED;
    }
}
