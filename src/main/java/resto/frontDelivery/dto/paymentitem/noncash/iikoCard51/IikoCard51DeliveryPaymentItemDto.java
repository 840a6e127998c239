/*
 * Describes a non-cash delivery payment item that carries a credential string and a search scope
 * on top of the common payment fields kept by NonCashDeliveryPaymentItemDto. The credential is
 * fixed when the object is built, while the search scope can be replaced later through its setter.
 * Unlike its sibling payment items, the public constructor takes no prepay flag and always passes
 * false to the superclass in that position.
 */
package resto.frontDelivery.dto.paymentitem.noncash.iikoCard51;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.frontDelivery.dto.order.PaymentTypeDto;
import resto.frontDelivery.dto.paymentitem.ChequeAdditionalInfoDto;
import resto.frontDelivery.dto.paymentitem.OrganizationDetailsInfoDto;
import resto.frontDelivery.dto.paymentitem.noncash.NonCashDeliveryPaymentItemDto;

@DataClass
public class IikoCard51DeliveryPaymentItemDto extends NonCashDeliveryPaymentItemDto {

    /**
     * Final, so it is set once per instance: the public constructor stores the caller's value and
     * the no-argument constructor sets it to null.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String credential;

    /**
     * Not final, unlike credential, so setSearchScope may swap it after construction. The
     * no-argument constructor leaves it null.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private IikoCard51SearchScopeDto searchScope;

    protected IikoCard51DeliveryPaymentItemDto() {
        // A final field must be assigned in every constructor, so this one assigns null
        // explicitly.
        credential = null;
    }

    public IikoCard51DeliveryPaymentItemDto(@org.jetbrains.annotations.NotNull Guid id,
                                               @org.jetbrains.annotations.NotNull PaymentTypeDto paymentType,
                                               @org.jetbrains.annotations.NotNull BigDecimal sum,
                                               boolean isPreliminary,
                                               boolean isExternal,
                                               boolean isProcessedExternally,
                                               boolean isFiscalizedExternally,
                                               @org.jetbrains.annotations.NotNull String credential,
                                               @org.jetbrains.annotations.NotNull IikoCard51SearchScopeDto searchScope,
                                               @Nullable String additionalData,
                                               @Nullable ChequeAdditionalInfoDto chequeAdditionalInfo,
                                               @Nullable OrganizationDetailsInfoDto organizationDetailsInfo) {
        // Passes false as the prepay flag, so every item built here starts as non-prepaid. The
        // remaining flags and optional data go through in their original order.
        super(id, paymentType, sum, false, isPreliminary, isExternal, isProcessedExternally , isFiscalizedExternally, 
				additionalData, chequeAdditionalInfo, organizationDetailsInfo);
        // The extra state is stored only after the superclass constructor has returned, as Java
        // requires the super call to come first.
        this.credential = credential;
        this.searchScope = searchScope;
    }



    @org.jetbrains.annotations.NotNull
    public String getCredential() {
        return credential;
    }

    @org.jetbrains.annotations.NotNull
    public IikoCard51SearchScopeDto getSearchScope() {
        return searchScope;
    }



    /**
     * Replaces the scope on this instance in place. The annotation expects a non-null argument,
     * and the value is stored as given.
     */
    public void setSearchScope(@org.jetbrains.annotations.NotNull IikoCard51SearchScopeDto searchScope) {
        this.searchScope = searchScope;
    }
}
