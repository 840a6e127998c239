/*
 * Turns a delivery payment item into this package's view of it: sum, payment type, flags, and
 * optional cheque and organization details. All the work happens in the one constructor, which
 * wraps the payment type and converts each nested object into this package's type. After
 * construction only additionalData can change.
 */
package resto.iikonet.orders.payments;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultBool;
import resto.iikonet.rmsSettings.paymentTypes.PaymentType;

public class DeliveryPaymentItem {
    @NotNull
    private final BigDecimal sum;
    @NotNull
    private final PaymentType paymentType;
    @Nullable
    private String additionalData;
    private final boolean isProcessedExternally;
    @DefaultBool(false)
    private final boolean isFiscalizedExternally;
    private final boolean isPreliminary;
    private final boolean isExternal;
    @Nullable
    private final ChequeAdditionalInfo chequeAdditionalInfo;
    @Nullable
    private final OrganizationDetailsInfo organizationDetailsInfo;

    /**
     * deliveryPaymentItem must not be null, because every field is read from it without a check.
     */
    public DeliveryPaymentItem(resto.delivery.paymentitem.DeliveryPaymentItem deliveryPaymentItem) {
        this.paymentType = new PaymentType(deliveryPaymentItem.getPaymentType());
        this.sum = deliveryPaymentItem.getSum();
        // Prepayments are folded into this flag. A source with isPrepay true and
        // isProcessedExternally false still yields true, and only both being false yields false.
        this.isProcessedExternally = deliveryPaymentItem.isProcessedExternally() || deliveryPaymentItem.isPrepay();
        this.isFiscalizedExternally = deliveryPaymentItem.isFiscalizedExternally();
        this.isPreliminary = deliveryPaymentItem.isPreliminary();
        this.isExternal = deliveryPaymentItem.isExternal();
        this.additionalData = deliveryPaymentItem.getAdditionalData();
        // Each nested info is converted only when the source has one. A missing source object
        // leaves the field null rather than creating an empty one, which is why both getters are
        // @Nullable.
        this.chequeAdditionalInfo = deliveryPaymentItem.getChequeAdditionalInfo() != null ? new ChequeAdditionalInfo(deliveryPaymentItem.getChequeAdditionalInfo()) : null;
        this.organizationDetailsInfo = deliveryPaymentItem.getOrganizationDetailsInfo() != null ? new OrganizationDetailsInfo(deliveryPaymentItem.getOrganizationDetailsInfo()) : null;
    }

    @NotNull
    public BigDecimal getSum() {
        return this.sum;
    }

    @NotNull
    public PaymentType getPaymentType() {
        return this.paymentType;
    }

    @Nullable
    public String getAdditionalData() {
        return this.additionalData;
    }

    public void setAdditionalData(@Nullable String additionalData) {
        this.additionalData = additionalData;
    }

    public boolean isProcessedExternally() {
        return this.isProcessedExternally;
    }

    public boolean isFiscalizedExternally() {
        return this.isFiscalizedExternally;
    }

    public boolean isPreliminary() {
        return this.isPreliminary;
    }

    public boolean isExternal() {
        return this.isExternal;
    }

    /**
     * The return type is spelled out to name this package's ChequeAdditionalInfo, not the
     * delivery-side class that the constructor reads from.
     */
    @Nullable
    public resto.iikonet.orders.payments.ChequeAdditionalInfo getChequeAdditionalInfo() {
        return this.chequeAdditionalInfo;
    }

    @Nullable
    public OrganizationDetailsInfo getOrganizationDetailsInfo() {
        return this.organizationDetailsInfo;
    }
}
