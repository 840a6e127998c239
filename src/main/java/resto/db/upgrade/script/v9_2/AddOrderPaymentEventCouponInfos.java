/*
 * Moves coupon data on OrderPaymentEvent from the columns couponInfoSeries and couponInfoNumber
 * into one text column, couponInfos, holding XML, then drops the old pair. runUpgradeScript first
 * makes couponInfos non-null, filling null rows with an empty root. QuerySplitterByMonths then
 * hands date ranges to processBatch, which rewrites the rows where both old values are set. The
 * old columns are dropped only after every batch has run, because each UPDATE reads them.
 */
package resto.db.upgrade.script.v9_2;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.updaters.ColumnsUpdater;

/**
 * Both entries target the same table and date column and differ in the columnsUpdater flag; the
 * first also declares an index on date, the column that processBatch filters on.
 */
@AcceleratedUpgrade.Container(
        value = {
                 @AcceleratedUpgrade(
                    table = "OrderPaymentEvent",
                    dateColumn = "date",
                    columnsUpdater = false,
                    indexes = @TableIndex(columnNames = { "date" })
                 ),
                 @AcceleratedUpgrade(
                    table = "OrderPaymentEvent",
                    dateColumn = "date",
                    columnsUpdater = true
                 )
        }
)
public class AddOrderPaymentEventCouponInfos extends UpgradeScript implements PeriodBatchProcessor
{
    @Override
    public void runUpgradeScript() throws Exception
    {
        // If the table or either source column is missing, nothing is done, so a rerun after the
        // drops below exits here.
        if (!DBUtil.tableExists(getConnection(), "OrderPaymentEvent") ||
            !DBUtil.columnExists(getConnection(), "OrderPaymentEvent", "couponInfoSeries") ||
            !DBUtil.columnExists(getConnection(), "OrderPaymentEvent", "couponInfoNumber"))
            return;

        // Rows where couponInfos is null get '<r></r>', so rows with no series or number still
        // have a value under the not-null rule.
        new ColumnsUpdater(this)
                .updateTable("OrderPaymentEvent")
                    .column("couponInfos")
                    .makeNotNull()
                    .setType( DBUtil.getTextTypeName(getConnection()) )
                    .fillWith("'<r></r>'")
                    .whereColumnIsNull()
                .run();

        // This object is passed twice: as the upgrade script and as the PeriodBatchProcessor that
        // receives each range.
        new QuerySplitterByMonths("OrderPaymentEvent", "date", this).splitAndProcess(getConnection(), this);

        DBUtil.dropColumnIfExists(getConnection(), "OrderPaymentEvent", "couponInfoSeries");
        DBUtil.dropColumnIfExists(getConnection(), "OrderPaymentEvent", "couponInfoNumber");
    }

    @Override
    public void processBatch(@NotNull LocalDate dateFromInclusive,
                             @NotNull LocalDate dateToExclusive)
    {
        // For example, series A and number 17 become '<r><k>A</k><v><i>17</i></v></r>'. Rows with
        // either value null keep the '<r></r>' set earlier. The upper bound is exclusive, so a row
        // dated exactly dateToExclusive is left for the range that starts there.
        new QueryBuilder("UPDATE OrderPaymentEvent                         \n" +
                         "   SET couponInfos = concat('<r><k>'             \n" +
                         "                          , couponInfoSeries     \n" +
                         "                          , '</k><v><i>'         \n" +
                         "                          , couponInfoNumber     \n" +
                         "                          , '</i></v></r>')      \n" +
                         " WHERE ? <= date AND date < ?                    \n" +
                         "   AND couponInfoSeries IS NOT NULL              \n" +
                         "   AND couponInfoNumber IS NOT NULL              \n" +
                         ";                                                \n",
                dateFromInclusive, dateToExclusive
        ).executeUpdate(getConnection());
    }

    @Override
    @NotNull
    public String getId()
    {
        return "AddOrderPaymentEventCouponInfos";
    }
}
