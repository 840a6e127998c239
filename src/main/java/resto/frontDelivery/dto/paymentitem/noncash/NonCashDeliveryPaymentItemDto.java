/*
 * Abstract base for delivery payment items settled by non-cash means. It adds no state of its own.
 * Its constructors only forward the common payment fields to DeliveryPaymentItemDto, giving the
 * card, external API, Plastek and Sbrf items one shared supertype.
 */
package resto.frontDelivery.dto.paymentitem.noncash;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.frontDelivery.dto.order.PaymentTypeDto;
import resto.frontDelivery.dto.paymentitem.ChequeAdditionalInfoDto;
import resto.frontDelivery.dto.paymentitem.DeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.OrganizationDetailsInfoDto;

@DataClass
public abstract class NonCashDeliveryPaymentItemDto extends DeliveryPaymentItemDto {
    /**
     * Protected and empty, so it can only be reached through a subclass's argument-free
     * constructor. The parent's fields are left to whatever the parent's no-argument constructor
     * sets.
     */
    protected NonCashDeliveryPaymentItemDto() {
    }

    /**
     * Protected because the class is abstract. Every argument goes to the parent unchanged and in
     * the same order.
     */
    protected NonCashDeliveryPaymentItemDto(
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
            @Nullable OrganizationDetailsInfoDto organizationDetailsInfo
    ) {
        super(id, paymentType, sum, isPrepay, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);
    }
}
