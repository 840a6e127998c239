/*
 * Persisted, root-cached entity that records one pair of payment type and discount type, plus an
 * unbound flag. Each setter brackets its assignment with updating() and update(). Departments are
 * computed from the two referenced types rather than stored.
 */
package resto.config;

import com.google.common.collect.Sets;

import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.order.discount.DiscountType;
import resto.front.payment.PaymentType;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PaymentTypeDiscountConstraint extends PersistedEntity implements MultiDepartmentableEntity {
    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private PaymentType paymentType;

    @NotNull
    @org.jetbrains.annotations.NotNull
    @Updatable
    private DiscountType discountType;

    @Updatable
    private boolean unbound;

    protected PaymentTypeDiscountConstraint() {
    }

    public PaymentTypeDiscountConstraint(@org.jetbrains.annotations.NotNull PaymentType paymentType, @org.jetbrains.annotations.NotNull DiscountType discountType, boolean unbound) {
        // Each new constraint gets a fresh Guid, so building two for the same pair creates two
        // separate entities; PaymentConstraintsManager.setConstraint reuses an existing match to
        // avoid that.
        super(Guid.next());
        this.paymentType = paymentType;
        this.discountType = discountType;
        this.unbound = unbound;
    }

    @org.jetbrains.annotations.NotNull
    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(@org.jetbrains.annotations.NotNull PaymentType paymentType) {
        // All three setters use the same order of updating, assign, update; keep that order when
        // adding another updatable field.
        updating();
        this.paymentType = paymentType;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public DiscountType getDiscountType() {
        return discountType;
    }

    public void setDiscountType(@org.jetbrains.annotations.NotNull DiscountType discountType) {
        updating();
        this.discountType = discountType;
        update();
    }

    public boolean isUnbound() {
        return unbound;
    }

    public void setUnbound(boolean unbound) {
        updating();
        this.unbound = unbound;
        update();
    }

    /**
     * Intersects the two types' department sets into a new HashSet. For example, payment {A, B}
     * and discount {B, C} give {B}. If one side is null, the other set is returned as is, not
     * copied, and if both are null the result is null.
     */
    @Override
    public Set<DepartmentEntity> getDepartments() {
        Set<DepartmentEntity> paymentTypeDepartments = paymentType.getDepartments();
        Set<DepartmentEntity> discountTypeDepartments = discountType.getDepartments();
        if (paymentTypeDepartments != null && discountTypeDepartments != null) {
            return Sets.newHashSet(Sets.intersection(paymentTypeDepartments, discountTypeDepartments));
        }
        return paymentTypeDepartments != null ? paymentTypeDepartments : discountTypeDepartments;
    }

    /**
     * Calls are ignored, so a caller that sets departments here sees no change on the next
     * getDepartments.
     */
    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {
        // departments are derived from the payment and discount types
    }
}
