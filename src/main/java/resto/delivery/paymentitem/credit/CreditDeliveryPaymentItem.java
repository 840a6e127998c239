/*
 * Persists a delivery payment made on credit and ties the paid sum to a User acting as
 * counteragent. The constructor passes every shared payment field to DeliveryPaymentItem and keeps
 * only the counteragent here. The isPaymentTypeAcceptable override limits the item to
 * CreditPaymentType instances. Rows share the single-table hierarchy that @Inheritance sets up and
 * are told apart by the discriminator string, so changing that string would stop stored rows from
 * loading as this class.
 */
package resto.delivery.paymentitem.credit;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.delivery.order.AbstractDeliveryOrder;
import resto.delivery.paymentitem.ChequeAdditionalInfo;
import resto.delivery.paymentitem.DeliveryPaymentItem;
import resto.delivery.paymentitem.OrganizationDetailsInfo;
import resto.front.User;
import resto.front.payment.CreditPaymentType;
import resto.front.payment.PaymentType;

/**
 * Payment on credit, linked to a counteragent.
 */
@Entity
@Access(AccessType.FIELD)
@DiscriminatorValue("CTDPI")
@Inheritance
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class CreditDeliveryPaymentItem extends DeliveryPaymentItem {
    /**
     * The two NotNull annotations do different jobs: the javax one is checked by bean validation
     * and the JetBrains one by static null analysis. Neither stops the no-args constructor from
     * leaving the field null.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private User counteragent;    // linked counteragent

    public CreditDeliveryPaymentItem(@org.jetbrains.annotations.NotNull Guid id,
                                     @org.jetbrains.annotations.NotNull AbstractDeliveryOrder deliveryOrder,
                                     @org.jetbrains.annotations.NotNull PaymentType paymentType,
                                     @org.jetbrains.annotations.NotNull BigDecimal sum,
                                     boolean isPrepay,
                                     boolean isPreliminary,
                                     boolean isExternal,
                                     boolean isProcessedExternally,
                                     boolean isFiscalizedExternally,
                                     @org.jetbrains.annotations.NotNull User counteragent,
                                     @Nullable String additionalData,
                                     @Nullable ChequeAdditionalInfo chequeAdditionalInfo,
                                     @Nullable OrganizationDetailsInfo organizationDetailsInfo) {
        super(id, deliveryOrder, paymentType, sum, isPrepay, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);
        this.counteragent = counteragent;
    }

    @ConstructorWithoutArgs
    protected CreditDeliveryPaymentItem() {
        // Null holds only until loading fills the field directly, since access is by field.
        // getCounteragent is declared non-null, so loading must replace this value before the
        // getter is used.
        counteragent = null;
    }

    @Override
    protected boolean isPaymentTypeAcceptable(@org.jetbrains.annotations.NotNull PaymentType paymentType) {
        // Every other payment type is rejected, including non-credit ones. Subclasses of
        // CreditPaymentType still pass the instanceof test.
        return paymentType instanceof CreditPaymentType;
    }

    @org.jetbrains.annotations.NotNull
    public User getCounteragent() {
        return counteragent;
    }

    public void setCounteragent(@org.jetbrains.annotations.NotNull User counteragent) {
        this.counteragent = counteragent;
    }
}
