/*
 * Holds an external identifier, its type and a discount sum for an iikoNet payment. Every field is
 * final and declared non-null.
 */
package resto.iikonet.orders.payments;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.frontDelivery.dto.paymentitem.noncash.iikoNet.IikoNetExternalIdTypeDto;

public class IikoNetPaymentInfo {

    @NotNull
    private final IikoNetExternalIdTypeDto externalIdType;

    @NotNull
    private final String externalId;

    @NotNull
    private final BigDecimal discountSum;

    /**
     * Fills in defaults, the ID type and a zero discount, so a default instance still meets the
     * non-null contract of each getter.
     */
    public IikoNetPaymentInfo() {
        this.externalId = "";
        this.externalIdType = IikoNetExternalIdTypeDto.ID;
        this.discountSum = BigDecimal.ZERO;
    }

    public IikoNetPaymentInfo(@NotNull IikoNetExternalIdTypeDto externalIdType, @NotNull String externalId, @NotNull BigDecimal discountSum) {
        this.externalIdType = externalIdType;
        this.externalId = externalId;
        this.discountSum = discountSum;
    }

    @NotNull
    public IikoNetExternalIdTypeDto getExternalIdType() {
        return this.externalIdType;
    }

    @NotNull
    public String getExternalId() {
        return this.externalId;
    }

    @NotNull
    public BigDecimal getDiscountSum() {
        return this.discountSum;
    }
}
