/*
 * Carries the discount types for delivery. The list starts empty and the constructor takes no
 * data, so callers fill it through the getter.
 */
package resto.iikonet.deliverySettings.discounts;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Список типов скидок для доставки.
 */
public class DeliveryDiscountsResponse
{
    /**
     * Список типов скидки для доставки.
     */
    @NotNull
    private final List<DiscountCardTypeInfo> discounts = Lists.newArrayList();

    /** Конструктор. */
    public DeliveryDiscountsResponse()
    {
    }

    @NotNull
    public List<DiscountCardTypeInfo> getDiscounts()
    {
        return discounts;
    }
}
