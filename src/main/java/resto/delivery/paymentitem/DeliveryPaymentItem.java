/*
 * Holds one payment line of a delivery order as a persisted entity. It is the shared base for
 * concrete payment kinds, which all live in one table and are told apart by the dtype
 * discriminator. Each subclass decides which payment types it accepts through
 * isPaymentTypeAcceptable. The base class enforces that choice both at construction and in
 * setPaymentType, via verifyPaymentType, which first unwraps a configurable type to its base type.
 * The remaining state is the owning order, the amount, five independent flags, free-form
 * additional data and two optional embedded blocks of cheque and organization details.
 */
package resto.delivery.paymentitem;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.RestoException;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.upgrade.FillFactorGroup;
import resto.delivery.order.AbstractDeliveryOrder;
import resto.delivery.order.DeliveryOrder;
import resto.front.payment.ConfigurablePaymentType;
import resto.front.payment.PaymentType;

@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorColumn(name = "dtype", discriminatorType = DiscriminatorType.STRING, length = 5)
@TableIndexes(fillFactor = FillFactorGroup.SPARSE, value = {
        @TableIndex(columnNames = { "deliveryOrder_id" }),
        @TableIndex(columnNames = { "dtype" })
})
public abstract class DeliveryPaymentItem extends CachedEntity {
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AbstractDeliveryOrder deliveryOrder;
    // The string must match the field name deliveryOrder, so renaming the field without updating
    // it breaks anything that resolves the property by name.
    public static final Property<DeliveryOrder> DELIVERY_ORDER = new Property("deliveryOrder");
    // Mapped through the custom ReferenceEntityType. The field holds the type exactly as passed,
    // so a configurable type is stored as is even though only its base type was checked.
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private PaymentType paymentType;
    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal sum;
    @Column
    private boolean isPrepay;
    @Column
    private boolean isPreliminary;
    @Column
    private boolean isExternal;
    @Column
    private boolean isProcessedExternally;
    @Column
    private boolean isFiscalizedExternally;
    @Column
    @org.jetbrains.annotations.Nullable
    private String additionalData;
    @Embedded
    @DefaultNull
    @org.jetbrains.annotations.Nullable
    private ChequeAdditionalInfo chequeAdditionalInfo;
    @Embedded
    @DefaultNull
    @org.jetbrains.annotations.Nullable
    private OrganizationDetailsInfo organizationDetailsInfo;

    // Called from the base constructor, before any subclass field initializer or constructor body
    // has run, so implementations must decide from the argument alone and not from subclass state.
    // When the caller passed a configurable type, this receives its base type instead.
    protected abstract boolean isPaymentTypeAcceptable(@org.jetbrains.annotations.NotNull PaymentType paymentType);

    // Leaves the not-null fields null so the persistence layer can fill them by field access; an
    // instance made here is not valid until it has been loaded.
    @ConstructorWithoutArgs
    protected DeliveryPaymentItem() {
        this.deliveryOrder = null;
        this.paymentType = null;
        this.sum = null;
    }

    protected DeliveryPaymentItem(@org.jetbrains.annotations.NotNull Guid id,
                                  @org.jetbrains.annotations.NotNull AbstractDeliveryOrder deliveryOrder,
                                  @org.jetbrains.annotations.NotNull PaymentType paymentType,
                                  @org.jetbrains.annotations.NotNull BigDecimal sum,
                                  boolean isPrepay, boolean isPreliminary, boolean isExternal,
                                  boolean isProcessedExternally, boolean isFiscalizedExternally,
                                  @org.jetbrains.annotations.Nullable String additionalData,
                                  @org.jetbrains.annotations.Nullable ChequeAdditionalInfo chequeAdditionalInfo,
                                  @org.jetbrains.annotations.Nullable OrganizationDetailsInfo organizationDetailsInfo) {
        super(id);
        // Validation runs before any field is set, so a rejected type throws a RestoException and
        // no half-built entity is returned.
        this.verifyPaymentType(paymentType);
        this.deliveryOrder = deliveryOrder;
        this.paymentType = paymentType;
        this.sum = sum;
        this.isPrepay = isPrepay;
        this.isPreliminary = isPreliminary;
        this.isExternal = isExternal;
        this.isProcessedExternally = isProcessedExternally;
        this.isFiscalizedExternally = isFiscalizedExternally;
        this.additionalData = additionalData;
        this.chequeAdditionalInfo = chequeAdditionalInfo;
        this.organizationDetailsInfo = organizationDetailsInfo;
    }

