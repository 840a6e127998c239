/*
 * Computes the discount amount a discount card grants on a delivery order. The public entry point
 * dispatches on the card's mode to one private calculator per mode, and each calculator re-checks
 * that mode and throws if it differs. Fixed and flexible modes take a base amount and cap it. The
 * base is the whole order sum, or the sum of items in the card's categories when the card is
 * categorised. Percent mode adds per-line percentages over non-deleted items and their non-deleted
 * modifiers, each line rounded to two places.
 */
package resto.frontDelivery.discounts;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.Product;
import resto.back.store.ProductCategory;
import resto.db.EntityManager;
import resto.front.card.DiscountCardMode;
import resto.front.card.DiscountCardType;
import resto.frontDelivery.dto.order.DeliveryOrderItemDto;
import resto.frontDelivery.dto.order.DeliveryOrderItemModifierDto;
import resto.frontDelivery.products.ProductsHelper;
import resto.iikobiz.IikoBizRequestProcessException;
import resto.utils.DecimalUtils;
import resto.utils.math.BigDecimalMathStrategy;

public class DiscountsHelper {

    /**
     * Расчитывет сумму скидки для заказа со скидочной картой в режиме FIXED_SUM.
     * Сумма скидки берется из суммы скидочной карты, но не больше суммы заказа
     * (или суммы позиций подходящих категорий для категорийной скидки).
     * @param entityManager
     * @param discountCardType скидочная карта для которой расчитывается скидка
     * @param deliveryOrderItems позиции заказа
     * @param orderSum сумма позиций заказа до вычета скидки
     * @return сумма скидки
     */
    static private BigDecimal calculateDiscountSumForFixedDiscount(@NotNull EntityManager entityManager,
                                                                   @NotNull DiscountCardType discountCardType,
                                                                   @NotNull Iterable<DeliveryOrderItemDto> deliveryOrderItems,
                                                                   @NotNull BigDecimal orderSum) {
        // The guard protects against a card of another mode reaching this calculator; the public
        // dispatcher already routes by mode.
        if (discountCardType.getMode() != DiscountCardMode.FIXED_SUM)
            throw RestoException.format("DiscountCardType should have fixed sum mode.");

        // Without categories the base is the whole order sum, so the discount never exceeds what
        // is paid: orderSum 1200 with a card sum of 500 gives 500, while orderSum 300 gives 300.
        if (!discountCardType.isCategorisedDiscount())
            return orderSum.min(discountCardType.getSum());

        // Passing true makes the categorised calculation return the full sum of matching items
        // rather than a percentage of it: 300 of matching items with a card sum of 500 gives 300.
        BigDecimal categorisedDiscountSum = calculateDiscountSumForCategorisedDiscount(entityManager, discountCardType, deliveryOrderItems, true);
        return categorisedDiscountSum.min(discountCardType.getSum());
    }

    /**
     * Расчитывет сумму скидки для заказа со скидочной картой в режиме FLEXIBLE_SUM.
     * @param entityManager
     * @param discountCardType скидочная карта
     * @param deliveryOrderItems позиции зказа.
     * @param discountOrIncreaseSum сумма скидки, указанная для заказа.
     * 
     * Именно этой суммой ограничивается сумма скидки.
     * 
     * @param orderSum сумма позиций заказа до вычета скидки
     * @return сумма скидки
     */
    static private BigDecimal calculateDiscountSumForFlexibleDiscount(@NotNull EntityManager entityManager,
                                                                      @NotNull DiscountCardType discountCardType,
                                                                      @NotNull Iterable<DeliveryOrderItemDto> deliveryOrderItems,
                                                                      @NotNull BigDecimal discountOrIncreaseSum,
                                                                      @NotNull BigDecimal orderSum) {
        if (discountCardType.getMode() != DiscountCardMode.FLEXIBLE_SUM)
            throw RestoException.format("DiscountCardType should have flexible sum mode.");

        // Here the cap is the sum requested for this order rather than the card's own sum:
        // orderSum 800 with a requested 1000 gives 800.
        if (!discountCardType.isCategorisedDiscount())
            return orderSum.min(discountOrIncreaseSum);

        // Uses the same categorised base as fixed mode; the card's per-category percentages play
        // no part because true is passed.
        BigDecimal categorisedDiscountSum = calculateDiscountSumForCategorisedDiscount(entityManager, discountCardType, deliveryOrderItems, true);
        return categorisedDiscountSum.min(discountOrIncreaseSum);
    }

