/*
 * Persistent discount card type, a DiscountType carrying a percent or, per mode, a fixed sum, plus
 * a category-to-percent map, printing options, application priority, minimum order sum and
 * selective application. Most setters wrap the field change between updating() and update(). The
 * public constructors set percent before calling save(). getDriver picks a discount device from
 * the entity manager. isReferencedByAnotherObject checks exported payment types that point at this
 * type through either of their discount links, and weighs their departments against a given set.
 */
package resto.front.card;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductCategory;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableValue;
import resto.db.Updatable;
import resto.front.order.discount.DiscountCardDriver;
import resto.front.order.discount.DiscountDevice;
import resto.front.order.discount.DiscountType;
import resto.front.order.discount.IDiscountDriver;
import resto.front.payment.NonCashPaymentType;
import resto.front.payment.PaymentType;
import resto.localization.LocalizedMessages;

@DataClass
public class DiscountCardType extends DiscountType  {
    @DefaultNumber(0)
    @Updatable
    private BigDecimal percent;

    @Updatable
    @org.jetbrains.annotations.NotNull
    private @NotNull LocalizableValue comment = new LocalizableValue("");

    // Количество печатаемых цифр номера карты
    @DefaultNumber(4)
    @Updatable
    private int numOfPrintedDigits = 4;

    @DefaultBool(false)
    @Updatable
    private boolean isCategorisedDiscount;

    @DefaultBool(true)
    @Updatable
    private boolean printDetailedInPrecheque = true;

    /**
     * Per-category percents, meant for use with isCategorisedDiscount.
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Map<ProductCategory, BigDecimal> categoryToPercent = new HashMap<>();

    @DefaultNull
    @Updatable
    private Integer applicationPriority;

    @DefaultBool(false)
    @Updatable
    private boolean canBeAppliedSelectively;

    @Updatable
    @DefaultNull
    private BigDecimal minOrderSum;

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private DiscountCardMode mode = DiscountCardMode.PERCENT;

    @DefaultNumber(0)
    @Updatable @org.jetbrains.annotations.NotNull
    private BigDecimal sum = BigDecimal.ZERO;

    @DefaultBool(false)
    @Updatable
    private boolean isIikoCard51Discount;  // скидка IIKOCARD51


    @ConstructorWithoutArgs(publicInSharp = true)
    protected DiscountCardType() {
    }

    public DiscountCardType(Guid id, String name, BigDecimal percent) {
        super(id, name);

        this.percent = percent;

        // Persisting happens last, so the stored record already carries the given percent.
        save();
    }

    public DiscountCardType(Guid id, LocalizedMessages nameResourceId, BigDecimal percent) {
        super(id, nameResourceId);

        this.percent = percent;

        save();
    }

    public int getNumOfPrintedDigits() {
        return numOfPrintedDigits;
    }

    public void setNumOfPrintedDigits(int numOfPrintedDigits) {
        updating();
        this.numOfPrintedDigits = numOfPrintedDigits;
        update();
    }

    public BigDecimal getPercent() {
        return percent;
    }

    public String getCommentLocal() {
        return comment.getValue();
    }

    /**
     * Stores a new LocalizableValue built from the argument rather than the argument object
     * itself.
     */
    public void setComment(@org.jetbrains.annotations.NotNull LocalizableValue commentValue) {
        updating();
        this.comment = new LocalizableValue(commentValue);
        update();
    }

    /**
     * Unlike setComment, this changes the existing comment object's custom value in place.
     */
    public void setCommentLocal(@Nullable String comment) {
        updating();
        this.comment.setCustomValue(comment);
        update();
    }

    /**
     * The sign of percent decides the kind: 10 counts as a discount, -5 as an increase (see
     * isIncrease), and 0 as neither.
     */
    @Override
    public boolean isDiscount() {
        return percent.signum() > 0;
    }

    @Override
    public boolean isIncrease() {
        return percent.signum() < 0;
    }

    public boolean isCategorisedDiscount() {
        return isCategorisedDiscount;
    }

    public void setCategorisedDiscount(boolean categorisedDiscount) {
        updating();
        isCategorisedDiscount = categorisedDiscount;
        update();
    }

    public boolean isPrintDetailedInPrecheque() {
        return printDetailedInPrecheque;
    }

