/*
 * Persists a non-cash delivery payment made through the Sberbank payment terminal. It adds no
 * fields of its own: its purpose is that its rows in the hierarchy's shared table carry the
 * discriminator SBDPI and load back as this class, so the class alone identifies the terminal.
 * Changing the discriminator would leave rows already written under SBDPI without a matching
 * class.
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
 *
 * Оплаты доставки с помощью платежного терминала Сбербанка
 *
 */
@SuppressWarnings("JpaDataSourceORMInspection")
@Entity
@Access(AccessType.FIELD)
@DiscriminatorValue("SBDPI")
@Inheritance
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class SbrfDeliveryPaymentItem extends NonCashDeliveryPaymentItem {

    /**
     * No-argument constructor the persistence provider uses to build instances before filling
     * inherited fields from the row.
     */
    protected SbrfDeliveryPaymentItem() {
        // do nothing
    }

    public SbrfDeliveryPaymentItem(@NotNull Guid id,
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
        // Every argument is handed on unchanged. The five booleans must keep the superclass order,
        // since a swap compiles silently and stores wrong flags.
        super(id, deliveryOrder, paymentType, sum,
                isPrepay, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally, additionalData, chequeAdditionalInfo,
                organizationDetailsInfo);
    }
}
