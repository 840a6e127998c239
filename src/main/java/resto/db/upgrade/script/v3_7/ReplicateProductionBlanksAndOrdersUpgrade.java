/*
 * Adds a departmentFrom column to ProductionOrderDocument. On chain servers it also fills that
 * column for every existing document with the nearest Department above the document's source
 * store. All corporate entity types are loaded once and indexed by id, so walking up the parents
 * needs no further loads. On replicating RMS, the corporate classes and ProductionOrderBlank are
 * queued for forced replication.
 */
package resto.db.upgrade.script.v3_7;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class ReplicateProductionBlanksAndOrdersUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // The existence check keeps a rerun from failing on a column that is already there.
        if (!DBUtil.columnExists(getConnection(), "ProductionOrderDocument", "departmentFrom")) {
            executeUpdate("ALTER TABLE ProductionOrderDocument ADD departmentFrom uniqueidentifier");
        }
        if(isChain()){
            List<XMLEntity> corporateEntities = getXmlDao().loadAll("Store",
                "Department", "CentralOffice", "CentralStore", "Manufacture", "Corporation",
                "JurPerson", "OrgDevelopment", "SalePoint");
            // Guava's uniqueIndex throws if two loaded entities share an id.
            Map<Guid, XMLEntity> corporateEntityMap = Maps.uniqueIndex(corporateEntities, XMLEntity.FUNCTION_ID);
            List<Object[]> queryResult = DBUtil.executeQuery(getConnection(),
                "SELECT id, storeFrom FROM ProductionOrderDocument");
            for(Object[] row: queryResult) {
                String idStr = (String) row[0];
                String storeFromIdStr = (String) row[1];
                Guid docId = Guid.parseUUID(idStr);
                Guid storeFromId = Guid.parseUUID(storeFromIdStr);
                XMLEntity storeEntity = corporateEntityMap.get(storeFromId);
                // The first step up uses the store's npeParent; every later step uses the parent
                // property. For example, store S with npeParent C, where C is not a Department and
                // C.parent is Department D, gets departmentFrom D. If npeParent is itself a
                // Department, it is used directly.
                XMLValue npeParentProperty = storeEntity.tryGetProperty("npeParent");
                // Walk up the parent chain to the nearest Department
                Guid parentId = npeParentProperty != null ? npeParentProperty.getGuidValue() : null;
                while (parentId != null) {
                    XMLEntity parent = corporateEntityMap.get(parentId);
                    if ("Department".equals(parent.getConcreteClassName())) {
                        break;
                    }
                    XMLValue parentProperty = parent.tryGetProperty("parent");
                    parentId = parentProperty != null ? parentProperty.getGuidValue() : null;
                }
                // parentId is non-null here only when the loop stopped on a Department. The loop
                // ends with null when the parent chain runs out.
                if(parentId != null) {
                    DBUtil.prepareAndExecute(getConnection(),
                        "UPDATE ProductionOrderDocument SET departmentFrom = ? WHERE id = ?",
                        parentId, docId);
                } else {
                    // The document keeps a null departmentFrom in this case.
                    log().warn.format("No department found for ProductionOrderDocument=%s with store=%s", docId, storeFromId);
                }
            }
        }
        if(isReplicatingRMS()) {
            addForcedReplicationClass("Store");
            addForcedReplicationClass("Department");
            addForcedReplicationClass("CentralOffice");
            addForcedReplicationClass("CentralStore");
            addForcedReplicationClass("Corporation");
            addForcedReplicationClass("JurPerson");
            addForcedReplicationClass("OrgDevelopment");
            addForcedReplicationClass("SalePoint");
            addForcedReplicationClass("Manufacture");
            addForcedReplicationClass("ProductionOrderBlank");
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "ReplicateProductionBlanksAndOrdersUpgrade2";
    }
}
