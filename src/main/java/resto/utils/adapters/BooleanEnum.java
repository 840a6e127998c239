/*
 * A yes/no/unset value for annotation elements, which can't be null: NULL means "not set, take
 * the default".
 */
package resto.utils.adapters;

import org.jetbrains.annotations.Nullable;

public enum BooleanEnum {
    TRUE(Boolean.TRUE),
    FALSE(Boolean.FALSE),
    NULL(null);

    @Nullable
    private final Boolean value;

    BooleanEnum(@Nullable Boolean value) {
        this.value = value;
    }

    /**
     * The value, null for NULL.
     */
    @Nullable
    public Boolean getBoolean() {
        return value;
    }
}
