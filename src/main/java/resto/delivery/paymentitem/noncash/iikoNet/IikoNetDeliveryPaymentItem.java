/*
 * Stores a non-cash payment on a delivery order that carries a card number, an external identifier
 * with its IikoNetExternalIdType, and a discount amount, on top of the data kept by
 * NonCashDeliveryPaymentItem. The public constructor passes the shared payment data to the
 * superclass and then sets the four fields of this class. The no-argument constructor leaves them
 * null so that the persistence provider can fill them through field access. The discriminator
 * value marks this subclass's rows in the shared inheritance table. The getters and setters read
 * and write the fields directly, with no extra logic.
 */
package resto.delivery.paymentitem.noncash.iikoNet;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.delivery.order.AbstractDeliveryOrder;
import resto.delivery.paymentitem.ChequeAdditionalInfo;
import resto.delivery.paymentitem.OrganizationDetailsInfo;
import resto.delivery.paymentitem.noncash.NonCashDeliveryPaymentItem;
import resto.front.payment.PaymentType;

@Entity
@Access(AccessType.FIELD)
@DiscriminatorValue("INDPI")
@Inheritance
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class IikoNetDeliveryPaymentItem extends NonCashDeliveryPaymentItem {
    /**
     * Номер карты иики нет
     */
    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String cardNumber;
    /**
     * Тип внешнего идентификатора
     */
    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private IikoNetExternalIdType externalIdType;
    /**
     * Stored next to externalIdType; the constructor sets the two together, but their setters
     * change each one on its own, so nothing here keeps the pair matched.
     */
    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String externalId;
    /**
     * Stored exactly as given, with no scale, sign or range check in this class; BigDecimal keeps
     * the decimal exactly, so 12.50 stays 12.50 with scale 2.
     */
    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal discount;

    public IikoNetDeliveryPaymentItem(final @org.jetbrains.annotations.NotNull Guid id,
                                      final @org.jetbrains.annotations.NotNull AbstractDeliveryOrder deliveryOrder,
                                      final @org.jetbrains.annotations.NotNull PaymentType paymentType,
                                      final @org.jetbrains.annotations.NotNull BigDecimal sum,
                                      final boolean isPreliminary,
                                      final boolean isExternal,
                                      final boolean isProcessedExternally,
                                      final boolean isFiscalizedExternally,
                                      final @org.jetbrains.annotations.NotNull String cardNumber,
                                      final @org.jetbrains.annotations.NotNull IikoNetExternalIdType externalIdType,
                                      final @org.jetbrains.annotations.NotNull String externalId,
                                      final @org.jetbrains.annotations.NotNull BigDecimal discount,
                                      final @Nullable String additionalData,
                                      final @Nullable ChequeAdditionalInfo chequeAdditionalInfo,
                                      final @Nullable OrganizationDetailsInfo organizationDetailsInfo) {
        // As in the other non-cash items, the fifth superclass argument is always false rather
        // than taken from the caller; the remaining arguments pass through in order.
        super(id, deliveryOrder, paymentType, sum, false, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally,
                additionalData, chequeAdditionalInfo, organizationDetailsInfo);

        // No copies or null checks are made. The strings and the BigDecimal are stored by
        // reference, and both types are immutable, so the caller cannot change them afterwards.
        this.cardNumber = cardNumber;
        this.externalIdType = externalIdType;
        this.externalId = externalId;
        this.discount = discount;
    }

    /**
     * Used when no field values are available, such as by the persistence provider before it
     * writes the columns through field access. Until that happens, every getter marked non-null
     * returns null.
     */
    @ConstructorWithoutArgs
    protected IikoNetDeliveryPaymentItem() {
        cardNumber = null;
        externalIdType = null;
        externalId = null;
        discount = null;
    }

    public @org.jetbrains.annotations.NotNull IikoNetExternalIdType getExternalIdType() {
        return externalIdType;
    }

    public void setExternalIdType(@org.jetbrains.annotations.NotNull final IikoNetExternalIdType externalIdType) {
        this.externalIdType = externalIdType;
    }

    public @org.jetbrains.annotations.NotNull String getExternalId() {
        return externalId;
    }

    public void setExternalId(@org.jetbrains.annotations.NotNull final String externalId) {
        this.externalId = externalId;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getDiscount() {
        return discount;
    }

    /**
     * Replaces the discount without touching the sum held by the superclass, so keeping the two
     * consistent is up to the caller.
     */
    public void setDiscount(@org.jetbrains.annotations.NotNull final BigDecimal discount) {
        this.discount = discount;
    }

    public @org.jetbrains.annotations.NotNull String getCardNumber() {
        return cardNumber;
    }

    /**
     * Plain assignment like the other setters. Because of field access, the persistence provider
     * does not call these setters when it loads an entity.
     */
    public void setCardNumber(@org.jetbrains.annotations.NotNull final String cardNumber) {
        this.cardNumber = cardNumber;
    }
}
