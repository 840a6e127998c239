/*
 * Removes overdueTime in two places. It drops the column from ProductionOrderDocument when the
 * column exists, and it cuts the overdueTime element out of the stored XML of every
 * ProductionOrderBlank entity. The XML is edited as plain text, and each changed record is written
 * back with its own UPDATE while the select result set is still being read.
 */
package resto.db.upgrade.script.v1_2;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Удаляет поле overdueTime из бланка технического задания
 */
public class OverdueTimeColumnDeleteUpgrade extends UpgradeScript {
    public void runUpgradeScript() {

        // The existence check lets a repeated run skip the ALTER instead of failing on a column
        // that is already gone.
        if (DBUtil.columnExists(getConnection(), "ProductionOrderDocument", "overdueTime")) {
            // Удаляем колонку overdueTime у ProductionOrderDocument
            log().info("ALTER TABLE dbo.ProductionOrderDocument DROP COLUMN overdueTime");
            new QueryBuilder("ALTER TABLE dbo.ProductionOrderDocument DROP COLUMN overdueTime").executeUpdate(getConnection());
        }

        final String updateEntitiesQuery =
                "SELECT id, xml from dbo.entity where type='ProductionOrderBlank'";
        log().info(updateEntitiesQuery);

        // Удаляем поле overdueTime из всех бланков ТЗ
        final QueryBuilder builder = new QueryBuilder(updateEntitiesQuery);
        builder.executeQuery(getConnection(), rs -> {
            while (rs.next()) {
                final StringBuilder xmlField = new StringBuilder(rs.getString(2));
                // Records without the opening tag are skipped and not rewritten.
                if (xmlField.indexOf("<overdueTime>") < 0) {
                    continue;
                }
                // Only the first element is cut; for example,
                // <a/><overdueTime>30</overdueTime><b/> becomes <a/><b/>.
                xmlField.replace(xmlField.indexOf("<overdueTime>"),
                        xmlField.indexOf("</overdueTime>") + "</overdueTime>".length(),
                        "");
                // кавычки в xml экранируются удвоением для строкового литерала SQL
                final String updateQuery = "UPDATE dbo.entity SET xml='" + xmlField.toString().replace("'", "''") + "' WHERE id='"
                        + Guid.fromByteArray(rs.getBytes(1)) + "'";
                log().info(updateQuery);
                new QueryBuilder(updateQuery).executeUpdate(getConnection());
            }
        });
    }

}
