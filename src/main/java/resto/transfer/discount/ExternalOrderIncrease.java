/*
 * Exports one increase (surcharge) of an order: the base correction fields with the increase
 * discount type. create returns null when the correction or its type is missing.
 */
package resto.transfer.discount;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.order.OrderSumCorrection;
import resto.transfer.ExportContext;
import resto.transfer.MappingConst;

/**
 * Надбавка к заказу.
 */
@DataClass
public class ExternalOrderIncrease extends ExternalOrderSumCorrection {

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ExternalOrderIncrease() {
    }

    /**
     * @param orderSum сумма заказа без скидок и надбавок
     */
    @Nullable
    public static ExternalOrderIncrease create(OrderSumCorrection increase, BigDecimal orderSum, ExportContext mapping) {
        if (increase == null || increase.getType() == null) {
            return null;
        }
        ExternalOrderIncrease extIncrease = new ExternalOrderIncrease();
        extIncrease.fill(increase, mapping, orderSum);
        extIncrease.discountType = MappingConst.DISCOUNT_TYPE_INCREASE.getId();
        return extIncrease;
    }
}
