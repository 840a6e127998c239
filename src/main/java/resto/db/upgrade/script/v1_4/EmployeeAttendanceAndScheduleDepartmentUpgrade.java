/*
 * Fills in a missing department on employee attendance entries and schedule items. It reads
 * currentNode from the ServerInstance singleton. On a non-chain node, every null department is set
 * to that node's rmsDepartment. On a chain node, upgradeChain assigns the only non-deleted
 * Department when exactly one exists; otherwise it deletes the unassigned rows.
 */
package resto.db.upgrade.script.v1_4;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class EmployeeAttendanceAndScheduleDepartmentUpgrade extends UpgradeScript {
    @Override
    public @NotNull String getId() {
        return "EmployeeAttendanceAndScheduleDepartmentUpgradeV2";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();
        final XMLEntity serverInstance = dao.loadSingleton("ServerInstance");
        final XMLEntity currentNode = dao.getXMLEntityProperty(serverInstance, "currentNode");
        // The chain flag of the current node chooses the branch; for a non-chain node,
        // rmsDepartment must be present for getId to be called on it.
        final boolean isChain = currentNode.getProperty("chain").getBooleanValue();

        if (isChain) {
            upgradeChain();
        } else {
            final XMLEntity department = dao.getXMLEntityProperty(currentNode, "rmsDepartment");
            final Guid depId = department.getId();
            updateSchedulesAndAttendances(depId);
        }
    }

    private void updateSchedulesAndAttendances(Guid depId) {
        // Only rows whose department is null are changed, so rows that already have a department
        // keep it; the Guid is written into the SQL as a quoted string.
        DBUtil.execute(getConnection(), String.format("update EmployeeAttendanceEntry set department = '%s' where department is null", depId.toString()));
        DBUtil.execute(getConnection(), String.format("update EmployeeScheduleItem set department = '%s' where department is null", depId.toString()));
    }

    private void upgradeChain() {
        final List<XMLEntity> corporatedEntities = getXmlDao().loadAllNotDeleted("Department");
        // With zero or several departments there is no single one to pick, e.g. two departments
        // lead to the delete branch, which removes the unassigned rows from both tables.
        if (corporatedEntities.size() == 1) {
            log().debug("Current node is chain node. Setting single found department to employee attendances and schedules.");
            updateSchedulesAndAttendances(corporatedEntities.get(0).getId());
        } else {
            log().debug("Current node is chain node. Number of departments is not equal to 1 - will delete employee attendances and schedules with null department.");
            DBUtil.execute(getConnection(), "delete EmployeeAttendanceEntry where department is null");
            DBUtil.execute(getConnection(), "delete EmployeeScheduleItem where department is null");
        }
    }

}
