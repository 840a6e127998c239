/*
 * Makes sure the RestoTemp table, which stores (requestId, valueId) uuid pairs, exists and holds
 * no rows. It empties the table when it exists, or creates it with column types that match the
 * connected database.
 */
package resto.db.upgrade.script.helpers;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;

public class RestoTempHelper {

    public static void ensureRestoTempExistsAndEmpty(@NotNull Connection connection) {
        if (DBUtil.tableExists(connection, "RestoTemp")) {
            // Truncating clears rows left from any earlier use, so callers always start from an
            // empty table.
            new QueryBuilder("TRUNCATE TABLE RestoTemp;").executeUpdate(connection);
        } else {
            // PostgreSQL has a native uuid type. The other branch uses UNIQUEIDENTIFIER and a
            // CLUSTERED key, which is SQL Server syntax. In both cases the composite primary key
            // rejects a repeated (requestId, valueId) pair.
            if (DBUtil.isPostgreSQL(connection)) {
                new QueryBuilder("CREATE TABLE RestoTemp(                  \n" +
                    "    requestId uuid NOT NULL              \n" +
                    "  , valueId   uuid NOT NULL              \n" +
                    "  , PRIMARY KEY (requestId, valueId)     \n" +
                    ");                                       \n").executeUpdate(connection);
            } else {
                new QueryBuilder("CREATE TABLE RestoTemp(                         \n" +
                    "    requestId UNIQUEIDENTIFIER NOT NULL         \n" +
                    "  , valueId   UNIQUEIDENTIFIER NOT NULL         \n" +
                    "  , PRIMARY KEY CLUSTERED (requestId, valueId)  \n" +
                    ");                                              \n").executeUpdate(connection);
            }
        }
    }
}
