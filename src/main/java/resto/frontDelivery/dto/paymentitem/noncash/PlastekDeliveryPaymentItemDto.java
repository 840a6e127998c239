/*
 * Immutable non-cash delivery payment item for a Plastek payment, where a card number is required.
 * The common payment fields go to NonCashDeliveryPaymentItemDto, and only the mandatory card
 * number is held here.
 */
package resto.frontDelivery.dto.paymentitem.noncash;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.frontDelivery.dto.order.PaymentTypeDto;
import resto.frontDelivery.dto.paymentitem.ChequeAdditionalInfoDto;
import resto.frontDelivery.dto.paymentitem.OrganizationDetailsInfoDto;

@DataClass
public class PlastekDeliveryPaymentItemDto extends NonCashDeliveryPaymentItemDto {
    /**
     * Required, unlike the nullable cardNumber of CardDeliveryPaymentItemDto. Bean Validation
     * rejects null here, and the JetBrains marker serves static analysis.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String cardNumber;

    /**
     * Assigning null is forced by the final field, so instances created through this constructor
     * fail the NotNull constraint until they are validated or replaced.
     */
    protected PlastekDeliveryPaymentItemDto() {
        this.cardNumber = null;
    }

    /**
     * CardNumber comes before the three nullable trailing arguments. Nothing is checked at runtime
     * here, so a null passed in is stored as is.
     */
    public PlastekDeliveryPaymentItemDto(
            @org.jetbrains.annotations.NotNull Guid id,
            @org.jetbrains.annotations.NotNull PaymentTypeDto paymentType,
            @org.jetbrains.annotations.NotNull BigDecimal sum,
            boolean isPrepay,
            boolean isPreliminary,
            boolean isExternal,
            boolean isProcessedExternally,
            boolean isFiscalizedExternally,
            @org.jetbrains.annotations.NotNull String cardNumber,
            @Nullable String additionalData,
            @Nullable ChequeAdditionalInfoDto chequeAdditionalInfo,
            @Nullable OrganizationDetailsInfoDto organizationDetailsInfo
    ) {
        super(id, paymentType, sum, isPrepay, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);
        this.cardNumber = cardNumber;
    }

    /**
     * Declared non-null, but it returns the stored field without checking it.
     */
    @org.jetbrains.annotations.NotNull
    public String getCardNumber() {
        return this.cardNumber;
    }
}
