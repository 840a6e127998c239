/*
 * Holds the rules for confirming delivery orders as one record whose id is always derived from the
 * name DeliveryConfirmationSettings, so every instance shares that identity. The fields are plain
 * values read and written through getters and setters with no checks. Several boolean switches are
 * paired with the value they govern, such as sumLimitation with sumLimit and forbidByDishCategory
 * with forbiddenCategories. Most field initializers repeat the values given in their default
 * annotations, so a freshly constructed object already holds them.
 */
package resto.front.delivery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductCategory;
import resto.config.DeliveryConfirmationAddressComparsionMode;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Настройки правил подтверждения доставки. Поддерживается единственное значение - с id == "DeliveryConfirmationSettings"
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DeliveryConfirmationSettings extends PersistedEntity {

    /**
     * The field keeps the is prefix, so its accessors are isConfirmationEnabled and
     * setConfirmationEnabled.
     */
    @Updatable
    @DefaultBool(false)
    private boolean isConfirmationEnabled = false;

    /**
     * 1440 minutes is 24 hours. The setter accepts any long, including zero or negative values.
     */
    @Updatable
    @DefaultNumber(1440)
    private long confirmAllowedIntervalInMinutes = 1440;

    @Updatable
    @DefaultBool(false)
    private boolean confirmExternalOrdersAutomatically = false;

    /**
     * Starts at 1, and the setter does not reject zero or negative counts.
     */
    @Updatable
    @DefaultNumber(1)
    private long confirmPaidOrdersCountNeeded = 1;

    /**
     * Starts as NO_COMPARSION but is nullable, and setAddressComparsionMode(null) is allowed, so
     * readers must handle null as well as every mode value.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private DeliveryConfirmationAddressComparsionMode addressComparsionMode = DeliveryConfirmationAddressComparsionMode.NO_COMPARSION;

    @Updatable
    @DefaultBool(false)
    private boolean sumLimitation;

    /**
     * Unlike its neighbours, sumLimit has no initializer, so a new object returns null from
     * getSumLimit until it is set, even though its annotation gives 0. Code reading the limit must
     * handle null.
     */
    @Updatable
    @DefaultNumber(0)
    private BigDecimal sumLimit;

    @Updatable
    @DefaultBool(false)
    private boolean forbidForCustomerInBlackList;

    @Updatable
    @DefaultBool(false)
    private boolean forbidByDishCategory;

    @Updatable
    @DefaultBool(false)
    private boolean forbidForCityPhone;

    /**
     * Starts as an empty ArrayList. The getter returns this same list and the setter stores the
     * given reference, so later changes made through either reference show up in this object.
     */
    @Updatable
    @NotNull
    private List<ProductCategory> forbiddenCategories = new ArrayList<>();

    public DeliveryConfirmationSettings() {
        super(Guid.named("DeliveryConfirmationSettings"));
    }

    public boolean isConfirmExternalOrdersAutomatically() {
        return confirmExternalOrdersAutomatically;
    }

    public void setConfirmExternalOrdersAutomatically(boolean confirmExternalOrdersAutomatically) {
        this.confirmExternalOrdersAutomatically = confirmExternalOrdersAutomatically;
    }

    public boolean isConfirmationEnabled() {
        return isConfirmationEnabled;
    }

    public void setConfirmationEnabled(boolean confirmationEnabled) {
        isConfirmationEnabled = confirmationEnabled;
    }

    public long getConfirmAllowedIntervalInMinutes() {
        return confirmAllowedIntervalInMinutes;
    }

    public void setConfirmAllowedIntervalInMinutes(long confirmAllowedIntervalInMinutes) {
        this.confirmAllowedIntervalInMinutes = confirmAllowedIntervalInMinutes;
    }

    public long getConfirmPaidOrdersCountNeeded() {
        return confirmPaidOrdersCountNeeded;
    }

    public void setConfirmPaidOrdersCountNeeded(long confirmPaidOrdersCountNeeded) {
        this.confirmPaidOrdersCountNeeded = confirmPaidOrdersCountNeeded;
    }

    public boolean isSumLimitation() {
        return sumLimitation;
    }

    public void setSumLimitation(boolean sumLimitation) {
        this.sumLimitation = sumLimitation;
    }

    public BigDecimal getSumLimit() {
        return sumLimit;
    }

    public void setSumLimit(BigDecimal sumLimit) {
        this.sumLimit = sumLimit;
    }

    public boolean isForbidByDishCategory() {
        return forbidByDishCategory;
    }

    public void setForbidByDishCategory(boolean forbidByDishCategory) {
        this.forbidByDishCategory = forbidByDishCategory;
    }

    public boolean isForbidForCustomerInBlackList() {
        return forbidForCustomerInBlackList;
    }

    public void setForbidForCustomerInBlackList(boolean forbidForCustomerInBlackList) {
        this.forbidForCustomerInBlackList = forbidForCustomerInBlackList;
    }

    @NotNull
    public List<ProductCategory> getForbiddenCategories() {
        return forbiddenCategories;
    }

    public void setForbiddenCategories(@NotNull List<ProductCategory> forbiddenCategories) {
        this.forbiddenCategories = forbiddenCategories;
    }

    @Nullable
    public DeliveryConfirmationAddressComparsionMode getAddressComparsionMode() {
        return addressComparsionMode;
    }

    public void setAddressComparsionMode(@Nullable DeliveryConfirmationAddressComparsionMode addressComparsionMode) {
        this.addressComparsionMode = addressComparsionMode;
    }

    public boolean isForbidForCityPhone() {
        return forbidForCityPhone;
    }

    public void setForbidForCityPhone(boolean forbidForCityPhone) {
        this.forbidForCityPhone = forbidForCityPhone;
    }
}
