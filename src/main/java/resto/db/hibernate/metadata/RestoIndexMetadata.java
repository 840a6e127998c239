/*
 * Holds one index's name, read from the INDEX_NAME column of the current JDBC result row, together
 * with the columns added to it afterward in insertion order.
 */
package resto.db.hibernate.metadata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RestoIndexMetadata {
    private final String name;
    private final List columns = new ArrayList();

    RestoIndexMetadata(ResultSet rs) throws SQLException {
        this.name = rs.getString("INDEX_NAME");
    }

    public String getName() {
        return this.name;
    }

    /**
     * Null columns are ignored and duplicates are kept.
     */
    void addColumn(RestoColumnMetadata column) {
        if (column != null) {
            this.columns.add(column);
        }

    }

    /**
     * Returns a new array on each call, so changing it leaves the stored list untouched.
     */
    public RestoColumnMetadata[] getColumns() {
        return (RestoColumnMetadata[]) this.columns.toArray(new RestoColumnMetadata[0]);
    }

    @Override
    public String toString() {
        return "IndexMatadata(" + this.name + ")";
    }
}
