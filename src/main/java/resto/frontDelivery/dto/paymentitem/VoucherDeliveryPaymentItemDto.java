/*
 * Represents a voucher payment line of a delivery order, adding only an integer count to the
 * shared payment fields. The full constructor forwards everything else to DeliveryPaymentItemDto
 * and then stores the count. The count argument sits between the flags and additionalData, so
 * positional callers must match that slot.
 */
package resto.frontDelivery.dto.paymentitem;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.frontDelivery.dto.order.PaymentTypeDto;

@DataClass
public class VoucherDeliveryPaymentItemDto extends DeliveryPaymentItemDto {
    /**
     * The count is final and set once: zero in the no-argument constructor, and the given value in
     * the full one, with no range check on it.
     */
    private final int count;

    protected VoucherDeliveryPaymentItemDto() {
        super();
        count = 0;
    }

    public VoucherDeliveryPaymentItemDto(@NotNull Guid id,
                                         @NotNull PaymentTypeDto paymentType,
                                         @NotNull BigDecimal sum,
                                         boolean prepay,
                                         boolean preliminary,
                                         boolean external,
                                         boolean processedExternally,
                                         boolean fiscalizedExternally,
                                         int count,
                                         @Nullable String additionalData,
                                         @Nullable ChequeAdditionalInfoDto chequeAdditionalInfo,
                                         @Nullable OrganizationDetailsInfoDto organizationDetailsInfo) {
        // The base fields are assigned first, because a Java superclass constructor call must come
        // before any assignment to this class's own fields.
        super(id, paymentType, sum, prepay, preliminary, external, processedExternally, fiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
