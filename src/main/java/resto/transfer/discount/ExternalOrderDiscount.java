/*
 * Exports one discount, surcharge or card correction of an order, adding a card number and card
 * flag to the base fields. create returns null when the correction or its type is missing;
 * otherwise it fills a new instance. fill runs the base fill first, then sets discountType for
 * card and flyer types and copies the card data.
 */
package resto.transfer.discount;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.card.DiscountCardType;
import resto.front.order.OrderSumCorrection;
import resto.front.order.discount.DiscountCardItem;
import resto.front.order.discount.flyer.FlyerDiscountType;
import resto.transfer.ExportContext;
import resto.transfer.MappingConst;

/**
 * Скидки, накидки, оплата картой
 */
@DataClass
public class ExternalOrderDiscount extends ExternalOrderSumCorrection {
    // Для скидочных карт: номер карты
    private String cardNumber;

    /**
     * Copied from the correction type's isCard().
     */
    private boolean isCard;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ExternalOrderDiscount() {
    }

    // Input

    /**
     * @param orderSum Order sum without discounts
     */
    @Nullable
    public static ExternalOrderDiscount create(OrderSumCorrection discount, BigDecimal orderSum,
                                               ExportContext mapping) {
        // The type check is needed because fill reads the correction's type without a null check
        // when it sets isCard.
        if (discount == null || discount.getType() == null) {
            return null;
        }

        ExternalOrderDiscount extDiscount = new ExternalOrderDiscount();
        extDiscount.fill(discount, mapping, orderSum);
        return extDiscount;
    }

    @Override
    public ExternalOrderSumCorrection fill(@NotNull OrderSumCorrection correction, @NotNull ExportContext mapping,
                                           @NotNull BigDecimal orderSum) {
        super.fill(correction, mapping, orderSum);

        // DiscountCardType is checked before FlyerDiscountType. For any other type, this method
        // leaves discountType untouched.
        if (correction.getType() != null) {
            if (correction.getType() instanceof DiscountCardType) {
                this.discountType = MappingConst.DISCOUNT_TYPE_CARD.getId();
            } else {
                if (correction.getType() instanceof FlyerDiscountType) {
                    this.discountType = MappingConst.DISCOUNT_TYPE_FLYER.getId();
                }
            }
        }

        // The card number is the rolled card's slip. It is set only for a DiscountCardItem that
        // has a rolled card; otherwise it keeps its current value.
        if (correction instanceof DiscountCardItem cardItem) {
            if (cardItem.getRolledCard() != null) {
                this.cardNumber = cardItem.getRolledCard().getSlip();
            }
        }

        this.isCard = correction.getType().isCard();

        return this;
    }

    // Accessors
    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public boolean isCard() {
        return isCard;
    }

    public void setCard(Boolean card) {
        isCard = card;
    }
}
