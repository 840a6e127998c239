/*
 * Immutable non-cash delivery payment item for payments handled through an external API. Apart
 * from the common fields handed to NonCashDeliveryPaymentItemDto, it stores a single optional
 * customData string. The constructor parameters keep the parent's order, with customData appended
 * last.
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
public class ExternalApiDeliveryPaymentItemDto extends NonCashDeliveryPaymentItemDto {
    /**
     * Independent of the parent's additionalData, and either value may be null.
     */
    @Nullable
    private final String customData;

    /**
     * The field is final, so this constructor has to set it and leaves it null.
     */
    protected ExternalApiDeliveryPaymentItemDto() {
        this.customData = null;
    }

    public ExternalApiDeliveryPaymentItemDto(
            @NotNull Guid id,
            @NotNull PaymentTypeDto paymentType,
            @NotNull BigDecimal sum,
            boolean isPrepay,
            boolean isPreliminary,
            boolean isExternal,
            boolean isProcessedExternally,
            boolean isFiscalizedExternally,
            @Nullable String additionalData,
            @Nullable ChequeAdditionalInfoDto chequeAdditionalInfo,
            @Nullable OrganizationDetailsInfoDto organizationDetailsInfo,
            @Nullable String customData
    ) {
        // The arguments are forwarded in the same order they were received, so only customData is
        // handled here.
        super(id, paymentType, sum, isPrepay, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);
        this.customData = customData;
    }

    /**
     * Returns the stored value, which may be null.
     */
    @Nullable
    public String getCustomData() { return customData; }
}
