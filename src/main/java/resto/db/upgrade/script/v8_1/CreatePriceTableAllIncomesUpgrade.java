/*
 * Builds the PriceTableAllIncomeItem table of incoming amounts and sums per product and store,
 * starting from an empty table. If the older table name is still in use and the newer name is not,
 * the older table is renamed first. The table is created or altered to the listed columns and
 * emptied, then processBatch fills it month by month from AccountingTransaction rows of selected
 * types. Finally, each row's dateTo is set to the next dateFrom of the same store and product, and
 * rows with no later income get a fixed upper bound so that dateTo is never null.
 */
package resto.db.upgrade.script.v8_1;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.utils.Pair;

@AcceleratedUpgrade(
        table = "PriceTableAllIncomeItem",
        dateColumn = "",
        columnsUpdater = false
)
public class CreatePriceTableAllIncomesUpgrade extends UpgradeScript implements PeriodBatchProcessor {
    @Override
    public void runUpgradeScript() throws Exception
    {
        // Renaming only when the target name is absent means a rerun, or a database that already
        // has both tables, leaves the existing data in place.
        if (DBUtil.tableExists(getConnection(), "PriceTableIncomeItem") && !DBUtil.tableExists(getConnection(), "PriceTableInvoiceIncomeItem"))
        {
            DBUtil.renameTable(getConnection(), "PriceTableIncomeItem", "PriceTableInvoiceIncomeItem");
        }
        // Emptying the target first means a rerun rebuilds the rows instead of adding duplicates
        // on top of the earlier ones.
        DBUtil.truncateTableIfExists(getConnection(), "PriceTableAllIncomeItem");
        // Column type names come from the connection, so the same column list can be created on
        // whichever database dialect DBUtil reports.
        var guidType = DBUtil.getGuidTypeName(getConnection());
        var dateTimeType = DBUtil.getDateTimeTypeName(getConnection());
        var numericType = DBUtil.getNumericTypeWithPrecision(getConnection());
        DBUtil.createOrAlterTable(getConnection(), "PriceTableAllIncomeItem",
                Pair.create("id",           guidType + " NOT NULL"),
                Pair.create("revision",     "int NOT NULL"),
                Pair.create("lastModifyNode", guidType),
                Pair.create("dateCreated",  dateTimeType),
                Pair.create("userCreated",  guidType),
                Pair.create("dateFrom",     dateTimeType + " NOT NULL"),
                Pair.create("dateTo",       dateTimeType),
                Pair.create("dateModified", dateTimeType),
                Pair.create("userModified", guidType),
                Pair.create("product",      guidType + " NOT NULL"),
                Pair.create("store",        guidType + " NOT NULL"),
                Pair.create("value_amount", numericType + " NOT NULL"),
                Pair.create("value_sum",    numericType + " NOT NULL")
        );
        // The splitter walks AccountingTransaction by its date column and calls processBatch once
        // per month range; dateTo is still null for every row when this finishes, and the update
        // below relies on that.
        new QuerySplitterByMonths("AccountingTransaction", "date", "PriceTableAllIncomeItem", this)
                .splitAndProcess(getConnection(), this);

        // Each item is valid until the next income of the same product to the same store
        executeUpdate("UPDATE PriceTableAllIncomeItem                                                      \n" +
                     "   SET dateTo = nextDateFrom                                                        \n" +
                     "  FROM (SELECT ptii.id ptiiId                                                       \n" +
                     "             , ptii.store                                                           \n" +
                     "             , ptii.product                                                         \n" +
                     "             , ptii.dateFrom                                                        \n" +
                     "             , ptii.dateTo                                                          \n" +
                     "             , MIN(ptiiNext.dateFrom) nextDateFrom                                  \n" +
                     "          FROM PriceTableAllIncomeItem ptii                                         \n" +
                     "          JOIN PriceTableAllIncomeItem ptiiNext ON (ptii.id <> ptiiNext.id          \n" +
                     "                                                AND ptii.store = ptiiNext.store     \n" +
                     "                                                AND ptii.product = ptiiNext.product \n" +
                     "                                                )                                   \n" +
                     "         WHERE ptii.dateFrom < ptiiNext.dateFrom                                    \n" +
                     "      GROUP BY ptii.id                                                              \n" +
                     "             , ptii.store                                                           \n" +
                     "             , ptii.product                                                         \n" +
                     "             , ptii.dateFrom                                                        \n" +
                     "             , ptii.dateTo                                                          \n" +
                     "       ) t                                                                          \n" +
                     "  WHERE PriceTableAllIncomeItem.id = ptiiId;                                        \n");
        // Only the newest income of each store and product is still null after the chaining
        // update; for rows at d1 < d2 < d3, d1 gets dateTo d2, d2 gets d3, and d3 is closed here
        // with the fixed literal.
        executeUpdate("UPDATE PriceTableAllIncomeItem SET dateTo = '2500-01-01 00:00:00' WHERE dateTo IS NULL");
    }
    /**
     * Inserts one row per distinct (date, to_product, to_account) within the month, so no two rows
     * share store, product and dateFrom, and the strict less-than in the chaining update never
     * needs to break ties.
     */
    @Override
    public void processBatch(@NotNull LocalDate dateFromInclusive, @NotNull LocalDate dateToExclusive)
    {
        // The new-id expression is taken from the connection and placed directly into the SQL
        // text, so every inserted row gets its id from the database itself.
        var newIdFunction = DBUtil.getGuidNewIdFunction(getConnection());
        // revision is DBVersion.revision plus one for every inserted row; when a group has only
        // null to_amount or sum values, COALESCE stores zero, which keeps the NOT NULL value
        // columns satisfied.
        new QueryBuilder( "INSERT INTO PriceTableAllIncomeItem (                                       \n" +
                          "            id                                                              \n" +
                          "          , revision                                                        \n" +
                          "          , dateCreated                                                     \n" +
                          "          , dateFrom                                                        \n" +
                          "          , store                                                           \n" +
                          "          , product                                                         \n" +
                          "          , value_amount                                                    \n" +
                          "          , value_sum                                                       \n" +
                          "            )                                                               \n" +
                          "     SELECT " + newIdFunction + "                                           \n" +
                          "          , (SELECT revision + 1 FROM DBVersion)                            \n" +
                          "          , CURRENT_TIMESTAMP                                               \n" +
                          "          , date                                                            \n" +
                          "          , to_account                                                      \n" +
                          "          , to_product                                                      \n" +
                          "          , COALESCE(SUM(to_amount), 0)                                     \n" +
                          "          , COALESCE(SUM(sum), 0)                                           \n" +
                          "       FROM AccountingTransaction                                           \n" +
                          "      WHERE type in ('INVOIC', 'IRINV', 'TRNSF', 'TRANS', 'PROD','DASMBL') \n" +
                          "        AND date >= ?                                                       \n" +
                          "        AND date < ?                                                        \n" +
                          "   GROUP BY date, to_product, to_account                                    \n" +
                          "   ORDER BY date;                                                           \n",
                dateFromInclusive, dateToExclusive
        ).execute(getConnection());
    }
}
