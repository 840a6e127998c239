/*
 * Carries one non-cash delivery payment made through iikoNet, adding a card number, an external id
 * with its type, and a discount to the inherited payment data. The card number is fixed once
 * constructed and has no setter, while the other three fields can be replaced through setters.
 * Fields carry javax.validation NotNull, which a validator checks, and the JetBrains NotNull,
 * which only guides static analysis. Neither kind of check runs in the constructors.
 */
package resto.frontDelivery.dto.paymentitem.noncash.iikoNet;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.frontDelivery.dto.order.PaymentTypeDto;
import resto.frontDelivery.dto.paymentitem.ChequeAdditionalInfoDto;
import resto.frontDelivery.dto.paymentitem.OrganizationDetailsInfoDto;
import resto.frontDelivery.dto.paymentitem.noncash.NonCashDeliveryPaymentItemDto;

@DataClass
public class IikoNetDeliveryPaymentItemDto extends NonCashDeliveryPaymentItemDto {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String cardNumber;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private IikoNetExternalIdTypeDto externalIdType;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String externalId;
    /**
     * Unlike the fields above, discount has no javax.validation NotNull, so bean validation will
     * not reject a null discount.
     */
    @org.jetbrains.annotations.NotNull
    private BigDecimal discount;

    /**
     * Leaves the fields of this class unset, with cardNumber explicitly null because a final field
     * must be assigned in every constructor.
     */
    protected IikoNetDeliveryPaymentItemDto() {
        super();
        cardNumber = null;
    }

    public IikoNetDeliveryPaymentItemDto(
            @org.jetbrains.annotations.NotNull Guid id,
            @org.jetbrains.annotations.NotNull PaymentTypeDto paymentType,
            @org.jetbrains.annotations.NotNull BigDecimal sum,
            boolean isPreliminary,
            boolean isExternal,
            boolean isProcessedExternally,
            boolean isFiscalizedExternally,
            @org.jetbrains.annotations.NotNull String cardNumber,
            @org.jetbrains.annotations.NotNull IikoNetExternalIdTypeDto externalIdType,
            @org.jetbrains.annotations.NotNull String externalId,
            @org.jetbrains.annotations.NotNull BigDecimal discount,
            @Nullable String additionalData,
            @Nullable ChequeAdditionalInfoDto chequeAdditionalInfo,
            @Nullable OrganizationDetailsInfoDto organizationDetailsInfo
    ) {
        // The fourth superclass argument is always false here, so callers cannot choose it; the
        // remaining flags and data pass through unchanged.
        super(id, paymentType, sum, false, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);

        // Arguments are stored as given, without null checks, whatever the annotations declare.
        this.cardNumber = cardNumber;
        this.externalIdType = externalIdType;
        this.externalId = externalId;
        this.discount = discount;
    }

    @org.jetbrains.annotations.NotNull
    public IikoNetExternalIdTypeDto getExternalIdType() {
        return externalIdType;
    }

    public void setExternalIdType(@org.jetbrains.annotations.NotNull IikoNetExternalIdTypeDto externalIdType) {
        this.externalIdType = externalIdType;
    }

    @org.jetbrains.annotations.NotNull
    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(@org.jetbrains.annotations.NotNull String externalId) {
        this.externalId = externalId;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(@org.jetbrains.annotations.NotNull BigDecimal discount) {
        this.discount = discount;
    }

    @org.jetbrains.annotations.NotNull
    public String getCardNumber() {
        return cardNumber;
    }

}
