/*
 * Represents a write-off payment line of a delivery order, adding an optional reason text and an
 * optional integer ratio to the shared payment fields. The full constructor forwards the shared
 * fields to DeliveryPaymentItemDto and then stores reason and ratio, either of which may be null.
 */
package resto.frontDelivery.dto.paymentitem;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.frontDelivery.dto.order.PaymentTypeDto;

@DataClass
public class WriteoffDeliveryPaymentItemDto extends DeliveryPaymentItemDto {

    @Nullable
    private final String reason;

    /**
     * Unlike reason, ratio is not final, but it has no setter, so only the constructors assign it.
     * The no-argument constructor does not touch it, which leaves the default null.
     */
    @Nullable
    private Integer ratio;

    protected WriteoffDeliveryPaymentItemDto() {
        super();
        reason = null;
    }

    /**
     * Reason and ratio sit at different positions in the argument list, separated by
     * additionalData, so positional calls must keep that order. Passing a null ratio stores null,
     * not zero.
     */
    public WriteoffDeliveryPaymentItemDto(@NotNull Guid id,
                                          @NotNull PaymentTypeDto paymentType,
                                          @NotNull BigDecimal sum,
                                          boolean prepay,
                                          boolean preliminary,
                                          boolean external,
                                          boolean processedExternally,
                                          boolean fiscalizedExternally,
                                          @Nullable String reason,
                                          @Nullable String additionalData,
                                          @Nullable Integer ratio,
                                          @Nullable ChequeAdditionalInfoDto chequeAdditionalInfo,
                                          @Nullable OrganizationDetailsInfoDto organizationDetailsInfo) {
        super(id, paymentType, sum, prepay, preliminary, external, processedExternally, fiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);
        this.reason = reason;
        this.ratio = ratio;
    }

    @Nullable
    public String getReason() {
        return reason;
    }

    @Nullable
    public Integer getRatio() {
        return ratio;
    }
}
