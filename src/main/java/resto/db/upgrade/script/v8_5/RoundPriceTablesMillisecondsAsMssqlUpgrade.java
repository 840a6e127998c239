/*
 * On PostgreSQL only, rewrites dateFrom and dateTo in the two price-table item tables with
 * DBUtil.getTruncateDateAsMssqlClause, working month by month on dateFrom. The script serves as
 * its own PeriodBatchProcessor. batchTableName is shared state between runUpgradeScript and
 * processBatch, so it must be set before each splitter run starts.
 */
package resto.db.upgrade.script.v8_5;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.UpgradeScript;

public class RoundPriceTablesMillisecondsAsMssqlUpgrade extends UpgradeScript implements PeriodBatchProcessor
{
    /**
     * Tells processBatch which table the current splitter run covers; it is reassigned before the
     * second run.
     */
    private String batchTableName;

    @Override
    public void runUpgradeScript() throws Exception {
        // On any other database the script only logs a message and changes nothing.
        if (!DBUtil.isPostgreSQL(getConnection())) {
            log().info("It is not postgresql, nothing to do");
            return;
        }

        batchTableName = "PriceTableAllIncomeItem";
        new QuerySplitterByMonths("PriceTableAllIncomeItem", "dateFrom", this)
                .splitAndProcess(getConnection(), this);

        batchTableName = "PriceTableInvoiceIncomeItem";
        new QuerySplitterByMonths("PriceTableInvoiceIncomeItem", "dateFrom", this)
                .splitAndProcess(getConnection(), this);
    }


    @Override
    public void processBatch(@NotNull LocalDate dateFromInclusive, @NotNull LocalDate dateToExclusive) {
        // The table is checked on each batch; a missing table makes every batch a no-op.
        if (DBUtil.tableExists(getConnection(), batchTableName)) {
            // Only rows whose dateFrom falls in the batch's half-open month range are rewritten.
            // dateTo is truncated in the same row, whatever its own value.
            new QueryBuilder(
                    "UPDATE " + batchTableName + "                                            \n" +
                            "   SET dateFrom = " + DBUtil.getTruncateDateAsMssqlClause("dateFrom") + "\n" +
                            "     , dateTo = " + DBUtil.getTruncateDateAsMssqlClause("dateTo") + "    \n" +
                            " WHERE ? <= dateFrom AND dateFrom < ?                                    \n",
                    dateFromInclusive, dateToExclusive
            ).execute(getConnection());
        }
    }

}
