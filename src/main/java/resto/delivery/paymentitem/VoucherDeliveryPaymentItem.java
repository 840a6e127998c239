/*
 * Represents a payment item paid with vouchers. It accepts only voucher payment types, or
 * configurable types built on one, and adds a stored count to the shared payment fields. Rows are
 * kept in the shared payment item table under the discriminator VDPI.
 */
package resto.delivery.paymentitem;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.delivery.order.AbstractDeliveryOrder;
import resto.front.payment.PaymentType;
import resto.front.payment.VoucherPaymentType;

@Entity
@Access(AccessType.FIELD)
@DiscriminatorValue("VDPI")
@Inheritance
@RootCachedEntity(
        loader = NonCachingHibernateEntityLoader.class
)
public class VoucherDeliveryPaymentItem extends DeliveryPaymentItem {
    /**
     * Primitive column, so it is never null and stays 0 until set or loaded. No range check is
     * made on it.
     */
    @Column
    private int count;

    public VoucherDeliveryPaymentItem(@NotNull Guid id, @NotNull AbstractDeliveryOrder deliveryOrder,
                                      @NotNull PaymentType paymentType, @NotNull BigDecimal sum,
                                      boolean isPrepay, boolean isPreliminary, boolean isExternal,
                                      boolean isProcessedExternally, boolean isFiscalizedExternally, int count,
                                      @Nullable String additionalData, @Nullable ChequeAdditionalInfo chequeAdditionalInfo,
                                      @Nullable OrganizationDetailsInfo organizationDetailsInfo) {
        // The base constructor validates the payment type first, so count is assigned only after
        // the type has been accepted.
        super(id, deliveryOrder, paymentType, sum, isPrepay, isPreliminary, isExternal, isProcessedExternally,
                isFiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);
        this.count = count;
    }

    protected VoucherDeliveryPaymentItem() {
    }

    /**
     * Runs during the base constructor, before count is assigned, and uses only its argument.
     * Subclasses of VoucherPaymentType pass the check as well.
     */
    protected boolean isPaymentTypeAcceptable(@NotNull PaymentType paymentType) {
        return paymentType instanceof VoucherPaymentType;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
