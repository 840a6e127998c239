/*
 * Maps delivery discounts between the stored DeliveryDiscount entity and its DeliveryDiscountDto
 * form. The static convert builds the outgoing DTO from the entity alone. createDiscount uses the
 * DAO and entity manager either to reuse a stored discount or to build a new one attached to the
 * given order.
 */
package resto.frontDelivery.converters;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.delivery.dao.DeliveryOrdersDao;
import resto.delivery.order.DeliveryDiscount;
import resto.delivery.order.DeliveryOrder;
import resto.front.order.discount.DiscountType;
import resto.frontDelivery.dto.customer.DiscountCardTypeDto;
import resto.frontDelivery.dto.deliveryDiscount.DeliveryDiscountDto;
import resto.utils.DecimalUtils;

public class DeliveryDiscountConverter {

    @NotNull
    private final EntityManager entityManager;
    @NotNull
    private final DeliveryOrdersDao deliveryOrdersDao;

    public DeliveryDiscountConverter(@NotNull EntityManager entityManager,
                                     @NotNull DeliveryOrdersDao deliveryOrdersDao) {
        this.entityManager = entityManager;
        this.deliveryOrdersDao = deliveryOrdersDao;
    }

    /**
     * Needs no injected state. The card type is flattened into a DiscountCardTypeDto holding only
     * its id and name, so the discount must have a non-null card type.
     */
    @NotNull
    public static DeliveryDiscountDto convert(@NotNull DeliveryDiscount discount) {
        final DiscountType discountType = discount.getDiscountCardType();

        final DiscountCardTypeDto discountCardTypeDto = new DiscountCardTypeDto(discountType.getId(),
                discountType.getName());
        return new DeliveryDiscountDto(discount.getId(), discountCardTypeDto,
                discount.getCardNumber(), discount.getDiscountCardId(), discount.getDiscountOrIncreaseSum());
    }

    @NotNull
    public DeliveryDiscount createDiscount(@NotNull DeliveryOrder deliveryOrder,
                                           @NotNull DeliveryDiscountDto deliveryDiscountDto) {
        // A discount already stored under the DTO id wins. It is returned as is, and none of the
        // DTO fields, nor the order passed in, are applied to it.
        DeliveryDiscount discount = deliveryOrdersDao.getDeliveryDiscount(deliveryDiscountDto.getId());

        final DiscountType discountCardType = entityManager
                .getStrict(DiscountType.class, deliveryDiscountDto.getDiscountCardType().getId());
        if (discount == null) {
            // A new discount takes its id from the DTO, so a later call with the same id finds
            // this one through the DAO once it is stored.
            discount = new DeliveryDiscount(
                    deliveryDiscountDto.getId(),
                    deliveryOrder,
                    discountCardType,
                    deliveryDiscountDto.getCardNumber(),
                    deliveryDiscountDto.getDiscountCardId(),
                    DecimalUtils.guardNulls(deliveryDiscountDto.getDiscountOrIncreaseSum()));
        }
        return discount;
    }
}
