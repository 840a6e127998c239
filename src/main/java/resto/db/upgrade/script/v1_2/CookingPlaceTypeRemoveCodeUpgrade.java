/*
 * Strips the code element from the stored XML of every CookingPlaceType entity before entities are
 * loaded, writing each changed row back with its own UPDATE. Any failure is caught and logged as a
 * warning, so it does not stop the upgrade.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;

public class CookingPlaceTypeRemoveCodeUpgrade extends OldUpgradeScript {

    @Override
    public void beforeLoadEntites() throws Exception {
        final String strCode = "code",
                strTagCodeOpen = "<" + strCode + ">",
                strTagCodeClose = "</" + strCode + ">";

        try {
            log().info("SELECT id, xml from dbo.entity where type='CookingPlaceType'");

            QueryBuilder builder = new QueryBuilder(
                    "SELECT id, xml from dbo.entity where type='CookingPlaceType'");

            builder.executeQuery(HibernateSession.getJDBCConnection(), res -> {
                //вырезаем тег code из xml
                while (res.next()) {
                    StringBuilder xmlField = new StringBuilder(res.getString(2));
                    // Rows whose XML has no code tag are left untouched and are not written back.
                    if (xmlField.indexOf(strTagCodeOpen) < 0)
                        continue;
                    // Cuts from the opening tag through the end of the closing tag, so
                    // <r><code>5</code><n>x</n></r> becomes <r><n>x</n></r>.
                    xmlField.replace(xmlField.indexOf(strTagCodeOpen), xmlField.indexOf(strTagCodeClose) +strTagCodeClose.length(), "");

                    // апострофы в xml экранируются для строкового литерала SQL
                    final String updateScript = "UPDATE dbo.entity SET xml='" + xmlField.toString().replace("'", "''") +
                            "' WHERE id='" + Guid.fromByteArray(res.getBytes(1)) + "'";

                    // The row id was read as raw bytes and turned into a Guid for the WHERE
                    // clause. Each statement is logged before it runs.
                    log().info(updateScript);

                    new QueryBuilder(updateScript)
                            .executeUpdate(HibernateSession.getJDBCConnection());
                }
            });

        } catch (Exception e) {
            log().warn.format(e, "failed to DROP COLUMN code from CookingPlaceType: %s", e);
        }

    }

    @NotNull
    @Override
    public String getId() {
        return "CookingPlaceTypeRemoveCodeUpgrade";
    }

}
