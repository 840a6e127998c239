/*
 * Rewrites the discount and increase sums of item sale event discounts that belong to events with
 * a negative dish amount, working one month of itemSaleEventDate at a time. runUpgradeScript
 * checks that the needed columns exist, loads the set of increase discount types into increaseIds,
 * and then hands each month range to processBatch. processBatch reads the matching rows, decides
 * per row which of the two sum columns should carry a negative value, and writes the result back
 * row by row. Rows are moved to whichever column matches whether their type is in increaseIds.
 */
package resto.db.upgrade.script.v8_0;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.utils.DecimalUtils;

@AcceleratedUpgrade(
        table = "ItemSaleEventDiscount",
        dateColumn = "itemSaleEventDate",
        columnsUpdater = false,
        indexes = {
                @TableIndex(columnNames = {"itemSaleEventDate"}),
                @TableIndex(columnNames = {"itemSaleEventId"}),
                @TableIndex(columnNames = {"id"})
        }
)
public class CorrectDiscountSumsInIseDiscountsUpgrade extends UpgradeScript implements PeriodBatchProcessor
{
    // Discount type ids treated as increases; it is set once in runUpgradeScript and only read by
    // processBatch, so it must be loaded before any batch runs.
    private Set<Guid> increaseIds;

    @Override
    public void runUpgradeScript() throws Exception {
        DBUtil.assertTableAndColumnsExist( getConnection(), "Cannot correct ItemSaleEventDiscount table",
                "ItemSaleEventDiscount", new String[]{"discountSum", "increaseSum", "isDiscount", "discountType"});

        // Must come before the splitter, because the splitter calls processBatch, which reads
        // increaseIds.
        increaseIds = loadIncreaseIds();
        new QuerySplitterByMonths( "ItemSaleEventDiscount", "itemSaleEventDate", this)
                .splitAndProcess( getConnection(), this);
    }

    @Override
    public void processBatch(@NotNull LocalDate dateFromInclusive, @NotNull LocalDate dateToExclusive) {
        Collection<DiscountInfo> discounts = new ArrayList<>();

        // Only discounts of events with dishAmount below zero are selected, and the half-open
        // range [dateFromInclusive, dateToExclusive) keeps adjacent monthly batches from touching
        // the same row twice.
        new QueryBuilder( "SELECT ised.id                                                                \n" +
                "     , ised.discountSum                                                       \n" +
                "     , ised.increaseSum                                                       \n" +
                "     , ised.discountType                                                      \n" +
                "  FROM ItemSaleEventDiscount ised                                             \n" +
                "  JOIN ItemSaleEvent ise ON ise.id = ised.itemSaleEventId                     \n" +
                " WHERE ? <= ised.itemSaleEventDate AND ised.itemSaleEventDate < ?             \n" +
                "   AND ise.dishAmount < 0                                                     \n" +
                ";                                                                             \n",
                dateFromInclusive, dateToExclusive
        ).executeQuery( getConnection(), result -> {
            while( result.next()) {
                final Guid id = Objects.requireNonNull( DBUtil.getGuid( result, 1, getConnection()));
                final BigDecimal discountSum = DecimalUtils.guardNulls( result.getBigDecimal( 2));
                final BigDecimal increaseSum = DecimalUtils.guardNulls( result.getBigDecimal( 3));
                final Guid discountType = DBUtil.getGuid( result, 4, getConnection());

                // For an increase type the amount ends up negative in increaseSum and discountSum
                // becomes zero; for example discountSum 7, increaseSum 0 gives increaseSum -7 and
                // discountSum 0. A row that already has discountSum 0 and a non-positive
                // increaseSum is left untouched.
                if( increaseIds.contains( discountType)) {
                    if( !DecimalUtils.isZero( discountSum)) {
                        discounts.add( new DiscountInfo( id, BigDecimal.ZERO, adjustSumSing( discountSum), false));
                    } else if( DecimalUtils.isNotNullAndPositive( increaseSum)) {
                        discounts.add( new DiscountInfo( id, BigDecimal.ZERO, increaseSum.negate(), false));
                    }
                } else {
                    // For any other type the amount ends up negative in discountSum and
                    // increaseSum becomes zero; for example increaseSum 4 gives discountSum -4,
                    // while discountSum 10 with increaseSum 0 gives discountSum -10. A row with
                    // increaseSum 0 and a non-positive discountSum produces no update.
                    if( !DecimalUtils.isZero( increaseSum)) {
                        discounts.add( new DiscountInfo( id, adjustSumSing( increaseSum), BigDecimal.ZERO, true));
                    } else if( DecimalUtils.isNotNullAndPositive( discountSum)) {
                        discounts.add( new DiscountInfo( id, discountSum.negate(), BigDecimal.ZERO, true));
                    }
                }
            }
        });

        // Updates run only after the select callback has finished, so the open result set is never
        // mixed with writes to the same table; each row is updated by id.
        for( final DiscountInfo discountInfo : discounts) {
            new QueryBuilder( "UPDATE ItemSaleEventDiscount  \n" +
                        "   SET discountSum = ?        \n" +
                        "     , increaseSum = ?        \n" +
                        "     , isDiscount = ?         \n" +
                        " WHERE id = ?                 \n" +
                        ";                             \n",
                        discountInfo.discountSum, discountInfo.increaseSum, discountInfo.isDiscount, discountInfo.id
            ).executeUpdate( getConnection());
        }
    }

    // Returns the sum with a negative sign.
    private static BigDecimal adjustSumSing(@NotNull BigDecimal sum) {
        // A negative sum is returned as is, and anything else is negated: -3 stays -3, 3 becomes
        // -3, and zero stays zero.
        return DecimalUtils.isNotNullAndNegative( sum) ? sum : sum.negate();
    }

    // Holds the new values for one row between reading and updating; exactly one of the two sums
    // is always zero, and isDiscount records which column holds the amount.
    private static class DiscountInfo {
        private final Guid id;
        private final BigDecimal discountSum;
        private final BigDecimal increaseSum;
        private final boolean isDiscount;

        private DiscountInfo(@NotNull Guid id, @NotNull BigDecimal discountSum, @NotNull BigDecimal increaseSum, boolean isDiscount)
        {
            this.id = id;
            this.discountSum = discountSum;
            this.increaseSum = increaseSum;
            this.isDiscount = isDiscount;
        }
    }
}