    /**
     * Расчитывает сумму скидки для заказа с категорийной скидкой.
     * Учитываются только неудаленные позиции и модификаторы, категории которых есть в скидочной карте:
     * для фиксированной скидки берется их полная сумма, иначе - процент категории от суммы.
     * @param entityManager
     * @param discountCardType скидочная карта
     * @param deliveryOrderItems позиции заказа
     * @param isFixedDiscount вычисляем сумму для фиксированной скидки
     * @return сумма скидки
     */
    static private BigDecimal calculateDiscountSumForCategorisedDiscount(@NotNull EntityManager entityManager,
                                                                         @NotNull DiscountCardType discountCardType,
                                                                         @NotNull Iterable<DeliveryOrderItemDto> deliveryOrderItems,
                                                                         boolean isFixedDiscount) {
        // Starting from zero means a list with no matching items yields a discount of 0.
        BigDecimal result = BigDecimal.valueOf(0);

        for (DeliveryOrderItemDto deliveryOrderItemDto : deliveryOrderItems) {
            // A deleted item contributes nothing, and neither do its modifiers, because the
            // modifier loop runs inside this item's iteration.
            if (deliveryOrderItemDto.isDeleted())
                continue;

            Product product = ProductsHelper.getProduct(entityManager, deliveryOrderItemDto.getProduct().getProductId());

            ProductCategory category = product.getCategory();
            // An item with no category, or with a category missing from the card's map, is skipped
            // whole. Its modifiers are examined only when the parent item qualifies.
            if (category != null && discountCardType.getCategoryToPercent().containsKey(category)) {
                BigDecimal percent = discountCardType.getCategoryToPercent().get(category);
                // Fixed mode takes the item sum unchanged, while percent mode applies that
                // category's own percent: an item sum of 400 in a 15% category adds 60.00.
                BigDecimal discountSum = isFixedDiscount ? deliveryOrderItemDto.getSum() : calculatePercentDiscountSum(deliveryOrderItemDto.getSum(), percent);
                result = result.add(discountSum);

                for (DeliveryOrderItemModifierDto modifierDto : deliveryOrderItemDto.getModifiers()) {
                    if (modifierDto.isDeleted())
                        continue;

                    Product modifier = ProductsHelper.getProduct(entityManager, modifierDto.getProduct().getProductId());

                    ProductCategory modifierCategory = modifier.getCategory();
                    // Each modifier is matched against the card's category map on its own and
                    // priced with its own sum and its category's percent.
                    if (modifierCategory != null && discountCardType.getCategoryToPercent().containsKey(modifierCategory)) {
                        BigDecimal modifierPercent = discountCardType.getCategoryToPercent().get(modifierCategory);
                        discountSum = isFixedDiscount ? modifierDto.getSum() : calculatePercentDiscountSum(modifierDto.getSum(), modifierPercent);
                        result = result.add(discountSum);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Расчитывает сумму скидки для заказа со скидочной картой в режиме PERCENT.
     * Сумма скидки равна проценту скидочной карты от всех неудаленных позиций и модификаторов заказа.
     * @param entityManager
     * @param discountCardType скидочная карта
     * @param deliveryOrderItems позиции заказа
     * @return сумма скидки
     */
    static private BigDecimal calculateDiscountSumForPercentDiscount(@NotNull EntityManager entityManager,
                                                                     @NotNull DiscountCardType discountCardType,
                                                                     @NotNull Iterable<DeliveryOrderItemDto> deliveryOrderItems) {
        if (discountCardType.getMode() != DiscountCardMode.PERCENT)
            throw RestoException.format("DiscountCardType should have percent mode.");

        BigDecimal result = BigDecimal.valueOf(0);
        // A categorised percent card ignores the card-wide percent and uses the per-category
        // percentages, delegated with isFixedDiscount set to false.
        if (discountCardType.isCategorisedDiscount()) {
            return calculateDiscountSumForCategorisedDiscount(entityManager, discountCardType, deliveryOrderItems, false);
        }

        for (DeliveryOrderItemDto deliveryOrderItem : deliveryOrderItems) {
            if (deliveryOrderItem.isDeleted())
                continue;

            // Each line is rounded separately before being added, so the total may differ by a few
            // hundredths from rounding the sum of all lines once.
            result = result.add(calculatePercentDiscountSum(deliveryOrderItem.getSum(), discountCardType.getPercent()));

            for (DeliveryOrderItemModifierDto modifierDto : deliveryOrderItem.getModifiers()) {
                if (modifierDto.isDeleted())
                    continue;

                result = result.add(calculatePercentDiscountSum(modifierDto.getSum(), discountCardType.getPercent()));
            }
        }

        return result;
    }

    /**
     * Расчитывает сумму процентной скидки на конкретную позицию/модификатор, округленную до двух знаков.
     * @param sum сумма позиции заказа/модификатора
     * @param percent процент скидки
     * @return сумма скидки
     */
    private static BigDecimal calculatePercentDiscountSum(BigDecimal sum, BigDecimal percent) {
        // The discount is sum times percent divided by 100 using the default decimal strategy:
        // 250.50 at 12% gives 3006.00 / 100 = 30.06.
        BigDecimal discountSum = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(
                DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(sum, percent),
                BigDecimal.valueOf(100));

        // The quotient is rounded to two decimal places, so every line's discount is expressed in
        // hundredths before callers add them up.
        BigDecimalMathStrategy rubleStrategy = new BigDecimalMathStrategy(2);
        return rubleStrategy.round(discountSum);
    }

    /**
     * @param orderSum сумма позиций заказа до вычета скидки
     */
    public static BigDecimal calculateDiscountSumInternal(EntityManager entityManager,
                                                          @NotNull DiscountCardType discountCardType,
                                                          @NotNull Iterable<DeliveryOrderItemDto> deliveryOrderItems,
                                                          @Nullable BigDecimal discountOrIncreaseSum,
                                                          @NotNull BigDecimal orderSum) {
        // The dispatch depends on the card's mode. Only flexible mode reads discountOrIncreaseSum.
        // A missing value is reported as a request error, while an unexpected mode is reported as
        // a general error.
        switch (discountCardType.getMode()) {
            case FLEXIBLE_SUM:
                // Null must be rejected here because the flexible calculator caps the discount by
                // this value and takes it as NotNull.
                if (discountOrIncreaseSum == null)
                    throw new IikoBizRequestProcessException(String.format("DiscountCardType with id %s must contain discountOrIncreaseSum, because it's discount with flexible sum.", discountCardType.getId()));
                return calculateDiscountSumForFlexibleDiscount(entityManager, discountCardType, deliveryOrderItems, discountOrIncreaseSum, orderSum);

            case FIXED_SUM:
                // Fixed mode ignores discountOrIncreaseSum even when it is supplied; the cap comes
                // from the card itself.
                return calculateDiscountSumForFixedDiscount(entityManager, discountCardType, deliveryOrderItems, orderSum);

            case PERCENT:
                // Percent mode uses neither orderSum nor discountOrIncreaseSum; the result depends
                // only on item sums and the card's percentages.
                return calculateDiscountSumForPercentDiscount(entityManager, discountCardType, deliveryOrderItems);

            default:
                throw RestoException.format("DiscountCardType %s has unexpected mode: %s.", discountCardType.getId(), discountCardType.getMode());
        }
    }
}
