/*
 * Immutable non-cash delivery payment item for a card payment. It carries an optional card number
 * and an optional custom data string on top of the common payment fields, which it passes to
 * NonCashDeliveryPaymentItemDto. Both extra values may be null and are returned exactly as given.
 */
package resto.frontDelivery.dto.paymentitem.noncash;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.frontDelivery.dto.order.PaymentTypeDto;
import resto.frontDelivery.dto.paymentitem.ChequeAdditionalInfoDto;
import resto.frontDelivery.dto.paymentitem.OrganizationDetailsInfoDto;

@DataClass
public class CardDeliveryPaymentItemDto extends NonCashDeliveryPaymentItemDto {
    /**
     * May be absent, so readers of getCardNumber must handle null.
     */
    @Nullable
    private final String cardNumber;
    @Nullable
    private final String customData;

    /**
     * The final fields must be assigned even in this argument-free constructor, so both start as
     * null.
     */
    protected CardDeliveryPaymentItemDto() {
        this.cardNumber = null;
        this.customData = null;
    }

    public CardDeliveryPaymentItemDto(
            @NotNull Guid id,
            @NotNull PaymentTypeDto paymentType,
            @NotNull BigDecimal sum,
            boolean isPrepay,
            boolean isPreliminary,
            boolean isExternal,
            boolean isProcessedExternally,
            boolean isFiscalizedExternally,
            @Nullable String cardNumber,
            @Nullable String additionalData,
            @Nullable ChequeAdditionalInfoDto chequeAdditionalInfo,
            @Nullable OrganizationDetailsInfoDto organizationDetailsInfo,
            @Nullable String customData) {
        // The parent receives the common fields unchanged. In this signature cardNumber precedes
        // additionalData, while customData comes last, after organizationDetailsInfo.
        super(id, paymentType, sum, isPrepay, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);
        this.cardNumber = cardNumber;
        this.customData = customData;
    }

    @Nullable
    public String getCardNumber() {
        return this.cardNumber;
    }

    /**
     * Kept separate from additionalData, which the parent stores.
     */
    @Nullable
    public String getCustomData() {
        return customData;
    }
}
