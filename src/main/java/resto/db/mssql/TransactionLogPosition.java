/*
 * Records a marker of how far the database transaction log has been written, so the amount of log
 * written between two moments can be reported. newInserted reads the current marker over a JDBC
 * connection. On SQL Server the marker is the used log space in bytes; on PostgreSQL it is the
 * current WAL insert position. A later marker's calcDifference takes an earlier one as its start
 * and returns the byte distance, computed in Java for SQL Server and by the server for PostgreSQL.
 * When the show-log-written-size setting is off, markers are unknown and differences are -1.
 */
package resto.db.mssql;

import java.sql.Connection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.utils.exceptions.EnumNotImplementedException;

/**
 * Status of SQL transaction log.
 */
@SuppressWarnings("ClassNamingConvention")
public class TransactionLogPosition {
    /**
     * Null means the marker is unknown. The raw text from the query is kept and is only turned
     * into a number when a difference is taken.
     */
    @Nullable
    private final String position;

    private TransactionLogPosition(@Nullable String position) {
        this.position = position;
    }

    @NotNull
    public static TransactionLogPosition newUnknown() {
        return new TransactionLogPosition(null);
    }

    @NotNull
    public static TransactionLogPosition newInserted(@NotNull Connection conn) {
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        if (!restoProperties.isDbUpgradeShowLogWrittenSize()) {
            return TransactionLogPosition.newUnknown();
        }

        // A one-element array lets the result-set callback assign the value, since a local
        // captured by a lambda must be effectively final.
        final TransactionLogPosition[] result = new TransactionLogPosition[1];
        switch (restoProperties.getDbVendor()) {
            case MSSQL:
                DBUtil.executeQuery(conn, "SELECT used_log_space_in_bytes FROM sys.dm_db_log_space_usage",
                        rs -> {
                            // The query returns a single row, and the cursor is moved onto it
                            // before the column is read.
                            rs.next();
                            result[0] = new TransactionLogPosition(rs.getString("used_log_space_in_bytes"));
                        }
                );
                break;
            case POSTGRES:
                DBUtil.executeQuery(conn, "SELECT pg_current_wal_insert_lsn() pg_lsn",
                        rs -> {
                            rs.next();
                            result[0] = new TransactionLogPosition(rs.getString("pg_lsn"));
                        }
                );
                break;
            default:
                throw new EnumNotImplementedException(restoProperties.getDbVendor());
        }
        return result[0];
    }

    /**
     * Returns the bytes written from start up to this marker. It returns -1 when the setting is
     * off or either marker is unknown. For example, on SQL Server a start of "1000" and this
     * marker "4096" give 3096.
     */
    public long calcDifference(@NotNull Connection conn, @NotNull TransactionLogPosition start) {
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        if (!restoProperties.isDbUpgradeShowLogWrittenSize()) {
            return -1;
        }
        if (position == null || start.position == null) {
            return -1;
        }

        final long[] result = new long[1];
        switch (restoProperties.getDbVendor()) {
            case MSSQL:
                // Both strings must parse as long values, or a NumberFormatException is thrown.
                result[0] = Long.parseLong(position) - Long.parseLong(start.position);
                break;
            case POSTGRES:
                // Both strings are cast back to pg_lsn so the server computes the byte distance.
                // This needs a live connection even though both markers are already known.
                new QueryBuilder("SELECT pg_wal_lsn_diff(?::pg_lsn, ?::pg_lsn) diff_bytes", position, start.position)
                        .executeQuery(conn, rs -> {
                            rs.next();
                            result[0] = rs.getLong("diff_bytes");
                        });
                break;
            default:
                throw new EnumNotImplementedException(restoProperties.getDbVendor());
        }
        return result[0];
    }


    ///Boilerplate

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TransactionLogPosition that = (TransactionLogPosition) o;
        return Objects.equals(position, that.position);
    }

    @Override
    public int hashCode() {
        return Objects.hash(position);
    }

    @Override
    public String toString() {
        return String.format("%s[%s]", getClass().getSimpleName(), position);
    }
}
