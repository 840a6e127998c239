/*
 * Moves per-sale discount amounts from the XML in ItemSaleEvent.discountSums into rows of
 * ItemSaleEventDiscount, one row per discount type of each sale. runUpgradeScript creates or
 * alters the target table, returns when there is no source table or column, loads the ids of
 * increase types into a field and then hands the work to QuerySplitterByMonths, which calls
 * processBatch for date ranges. Each batch reads the sales, classifies every amount as a discount
 * or an increase and inserts the resulting rows.
 */
package resto.db.upgrade.script.v6_4;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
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
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;

@AcceleratedUpgrade(table = "ItemSaleEventDiscount",
                    dateColumn = "itemSaleEventDate",
                    columnsUpdater = false,
                    indexes = @TableIndex(columnNames = "itemSaleEventId"))
/**
 * Переносит данные о размерах скидок из ItemSaleEvent.discountSums в ItemSaleEventDiscount.
 */
public class ConvertDiscountSumsToIseDiscountsUpgrade extends UpgradeScript implements PeriodBatchProcessor {
    /**
     * Ids of discount types that count as increases; filled in runUpgradeScript before the
     * splitter starts and read by isDiscount for zero amounts in every batch.
     */
    private Set<Guid> additionIds;

    /**
     * The target table is created before the source checks, so it exists even on databases where
     * nothing is transferred.
     */
    @Override
    public void runUpgradeScript() throws Exception {
        String guidType = DBUtil.getGuidTypeName(getConnection());
        String dateTimeType = DBUtil.getDateTimeTypeName(getConnection());
        String booleanType = DBUtil.getBooleanTypeName(getConnection());
        // Column types come from DBUtil for the current database, so the table definition fits
        // whichever database is in use.
        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());

        // создаём таблицу, если её не было
        DBUtil.createOrAlterTable(getConnection(), "ItemSaleEventDiscount",
                Pair.create("id", guidType + " not null"),
                Pair.create("revision", "int not null"),
                Pair.create("lastModifyNode", guidType),
                Pair.create("itemSaleEventId", guidType + " not null"),
                Pair.create("itemSaleEventDate", dateTimeType + " not null"),
                Pair.create("discountEventId", guidType + " not null"),
                Pair.create("discountType", guidType + " not null"),
                Pair.create("discountSum", numericType + " not null"),
                Pair.create("increaseSum", numericType + " not null"),
                Pair.create("dishAmount", numericType + " not null"),
                Pair.create("isDiscount", booleanType + " not null"),
                Pair.create("isCombo", booleanType + " not null")
        );

        if(!DBUtil.tableExists(getConnection(), "ItemSaleEvent")) {
            // на этой базе нет таблицы ItemSaleEvent — переносить нечего
            return;
        }

        if(!DBUtil.columnExists(getConnection(), "ItemSaleEvent", "discountSums")) {
            // поля discountSums нет — переносить нечего
            return;
        }

        // составим список ID скидок-надбавок
        additionIds = loadIncreaseIds();

