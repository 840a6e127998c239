/*
 * The column mapping of a persisted field as its @Column annotation gives it: name, length,
 * precision and scale. Compared by value.
 */
package resto.model;

import java.util.Objects;

import javax.persistence.Column;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ColumnInfo {

    @Nullable
    private String name;
    private int length;
    private int precision;
    private int scale;

    protected ColumnInfo() {
    }

    public ColumnInfo(@NotNull Column column) {
        // An empty name means the default (the field name), kept as null.
        this.name = column.name().isEmpty() ? null : column.name();
        this.length = column.length();
        this.precision = column.precision();
        this.scale = column.scale();
    }

    @Nullable
    public String getName() {
        return name;
    }

    public int getLength() {
        return length;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ColumnInfo that = (ColumnInfo) o;
        return length == that.length && precision == that.precision && scale == that.scale && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, length, precision, scale);
    }

    @Override
    public String toString() {
        return "column(name=" + name + ", length=" + length + ", precision=" + precision + ", scale=" + scale + ")";
    }
}
