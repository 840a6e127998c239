/*
 * Adds the revisionPart, timestamp, dateCreated and timestampId columns to Customer and fills them
 * for existing rows. Each column is created only if missing, and each UPDATE touches only rows
 * where that column is still null, so a second run leaves filled values alone. The SQL is picked
 * per database: a PostgreSQL form, or a bracket-quoted form using DATEDIFF, GETDATE and NEWID.
 */
package resto.db.upgrade.script.v5_5;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class AddLocalRevisionToCustomerUpgrade extends UpgradeScript {
    @Override
    @NotNull public String getId() {
        return "AddLocalRevisionToCustomerUpgrade";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // Read up front because timestampId is created with the database's own GUID type.
        String guidTypeName = DBUtil.getGuidTypeName(getConnection());

        DBUtil.createColumnIfNotExists(getConnection(), "Customer", "revisionPart", "int");
        // Builds an SQL expression that turns id into a positive number, passing 99999999 as
        // given. The expression is pasted into the UPDATE text below.
        String numberSelectClause = DBUtil.getColumnToPositiveNumberSelectClause(getConnection(), "id", 99999999);

        new QueryBuilder(
                "UPDATE Customer                                 \n" +
                "SET    revisionPart = " + numberSelectClause + "\n" +
                "WHERE  revisionPart IS NULL;                    \n"
        ).execute(getConnection());

        DBUtil.createColumnIfNotExists(getConnection(), "Customer", "timestamp", "int");
        String dateType = DBUtil.getDateTimeTypeName(getConnection());
        // dateCreated must exist before the timestamp UPDATE, which reads it.
        DBUtil.createColumnIfNotExists(getConnection(), "Customer", "dateCreated", dateType);
        // The timestamp holds seconds since the Unix epoch. It uses the creation time when both
        // lastModifyNode and dateCreated are set, and otherwise the time the script runs. For
        // example, a dateCreated one day after the epoch gives 86400.
        if( DBUtil.isPostgreSQL( getConnection() )) {
            new QueryBuilder(
                "UPDATE Customer                                     \n" +
                "SET    timestamp = CASE                             \n" +
                "           WHEN lastModifyNode IS NOT NULL          \n" +
                "            AND dateCreated IS NOT NULL             \n" +
                "           THEN EXTRACT(EPOCH FROM dateCreated)     \n" +
                "           ELSE EXTRACT(EPOCH FROM NOW())           \n" +
                "           END                                      \n" +
                "WHERE  timestamp IS NULL;                           \n"
            ).execute( getConnection() );
        } else {
            new QueryBuilder(
                "UPDATE Customer                                        \n" +
                "SET    [timestamp] = CASE                              \n" +
                "           WHEN lastModifyNode IS NOT NULL             \n" +
                "            AND dateCreated IS NOT NULL                \n" +
                "           THEN DATEDIFF(s, '1970-01-01', dateCreated) \n" +
                "           ELSE DATEDIFF(s, '1970-01-01', GETDATE())   \n" +
                "           END                                         \n" +
                "WHERE  [timestamp] IS NULL;                            \n"
            ).execute( getConnection() );
        }

        // Each row still lacking a timestampId gets its own freshly generated GUID.
        DBUtil.createColumnIfNotExists(getConnection(), "Customer", "timestampId", guidTypeName);
        if( DBUtil.isPostgreSQL( getConnection() )) {
            new QueryBuilder(
                "UPDATE Customer                         \n" +
                "SET    timestampId = uuid_generate_v4() \n" +
                "WHERE  timestampId IS NULL;             \n"
            ).execute( getConnection() );
        } else {
            new QueryBuilder(
                "UPDATE Customer                 \n" +
                "SET    [timestampId] = NEWID()  \n" +
                "WHERE  [timestampId] IS NULL;   \n"
            ).execute( getConnection() );
        }
    }
}
