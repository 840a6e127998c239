/*
 * Immutable payment item for a delivery that is charged on credit to a counteragent user. It
 * passes every field shared by delivery payment items up to DeliveryPaymentItemDto and keeps only
 * the counteragent itself. Values are set once through the public constructor and read back
 * through getters.
 */
package resto.frontDelivery.dto.paymentitem.credit;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.frontDelivery.dto.order.PaymentTypeDto;
import resto.frontDelivery.dto.paymentitem.ChequeAdditionalInfoDto;
import resto.frontDelivery.dto.paymentitem.DeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.OrganizationDetailsInfoDto;
import resto.frontDelivery.dto.user.UserDto;

@DataClass
public class CreditDeliveryPaymentItemDto extends DeliveryPaymentItemDto {
    /**
     * The javax.validation NotNull makes a Bean Validation run reject a null counteragent at
     * runtime, while the JetBrains NotNull only informs static null analysis.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final UserDto counteragent;

    /**
     * Because the field is final, this constructor must assign it, so instances built here hold a
     * null counteragent despite both non-null markers.
     */
    protected CreditDeliveryPaymentItemDto() {
        this.counteragent = null;
    }

    public CreditDeliveryPaymentItemDto(
            @org.jetbrains.annotations.NotNull Guid id,
            @org.jetbrains.annotations.NotNull PaymentTypeDto paymentType,
            @org.jetbrains.annotations.NotNull BigDecimal sum,
            boolean isPrepay,
            boolean isPreliminary,
            boolean isExternal,
            boolean isProcessedExternally,
            boolean isFiscalizedExternally,
            @org.jetbrains.annotations.NotNull UserDto counteragent,
            @Nullable String additionalData,
            @Nullable ChequeAdditionalInfoDto chequeAdditionalInfo,
            @Nullable OrganizationDetailsInfoDto organizationDetailsInfo
    ) {
        // Shared fields go to the parent in the parent's own order. Counteragent comes between the
        // flags and additionalData in this constructor's signature, so positional callers must not
        // shift the trailing nullable arguments.
        super(id, paymentType, sum, isPrepay, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);
        this.counteragent = counteragent;
    }

    /**
     * Returns whatever the constructor stored, with no null check.
     */
    @org.jetbrains.annotations.NotNull
    public UserDto getCounteragent() {
        return this.counteragent;
    }
}
