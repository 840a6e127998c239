/*
 * State and creation date of a database, read from the server catalog when made: sys.databases on
 * MSSQL; on PostgreSQL the state is ONLINE for an existing database and the creation date is the
 * time its PG_VERSION file was written.
 */
package resto.db.upgrade;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.QueryBuilder;

public class DatabaseInfo {

    @NotNull
    private final String name;
    @NotNull
    private final String state;
    @Nullable
    private final Date createDate;

    public DatabaseInfo(@NotNull String name, @NotNull Connection connection) {
        this.name = name;
        List<Object[]> rows = DBUtil.isPostgreSQL(connection)
                ? new QueryBuilder("SELECT 'ONLINE', (pg_stat_file('base/' || oid || '/PG_VERSION')).modification \n" +
                                   "  FROM pg_database WHERE datname = ?", name).listResults(connection)
                : new QueryBuilder("SELECT state_desc, create_date FROM sys.databases WHERE name = ?", name).listResults(connection);
        if (rows.isEmpty()) {
            throw RestoException.format("Database not found: %s", name);
        }
        Object[] row = rows.get(0);
        this.state = String.valueOf(row[0]);
        this.createDate = row[1] instanceof Date ? new Date(((Date) row[1]).getTime()) : null;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getState() {
        return state;
    }

    @Nullable
    public Date getCreateDate() {
        return createDate;
    }
}
