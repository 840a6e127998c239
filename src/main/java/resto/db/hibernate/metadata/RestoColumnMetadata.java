/*
 * One column of a table as the JDBC metadata reports it (a row of DatabaseMetaData.getColumns): name,
 * type name and code, size, decimal digits and nullability ("YES"/"NO").
 */
package resto.db.hibernate.metadata;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RestoColumnMetadata {
    private final String name;
    private final String typeName;
    private final int columnSize;
    private final int decimalDigits;
    private final String nullable;
    private final int typeCode;

    RestoColumnMetadata(ResultSet rs) throws SQLException {
        name = rs.getString("COLUMN_NAME");
        columnSize = rs.getInt("COLUMN_SIZE");
        decimalDigits = rs.getInt("DECIMAL_DIGITS");
        nullable = rs.getString("IS_NULLABLE");
        typeCode = rs.getInt("DATA_TYPE");
        typeName = new java.util.StringTokenizer(rs.getString("TYPE_NAME"), "() ").nextToken();
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getColumnSize() {
        return columnSize;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public String getNullable() {
        return nullable;
    }

    public int getTypeCode() {
        return typeCode;
    }

    @Override
    public String toString() {
        return "ColumnMetadata(" + name + ')';
    }
}
