/*
 * A table or view as the JDBC metadata reports it, built from the current row of a getTables result:
 * its name, schema and catalog, its columns (read at once) and, with extras, its indexes. Columns
 * and indexes are looked up by name ignoring case.
 */
package resto.db.hibernate.metadata;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * The constructor reads only the current row of the result set it is given, so the caller must
 * position that row. Columns and indexes are then fetched through further metadata calls.
 */
public class RestoTableMetadata {
    @Nullable
    private final String catalog;
    @Nullable
    private final String schema;
    private final String name;
    private final Map<String, RestoColumnMetadata> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, RestoIndexMetadata> indexes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * With extras false the index map stays empty, and getIndexMetadata returns null for every
     * name.
     */
    RestoTableMetadata(ResultSet rs, DatabaseMetaData meta, boolean extras) throws SQLException {
        catalog = rs.getString("TABLE_CAT");
        schema = rs.getString("TABLE_SCHEM");
        name = rs.getString("TABLE_NAME");
        // Columns are read before indexes because each index row is linked to column metadata that
        // is already stored.
        initColumns(meta);
        if (extras) {
            initIndexes(meta);
        }
    }

    private void initColumns(DatabaseMetaData meta) throws SQLException {
        // The table name is passed as a pattern, and "%" matches every column. A null catalog or
        // schema leaves that part out of the JDBC search.
        try (ResultSet rs = meta.getColumns(catalog, schema, name, "%")) {
            while (rs.next()) {
                if (rs.getString("COLUMN_NAME") != null) {
                    RestoColumnMetadata column = new RestoColumnMetadata(rs);
                    // A later column with the same name, in any letter case, replaces the earlier
                    // one.
                    columns.put(column.getName(), column);
                }
            }
        }
    }

    private void initIndexes(DatabaseMetaData meta) throws SQLException {
        // unique=false asks for all indexes, not only unique ones. approximate=true lets the
        // driver return cached values.
        try (ResultSet rs = meta.getIndexInfo(catalog, schema, name, false, true)) {
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                // Statistic rows describe the table rather than an index, and rows without an
                // index name belong to no index.
                if (indexName == null || rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic) {
                    continue;
                }
                // JDBC returns one row per column of an index, ordered by index and then by column
                // position. The first row of an index creates it, and each row adds its column in
                // that order.
                RestoIndexMetadata index = indexes.get(indexName);
                if (index == null) {
                    index = new RestoIndexMetadata(rs);
                    indexes.put(indexName, index);
                }
                index.addColumn(getColumnMetadata(rs.getString("COLUMN_NAME")));
            }
        }
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getSchema() {
        return schema;
    }

    @Nullable
    public String getCatalog() {
        return catalog;
    }

    @Nullable
    public RestoColumnMetadata getColumnMetadata(@Nullable String columnName) {
        return columnName == null ? null : columns.get(columnName);
    }

    @Nullable
    public RestoIndexMetadata getIndexMetadata(@Nullable String indexName) {
        // The lookup ignores letter case through the map's comparator.
        return indexName == null ? null : indexes.get(indexName.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return "TableMetadata(" + name + ')';
    }
}
