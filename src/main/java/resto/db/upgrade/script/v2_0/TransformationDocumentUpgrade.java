/*
 * Passes three boolean columns of TransformationDocument to DBUtil.fillColumn with the connected
 * database's boolean type and literals: editable gets true, while isAutomatic and
 * assemblyChartWriteoff get false.
 */
package resto.db.upgrade.script.v2_0;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class TransformationDocumentUpgrade extends UpgradeScript {
    @NotNull
    @Override
    public String getId() {
        return "TransformationDocumentExtension";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // The type name and the true/false literals come from the connection, so the statements
        // use that database's own boolean representation.
        String booleanType = DBUtil.getBooleanTypeName(getConnection());
        String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);
        String booleanTrue = DBUtil.getBooleanValue(getConnection(), true);

        DBUtil.fillColumn(getConnection(), "TransformationDocument", "editable", booleanType, false, booleanTrue);
        DBUtil.fillColumn(getConnection(), "TransformationDocument", "isAutomatic", booleanType, false, booleanFalse);
        DBUtil.fillColumn(getConnection(), "TransformationDocument", "assemblyChartWriteoff", booleanType, false, booleanFalse);
    }
}
