/*
 * Represents a payment item that writes off an order amount. It accepts only write-off payment
 * types, or configurable types based on one, and stores an optional reason and ratio besides the
 * shared payment fields. Rows share the payment item table and carry the discriminator WDPI.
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
import resto.front.payment.WriteoffPaymentType;

@Entity
@Access(AccessType.FIELD)
@DiscriminatorValue("WDPI")
@Inheritance
@RootCachedEntity(
        loader = NonCachingHibernateEntityLoader.class
)
public class WriteoffDeliveryPaymentItem extends DeliveryPaymentItem {
    @Column
    @Nullable
    private String reason;
    /**
     * Boxed so that a missing ratio is stored as null, distinct from a ratio of 0. No range is
     * enforced in this class.
     */
    @Column
    @Nullable
    private Integer ratio;

    public WriteoffDeliveryPaymentItem(@NotNull Guid id, @NotNull AbstractDeliveryOrder deliveryOrder,
                                       @NotNull PaymentType paymentType, @NotNull BigDecimal sum,
                                       boolean isPrepay, boolean isPreliminary, boolean isExternal,
                                       boolean isProcessedExternally, boolean isFiscalizedExternally,
                                       @Nullable String additionalData, @Nullable ChequeAdditionalInfo chequeAdditionalInfo,
                                       @Nullable OrganizationDetailsInfo organizationDetailsInfo,
                                       @Nullable String reason, @Nullable Integer ratio) {
        // The payment type is checked in the base constructor before reason and ratio are
        // assigned, so a rejected type throws before either value is stored.
        super(id, deliveryOrder, paymentType, sum, isPrepay, isPreliminary, isExternal, isProcessedExternally,
                isFiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);
        this.reason = reason;
        this.ratio = ratio;
    }

    protected WriteoffDeliveryPaymentItem() {
    }

    /**
     * Depends on the argument alone because it is called while the base constructor is still
     * running. The argument is the base type when a configurable type was passed.
     */
    protected boolean isPaymentTypeAcceptable(@NotNull PaymentType paymentType) {
        return paymentType instanceof WriteoffPaymentType;
    }

    @Nullable
    public String getReason() {
        return this.reason;
    }

    public void setReason(@Nullable String reason) {
        this.reason = reason;
    }

    @Nullable
    public Integer getRatio() {
        return this.ratio;
    }

    public void setRatio(@Nullable Integer ratio) {
        this.ratio = ratio;
    }
}
