/*
 * Persists a delivery payment taken by card and adds an optional card number and free-form custom
 * data to the fields the base payment item keeps. Both extra fields are nullable and independent
 * of each other and of additionalData, which goes to the base class. The accepted payment types
 * come from NonCashDeliveryPaymentItem, so any NonCashPaymentType passes, not only a card-specific
 * one. Rows are told apart by their discriminator string in the shared single-table hierarchy.
 */
package resto.delivery.paymentitem.noncash;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.delivery.order.AbstractDeliveryOrder;
import resto.delivery.paymentitem.ChequeAdditionalInfo;
import resto.delivery.paymentitem.OrganizationDetailsInfo;
import resto.front.payment.PaymentType;

/**
 * 'Payment item for card', which just describes 'some item chosen as 'Card' payment type.
 */
@Entity
@Access(AccessType.FIELD)
@DiscriminatorValue("CDDPI")
@Inheritance
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class CardDeliveryPaymentItem extends NonCashDeliveryPaymentItem {

    /**
     * The number is stored as given, with no format or length check in this class. Null means no
     * number was recorded.
     */
    @Column
    @Nullable
    private String cardNumber;

    /**
     * Arbitrary data.
     */
    @Type(type = "text")
    @Column
    @Nullable
    private String customData;

    /**
     * No-args constructor for loading.
     */
    @ConstructorWithoutArgs
    protected CardDeliveryPaymentItem() {
        // The explicit nulls make the loading constructor's result predictable. The persistence
        // layer then sets both fields directly, since access is by field.
        this.cardNumber = null;
        this.customData = null;
    }

    public CardDeliveryPaymentItem(@NotNull Guid id,
                                   @NotNull AbstractDeliveryOrder deliveryOrder,
                                   @NotNull PaymentType paymentType,
                                   @NotNull BigDecimal sum,
                                   boolean isPrepay,
                                   boolean isPreliminary,
                                   boolean isExternal,
                                   boolean isProcessedExternally,
                                   boolean isFiscalizedExternally,
                                   @Nullable String cardNumber,
                                   @Nullable String additionalData,
                                   @Nullable ChequeAdditionalInfo chequeAdditionalInfo,
                                   @Nullable OrganizationDetailsInfo organizationDetailsInfo,
                                   @Nullable String customData) {
        // Mind the argument order: cardNumber comes before additionalData, and customData is last.
        // ExternalApiDeliveryPaymentItem orders these differently, so callers passing strings by
        // position must follow this list exactly.
        super(id, deliveryOrder, paymentType, sum, isPrepay, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);
        this.cardNumber = cardNumber;
        this.customData = customData;
    }

    //-------------------------------------------------------------------------
    // Fields getter/setter
    //-------------------------------------------------------------------------

    @Nullable
    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(@Nullable String cardNumber) {
        this.cardNumber = cardNumber;
    }

    @Nullable
    public String getCustomData() {
        return customData;
    }

    /**
     * This replaces the whole value, and passing null clears it.
     */
    public void setCustomData(@Nullable String customData) {
        this.customData = customData;
    }
}
