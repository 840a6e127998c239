/*
 * Holds one column's target name, type, nullability, value SQL and bind arguments. It also holds
 * the column's existence and nullability as read from the database before the upgrade, which
 * checkExistenceAndNullability sets.
 */
package resto.db.upgrade.updaters;

import java.sql.Connection;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DBUtil;

/**
 * Information about a column of a table
 */
class ColumnDescription {
    /**
     * Table name
     */
    private final String tableName;
    /**
     * Column name
     */
    private String name;
    /**
     * Column type
     */
    private String type;
    /**
     * Should the column be Nullable or not? null means it won't be changed
     */
    private Boolean nullable;
    /**
     * Value which will be written in the column
     */
    @Language("SQL")
    private String valueClause;
    /**
     * Arguments that will be used for preparing query for the column
     */
    private Object[] args;

    /**
     * Column has existed before table upgrade or not?
     */
    private Boolean existedBefore;

    /**
     * Column was Nullable before table upgrade or not?
     */
    private Boolean wasNullable;

    ColumnDescription(@NotNull final String tableName) {
        this.tableName = tableName;
    }

    @NotNull
    String getName() {
        return name;
    }

    void setName(@NotNull final String name) {
        this.name = name;
    }

    @Nullable
    String getType() {
        return type;
    }

    void setType(@NotNull final String type) {
        this.type = type;
    }

    @Nullable
    Boolean isNullable() {
        return nullable;
    }

    /**
     * Takes a primitive, so once set the value is never null again. Null only means "not set".
     */
    void setNullable(final boolean nullable) {
        this.nullable = nullable;
    }

    @NotNull
    String getValueClause() {
        return valueClause;
    }

    void setValueClause(@Language("SQL") @NotNull String valueClause) {
        this.valueClause = valueClause;
    }

    @NotNull
    Object[] getArgs() {
        return args;
    }

    void setArgs(@NotNull final Object[] args) {
        this.args = args;
    }

    @NotNull
    Boolean wasExistedBefore() {
        return existedBefore;
    }

    @NotNull
    Boolean wasNullable() {
        return wasNullable;
    }

    /**
     * Must run after setName, since both lookups use the name. If the column is missing,
     * existedBefore is false and wasNullable is true, and the short-circuit skips the not-null
     * query.
     */
    void checkExistenceAndNullability(@NotNull final Connection connection) {
        this.existedBefore = DBUtil.columnExists(connection, tableName, name);
        this.wasNullable = !existedBefore || !DBUtil.isColumnNotNull(connection, tableName, name);
    }
}
