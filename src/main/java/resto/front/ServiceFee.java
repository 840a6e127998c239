/*
 * Persisted, root-cached fee entity that ties an accounting Account, a ServiceFeeStrategy and a
 * system flag to a map from each discount type to the service Product charged for it. The two
 * Function constants turn a fee into that map's keys or values, so callers can collect every
 * discount type or service used across fees. The constructor seeds the map with a single
 * discount-type-to-service pair. Further pairs can come only through the map setter or through the
 * live map that the getter returns.
 */
package resto.front;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.order.discount.DiscountType;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ServiceFee extends LocalizableNamePersistedEntity {

    /**
     * Returns the map's live key set, not a copy, so the result follows any later change to the
     * fee's map.
     */
    public static final Function<ServiceFee, Collection<? extends DiscountType>> FUNCTION_DISCOUNTS =
            new Function<ServiceFee, Collection<? extends DiscountType>>() {
                @Override
                public Collection<? extends DiscountType> apply(ServiceFee fee) {
                    return fee.getServiceByDiscountType().keySet();
                }
            };

    public static final Function<ServiceFee, Collection<? extends Product>> FUNCTION_SERVICES =
            new Function<ServiceFee, Collection<? extends Product>>() {
                @Override
                public Collection<? extends Product> apply(ServiceFee fee) {
                    return fee.getServiceByDiscountType().values();
                }
            };

    @Updatable
    @NotNull
    private Account account;

    @NotNull
    private ServiceFeeStrategy strategy;

    /**
     * Each discount type maps to exactly one service Product, so putting an existing key again
     * replaces its service.
     */
    @javax.validation.constraints.NotNull
    @Updatable
    @NotNull
    private Map<DiscountType, Product> serviceByDiscountType = new HashMap<>();

    /**
     * Marks a fee that ServiceFeeService refuses to delete. A missing stored value loads as false.
     */
    @DefaultBool(false)
    private boolean system;

    @ConstructorWithoutArgs
    protected ServiceFee() {
        // For persistence
    }

    public ServiceFee(@NotNull Guid id, @NotNull String name, @NotNull Product service, @NotNull Account account,
                      @NotNull ServiceFeeStrategy strategy, @NotNull ServiceFeeDiscountType discountType, boolean system) {
        super(id, name);
        this.account = account;
        this.strategy = strategy;
        // A new fee starts with only this one pair, with the ServiceFeeDiscountType stored under
        // the DiscountType key type.
        serviceByDiscountType.put(discountType, service);
        this.system = system;
    }

    @NotNull
    public Account getAccount() {
        return account;
    }

    public void setAccount(@NotNull Account account) {
        // updating() runs before the assignment and update() after it, so the change to this
        // @Updatable field is bracketed by both calls.
        updating();
        this.account = account;
        update();
    }

    @NotNull
    public ServiceFeeStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(@NotNull ServiceFeeStrategy strategy) {
        this.strategy = strategy;
    }

    @NotNull
    public Map<DiscountType, Product> getServiceByDiscountType() {
        return serviceByDiscountType;
    }

    public void setServiceByDiscountType(@NotNull Map<DiscountType, Product> serviceByDiscountType) {
        this.serviceByDiscountType = serviceByDiscountType;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }
}
