/*
 * Marks one kind of non-cash delivery payment item by its own type while keeping no state of its
 * own. Construction only passes the caller's values on to NonCashDeliveryPaymentItemDto, which
 * holds them.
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
public class TrposDeliveryPaymentItemDto extends NonCashDeliveryPaymentItemDto {

    /**
     * Builds an instance without arguments through the superclass no-argument constructor, leaving
     * every field as that constructor sets it.
     */
    protected TrposDeliveryPaymentItemDto() {
    }

    public TrposDeliveryPaymentItemDto(@NotNull Guid id,
                                       @NotNull PaymentTypeDto paymentType,
                                       @NotNull BigDecimal sum,
                                       boolean isPrepay,
                                       boolean isPreliminary,
                                       boolean isExternal,
                                       boolean isProcessedExternally,
                                       boolean isFiscalizedExternally,
                                       @Nullable String additionalData,
                                       @Nullable ChequeAdditionalInfoDto chequeAdditionalInfo,
                                       @Nullable OrganizationDetailsInfoDto organizationDetailsInfo) {
        // Every parameter, including the prepay flag, is handed to the superclass in its declared
        // order, so the resulting item differs from its sibling types only in its class.
        super(id, paymentType, sum, isPrepay, isPreliminary, isExternal, isProcessedExternally
                , isFiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);
    }

}
