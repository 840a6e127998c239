/*
 * Payment line of a delivery order settled in cash, stored in the shared payment item hierarchy
 * under the discriminator value CDPI. All of its state and behaviour comes from
 * DeliveryPaymentItem, and this subclass adds only the rule for which payment types it accepts.
 */
package resto.delivery.paymentitem;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.delivery.order.AbstractDeliveryOrder;
import resto.front.payment.CashPaymentType;
import resto.front.payment.PaymentType;

/**
 * Операция доставки "Оплата наличными"
 */

@Entity
@Access(AccessType.FIELD)
@DiscriminatorValue("CDPI")
@Inheritance
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class CashDeliveryPaymentItem extends DeliveryPaymentItem {

    /**
     * No-argument constructor that JPA needs to instantiate the entity when loading it.
     */
    protected CashDeliveryPaymentItem() {

    }

    public CashDeliveryPaymentItem(@NotNull Guid id,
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
        // Passes every argument through unchanged and in the same order, with no cash-specific
        // defaults applied.
        super(id, deliveryOrder, paymentType, sum, isPrepay, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);

    }

    /**
     * Accepts CashPaymentType and any subclass of it, because instanceof matches subtypes. Any
     * other payment type returns false.
     */
    @Override
    protected boolean isPaymentTypeAcceptable(@NotNull PaymentType paymentType) {
        return paymentType instanceof CashPaymentType;
    }
}
