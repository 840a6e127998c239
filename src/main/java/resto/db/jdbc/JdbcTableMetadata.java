/*
 * One row of DatabaseMetaData.getTables: catalog, schema, name and type of a table-like object.
 */
package resto.db.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

public class JdbcTableMetadata {

    @Nullable
    private final String catalog;
    @Nullable
    private final String schema;
    private final String name;
    @Nullable
    private final String type;

    /**
     * Reads the current row by the column labels DatabaseMetaData.getTables defines, so the cursor
     * must already be on a row; it does not move the cursor.
     */
    public JdbcTableMetadata(ResultSet rs) throws SQLException {
        catalog = rs.getString("TABLE_CAT");
        schema = rs.getString("TABLE_SCHEM");
        name = rs.getString("TABLE_NAME");
        type = rs.getString("TABLE_TYPE");
    }

    @Nullable
    public String getCatalog() {
        return catalog;
    }

    @Nullable
    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // Leaves out the schema and its dot when the schema is null, while a null type prints as
        // null: table Orders in schema dbo of type TABLE gives dbo.Orders (TABLE).
        return (schema != null ? schema + "." : "") + name + " (" + type + ")";
    }
}
