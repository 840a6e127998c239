/*
 * Adds a year column to DocumentNumberingState, filled with the current year. It then drops the
 * first unique index that depends on documentType and department but not on year, so that old
 * uniqueness rule no longer blocks the same type and department in another year.
 */
package resto.db.upgrade.script.v2_2;

import java.util.Map;

import resto.db.DBUtil;
import resto.db.upgrade.IndexDescription;
import resto.db.upgrade.IndexesHelper;
import resto.db.upgrade.UpgradeScript;
import resto.utils.DateUtils;

public class DocumentNumberingStateAddYear extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        final int currentYear = DateUtils.currentYear();
        // Every existing row gets the year at the moment the script runs, whatever year its
        // numbering actually belongs to.
        DBUtil.fillColumn(getConnection(), "DocumentNumberingState", "year", "int", false, Integer.toString(currentYear));
        // The helper maps table names to their indices and index names. A null result means no
        // indices are known for this table, and nothing is dropped.
        Map<IndexDescription, String> tableIndices = IndexesHelper.getExistingTableIndices(getConnection()).get("DocumentNumberingState");
        if (tableIndices != null) {
            for (Map.Entry<IndexDescription, String> indexEntry : tableIndices.entrySet()) {
                IndexDescription indexDescription = indexEntry.getKey();
                if (indexDescription.isUnique() && indexDescription.isDependentOnColumn("documentType") &&
                        indexDescription.isDependentOnColumn("department") && !indexDescription.isDependentOnColumn("year")) {
                    // Only the first matching index is dropped, using the name taken from the
                    // index metadata.
                    executeUpdate("ALTER TABLE DocumentNumberingState DROP CONSTRAINT " + indexEntry.getValue());
                    break;
                }
            }
        }
    }
}
