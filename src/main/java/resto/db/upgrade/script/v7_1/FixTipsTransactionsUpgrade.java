/*
 * Turns around TIPS accounting transactions that were booked out of the revenue-incoming account.
 * It reads that account's id from the CafeSetup singleton's chart of accounts, swaps from_account
 * and to_account, moves to_counteragent into from_counteragent and clears to_counteragent, then
 * empties the three ATransaction tables if they exist.
 */
package resto.db.upgrade.script.v7_1;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

@AcceleratedUpgrade(table = "AccountingTransaction", columnsUpdater = true, dateColumn = "date")
public class FixTipsTransactionsUpgrade extends UpgradeScript
{
	@Override
	public void runUpgradeScript() throws Exception
	{
		Guid revenueIncomingId = getXmlDao().loadSingleton("CafeSetup").getProperty("chartOfAccounts").getProperty("revenueIncoming").getGuidValue();
		// The fills form a swap, so they rely on each SET expression reading the row's values from
		// before the update; the filter matches on from_account as it was before the swap.
		new ColumnsUpdater(this)
				.updateTable("AccountingTransaction")
				.column("from_account").fillWith("to_account")
				.column("to_account").fillWith("from_account")
				.column("from_counteragent").fillWith("to_counteragent")
				.column("to_counteragent").fillWith("NULL")
				.where("type = 'TIPS' AND from_account = ?", revenueIncomingId)
				.run();
		DBUtil.truncateTableIfExists(getConnection(), "ATransactionSum");
		DBUtil.truncateTableIfExists(getConnection(), "ATransactionBalance");
		DBUtil.truncateTableIfExists(getConnection(), "ATransactionSumSession");
	}

	@Override
	public @NotNull String getId() {
		return "FixTipsTransactionsUpgrade2";
	}
}
