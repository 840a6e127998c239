/*
 * Rewrites every row of the entity table so that its stored XML carries the row id as an eid
 * attribute on the root r element. Rows are changed in place through an updatable JDBC cursor.
 */
package resto.db.upgrade.script.v1_2;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import resto.db.upgrade.UpgradeScript;

public class EntityRecordXmlUpgrade extends UpgradeScript {
    private static final String R_TAG = "<r";

    /**
     * Inserts the attribute right after the first "<r". For example, id 42 and "<r><a/></r>" give
     * "<r eid=\"42\"><a/></r>". The XML is expected to contain that tag.
     */
    static String addIdAttributeToXml(String idStr, String xml) {
        int pos = xml.indexOf(R_TAG) + R_TAG.length();
        String idAttribute = " eid=\"" + idStr + "\"";
        return xml.substring(0, pos) + idAttribute + xml.substring(pos);
    }

    public void runUpgradeScript() throws SQLException {
        // The statement is forward-only and updatable, so each row can be changed with
        // updateString and updateRow while the scan runs, with no separate UPDATE.
        Statement statement = getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        try {
            ResultSet rs = statement.executeQuery("SELECT id, xml FROM entity");
            try {
                while (rs.next()) {
                    String idStr = rs.getString(1);
                    String xml = rs.getString(2);
                    rs.updateString(2, addIdAttributeToXml(idStr, xml));
                    rs.updateRow();
                }
            } finally {
                rs.close();
            }
        } finally {
            statement.close();
        }
    }
}
