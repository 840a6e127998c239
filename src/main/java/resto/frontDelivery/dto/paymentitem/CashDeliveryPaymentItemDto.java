/*
 * Represents a cash payment line of a delivery order. It adds no fields or behaviour of its own:
 * both constructors forward straight to DeliveryPaymentItemDto, so all state, null rules and
 * getters come from the base class. The subclass type is what separates a cash item from voucher
 * or write-off items.
 */
package resto.frontDelivery.dto.paymentitem;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.frontDelivery.dto.order.PaymentTypeDto;

@DataClass
public class CashDeliveryPaymentItemDto extends DeliveryPaymentItemDto {

    /**
     * Produces an item whose id, payment type and sum are null and whose flags are all false,
     * exactly as the base no-argument constructor sets them.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected CashDeliveryPaymentItemDto() {
        super();
    }

    public CashDeliveryPaymentItemDto(@NotNull Guid id,
                                       @NotNull PaymentTypeDto paymentType,
                                       @NotNull BigDecimal sum,
                                       boolean prepay,
                                       boolean preliminary,
                                       boolean external,
                                       boolean processedExternally,
                                       boolean fiscalizedExternally,
                                       @Nullable String additionalData,
                                       @Nullable ChequeAdditionalInfoDto chequeAdditionalInfo,
                                       @Nullable OrganizationDetailsInfoDto organizationDetailsInfo) {
        // The arguments pass to the base constructor in the same order they are declared here, so
        // the boolean flags must be supplied in matching positions.
        super(id, paymentType, sum, prepay, preliminary, external, processedExternally, fiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);
    }
}
