/*
 * Converts an EDI line price to the product's own pricing basis, using the amount per place and
 * whether a container is present. The price is only recalculated when the EDI unit code is "796"
 * and a nonzero amount per place is given.
 */
package resto.edi.service;

import java.math.BigDecimal;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Container;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.utils.DecimalUtils;

public class EdiHelper {

    @NotNull
    public static BigDecimal calculateInvoicePrice(@NotNull Product product, @Nullable Container container, @NotNull MeasureUnit ediUnit, @NotNull BigDecimal ediPrice, @Nullable BigDecimal onePlaceAmount) {
        if (onePlaceAmount == null || DecimalUtils.isNullOrZero(onePlaceAmount) || !Objects.equals(ediUnit.getCode(), "796")) {
            // нет количества в месте или единица EDI не "796" - цена без пересчета
            return ediPrice;
        }
        // A product whose main unit has no code is treated like "796". For example, with price
        // 120, amount per place 12 and no container, the result is 120 / 12 = 10, rounded by
        // MATH_MONEY_STRATEGY.
        switch (product.getMainUnit().getCode() == null ? "796" : product.getMainUnit().getCode()) {
            case "112":
            case "166":
            case "796":
                // без контейнера цену делим на количество в месте
                return container != null ? ediPrice : (BigDecimal) DecimalUtils.MATH_MONEY_STRATEGY.divide(ediPrice, onePlaceAmount);
            // For other main units the container case multiplies instead, so price 10 with amount
            // 12 gives 120. Without a container the price is returned unchanged.
            default:
                // с контейнером цену домножаем на количество в месте
                return container != null ? (BigDecimal) DecimalUtils.MATH_MONEY_STRATEGY.multiply(ediPrice, onePlaceAmount) : ediPrice;
        }
    }
}
