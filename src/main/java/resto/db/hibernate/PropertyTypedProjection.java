/*
 * Base of the typed projections that properties create: one column made by createProjection, whose
 * value is the result as it is. Two such projections are equal when they are of the same class and
 * stand for the same property path, so a projection built again for a property finds the value stored
 * under the first one in a CriteriaResult. Function properties have no path (their names are empty), so
 * their projections are equal only for the same property.
 */
package resto.db.hibernate;

import java.util.List;
import java.util.Objects;

import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;
import org.jetbrains.annotations.NotNull;

public abstract class PropertyTypedProjection<P, T> implements TypedProjection<T> {

    @NotNull
    private final Property<P> property;

    protected PropertyTypedProjection(@NotNull Property<P> property) {
        this.property = property;
    }

    public abstract Projection createProjection();

    @NotNull
    public Property<P> getProperty() {
        return property;
    }

    @Override
    public void appendTo(ProjectionList projectionList) {
        projectionList.add(createProjection());
    }

    @SuppressWarnings("unchecked")
    @Override
    public T transformResult(List<Object> resultColumns) {
        return (T) resultColumns.get(0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PropertyTypedProjection<?, ?> that = (PropertyTypedProjection<?, ?>) o;
        return property == that.property
                || property.getClass() == that.property.getClass() && !(property instanceof FunctionProperty)
                && Objects.equals(property.getName(), that.property.getName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), property.toString());
    }

    @Override
    public String toString() {
        return property.toString();
    }
}
