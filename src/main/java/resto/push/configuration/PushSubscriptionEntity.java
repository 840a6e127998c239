/*
 * An entity class a push subscriber is notified about, by its class name, with the fields it is
 * interested in.
 */
package resto.push.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

/**
 * Equality and the hash use the class name and the field list in its order. Two subscriptions that
 * name the same fields in a different order are therefore not equal.
 */
@DataClassEntityField
public class PushSubscriptionEntity {

    @NotNull
    private String entityClassName;

    @NotNull
    private List<PushSubscriptionField> fields;

    /**
     * Used when the object is created for loading. The empty defaults keep both not-null fields
     * non-null until the stored values are set.
     */
    @ConstructorWithoutArgs
    protected PushSubscriptionEntity() {
        entityClassName = "";
        fields = new ArrayList<>();
    }

    public PushSubscriptionEntity(@NotNull String entityClassName, @NotNull List<PushSubscriptionField> fields) {
        this.entityClassName = entityClassName;
        // Copies the given list, so later changes to the caller's list leave this subscription
        // unchanged. getFields, however, hands out this internal list itself.
        this.fields = new ArrayList<>(fields);
    }

    @NotNull
    public String getEntityClassName() {
        return entityClassName;
    }

    @NotNull
    public List<PushSubscriptionField> getFields() {
        return fields;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PushSubscriptionEntity)) {
            return false;
        }
        PushSubscriptionEntity that = (PushSubscriptionEntity) o;
        // List.equals compares the lists element by element with PushSubscriptionField.equals, so
        // the fields are matched by name only.
        return entityClassName.equals(that.entityClassName) && fields.equals(that.fields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityClassName, fields);
    }
}
