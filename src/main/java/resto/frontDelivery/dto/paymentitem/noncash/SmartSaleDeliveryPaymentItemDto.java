/*
 * Defines a non-cash delivery payment item kind that adds no fields or behaviour of its own. Every
 * value goes straight to NonCashDeliveryPaymentItemDto, so this payment kind is told apart from
 * the others only by its class.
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
public class SmartSaleDeliveryPaymentItemDto extends NonCashDeliveryPaymentItemDto {
	/**
	 * Takes no arguments, runs the superclass no-argument constructor and assigns nothing here.
	 */
	protected SmartSaleDeliveryPaymentItemDto() {}

    public SmartSaleDeliveryPaymentItemDto(@NotNull Guid id,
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
        // Forwards all eleven arguments unchanged and in the same order, including isPrepay, so
        // any storage or checking of these values happens in the superclass.
        super(id, paymentType, sum, isPrepay, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally, 
				additionalData, chequeAdditionalInfo, organizationDetailsInfo);
	}
}
