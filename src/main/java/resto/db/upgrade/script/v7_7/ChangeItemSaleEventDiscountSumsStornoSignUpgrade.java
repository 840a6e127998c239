/*
 * Fixes the sign of the per-discount-type sums stored as XML in ItemSaleEvent.discountSums for
 * storno rows, those with a negative dishAmount. runUpgradeScript loads the increase type ids
 * once, then a month splitter calls processBatch for each date range. Each batch reads the
 * matching rows, edits their XML in memory and writes it back. Discount types end up non-positive
 * and increase types non-negative, while zero sums are left as they are.
 */
package resto.db.upgrade.script.v7_7;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.annotations.AcceleratedUpgrade;

@AcceleratedUpgrade(
        table = "ItemSaleEvent",
        dateColumn = "date",
        columnsUpdater = false,
        indexes = {
                @TableIndex(columnNames = {"date"}),
                @TableIndex(columnNames = {"id"})
        }
)
@SuppressWarnings("unused")
public class ChangeItemSaleEventDiscountSumsStornoSignUpgrade extends UpgradeScript implements PeriodBatchProcessor
{
    // Type ids treated as increases when choosing a sign; filled in runUpgradeScript before any
    // batch runs and only read by processBatch.
    private Set<Guid> increaseIds;

    @Override
    public void runUpgradeScript() throws Exception
    {
        // A database without the table or the discountSums column has nothing to convert, so the
        // script ends without touching anything.
        if (!DBUtil.tableExists(getConnection(), "ItemSaleEvent") || !DBUtil.columnExists(getConnection(), "ItemSaleEvent", "discountSums"))
            return;
        increaseIds = loadIncreaseIds();
        QuerySplitterByMonths splitter = new QuerySplitterByMonths("ItemSaleEvent", "date", this);
        // This object is passed as the batch processor, so splitAndProcess calls processBatch with
        // each half-open date range it produces.
        splitter.splitAndProcess(getConnection(), this);
    }

    @Override
    public void processBatch(@NotNull LocalDate dateFromInclusive, @NotNull LocalDate dateToExclusive)
    {
        final Collection<DiscountInfo> discounts = new ArrayList<>();

        new QueryBuilder(
                  "SELECT id                             \n"
                + "     , discountSums                   \n"
                + "  FROM ItemSaleEvent                  \n"
                + " WHERE ? <= date AND date < ?         \n"
                + "   AND discountSums IS NOT NULL       \n"
                + "   AND dishAmount < 0                 \n"
                + ";                                     \n"
        , dateFromInclusive, dateToExclusive).executeQuery(getConnection(), result -> {
            while (result.next())
            {
                String xml = result.getString(2);
                // Blank XML is skipped rather than parsed, so such rows get no UPDATE.
                if (StringUtils.isBlank(xml)) {
                    continue;
                }
                
                Guid iseId = DBUtil.getGuid(result, 1, getConnection());
                XMLValue discountSumXml = XMLValue.fromOuterXml(xml);

                Map<XMLValue, XMLValue> sumsMap = discountSumXml.getProperty("sums").getMapValue();
                for (Map.Entry<XMLValue, XMLValue> entry : sumsMap.entrySet()) {
                    // requireNonNull throws if a key has no Guid or a value has no decimal, so a
                    // malformed entry stops processing with an exception.
                    Guid discountTypeId = Objects.requireNonNull(entry.getKey().getGuidValue());
                    boolean isIncrease = increaseIds.contains(discountTypeId);
                    BigDecimal sum = Objects.requireNonNull(entry.getValue().getBigDecimalValue());

                    // Для наценки или торговой надбавки замены знака быть не должно
                    if (isIncrease) {
                        // Example for a storno row: an increase sum of -3.00 becomes 3.00, while a
                        // discount sum of 5.00 becomes -5.00; sums already of the target sign are
                        // not touched.
                        if (sum.signum() == -1) {
                            sum = sum.negate();
                            entry.getValue().setBigDecimalValue(sum);    
                        }
                    } else {
                        // Для скидки - для сторно меняем знак
                        if (sum.signum() == 1) {
                            sum = sum.negate();
                            entry.getValue().setBigDecimalValue(sum);
                        }
                    }
                }

                // Every non-blank row is queued even when no sum changed, and getXml serializes
                // the tree after the in-place edits made through the map entries.
                discounts.add(new DiscountInfo(Objects.requireNonNull(iseId), discountSumXml.getXml()));
            }
        });
        // Updates run only after the SELECT callback returns, so no row is written while the
        // result set is still being read.
        for (DiscountInfo discountInfo : discounts)
        {
            new QueryBuilder("UPDATE ItemSaleEvent SET discountSums = ? WHERE id = ?", discountInfo.discountSumsXml, discountInfo.id).executeUpdate(getConnection());
        }

    }

    private static class DiscountInfo
    {
        private Guid id;
        private String discountSumsXml;

        public DiscountInfo(Guid id, String discountSumsXml)
        {
            this.id = id;
            this.discountSumsXml = discountSumsXml;
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "ChangeItemSaleEventDiscountSumsStornoSignUpgrade2";
    }
}
