/*
 * Normalizes the stored query version in the product and organization query tables from the bare
 * digits '1' and '2' to 'V1' and 'V2'. It also adds a queryOrganizationType column to the
 * organization table and sets every existing row to QUERY_CLIENT. Each table is touched only if it
 * exists, so databases lacking either table are handled.
 */
package resto.db.upgrade.script.v4_4;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * Исправление версии запроса справок по продукции и организации в ЕГАИС
 */
public class FixEgaisQueryProductOrganizationVersionUpgrade extends UpgradeScript
{
    private static final String CHANGE_ID = "FixEgaisQueryProductOrganizationVersionUpgrade1";

    @Override
    public void runUpgradeScript() throws Exception
    {
        if (DBUtil.tableExists(getConnection(), "EgaisQueryProduct"))
        {
            // Rows already holding V1, V2 or any other value are left untouched, so a repeat run
            // changes nothing.
            executeUpdate("UPDATE EgaisQueryProduct SET versionQuery = 'V1' WHERE versionQuery = '1';");
            executeUpdate("UPDATE EgaisQueryProduct SET versionQuery = 'V2' WHERE versionQuery = '2';");
        }

        if (DBUtil.tableExists(getConnection(), "EgaisQueryOrganization"))
        {
            executeUpdate("UPDATE EgaisQueryOrganization SET versionQuery = 'V1' WHERE versionQuery = '1';");
            executeUpdate("UPDATE EgaisQueryOrganization SET versionQuery = 'V2' WHERE versionQuery = '2';");

            if (!DBUtil.columnExists(getConnection(), "EgaisQueryOrganization", "queryOrganizationType"))
            {
                // The column is created as a 20-character type, filled, and then altered with the
                // same type and flag. This happens only when the column is absent, so values
                // already stored are never overwritten.
                DBUtil.createColumn(getConnection(),
                                    "EgaisQueryOrganization",
                                    "queryOrganizationType",
                                    DBUtil.getCharTypeName(getConnection(), 20),
                                    true);

                executeUpdate("UPDATE EgaisQueryOrganization SET queryOrganizationType = 'QUERY_CLIENT'" +
                              "   \n WHERE queryOrganizationType IS NULL;");

                DBUtil.alterColumnIfExists(getConnection(),
                                           "EgaisQueryOrganization",
                                           "queryOrganizationType",
                                           DBUtil.getCharTypeName(getConnection(), 20),
                                           true);
            }
        }
    }

    @Override
    @NotNull
    public String getId()
    {
        return CHANGE_ID;
    }
}
