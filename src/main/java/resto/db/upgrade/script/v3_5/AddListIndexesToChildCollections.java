/*
 * Adds a zero-based list_index column to several child-collection tables and numbers the rows
 * within each parent. For each table that exists, updateIndex makes sure the column is there and
 * gives every row a random temp_id. It then numbers the rows per parent with ROW_NUMBER ordered by
 * temp_id, writes number minus one into list_index, and drops temp_id again.
 */
package resto.db.upgrade.script.v3_5;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class AddListIndexesToChildCollections extends UpgradeScript {

	@Override
	public void runUpgradeScript() throws Exception {
		updateIndex("CustomersAddresses", "customerId");
		updateIndex("CustomersPhones", "customerId");
		updateIndex("CustomersEmails", "customerId");
		updateIndex("DeliveryModifiers", "deliveryOrderItemId");
	}

	private void updateIndex(@NotNull String tableName, @NotNull String parentColumnName) throws SQLException {
		if (!DBUtil.tableExists(getConnection(), tableName)) {
			return;
		}

		if (!DBUtil.columnExists(getConnection(), tableName, "list_index")) {
			DBUtil.createColumn(getConnection(), tableName, "list_index", "int", true);
		}

		// temp_id gives each row a unique key for joining the numbered subquery back to its row,
		// because the table has no other key the query can rely on. newid() is random, so the
		// order inside one parent is arbitrary.
		DBUtil.createColumn(getConnection(), tableName, "temp_id", "uniqueidentifier", true);
		DBUtil.execute(getConnection(), String.format("UPDATE %s SET temp_id = newid()", tableName));

		// For example, a customer with three addresses gets row numbers 1, 2 and 3, stored as
		// list_index 0, 1 and 2. Rows of another customer start again at 0 because of PARTITION
		// BY.
		QueryBuilder update = new QueryBuilder(
				String.format("UPDATE %s " + 
								"    SET list_index = a.rn-1 " +
								"   FROM (SELECT %s, "+
								"               temp_id,"+
								"              ROW_NUMBER() OVER(PARTITION BY %s ORDER BY temp_id) rn "+
								"           FROM %s) a "+
								" WHERE %s.temp_id = a.temp_id", tableName, parentColumnName, parentColumnName, tableName, tableName));
		update.executeUpdate(getConnection());
		DBUtil.dropColumn(getConnection(), tableName, "temp_id");
		DBUtil.alterColumnIfExists(getConnection(), tableName, "list_index", "int", true);
	}
}
