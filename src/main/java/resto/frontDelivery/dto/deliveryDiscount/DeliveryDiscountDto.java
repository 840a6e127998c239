/*
 * Describes one customer discount for transfer over the network. It has a required id and card
 * type, an optional card number and card id, and a nullable discount or increase value. Everything
 * except that value is final and fixed at construction. The value alone can be replaced later
 * through its setter. A null value means no discount is set.
 */
package resto.frontDelivery.dto.deliveryDiscount;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.frontDelivery.dto.customer.DiscountCardTypeDto;

/**
 * Передача данных о скидке покупателя по сети
 */
@DataClass
public class DeliveryDiscountDto {
    /**
     * Идентификатор
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid id;

    /**
     * Тип дисконтной карты
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final DiscountCardTypeDto discountCardType;

    /**
     * Номер дисконтной карты
     */
    @Nullable
    @DefaultNull
    private final String cardNumber;

    /**
     * Идентификатор дисконтной карты
     */
    @Nullable
    @DefaultNull
    private final Guid discountCardId;

    /**
     * Процент или сумма, на которую изменена скидка (null, если скидка не задана)
     */
    @Nullable
    private BigDecimal discountOrIncreaseSum;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected DeliveryDiscountDto() {
        id = null;
        discountCardType = null;
        cardNumber = null;
        discountCardId = null;
    }

    /**
     * Stores all five arguments as given. A card type is always required, while the card number
     * and card id may each be null independently.
     */
    public DeliveryDiscountDto(
            @org.jetbrains.annotations.NotNull Guid id,
            @org.jetbrains.annotations.NotNull DiscountCardTypeDto discountCardType,
            @Nullable String cardNumber,
            @Nullable Guid discountCardId,
            @Nullable BigDecimal discountOrIncreaseSum)
    {
        this.id = id;
        this.discountCardType = discountCardType;
        this.cardNumber = cardNumber;
        this.discountCardId = discountCardId;
        this.discountOrIncreaseSum = discountOrIncreaseSum;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    @org.jetbrains.annotations.NotNull
    public DiscountCardTypeDto getDiscountCardType() {
        return discountCardType;
    }

    @Nullable
    public String getCardNumber() {
        return cardNumber;
    }

    @Nullable
    public Guid getDiscountCardId() {
        return discountCardId;
    }

    /**
     * Returns null when no discount is set, for example after the no-argument constructor, so
     * callers must check before doing arithmetic.
     */
    @Nullable
    public BigDecimal getDiscountOrIncreaseSum() {
        return discountOrIncreaseSum;
    }

    /**
     * The only mutator in the class. Passing null clears the discount back to "not set" while the
     * id and card data stay unchanged.
     */
    public void setDiscountOrIncreaseSum(@Nullable BigDecimal discountOrIncreaseSum) {
        this.discountOrIncreaseSum = discountOrIncreaseSum;
    }
}