    private void verifyPaymentType(@org.jetbrains.annotations.NotNull PaymentType type) {
        // Configurable payment types are checked by their base type
        if (type instanceof ConfigurablePaymentType) {
            // Only one level is unwrapped. A configurable type whose base is a voucher type is
            // checked as a voucher type, and the error message then names the base type's class,
            // not the configurable one.
            type = ((ConfigurablePaymentType) type).getBasePaymentType();
        }

        if (!this.isPaymentTypeAcceptable(type)) {
            throw RestoException.format("PaymentType %s is not acceptable for PaymentItem of type %s",
                    new Object[]{type.getClass().getName(), this.getClass().getName()});
        }
    }

    // The base class reports no counted items; this public, non-final method can be overridden by
    // subclasses.
    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public PaymentType getPaymentType() {
        return this.paymentType;
    }

    public void setPaymentType(@org.jetbrains.annotations.NotNull PaymentType paymentType) {
        // Runs the same check as the constructor, so a rejected type throws and leaves the
        // previous value in place.
        this.verifyPaymentType(paymentType);
        this.paymentType = paymentType;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSum() {
        return this.sum;
    }

    public void setSum(@org.jetbrains.annotations.NotNull BigDecimal sum) {
        this.sum = sum;
    }

    @org.jetbrains.annotations.NotNull
    public AbstractDeliveryOrder getDeliveryOrder() {
        return this.deliveryOrder;
    }

    public void setDeliveryOrder(@org.jetbrains.annotations.NotNull AbstractDeliveryOrder deliveryOrder) {
        this.deliveryOrder = deliveryOrder;
    }

    public boolean isExternal() {
        return this.isExternal;
    }

    public void setExternal(boolean external) {
        this.isExternal = external;
    }

    public boolean isProcessedExternally() {
        return this.isProcessedExternally;
    }

    public void setProcessedExternally(boolean processedExternally) {
        this.isProcessedExternally = processedExternally;
    }

    public boolean isFiscalizedExternally() {
        return this.isFiscalizedExternally;
    }

    public void setFiscalizedExternally(boolean fiscalizedExternally) {
        this.isFiscalizedExternally = fiscalizedExternally;
    }

    public boolean isPrepay() {
        return this.isPrepay;
    }

    public void setPrepay(boolean isPrepay) {
        this.isPrepay = isPrepay;
    }

    public boolean isPreliminary() {
        return this.isPreliminary;
    }

    public void setPreliminary(boolean preliminary) {
        this.isPreliminary = preliminary;
    }

    @org.jetbrains.annotations.Nullable
    public String getAdditionalData() {
        return this.additionalData;
    }

    public void setAdditionalData(@org.jetbrains.annotations.Nullable String additionalData) {
        this.additionalData = additionalData;
    }

    @org.jetbrains.annotations.Nullable
    public ChequeAdditionalInfo getChequeAdditionalInfo() {
        return this.chequeAdditionalInfo;
    }

    @org.jetbrains.annotations.Nullable
    public OrganizationDetailsInfo getOrganizationDetailsInfo() {
        return this.organizationDetailsInfo;
    }

    public void setOrganizationDetailsInfo(@org.jetbrains.annotations.Nullable OrganizationDetailsInfo organizationDetailsInfo) {
        this.organizationDetailsInfo = organizationDetailsInfo;
    }
}
