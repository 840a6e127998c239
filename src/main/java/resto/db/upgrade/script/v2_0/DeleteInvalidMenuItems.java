/*
 * Cleans the menu-change and price-list item tables, first of rows with no product, then of rows
 * with no department. The department id is read from the server's current node; when it is found,
 * null departments are set to it instead of those rows being deleted. Each statement runs only if
 * its column exists, so a table without that column is left alone.
 */
package resto.db.upgrade.script.v2_0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.utils.log4j.RestoLogger;

public class DeleteInvalidMenuItems extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String
            TABLE_TREE_MENU_CHANGE_DOCUMENT_ITEM = "TreeMenuChangeDocumentItem",
            TABLE_PRICE_LIST_ITEM = "PriceListItem",
            COLUMN_PRODUCT = "product",
            COLUMN_DEPARTMENT = "department";

    @Override
    public void runUpgradeScript() throws Exception {
        // When this is null, the later calls delete rows with a null department instead of
        // updating them.
        Guid departmentId = getCurrentDepartmentId();
        if (departmentId == null) {
            LOG.warn.format("Could not find current department - will delete all %s and %s with null %s",
                    TABLE_PRICE_LIST_ITEM, TABLE_TREE_MENU_CHANGE_DOCUMENT_ITEM, COLUMN_DEPARTMENT);
        }

        // Product rows are removed first, so a row missing both product and department is deleted
        // rather than given a department.
        deleteFromTableIfColumnExistsAndNull(TABLE_TREE_MENU_CHANGE_DOCUMENT_ITEM, COLUMN_PRODUCT);
        deleteFromTableOrSetDefaultValueIfColumnExistsAndNull(TABLE_TREE_MENU_CHANGE_DOCUMENT_ITEM,
                COLUMN_DEPARTMENT, departmentId);
        deleteFromTableIfColumnExistsAndNull(TABLE_PRICE_LIST_ITEM, COLUMN_PRODUCT);
        deleteFromTableOrSetDefaultValueIfColumnExistsAndNull(TABLE_PRICE_LIST_ITEM, COLUMN_DEPARTMENT, departmentId);
    }

    /**
     * Walks the ServerInstance singleton, its currentNode guid, that node entity and its
     * rmsDepartment guid; each step yields null if the previous one did, so a missing link
     * anywhere returns null instead of throwing.
     */
    @Nullable
    private Guid getCurrentDepartmentId() {
        XMLEntityDao dao = getXmlDao();
        XMLEntity serverInstance = dao.tryLoadSingleton("ServerInstance");
        XMLValue currentNodeProperty = serverInstance != null ? serverInstance.tryGetProperty("currentNode") : null;
        Guid currentNodeId = currentNodeProperty != null ? currentNodeProperty.getGuidValue() : null;
        XMLEntity currentNode = currentNodeId != null ? dao.tryLoad(currentNodeId) : null;
        XMLValue rmsDepartmentProperty = currentNode != null ? currentNode.tryGetProperty("rmsDepartment") : null;
        return rmsDepartmentProperty != null ? rmsDepartmentProperty.getGuidValue() : null;
    }

    private void deleteFromTableIfColumnExistsAndNull(@NotNull String tableName, @NotNull String columnName) {
        // Checking the column first keeps the statement from referring to a column the table does
        // not have.
        if (DBUtil.columnExists(getConnection(), tableName, columnName)) {
            DBUtil.execute(getConnection(), String.format("DELETE FROM %s WHERE %s IS NULL", tableName, columnName));
        }
    }

    private void deleteFromTableOrSetDefaultValueIfColumnExistsAndNull(@NotNull String tableName, @NotNull String columnName,
                                                                       @Nullable Guid defaultValue) {
        if (defaultValue != null) {
            if (DBUtil.columnExists(getConnection(), tableName, columnName)) {
                // The %2$s reuses the column name, e.g. "UPDATE PriceListItem SET department =
                // '<guid>' WHERE department IS NULL".
                DBUtil.execute(getConnection(), String.format("UPDATE %s SET %s = '%s' WHERE %2$s IS NULL",
                        tableName, columnName, defaultValue));
            }
        } else {
            deleteFromTableIfColumnExistsAndNull(tableName, columnName);
        }
    }
}
