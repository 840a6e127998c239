/*
 * Persists a non-cash delivery payment made through the Plastek payment terminal, adding only a
 * required card number to what NonCashDeliveryPaymentItem already stores. Rows share the
 * hierarchy's single table and are told apart by the discriminator value PDPI, so Hibernate builds
 * this class for any row carrying it; changing the value would stop rows already written from
 * loading as this type. Fields, not getters, are mapped, so the card number is read and written
 * directly.
 */
package resto.delivery.paymentitem.noncash;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.validation.constraints.NotNull;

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
 * Оплаты доставки с помощью платежного терминала Пластек
 *
 */
@SuppressWarnings("JpaDataSourceORMInspection")
@Entity
@Access(AccessType.FIELD)
@DiscriminatorValue("PDPI")
@Inheritance
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class PlastekDeliveryPaymentItem extends NonCashDeliveryPaymentItem {

    /**
     * Two annotations guard this column: the javax constraint is what Bean Validation checks on
     * the entity, while the JetBrains one only feeds static analysis and does not stop a null at
     * runtime.
     */
    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String cardNumber;

    /**
     * No-argument constructor for the persistence provider, which fills cardNumber from the row
     * afterwards.
     */
    protected PlastekDeliveryPaymentItem() {
        // do nothing
    }

    public PlastekDeliveryPaymentItem(@org.jetbrains.annotations.NotNull Guid id,
                                @org.jetbrains.annotations.NotNull AbstractDeliveryOrder deliveryOrder,
                                @org.jetbrains.annotations.NotNull PaymentType paymentType,
                                @org.jetbrains.annotations.NotNull BigDecimal sum,
                                boolean isPrepay,
                                boolean isPreliminary,
                                boolean isExternal,
                                boolean isProcessedExternally,
                                boolean isFiscalizedExternally,
                                @org.jetbrains.annotations.NotNull String cardNumber,
                                @Nullable String additionalData,
                                @Nullable ChequeAdditionalInfo chequeAdditionalInfo,
                                @Nullable OrganizationDetailsInfo organizationDetailsInfo) {
        // The argument order must match the superclass constructor exactly: five booleans sit side
        // by side, so swapping two of them still compiles and silently stores the wrong flags.
        super(id, deliveryOrder, paymentType, sum,
                isPrepay, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally, additionalData, chequeAdditionalInfo,
                organizationDetailsInfo);
        this.cardNumber = cardNumber;
    }

    @org.jetbrains.annotations.NotNull
    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * No null check happens here; a null passed in is caught only when the entity's constraints
     * are validated.
     */
    public void setCardNumber(@org.jetbrains.annotations.NotNull String cardNumber) {
        this.cardNumber = cardNumber;
    }
}
