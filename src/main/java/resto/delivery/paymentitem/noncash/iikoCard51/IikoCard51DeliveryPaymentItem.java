/*
 * Stores a non-cash payment on a delivery order, adding a credential string and an
 * IikoCard51SearchScope to what NonCashDeliveryPaymentItem holds. The public constructor passes
 * the shared payment data to the superclass and then sets these two fields. The protected
 * no-argument constructor is left for the persistence provider, which uses field access to write
 * the columns straight into the fields. The discriminator value marks this subclass's rows in the
 * shared inheritance table.
 */
package resto.delivery.paymentitem.noncash.iikoCard51;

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
import resto.delivery.paymentitem.noncash.NonCashDeliveryPaymentItem;
import resto.front.payment.PaymentType;

@Entity
@Access(AccessType.FIELD)
@DiscriminatorValue("ICDPI")
@Inheritance
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class IikoCard51DeliveryPaymentItem extends NonCashDeliveryPaymentItem {
    /**
     * Required column; the two NotNull annotations declare it non-null for Bean Validation and for
     * static analysis, but nothing in this class checks it at runtime.
     */
    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String credential;
    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private IikoCard51SearchScope searchScope;

    public IikoCard51DeliveryPaymentItem(final @org.jetbrains.annotations.NotNull Guid id,
                                         final @org.jetbrains.annotations.NotNull AbstractDeliveryOrder deliveryOrder,
                                         final @org.jetbrains.annotations.NotNull PaymentType paymentType,
                                         final @org.jetbrains.annotations.NotNull BigDecimal sum,
                                         final boolean isPreliminary,
                                         final boolean isExternal,
                                         final boolean isProcessedExternally,
                                         final boolean isFiscalizedExternally,
                                         final @org.jetbrains.annotations.NotNull String credential,
                                         final @org.jetbrains.annotations.NotNull IikoCard51SearchScope searchScope,
                                         final @Nullable String additionalData,
                                         @Nullable final ChequeAdditionalInfo chequeAdditionalInfo,
                                         @Nullable final OrganizationDetailsInfo organizationDetailsInfo) {
        // The fifth superclass argument is always false here rather than a caller-supplied value,
        // so every item built through this constructor gets false for it; the other arguments pass
        // through in order.
        super(id, deliveryOrder, paymentType, sum, false, isPreliminary, isExternal, isProcessedExternally,
                isFiscalizedExternally, additionalData, chequeAdditionalInfo, organizationDetailsInfo);

        this.credential = credential;
        this.searchScope = searchScope;
    }

    /**
     * Leaves both fields null until the persistence provider fills them, so an instance made this
     * way is only usable after loading from the database.
     */
    protected IikoCard51DeliveryPaymentItem() {
    }

    public @org.jetbrains.annotations.NotNull String getCredential() {
        return credential;
    }

    /**
     * Plain assignment with no runtime null check, so keeping the non-null contract is up to
     * callers, as it is in setSearchScope.
     */
    public void setCredential(@org.jetbrains.annotations.NotNull final String credential) {
        this.credential = credential;
    }

    public @org.jetbrains.annotations.NotNull IikoCard51SearchScope getSearchScope() {
        return searchScope;
    }

    public void setSearchScope(@org.jetbrains.annotations.NotNull final IikoCard51SearchScope searchScope) {
        this.searchScope = searchScope;
    }
}
