/*
 * One @AttributeOverride of an embedded field: the overridden attribute and its column. Compared
 * by value.
 */
package resto.model;

import java.util.Objects;

import javax.persistence.AttributeOverride;

import org.jetbrains.annotations.NotNull;

/**
 * Records one override as the overridden attribute's name and a ColumnInfo copied from the
 * annotation's column, so that two models can be compared value by value.
 */
public class AttributeOverrideInfo {

    private String name;
    private ColumnInfo column;

    /**
     * Leaves name and column null; equals and hashCode still work on such an instance because they
     * go through Objects.
     */
    protected AttributeOverrideInfo() {
    }

    public AttributeOverrideInfo(@NotNull AttributeOverride attributeOverride) {
        this.name = attributeOverride.name();
        this.column = new ColumnInfo(attributeOverride.column());
    }

    public String getName() {
        return name;
    }

    public ColumnInfo getColumn() {
        return column;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so an instance of a subclass never equals an instance
        // of this class.
        if (o == null || getClass() != o.getClass()) return false;
        final AttributeOverrideInfo that = (AttributeOverrideInfo) o;
        return Objects.equals(name, that.name) && Objects.equals(column, that.column);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, column);
    }

    @Override
    public String toString() {
        return name + " -> " + column;
    }
}
