/*
 * One row of DatabaseMetaData.getPrimaryKeys: a column of a table's primary key, its position in
 * the key and the key's constraint name.
 */
package resto.db.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;

public class JdbcPkColumnMetaData {

    /** Orders the columns by their position in the key. */
    public static final Comparator<JdbcPkColumnMetaData> COMPARATOR_IDX = Comparator.comparingInt(JdbcPkColumnMetaData::getKeySeq);

    private final String table;
    private final String column;
    private final int keySeq;
    private final String constraintName;

    public JdbcPkColumnMetaData(ResultSet rs) throws SQLException {
        table = rs.getString("TABLE_NAME");
        column = rs.getString("COLUMN_NAME");
        keySeq = rs.getInt("KEY_SEQ");
        constraintName = rs.getString("PK_NAME");
    }

    public String getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }

    public int getKeySeq() {
        return keySeq;
    }

    public String getConstraintName() {
        return constraintName;
    }

    @Override
    public String toString() {
        return table + "." + column + "#" + keySeq + " (" + constraintName + ")";
    }
}