    public void setPrintDetailedInPrecheque(boolean printDetailedInPrecheque) {
        updating();
        this.printDetailedInPrecheque = printDetailedInPrecheque;
        update();
    }

    /**
     * Returns the stored map itself, so callers' changes to it bypass updating()/update().
     */
    @org.jetbrains.annotations.NotNull
    public Map<ProductCategory, BigDecimal> getCategoryToPercent() {
        return categoryToPercent;
    }

    /**
     * Keeps the caller's map instance as the new field value.
     */
    public void setCategoryToPercent(@org.jetbrains.annotations.NotNull Map<ProductCategory, BigDecimal> categoryToPercent) {
        updating();
        this.categoryToPercent = categoryToPercent;
        update();
    }

    /**
     * Scans every DiscountDevice from the service-located entity manager. It returns the first one
     * that is not deleted and whose driver is a DiscountCardDriver, or null if there is none. The
     * order depends on what getAll returns.
     */
    @Override
    public IDiscountDriver getDriver() {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        for(DiscountDevice dev : entityManager.getAll(DiscountDevice.class)) {
            if(!dev.isDeleted() && dev.getDriver() instanceof DiscountCardDriver)
                return dev;
        }

        return null;
    }

    @Override
    public String getTypeName() {
        return "DiscountCard";
    }

    public void setPercent(BigDecimal percent) {
        updating();
        this.percent = percent;
        update();
    }

    public boolean isCanBeAppliedSelectively() {
        return canBeAppliedSelectively;
    }

    public void setCanBeAppliedSelectively(boolean canBeAppliedSelectively) {
        updating();
        this.canBeAppliedSelectively = canBeAppliedSelectively;
        update();
    }

    public BigDecimal getMinOrderSum() {
        return minOrderSum;
    }

    public void setMinOrderSum(BigDecimal minOrderSum) {
        updating();
        this.minOrderSum = minOrderSum;
        update();
    }

    public @org.jetbrains.annotations.NotNull DiscountCardMode getMode() {
        return mode;
    }

    public void setMode(@org.jetbrains.annotations.NotNull DiscountCardMode mode) {
        this.mode = mode;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getSum() {
        return sum;
    }

    public boolean isIikoCard51Discount() {
        return isIikoCard51Discount;
    }

    public void setIikoCard51Discount(boolean iikoCard51Discount) {
        isIikoCard51Discount = iikoCard51Discount;
    }

    /**
     * Returns true as soon as one PaymentType in the export references this type and applies to a
     * relevant department. Entities of other kinds never cause true.
     */
    @Override
    public boolean isReferencedByAnotherObject(@org.jetbrains.annotations.NotNull Collection<CachedEntity> entitiesExport,
            @org.jetbrains.annotations.NotNull Set<Guid> departmentIds) {
        for (CachedEntity ent : entitiesExport) {
            if (ent instanceof PaymentType) {
                PaymentType payment = (PaymentType) ent;

                if (isReferencedByPaymentType(payment)) {
                    // Null departments means no restriction, so the reference counts regardless of
                    // departmentIds.
                    if (payment.getDepartments() == null) {
                        return true;
                    }
                    // The ids are collected into a new set, so retainAll leaves the payment's own
                    // departments untouched. Example: payment departments {A, B} and departmentIds
                    // {B, C} leave {B}, which gives true.
                    Set<Guid> paymentDepartmentIds = payment.getDepartments().stream().map(Entity::getId).collect(Collectors.toSet());
                    paymentDepartmentIds.retainAll(departmentIds);
                    if (!paymentDepartmentIds.isEmpty()) {
                        return true;
                    }
                }
                continue;
            }
            if (ent instanceof DiscountCard) {
            }
        }

        return false;
    }

    /**
     * Compares by id against both the payment's discount and, for non-cash payment types, its
     * replace discount.
     */
    private boolean isReferencedByPaymentType(@org.jetbrains.annotations.NotNull PaymentType ent) {
        if (ent.getDiscount() != null && ent.getDiscount().getId().equals(getId())) {
            return true;
        }
        if (ent instanceof NonCashPaymentType) {
            NonCashPaymentType nonCash = (NonCashPaymentType) ent;
            return nonCash.getReplaceDiscount() != null && nonCash.getReplaceDiscount().getId().equals(getId());
        }
        return false;
    }
}
