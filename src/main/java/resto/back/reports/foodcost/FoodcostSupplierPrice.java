/*
 * Immutable pair of a per-unit product price and its supplier, exposed through the SupplierPrice
 * interface; the price is marked @NotNull, while the supplier may be null, in which case
 * getSupplier returns null.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.User;

/**
 * Цена за единицу продукта и поставщик продукта.
 * <p/>
 * <P><B>Класс MT-Safe.</B>
 */
public class FoodcostSupplierPrice implements SupplierPrice {

    @NotNull
    private final BigDecimal pricePerUnit;

    @Nullable
    private final User supplier;

    public FoodcostSupplierPrice(@NotNull BigDecimal pricePerUnit, @Nullable User supplier) {
        this.pricePerUnit = pricePerUnit;
        this.supplier = supplier;
    }

    @Override
    @NotNull
    @SuppressWarnings("ConstantConditions")
    public BigDecimal getPricePerUnit() {
        return pricePerUnit;
    }

    @Override
    @Nullable
    public User getSupplier() {
        return supplier;
    }

}
