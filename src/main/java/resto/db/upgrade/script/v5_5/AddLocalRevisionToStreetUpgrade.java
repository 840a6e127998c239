/*
 * Adds the revisionPart, timestamp and timestampId columns to Street, each only when missing, and
 * fills each one only on rows where it is still null. No stored date is read, so the timestamps
 * come from the current time or a fixed value.
 */
package resto.db.upgrade.script.v5_5;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class AddLocalRevisionToStreetUpgrade extends UpgradeScript {
    @Override
    @NotNull public String getId() {
        return "AddLocalRevisionToStreetUpgrade";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // Fetched first because timestampId is created with the database's GUID type.
        String guidTypeName = DBUtil.getGuidTypeName(getConnection());

        DBUtil.createColumnIfNotExists(getConnection(), "Street", "revisionPart", "int");
        // An expression mapping id to a positive number, with 99999999 passed as given, inlined
        // into the UPDATE below.
        String numberSelectClause = DBUtil.getColumnToPositiveNumberSelectClause(getConnection(), "id", 99999999);

        new QueryBuilder(
                "UPDATE Street                                   \n" +
                "SET    revisionPart = " + numberSelectClause + "\n" +
                "WHERE  revisionPart IS NULL;                    \n"
        ).execute(getConnection());

        DBUtil.createColumnIfNotExists(getConnection(), "Street", "timestamp", "int");
        // Rows with a null lastModifyNode get the current time in seconds since the Unix epoch.
        // Rows with any lastModifyNode get the fixed value 1. For example, two rows, one with and
        // one without lastModifyNode, end up with 1 and the current epoch seconds.
        if (DBUtil.isPostgreSQL(getConnection())) {
            new QueryBuilder(
                "UPDATE Street                                       \n" +
                "SET    timestamp = CASE WHEN lastModifyNode IS NULL \n" +
                "           THEN EXTRACT(EPOCH FROM NOW())           \n" +
                "           ELSE 1                                   \n" +
                "           END                                      \n" +
                "WHERE  timestamp IS NULL;                           \n",
                new Object[0]).execute( getConnection() );
        } else {
            new QueryBuilder(
                "UPDATE Street                                          \n" +
                "SET    [timestamp] = CASE WHEN lastModifyNode IS NULL  \n" +
                "           THEN DATEDIFF(s, '1970-01-01', GETDATE())   \n" +
                "           ELSE 1                                      \n" +
                "           END                                         \n" +
                "WHERE  [timestamp] IS NULL; \n", new Object[0]).execute( getConnection() );
        }

        // Each remaining null timestampId is filled with its own newly generated GUID, from
        // uuid_generate_v4 on PostgreSQL and NEWID elsewhere.
        DBUtil.createColumnIfNotExists(getConnection(), "Street", "timestampId", guidTypeName);
        if( DBUtil.isPostgreSQL( getConnection() )) {
            new QueryBuilder(
                "UPDATE Street                           \n" +
                "SET    timestampId = uuid_generate_v4() \n" +
                "WHERE  timestampId IS NULL;             \n"
            ).execute( getConnection() );
        } else {
            new QueryBuilder(
                "UPDATE Street                   \n" +
                "SET    [timestampId] = NEWID()  \n" +
                "WHERE  [timestampId] IS NULL;   \n"
            ).execute( getConnection() );
        }
    }
}
