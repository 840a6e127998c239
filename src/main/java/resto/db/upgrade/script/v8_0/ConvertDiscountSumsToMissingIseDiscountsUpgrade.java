/*
 * Reuses the inherited conversion of discount sums into ItemSaleEventDiscount records, but
 * overrides how each sum is classified and signed. isDiscount decides this for each sum.
 * createDiscountInfo then puts the sign-adjusted sum in either the discount slot or the other
 * amount slot, and the remaining slot gets zero.
 */
package resto.db.upgrade.script.v8_0;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.script.v6_4.ConvertDiscountSumsToIseDiscountsUpgrade;
import resto.utils.DecimalUtils;

/**
 * Добавлям отсутствующие записи типа скидки из ранее записанных сумм
 */
@AcceleratedUpgrade(
        table = "ItemSaleEventDiscount",
        dateColumn = "itemSaleEventDate",
        columnsUpdater = false,
        indexes = {
                @TableIndex(columnNames = {"itemSaleEventId"})
        }
)
@SuppressWarnings("unused")
public final class ConvertDiscountSumsToMissingIseDiscountsUpgrade extends ConvertDiscountSumsToIseDiscountsUpgrade
{
    @Override
    protected boolean isDiscount(@NotNull BigDecimal sum, @NotNull BigDecimal dishAmount, @NotNull Set<Guid> additionIds, @NotNull Guid discountTypeId)
    {
        // Example: dishAmount -1 with sum -5 is a discount, and dishAmount 2 with sum -5 is not; a
        // zero sum is a discount unless its type is in additionIds.
        boolean storno = DecimalUtils.isNotNullAndNegative(dishAmount);
        return (DecimalUtils.isZero(sum))
                ? !additionIds.contains(discountTypeId)
                : (storno)
                    ? DecimalUtils.isNotNullAndNegative(sum)
                    : DecimalUtils.isNotNullAndPositive(sum);
    }

    @Override
    protected DiscountInfo createDiscountInfo(@NotNull Guid itemId, @NotNull Date itemDate, int revision, @NotNull Guid discountType, @NotNull BigDecimal sum, @NotNull BigDecimal dishAmount, boolean isDiscount)
    {
        return new DiscountInfo(
                itemId,
                itemDate,
                revision,
                discountType,
                (isDiscount) ? adjustSumSing(sum, dishAmount) : BigDecimal.ZERO,
                (isDiscount) ? BigDecimal.ZERO : adjustSumSing(sum, dishAmount),
                dishAmount,
                isDiscount);
    }

    /* Для сторно сумма делается отрицательной, иначе положительной */
    private static BigDecimal adjustSumSing(@NotNull BigDecimal sum, @NotNull BigDecimal dishAmount)
    {
        // Example: dishAmount -1 with sum 5 gives -5, and dishAmount 1 with sum -5 gives 5; zero
        // stays zero either way.
        if (DecimalUtils.isNotNullAndNegative(dishAmount))
        {
            return (DecimalUtils.isNotNullAndNegative(sum)) ? sum : sum.negate();
        }
        else
        {
            return (DecimalUtils.isNotNullAndNegative(sum)) ? sum.negate() : sum;
        }
    }
}
