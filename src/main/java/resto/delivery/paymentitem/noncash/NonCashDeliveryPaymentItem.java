/*
 * Serves as the abstract parent for non-cash delivery payments: it passes construction straight to
 * DeliveryPaymentItem and narrows which payment types are allowed. It declares no discriminator
 * value and no fields of its own. Only concrete subclasses such as the card and external API items
 * are stored, each under its own discriminator.
 */
package resto.delivery.paymentitem.noncash;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.delivery.order.AbstractDeliveryOrder;
import resto.delivery.paymentitem.ChequeAdditionalInfo;
import resto.delivery.paymentitem.DeliveryPaymentItem;
import resto.delivery.paymentitem.OrganizationDetailsInfo;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentType;

/**
 * Payment item for non cash payment.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
public abstract class NonCashDeliveryPaymentItem extends DeliveryPaymentItem {

    /**
     * The subclasses' no-args loading constructors call this, and they need a matching parent
     * constructor to exist.
     */
    protected NonCashDeliveryPaymentItem() {
    }

    protected NonCashDeliveryPaymentItem(@NotNull Guid id,
                                         @NotNull AbstractDeliveryOrder deliveryOrder,
                                         @NotNull PaymentType paymentType,
                                         @NotNull BigDecimal sum,
                                         boolean isPrepay,
                                         boolean isPreliminary,
                                         boolean isExternal,
                                         boolean isProcessedExternally,
                                         boolean isFiscalizedExternally,
                                         @Nullable String additionalData,
                                         @Nullable ChequeAdditionalInfo chequeAdditionalInfo,
                                         @Nullable OrganizationDetailsInfo organizationDetailsInfo) {
        super(id, deliveryOrder, paymentType, sum, isPrepay, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);
    }

    @Override
    protected boolean isPaymentTypeAcceptable(@NotNull PaymentType paymentType) {
        // Any NonCashPaymentType or subclass of it is accepted. A subclass that needs a narrower
        // type must override this again.
        return paymentType instanceof NonCashPaymentType;
    }
}
