/*
 * Upgrades the BudgetPlanItem table, and does nothing if that table is absent. It first calls
 * DBUtil.createColumn for a nullable planValue column with the database's precise numeric type. It
 * then runs the two SQL constants in order: zero plan values become null, and valueType 2 is set
 * on items whose counterAccount entity has itemType GROUP in its XML.
 */
package resto.db.upgrade.script.v3_4;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class UpdateBudgetPlanItem extends UpgradeScript {

	@Language("SQL")
	public static final String SET_PLAN_VALUE_NULL_FOR_ZERO = String.format("update %s set %s = null where %s = 0",
			"BudgetPlanItem", "planValue", "planValue");

	/**
	 * The GROUP literal goes through a T-SQL variable so that the XQuery exist() test can compare
	 * against it through sql:variable. The entity xml column is cast to xml so exist() can be
	 * applied, and exist() returns 1 when at least one itemType node matches.
	 */
	@Language("SQL")
	public static final String SET_DEFAULT_VALUE_TYPE_FOR_GROUP = "  declare @Type varchar(10)                                               \n"
																+ "  set @Type = 'GROUP'                                                     \n"
																+ "  update BudgetPlanItem set valueType = 2 where counterAccount in         \n"
																+ "  (                                                                       \n"
				                                                + "  select id from entity where type = 'BudgetPlanItemAccount' and          \n"
				                                                + "  cast(xml as xml).exist('/r/itemType[. = sql:variable(\"@Type\")]') = 1  \n"
				                                                + "  )                                                                       \n";

	@Override
	public void runUpgradeScript() throws Exception {
		if (!DBUtil.tableExists(getConnection(), "BudgetPlanItem")) {
			return;
		}
		String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());
		DBUtil.createColumn(getConnection(), "BudgetPlanItem", "planValue", numericType, true);

		new QueryBuilder(SET_PLAN_VALUE_NULL_FOR_ZERO).execute(getConnection());
		new QueryBuilder(SET_DEFAULT_VALUE_TYPE_FOR_GROUP).execute(getConnection());
	}

	@Override
	@NotNull
	public String getId() {
		return "UpdateBudgetPlanValue";
	}
}
