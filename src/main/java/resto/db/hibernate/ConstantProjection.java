/*
 * Typed projection that adds no column to the query and gives the same value for every row, so a
 * grouping that is switched off still has a key (for example the end of the whole period).
 */
package resto.db.hibernate;

import java.util.List;
import java.util.Objects;

import org.hibernate.criterion.ProjectionList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConstantProjection<T> implements TypedProjection<T> {

    private static final ConstantProjection<Object> NULL = new ConstantProjection<>(null);

    @Nullable
    private final T value;

    private ConstantProjection(@Nullable T value) {
        this.value = value;
    }

    @NotNull
    public static <T> ConstantProjection<T> getInstance(@Nullable T value) {
        return new ConstantProjection<>(value);
    }

    @NotNull
    public static ConstantProjection<Object> getNull() {
        return NULL;
    }

    @Override
    public void appendTo(ProjectionList projectionList) {
        // the value is not read from the database
    }

    @Override
    public T transformResult(List<Object> resultColumns) {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ConstantProjection && Objects.equals(value, ((ConstantProjection<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "const(" + value + ")";
    }
}
