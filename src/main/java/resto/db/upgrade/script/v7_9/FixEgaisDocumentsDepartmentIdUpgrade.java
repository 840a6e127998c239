/*
 * Fills a missing departmentId on EGAIS document tables by matching each row's sourceRarId to the
 * fsRarId values configured in the departments' EGAIS connection settings. runUpgradeScript must
 * build the id-to-department map first, since every table fix reads it. A row is changed only when
 * exactly one department claims its sourceRarId. Tables absent from the database are skipped.
 */
package resto.db.upgrade.script.v7_9;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

@SuppressWarnings("unused")
public class FixEgaisDocumentsDepartmentIdUpgrade extends UpgradeScript
{
    /**
     * Maps an fsRarId to the only department using it, or to null when more than one department
     * does; ids not configured anywhere have no key. Both a null and an absent lookup leave the
     * rows untouched.
     */
    private Map<String, Guid> singleDepartmentIdByRarIdMap;

    @Override
    public void runUpgradeScript() throws Exception
    {
        buildSingleDepartmentByRarIdMap();
        fixDepartmentIdForTable("EgaisQueryOrganization");
        fixDepartmentIdForTable("EgaisQueryProduct");
        fixDepartmentIdForTable("EgaisQueryFormA");
        fixDepartmentIdForTable("EgaisQueryNotAnsweredInvoices");
        fixDepartmentIdForTable("EgaisQueryResendInvoice");
        fixDepartmentIdForTable("EgaisIncomingInvoice");
    }

    private void fixDepartmentIdForTable(@NotNull String tableName) {
        if (DBUtil.tableExists(getConnection(), tableName))
        {
            // Reading distinct ids first means one UPDATE per id instead of per row; rows that
            // already have a departmentId are never selected nor overwritten.
            new QueryBuilder(
                    "SELECT DISTINCT sourceRarId   \n"
                    + "  FROM " +tableName+"      \n"
                    + " WHERE departmentId IS NULL   \n"
                    + ";                             \n"
            ).executeQuery(getConnection(), result -> {
                while (result.next())
                {
                    String sourceRarId = result.getString("sourceRarId");
                    Guid newDepartmentId = singleDepartmentIdByRarIdMap.get(sourceRarId);
                    if (newDepartmentId != null) {
                        // The UPDATE runs inside the SELECT callback, while the distinct-id result
                        // set is still open.
                        new QueryBuilder(
                                "UPDATE " +tableName+"                         \n"
                                + "   SET departmentId = ?  \n"
                                + " WHERE departmentId IS NULL                      \n"
                                + "   AND sourceRarId = ?       \n"
                                + ";                                                \n"
                        , newDepartmentId, sourceRarId).executeUpdate(getConnection());
                    }
                }
            });
        }
    }

    private void buildSingleDepartmentByRarIdMap() {
        singleDepartmentIdByRarIdMap = new HashMap<>();

        Iterable<XMLEntity> departments = getXmlDao().iterateAll("Department");
        for (XMLEntity department : departments) {
            XMLValue settings = department.tryGetProperty("egaisConnectionsSettings");
            if (settings != null && !settings.isNull()) {
                XMLValue rmsManagedConnectionProperty = settings.getProperty("rmsManagedConnection");
                boolean isRmsManagedConnection = rmsManagedConnectionProperty.getBooleanValue();
                // In a chain, departments with an RMS-managed connection are left out entirely, so
                // their ids neither map to them nor make another department's id ambiguous.
                if (isChain() && isRmsManagedConnection) {
                    // Пропускаем все филиалы, которые (подры) управлют связью с EGAIS с уровня сети
                    continue;
                }

                // A set, so a department listing the same id on two connections is counted once
                // and does not mark that id as shared.
                Collection<String> departmentFsRarIds = new HashSet<>();
                XMLValue connections = settings.getProperty("connections");
                //noinspection unchecked
                List<XMLValue> collectionValue = connections.getCollectionValue();
                for (XMLValue connection : collectionValue) {
                    XMLValue fsRarId = connection.tryGetProperty("fsRarId");
                    if (fsRarId != null && !fsRarId.isNull()) {
                        departmentFsRarIds.add(fsRarId.getStringValue());
                    }
                }
                // Заполняем singleDepartmentIdByRarIdMap, что бы затем можно было понять, что у rarId только одно заведение
                for (String fsRarId : departmentFsRarIds) {
                    // Example: department A lists R1 and R2 and department B lists R2; the map
                    // ends as R1 to A and R2 to null, so only rows with R1 are fixed.
                    if (singleDepartmentIdByRarIdMap.containsKey(fsRarId)) {
                        singleDepartmentIdByRarIdMap.put(fsRarId, null);
                    } else {
                        singleDepartmentIdByRarIdMap.put(fsRarId, department.getId());
                    }
                }
            }
        }
    }
}
