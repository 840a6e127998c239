/*
 * Discount of an order shown in the courier mobile app: its sum and the card number.
 */
package resto.iikonet.mobiledelivery.dto;

import java.math.BigDecimal;

public class MobileDeliveryDiscount {
    private final BigDecimal discountOrIncreaseSum;
    private final String cardNumber;

    public MobileDeliveryDiscount(BigDecimal discountOrIncreaseSum, String cardNumber) {
        this.discountOrIncreaseSum = discountOrIncreaseSum;
        this.cardNumber = cardNumber;
    }
}
