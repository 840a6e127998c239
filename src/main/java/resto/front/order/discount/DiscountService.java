/*
 * Remote operations that create, update, soft-delete and restore discount types and discount
 * periods, plus a builder for a preset card discount type. Deletion only marks entities deleted,
 * and restore clears that mark. When an update changes a discount type's departments, the code
 * scans every not-deleted entity of each dependent kind and bumps the revision of those that refer
 * to the type. Each discount type change fires a matching back event after the entity is saved or
 * updated.
 */
package resto.front.order.discount;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.config.PaymentTypeDiscountConstraint;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableValue;
import resto.event.BackEvents;
import resto.front.ServiceFee;
import resto.front.card.DiscountCard;
import resto.front.card.DiscountCardMode;
import resto.front.card.DiscountCardType;
import resto.front.payment.NonCashPaymentType;
import resto.localization.generated.RestoDbSetupResources;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.RemoteService;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "discountType")
public class DiscountService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    // region DiscountType

    @Op
    public static DiscountServiceResult addDiscountType(
        @Arg("discountType") ByValue<DiscountType> discountType) {
        // Validation runs first, so a type with no service types is never saved and no event
        // fires.
        validateDiscountType(discountType.value());
        EntityUtil.saveEntity(discountType);
        BackEvents.fireDiscountTypeCreated(discountType.value());
        return new DiscountServiceResult(discountType.value().getId(), discountType.value().getName());
    }

    @Op
    public static boolean removeDiscountType(@Arg("discountTypeId") Guid discountTypeId) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        DiscountType discountType = em.get(DiscountType.class, discountTypeId);

        // Returns false when the id is unknown or the type is already deleted. The deleted event
        // carries true here and false on restore.
        if (discountType != null && !discountType.isDeleted()) {
            discountType.markDeleted();
            BackEvents.fireDiscountTypeDeleted(discountType, true);
            return true;
        }

        return false;
    }

    @Op
    public static boolean restoreDiscountType(@Arg("discountTypeId") Guid discountTypeId) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        DiscountType discountType = em.get(DiscountType.class, discountTypeId);

        if (discountType != null && discountType.isDeleted()) {
            discountType.setDeleted(false);
            discountType.update();
            BackEvents.fireDiscountTypeDeleted(discountType, false);
            return true;
        }

        return false;
    }

    @Op
    public static DiscountServiceResult updateDiscountType(
        @Arg("discountType") ByValue<DiscountType> discountType) {
        validateDiscountType(discountType.value());

        // The original entity's departments are copied into a new set before updateEntity runs, so
        // the comparison below sees them as they were before the update.
        DiscountType originalDiscountType = EntityUtil.getOriginalEntity(discountType);
        Set<DepartmentEntity> originalDepartments = null;

        if (originalDiscountType != null && originalDiscountType.getDepartments() != null) {
            originalDepartments = Sets.newHashSet(originalDiscountType.getDepartments());
        }

        DiscountType updatedDiscountType = EntityUtil.updateEntity(discountType);
        Set<DepartmentEntity> updatedDepartments = updatedDiscountType.getDepartments();

        // Dependents are touched only for an existing type whose department set changed. A null
        // set before and a non-null set after counts as a change: for example, original null and
        // updated {A} are not equal.
        if (originalDiscountType != null && !Objects.equal(originalDepartments, updatedDepartments)) {
            // Cards, payment-type discount constraints and non-cash payment types are bumped only
            // when the type is a card discount type, while service fees are checked for any type.
            if (updatedDiscountType instanceof DiscountCardType) {
                updateDiscountTypes((DiscountCardType) updatedDiscountType);
                updatePaymentTypeDiscountConstraints(updatedDiscountType);
                updateNonCashPaymentTypes(updatedDiscountType);
            }
            updateServiceFeeDiscountConstraints(updatedDiscountType);
        }

        BackEvents.fireDiscountTypeUpdated(updatedDiscountType);
        // The result uses the id and name of the submitted value, not of the entity returned by
        // updateEntity.
        return new DiscountServiceResult(discountType.value().getId(), discountType.value().getName());
    }

    private static void validateDiscountType(@NotNull DiscountType discountType) {
        // Throws a displayable error naming the type, with a formatted log message, when the type
        // has no service types.
        if (discountType.getServiceTypes().isEmpty()) {
            throw DisplayableException.message(RestoServerErrors.DiscountTypeEmptyServiceTypesError,
                discountType.getNameLocalized()).format("DiscountType does not have any service type: %s", discountType);
        }
    }

    private static void updatePaymentTypeDiscountConstraints(@NotNull DiscountType discountType) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        List<PaymentTypeDiscountConstraint> discountConstraints =
            em.getAllNotDeletedCopy(PaymentTypeDiscountConstraint.class);
        for (PaymentTypeDiscountConstraint discountConstraint : discountConstraints) {
            // Matches each constraint's type with DiscountType.equals. Every match gets a new
            // revision, and the others are left as they are.
            if (discountType.equals(discountConstraint.getDiscountType())) {
                discountConstraint.bumpRevision();
            }
        }
    }

    private static void updateDiscountTypes(@NotNull DiscountCardType discountType) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        List<DiscountCard> cards = em.getAllNotDeletedCopy(DiscountCard.class);
        for (DiscountCard card : cards) {
            if (discountType.equals(card.getType())) {
                card.bumpRevision();
            }
        }
    }

    private static void updateNonCashPaymentTypes(@NotNull DiscountType discountType) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        List<NonCashPaymentType> nonCashPaymentTypes = em.getAllNotDeletedCopy(
            NonCashPaymentType.class);
        for (NonCashPaymentType paymentType : nonCashPaymentTypes) {
            if (discountType.equals(paymentType.getReplaceDiscount())) {
                paymentType.bumpRevision();
            }
        }
    }

    private static void updateServiceFeeDiscountConstraints(@NotNull DiscountType discountType) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        List<ServiceFee> serviceFees = em.getAllNotDeletedCopy(ServiceFee.class);

        serviceFees.forEach(e -> {
            // A fee is bumped when the type appears among the keys of its per-discount-type
            // service map.
            if (e.getServiceByDiscountType().keySet().contains(discountType)) {
                e.bumpRevision();
            }
        });
    }

    // endregion

    // region DiscountPeriod

    @Op
    public static DiscountServiceResult addDiscountPeriod(
        @Arg("discountPeriod") ByValue<DiscountPeriod> discountPerioy) {

        // Periods are saved without validation and without firing an event.
        EntityUtil.saveEntity(discountPerioy);
        return new DiscountServiceResult(discountPerioy.value().getId(), discountPerioy.value().getName());
    }

    @Op
    public static boolean removeDiscountPeriod(
            @Arg("discountPeriodId") Guid discountPeriodId) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Removal is refused while any not-deleted discount type refers to the period by id, and
        // the loop stops at the first such type.
        List<DiscountType> dt = em.getAllNotDeletedCopy(DiscountType.class);

        boolean isInUse = false;
        for (DiscountType t : dt) {
            if (!t.isDeleted() && t.getDiscountPeriod() != null && t.getDiscountPeriod().getId().equals(discountPeriodId)) {
                isInUse = true;
                break;
            }
        }

        if (isInUse) return false;

        DiscountPeriod discountPeriod = em.get(DiscountPeriod.class, discountPeriodId);
        // An unknown id is not an error: the method still returns true when nothing uses it.
        if (discountPeriod != null) {
            discountPeriod.markDeleted();
        }

        return true;
    }

    @Op
    public static boolean restoreDiscountPeriod(@Arg("discountPeriodId") Guid discountPeriodId) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        DiscountPeriod discountPeriod = em.get(DiscountPeriod.class, discountPeriodId);

        // Only a deleted period can be restored. An unknown or active one gives false.
        if (discountPeriod != null && discountPeriod.isDeleted()) {
            discountPeriod.setDeleted(false);
            return true;
        }

        return false;
    }

    @Op
    public static DiscountServiceResult createOrUpdateDiscountPeriod(
            @Arg("discountPeriod") ByValue<DiscountPeriod> discountPeriod) {
        EntityUtil.saveOrUpdateEntity(discountPeriod);
        return new DiscountServiceResult(discountPeriod.value().getId(), discountPeriod.value().getName());
    }

    // endregion

    @Op
    public static DiscountCardType createIikoCard5Discount(@Arg("name") String fixName, @Arg("shortName") String shortFixName,
            @Arg("applyBeforeExcludedVat") boolean applyBeforeExcludedVat) {
        // Builds a card discount type with a fresh id and a zero percent. The caller's names and
        // VAT flag are set before the shared defaults, which do not touch them.
        DiscountCardType iikoCard5Discount
            = new DiscountCardType(Guid.next(), fixName, BigDecimal.ZERO);
        iikoCard5Discount.setShortNameLocal(shortFixName);
        iikoCard5Discount.setApplyBeforeExcludedVat(applyBeforeExcludedVat);
        setDefaultIikoCard5DiscountProperties(iikoCard5Discount);
        return iikoCard5Discount;
    }

    public static void setDefaultIikoCard5DiscountProperties(
        @NotNull DiscountCardType iikoCard5Discount) {
        // Changes are made between updating() and update(). The type gets empty rights (no allowed
        // roles, no confirmation), is marked as a card and combinable type, and uses the
        // flexible-sum card mode.
        iikoCard5Discount.updating();
        iikoCard5Discount.setComment(
                new LocalizableValue(RestoDbSetupResources.DbSetup_Discount_type_iikoCard5_comment));
        iikoCard5Discount.setRights(new DiscountRights());
        iikoCard5Discount.setCard(true);
        iikoCard5Discount.setAutomatic(false);
        iikoCard5Discount.setCombinable(true);
        iikoCard5Discount.setMode(DiscountCardMode.FLEXIBLE_SUM);
        iikoCard5Discount.setIikoCard51Discount(true);
        iikoCard5Discount.setAutomatic(true);
        iikoCard5Discount.update();
    }

}
