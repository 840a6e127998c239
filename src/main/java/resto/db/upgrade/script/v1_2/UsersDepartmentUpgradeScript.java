/*
 * Rewrites the stored XML of every User entity so that its <department> tag carries the cls
 * attribute of the department it references, or loses the tag when no row has that id. It reads
 * all User rows and takes the id text right after the opening tag. It looks that id up with a
 * second query, edits the user's XML in a buffer and writes it back with a parameterised UPDATE
 * keyed by the user's id. Any exception ends the whole pass, is logged and is rethrown.
 */
package resto.db.upgrade.script.v1_2;

import java.sql.SQLException;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class UsersDepartmentUpgradeScript extends UpgradeScript {
    public void runUpgradeScript() throws SQLException {
        String departmentStr = "<department>";
        try {
            log().info("SELECT id, xml from dbo.entity where type='User'");
            QueryBuilder builder = new QueryBuilder("SELECT id, xml from dbo.entity where type='User'");
            builder.executeQuery(getConnection(), (res) -> {
                while (res.next()) {
                    StringBuilder xmlField = new StringBuilder(res.getString(2));
                    int index = xmlField.indexOf(departmentStr);
                    if (index == -1) {
                        continue;
                    }

                    // The id is the 36 characters after the tag text, so a GUID in its hyphenated
                    // 36-character form must follow the tag directly; users without the tag are
                    // skipped and not updated.
                    String guidDep = xmlField.toString().substring(index + departmentStr.length(), (index + departmentStr.length()) + Guid.ID_STR_LENGTH);

                    log().info("SELECT id, xml from dbo.entity where id='" + guidDep + "'");
                    QueryBuilder builderDep = new QueryBuilder("SELECT id, xml from dbo.entity where id='" + guidDep + "'");

                    builderDep.executeQuery(getConnection(), (resultSet -> {
                        Boolean depFind = false;
                        while (resultSet.next()) {
                            depFind = true;
                            StringBuffer xmlFieldDep = new StringBuffer(resultSet.getString(2));
                            int indexDep = xmlFieldDep.indexOf(" cls=");

                            // copy the department's cls attribute into the user's <department> tag
                            if (indexDep != -1) {
                                String strNewDep = xmlFieldDep.toString()
                                        .substring(indexDep, xmlFieldDep.indexOf(">", indexDep));
                                // Inserting at index + length - 1 puts the attribute text just
                                // before the '>' of the opening tag: with the tag at 10, its '>'
                                // sits at 21, so " cls=..." goes there and gives <department
                                // cls=...>.
                                xmlField.replace(index + departmentStr.length() - 1, index + departmentStr.length() - 1, strNewDep);
                            }
                        }
                        // the referenced department does not exist: drop the tag
                        if (!depFind) {
                            xmlField.replace(index, xmlField.indexOf("</department>") + "</department>".length(), "");
                        }
                    }));

                    // This update runs for every user that had the tag, whether or not the
                    // callback changed anything.
                    String updateScript = "UPDATE dbo.entity SET xml=? WHERE id='" +
                            Guid.fromByteArray(res.getBytes(1)) + "'";
                    log().info(updateScript);

                    DBUtil.prepareAndExecute(getConnection(), updateScript, new Object[]{xmlField.toString()});
                }
            });
        } catch (Exception e) {
            log().error.format("failed to UPDATE tag <department> for entity 'User' %s", e.getMessage());
            throw new SQLException(e);
        }
    }
}
