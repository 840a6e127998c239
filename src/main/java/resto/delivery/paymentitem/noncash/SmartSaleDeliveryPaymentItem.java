/*
 * Persists a non-cash delivery payment whose only difference from NonCashDeliveryPaymentItem is
 * its type. Rows live in the hierarchy's shared table and are marked with the discriminator SSDPI,
 * which is how Hibernate picks this class when loading; changing it would orphan rows already
 * stored under the old value.
 */
package resto.delivery.paymentitem.noncash;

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
import resto.delivery.paymentitem.ChequeAdditionalInfo;
import resto.delivery.paymentitem.OrganizationDetailsInfo;
import resto.front.payment.PaymentType;

/**
 * The discriminator value must stay unique among subclasses in the hierarchy, or Hibernate cannot
 * tell which class a row belongs to.
 */
@SuppressWarnings("JpaDataSourceORMInspection")
@Entity
@Access(AccessType.FIELD)
@DiscriminatorValue("SSDPI")
@Inheritance
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class SmartSaleDeliveryPaymentItem extends NonCashDeliveryPaymentItem {

    /**
     * Required by the persistence provider, which creates the object empty and then sets inherited
     * fields from the row.
     */
    protected SmartSaleDeliveryPaymentItem() {
        // do nothing
    }

    public SmartSaleDeliveryPaymentItem(@NotNull Guid id,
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
        // Arguments pass straight through; keep the superclass order of the five adjacent
        // booleans, because a swap is not caught by the compiler.
        super(id, deliveryOrder, paymentType, sum,
                isPrepay, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally, additionalData, chequeAdditionalInfo,
                organizationDetailsInfo);
    }
}
