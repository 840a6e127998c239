/*
 * Abstract persisted entity that holds the settings of one discount or surcharge type, such as its
 * short name, rights, period, sections, departments, service types and flags, while each subclass
 * supplies its driver, its type name and whether it is a discount. isIncrease is derived from the
 * subclass's isDiscount, so every type is exactly one of the two. Most setters put the field
 * change between a call to updating() and a call to update(), and the same order must be kept in
 * any new setter of an updatable field.
 */
package resto.front.order.discount;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.sales.OrderServiceType;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.config.RestaurantSection;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.hibernate.ComparableProperty;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

/**
 * Базовый тип скидки: хранит настройки скидки и предоставляет драйвер данного типа скидки.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public abstract class DiscountType extends LocalizableNamePersistedEntity implements MultiDepartmentableEntity {

    /**
     * Refers to the applyOnlyInPeriod field by its name, so the string must change together with
     * the field name.
     */
    public static final ComparableProperty<Boolean> APPLY_ONLY_IN_PERIOD = new ComparableProperty<>("applyOnlyInPeriod");

    /**
     * Refers by name to the activated field, so the string must follow any rename of that field.
     */
    public static final ComparableProperty<Boolean> ACTIVATED = new ComparableProperty<>("activated");

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalizableValue shortName = new LocalizableValue("");

    @Updatable
    private boolean isConformationRequired;

    @Updatable
    private DiscountRights rights;

    @Updatable
    private boolean applyOnlyInPeriod;

    @Updatable
    private DiscountPeriod discountPeriod;

    /**
     * A newly constructed type is active unless it is switched off explicitly.
     */
    @Updatable
    private boolean activated = true;

    @Updatable
    @DefaultBool(false)
    private boolean isManual;

    @Updatable
    @DefaultBool(true)
    private boolean isCard = true;

    @Updatable
    @DefaultBool(false)
    private boolean canApplyByCardNumber = false;

    @Updatable
    @DefaultBool(false)
    private boolean isAutomatic;

    /**
     * Refers to the isAutomatic field by name, including its "is" prefix, so the string must match
     * the field name exactly.
     */
    public static final ComparableProperty<Boolean> IS_AUTOMATIC = new ComparableProperty<>("isAutomatic");

    @Updatable
    @DefaultBool(false)
    private boolean matchPeriodForEachDish;

    @DefaultBool(true)
    @Updatable
    private boolean isCombinable;

    @DefaultNull
    @Updatable
    private List<RestaurantSection> sections;

    @Updatable
    @DefaultNull
    private Set<DepartmentEntity> departments;

    @Updatable
    @DefaultBool(true)
    private boolean applyBeforeExcludedVat = true;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<OrderServiceType> serviceTypes = Sets.newHashSet(OrderServiceType.values());

    protected DiscountType() {
    }

    protected DiscountType(Guid id, String name) {
        super(id, name);
    }

    protected DiscountType(Guid id, LocalizedMessages nameResourceId) {
        super(id, nameResourceId);
    }

    public boolean isAutomatic() {
        return isAutomatic;
    }

    public boolean isManual() {
        return isManual;
    }


    /**
     * Each concrete subclass returns the driver for its kind of discount, which carries out that
     * kind.
     */
    public abstract IDiscountDriver getDriver();

    public abstract boolean isDiscount();

    /**
     * Always the negation of isDiscount, so a type that is not a discount counts as an increase.
     */
    public boolean isIncrease() {
        return !isDiscount();
    }

    public abstract String getTypeName();

    public String getShortNameLocal() {
        return shortName.getValue();
    }

    public @org.jetbrains.annotations.NotNull LocalizableValue getShortNameLocalized() {
        return shortName;
    }

    public void setShortName(@org.jetbrains.annotations.NotNull LocalizableValue shortNameValue) {
        // updating() runs before the field changes and update() after it; the setters below all
        // follow this order.
        updating();
        shortName = new LocalizableValue(shortNameValue);
        update();
    }

    /**
     * Calls setCustomValue on the current shortName instead of replacing it, and the argument may
     * be null.
     */
    public void setShortNameLocal(@Nullable String shortName) {
        updating();
        this.shortName.setCustomValue(shortName);
        update();
    }

    public boolean isCombinable() {
        return isCombinable;
    }

    public void setCombinable(boolean combinable) {
        updating();
        isCombinable = combinable;
        update();
    }

    public boolean isConformationRequired() {
        return isConformationRequired;
    }


    public DiscountRights getRights() {
        return rights;
    }

    public void setRights(DiscountRights rights) {
        updating();
        this.rights = rights;
        update();
    }


    public DiscountPeriod getDiscountPeriod() {
        return discountPeriod;
    }

    public boolean isApplyOnlyInPeriod() {
        return applyOnlyInPeriod;
    }

    public void setApplyOnlyInPeriod(boolean applyOnlyInPeriod) {
        updating();
        this.applyOnlyInPeriod = applyOnlyInPeriod;
        update();
    }

    public boolean isActivated() {
        return activated;
    }

    public void setDiscountPeriod(DiscountPeriod discountPeriod) {
        updating();
        this.discountPeriod = discountPeriod;
        update();
    }

    public void setManual(boolean manual) {
        updating();
        isManual = manual;
        update();
    }

    public boolean isCard() {
        return isCard;
    }

    public void setCard(boolean card) {
        updating();
        isCard = card;
        update();
    }

    public void setAutomatic(boolean automatic) {
        updating();
        isAutomatic = automatic;
        update();
    }

    public boolean getCanApplyByCardNumber() {
        return canApplyByCardNumber;
    }

    public void setCanApplyByCardNumber(boolean canApplyByCardNumber) {
        updating();
        this.canApplyByCardNumber = canApplyByCardNumber;
        update();
    }

    public List<RestaurantSection> getSections() {
        return sections;
    }

    public void setSections(List<RestaurantSection> sections) {
        updating();
        this.sections = sections;
        update();
    }

    @Override
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {
        updating();
        this.departments = departments;
        update();
    }

    public boolean getApplyBeforeExcludedVat() {
        return this.applyBeforeExcludedVat;
    }

    public void setApplyBeforeExcludedVat(boolean applyBeforeExcludedVat) {
        updating();
        this.applyBeforeExcludedVat = applyBeforeExcludedVat;
        update();
    }

    public @org.jetbrains.annotations.NotNull Set<OrderServiceType> getServiceTypes() {
        return serviceTypes;
    }

    public void setServiceTypes(@org.jetbrains.annotations.NotNull Set<OrderServiceType> serviceTypes) {
        updating();
        this.serviceTypes = serviceTypes;
        update();
    }

    /**
     * Returns the same field as getServiceTypes; only the nullability annotation differs.
     */
    public @Nullable Set<OrderServiceType> getServiceTypesNullable() {
        return serviceTypes;
    }
}
