/*
 * A column of a DataSet: a name and the type of its values. Columns are told apart by identity
 * (each has its own id), so two columns may share a name.
 */
package resto.utils;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Entity;
import resto.db.Guid;

@DataClass
public class DataSetColumn extends Entity {
    @Nullable
    private String name;
    @Nullable
    private ColumnType type;

    protected DataSetColumn() {
        super(Guid.next());
    }

    public DataSetColumn(@Nullable String name, @Nullable ColumnType type) {
        super(Guid.next());
        this.name = name;
        this.type = type;
    }

    @Nullable
    public String getName() {
        return name;
    }

    protected void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public ColumnType getType() {
        return type;
    }

    protected void setType(@Nullable ColumnType type) {
        this.type = type;
    }

    @Override
    protected String toStringOverride() {
        return String.format("%s[%s %s]", getClass().getSimpleName(), name, type);
    }
}
