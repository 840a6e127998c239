/*
 * A field of a subscribed entity class whose changes the subscriber wants to hear about.
 */
package resto.push.configuration;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * A field is identified by its name alone: equals and hashCode read only fieldName, so two entries
 * with the same name compare equal.
 */
@DataClassEntityField
public class PushSubscriptionField {

    @NotNull
    private String fieldName;

    /**
     * Used when the object is created for loading. The name stays empty until the stored value is
     * set.
     */
    @ConstructorWithoutArgs
    protected PushSubscriptionField() {
        fieldName = "";
    }

    public PushSubscriptionField(@NotNull String fieldName) {
        this.fieldName = fieldName;
    }

    @NotNull
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public boolean equals(Object o) {
        // && binds tighter than ||, so this means "the same object, or a PushSubscriptionField
        // with an equal name". instanceof is false for null, so equals(null) is false.
        return this == o || o instanceof PushSubscriptionField && fieldName.equals(((PushSubscriptionField) o).fieldName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fieldName);
    }
}