        // а теперь запустим переливку данных
        new QuerySplitterByMonths(
                "ItemSaleEvent", "date",
                "ItemSaleEventDiscount",
                this).splitAndProcess(getConnection(), this);
    }

    /**
     * Handles sales with dateFromInclusive <= date < dateToExclusive. The LEFT JOIN with
     * ised.itemSaleEventId IS NULL skips sales that already have any ItemSaleEventDiscount row, so
     * a repeated or resumed run does not duplicate rows. All rows are collected first and inserted
     * only after the result set has been read.
     */
    @Override
    public void processBatch(@NotNull LocalDate dateFromInclusive,
                             @NotNull LocalDate dateToExclusive) {

        String idFunc = DBUtil.getGuidNewIdFunction(getConnection());

        Collection<DiscountInfo> discounts = Lists.newArrayList();

        // продажи за период, для которых ещё нет записей в ItemSaleEventDiscount
        new QueryBuilder(
                 "   SELECT ise.id                                                       \n" +
                 "        , ise.date                                                     \n" +
                 "        , ise.revision                                                 \n" +
                 "        , ise.discountSums                                             \n" +
                 "        , ise.dishAmount                                               \n" +
                 "     FROM ItemSaleEvent ise                                            \n" +
                 "LEFT JOIN ItemSaleEventDiscount ised ON ise.id = ised.itemSaleEventId  \n" +
                 "    WHERE ? <= ise.date AND ise.date < ?                               \n" +
                 "      AND ise.discountSums IS NOT NULL                                 \n" +
                 "      AND ised.itemSaleEventId IS NULL                                 \n" +
                 ";                                                                      \n",
                 dateFromInclusive, dateToExclusive)
        .executeQuery(getConnection(), result -> {

            while (result.next()) {
                // Column 4 is discountSums; NULL is excluded in the SQL, but blank text is also
                // skipped here.
                String xml = result.getString(4);
                if (StringUtils.isBlank(xml)) {
                    continue;
                }

                Guid iseId = DBUtil.getGuid(result, 1, getConnection());
                Date iseDate = result.getTimestamp(2);
                int revision = result.getInt(3);
                // A null dishAmount is passed through DecimalUtils.guardNulls before use, since
                // DiscountInfo and the insert take a non-null value.
                BigDecimal dishAmount = DecimalUtils.guardNulls(result.getBigDecimal(5));

                XMLValue value = XMLValue.fromOuterXml(xml);
                // The sums property holds a map from discount type id (key) to amount (value); a
                // null key or amount makes requireNonNull throw, which ends the batch with an
                // exception.
                Map<XMLValue, XMLValue> sums = value.getProperty("sums").getMapValue();
                for (Map.Entry<XMLValue, XMLValue> entry : sums.entrySet()) {

                    BigDecimal sum = entry.getValue().getBigDecimalValue();
                    sum = Objects.requireNonNull(sum);

                    Guid discountTypeId = entry.getKey().getGuidValue();
                    discountTypeId = Objects.requireNonNull(discountTypeId);

                    boolean isDiscount = isDiscount(sum, dishAmount, additionIds, discountTypeId);

                    discounts.add(createDiscountInfo(Objects.requireNonNull(iseId), iseDate, revision, discountTypeId, sum, dishAmount, isDiscount));
                }
            }
        });

        for (DiscountInfo d : discounts) {
            // Each row gets a new id and a new discountEventId from the database id expression,
            // carries the sale's revision and dishAmount, and isCombo is always false.
            new QueryBuilder(
                    "INSERT INTO ItemSaleEventDiscount (id, revision, itemSaleEventId, itemSaleEventDate, discountEventId,\n" +
                    " discountType, discountSum, increaseSum, dishAmount, isDiscount, isCombo)                            \n" +
                    "     VALUES ( " + idFunc + ", ?, ?, ?, " + idFunc + ", ?, ?, ?, ?, ?, ?)                             \n",
                    d.revision, d.itemId, d.itemDate, d.discountType, d.discountSum, d.increaseSum,
                    d.dishAmount, d.isDiscount, false)
            .executeUpdate(getConnection());
        }
    }

    /**
     * Example: an amount of 10 is a discount and -10 is an increase; an amount of 0 is a discount
     * unless its type is in additionIds.
     */
    protected boolean isDiscount(@NotNull BigDecimal sum,
                                 @NotNull BigDecimal dishAmount,
                                 @NotNull Set<Guid> additionIds,
                                 @NotNull Guid discountTypeId) {
        if (DecimalUtils.isZero(sum)) {
            // нулевая сумма считается скидкой, если тип не является надбавкой
            return !additionIds.contains(discountTypeId);
        } else {
            // иначе скидка — положительная сумма
            return DecimalUtils.isNotNullAndPositive(sum);
        }
    }

    /**
     * Splits a signed amount between two columns: a discount keeps its sum in discountSum with
     * increaseSum 0, anything else gets discountSum 0 and the negated sum in increaseSum. Example:
     * -15 gives discountSum 0 and increaseSum 15; 0 of an increase type gives 0 and 0.
     */
    protected DiscountInfo createDiscountInfo(@NotNull Guid itemId,
                                              @NotNull Date itemDate,
                                              int revision,
                                              @NotNull Guid discountType,
                                              @NotNull BigDecimal sum,
                                              @NotNull BigDecimal dishAmount,
                                              boolean isDiscount) {
        return new DiscountInfo(itemId, itemDate, revision, discountType, isDiscount ? sum : BigDecimal.ZERO, isDiscount ? BigDecimal.ZERO : sum.negate(), dishAmount, isDiscount);
    }

    /**
     * Holds one pending ItemSaleEventDiscount row between reading a batch and inserting it; its
     * fields map one to one onto the insert parameters.
     */
    protected static class DiscountInfo {
        private Guid itemId;
        private Date itemDate;
        private int revision;
        private Guid discountType;
        private BigDecimal discountSum;
        private BigDecimal increaseSum;
        private BigDecimal dishAmount;
        private boolean isDiscount;

        public DiscountInfo(@NotNull Guid itemId,
                            @NotNull Date itemDate,
                            int revision,
                            @NotNull Guid discountType,
                            @NotNull BigDecimal discountSum,
                            @NotNull BigDecimal increaseSum,
                            @NotNull BigDecimal dishAmount,
                            boolean isDiscount) {
            this.itemId = itemId;
            this.itemDate = DateUtils.copyDate(itemDate);
            this.revision = revision;
            this.discountType = discountType;
            this.discountSum = discountSum;
            this.increaseSum = increaseSum;
            this.dishAmount = dishAmount;
            this.isDiscount = isDiscount;
        }
    }
}
