/*
 * Immutable non-cash delivery payment item for Sbrf payments. It has no fields of its own and
 * exists as a distinct subtype carrying only the common payment data.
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
public class SbrfDeliveryPaymentItemDto extends NonCashDeliveryPaymentItemDto {
    /**
     * With no state to assign, this leaves everything to the parent's argument-free constructor.
     */
    protected SbrfDeliveryPaymentItemDto() {
    }

    /**
     * Takes exactly the parent's parameter list and forwards it unchanged, so the only thing that
     * sets this item apart from other non-cash items is its concrete type.
     */
    public SbrfDeliveryPaymentItemDto(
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
