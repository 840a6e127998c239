/*
 * Base for every delivery payment line. It fixes the identity, payment type and amount as final
 * fields, and it carries five boolean status flags plus optional free-form data, receipt details
 * and organization details. Subclasses pass all of these through the protected full constructor
 * and add only their own fields. The object offers getters only, so its state stays as the
 * constructor left it. The required fields bear two non-null annotations, one from
 * javax.validation for bean validation and one from JetBrains for static analysis.
 */
package resto.frontDelivery.dto.paymentitem;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.frontDelivery.dto.order.PaymentTypeDto;

@DataClass
public abstract class DeliveryPaymentItemDto {
    /**
     * Id, payment type and sum are final, so whichever constructor runs must assign each of them
     * exactly once.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected final Guid id;
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected final PaymentTypeDto paymentType;
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected final BigDecimal sum;
    /**
     * The five flags are private and have no setters here, so subclasses can set them only through
     * the protected constructors.
     */
    private boolean isPrepay;
    private boolean isPreliminary;
    private boolean isExternal;
    private boolean isProcessedExternally;
    private boolean isFiscalizedExternally;
    @Nullable
    private String additionalData;
    @Nullable
    private ChequeAdditionalInfoDto chequeAdditionalInfo;
    @Nullable
    private OrganizationDetailsInfoDto organizationDetailsInfo;

    /**
     * Because the final fields must be assigned in every constructor, this form assigns null to
     * id, payment type and sum, and false to every flag. An object built this way returns null
     * from getId, getPaymentType and getSum despite their non-null annotations.
     */
    @ConstructorWithoutArgs
    protected DeliveryPaymentItemDto() {
        id = null;
        paymentType = null;
        sum = null;
        isPrepay = false;
        isPreliminary = false;
        isExternal = false;
        isProcessedExternally = false;
        isFiscalizedExternally = false;
        additionalData = null;
        chequeAdditionalInfo = null;
        organizationDetailsInfo = null;
    }

    /**
     * Stores every argument as given. The three nullable extras are independent of one another and
     * of the flags: for example, a prepay item may carry no receipt details at all.
     */
    protected DeliveryPaymentItemDto(@org.jetbrains.annotations.NotNull Guid id,
                                     @org.jetbrains.annotations.NotNull PaymentTypeDto paymentType,
                                     @org.jetbrains.annotations.NotNull BigDecimal sum,
                                     boolean isPrepay,
                                     boolean isPreliminary,
                                     boolean isExternal,
                                     boolean isProcessedExternally,
                                     boolean isFiscalizedExternally,
                                     @Nullable String additionalData,
                                     @Nullable ChequeAdditionalInfoDto chequeAdditionalInfo,
                                     @Nullable OrganizationDetailsInfoDto organizationDetailsInfo) {
        this.id = id;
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

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    @org.jetbrains.annotations.NotNull
    public PaymentTypeDto getPaymentType() {
        return paymentType;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public boolean isPrepay() {
        return isPrepay;
    }

    public boolean isPreliminary() {
        return isPreliminary;
    }

    public boolean isExternal() {
        return isExternal;
    }

    public boolean isProcessedExternally() {
        return isProcessedExternally;
    }

    public boolean isFiscalizedExternally() {
        return isFiscalizedExternally;
    }

    @Nullable
    public String getAdditionalData() {
        return additionalData;
    }

    @Nullable
    public ChequeAdditionalInfoDto getChequeAdditionalInfo() {
        return chequeAdditionalInfo;
    }

    @Nullable
    public OrganizationDetailsInfoDto getOrganizationDetailsInfo() {
        return organizationDetailsInfo;
    }
}
