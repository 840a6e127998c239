/*
 * Persists a non-cash delivery payment made through the TRPOS payment terminal. It stores nothing
 * beyond NonCashDeliveryPaymentItem; its rows in the shared table carry the discriminator TPDPI,
 * so loading one yields this class and the class alone marks the terminal. Changing TPDPI would
 * leave rows already saved under it without a matching class.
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
 * Оплаты доставки с помощью платежного терминала TRPOS
 *
 */
@SuppressWarnings("JpaDataSourceORMInspection")
@Entity
@Access(AccessType.FIELD)
@DiscriminatorValue("TPDPI")
@Inheritance
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class TrposDeliveryPaymentItem extends NonCashDeliveryPaymentItem {

    /**
     * No-argument constructor the persistence provider needs to create instances before it sets
     * inherited fields.
     */
    protected TrposDeliveryPaymentItem() {
        // do nothing
    }

    public TrposDeliveryPaymentItem(@NotNull Guid id,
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
        // All twelve arguments go to the superclass unchanged; the five booleans must stay in its
        // order, because swapping two of them compiles and stores wrong flags.
        super(id, deliveryOrder, paymentType, sum,
                isPrepay, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);
    }
}
