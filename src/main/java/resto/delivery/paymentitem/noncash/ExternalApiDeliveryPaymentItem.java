/*
 * Persists a non-cash delivery payment that carries one extra nullable customData string beside
 * the base payment fields. Everything else comes from NonCashDeliveryPaymentItem, including the
 * check that the payment type is non-cash. The protected no-args constructor exists for the
 * persistence layer, which then fills fields directly because access is by field.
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

import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.delivery.order.AbstractDeliveryOrder;
import resto.delivery.paymentitem.ChequeAdditionalInfo;
import resto.delivery.paymentitem.OrganizationDetailsInfo;
import resto.front.payment.PaymentType;

//Платёж, внесённый через внешний API
@Entity
@Access(AccessType.FIELD)
@DiscriminatorValue("EADPI")
@Inheritance
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class ExternalApiDeliveryPaymentItem extends NonCashDeliveryPaymentItem {

    /**
     * Arbitrary data.
     */
    @Type(type = "text")
    @Column
    @Nullable
    private String customData;


    /**
     * No code calls this constructor directly, hence the warning suppression. It leaves customData
     * null for loading to overwrite.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected ExternalApiDeliveryPaymentItem() {
        this.customData = null;
    }

    /**
     * additionalData and customData are adjacent String parameters, so swapping them still
     * compiles. additionalData goes to the base class, while customData stays in this class.
     */
    public ExternalApiDeliveryPaymentItem(@NotNull Guid id,
                                          @NotNull AbstractDeliveryOrder deliveryOrder,
                                          @NotNull PaymentType paymentType,
                                          @NotNull BigDecimal sum,
                                          boolean isPrepay,
                                          boolean isPreliminary,
                                          boolean isExternal,
                                          boolean isProcessedExternally,
                                          boolean isFiscalizedExternally,
                                          @Nullable String additionalData,
                                          @Nullable String customData,
                                          @Nullable ChequeAdditionalInfo chequeAdditionalInfo,
                                          @Nullable OrganizationDetailsInfo organizationDetailsInfo) {
        super(id, deliveryOrder, paymentType, sum, isPrepay, isPreliminary, isExternal, isProcessedExternally, isFiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);
        this.customData = customData;
    }

    //-------------------------------------------------------------------------
    // Fields getter/setter
    //-------------------------------------------------------------------------

    @Nullable
    public String getCustomData() {
        return customData;
    }

    /**
     * This overwrites the stored text, and null clears it. The column uses Hibernate's text type,
     * so it can hold values longer than a default string column.
     */
    public void setCustomData(@Nullable String customData) {
        this.customData = customData;
    }
}
