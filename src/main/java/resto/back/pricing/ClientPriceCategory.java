/*
 * Persisted, cached entity for a client price category, which can be replicated across franchises.
 * It holds a localized name, a code, a flag for manual assignment and a default pricing strategy.
 * Instances get either a new Guid or a supplied id. Only the unique and master franchise ids are
 * stored.
 */
package resto.back.pricing;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ClientPriceCategory
    extends LocalizableNamePersistedEntity
    implements FranchiseReplicatableEntity
{
    /**
     * Код ценовой категории
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private String code;

    /**
     * Может ли категория назначаться вручную
     */
    @Updatable
    private boolean assignableManually;

    /**
     * Strategy applied by default to clients in this category. Any PricingStrategy may be set
     * here.
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private PricingStrategy defaultPricingStrategy;

    /**
     * Both franchise ids default to null when absent from storage.
     */
    @DefaultNull
    @Nullable
    private Guid franchiseUniqueId;

    @DefaultNull
    @Nullable
    private Guid franchiseMasterId;

    /**
     * Marked ConstructorWithoutArgs. It gives a fresh Guid and an empty name, and leaves code and
     * strategy null, so their getters return null until the fields are set.
     */
    @ConstructorWithoutArgs
    public ClientPriceCategory() {
        super(Guid.next(), "");
        code = null;
        defaultPricingStrategy = null;
    }

    public ClientPriceCategory(
            @org.jetbrains.annotations.NotNull final Guid id,
            @org.jetbrains.annotations.NotNull final String name,
            @org.jetbrains.annotations.NotNull final String code,
            @org.jetbrains.annotations.NotNull final PricingStrategy percentPricingStrategy)
    {
        super(id, name);
        this.code = code;
        this.defaultPricingStrategy = percentPricingStrategy;
    }

    /**
     * Convenience constructor that generates a new Guid. Unlike the main constructor, it accepts
     * only a PercentPricingStrategy.
     */
    public ClientPriceCategory(
            @org.jetbrains.annotations.NotNull final String name,
            @org.jetbrains.annotations.NotNull final String code,
            @org.jetbrains.annotations.NotNull final PercentPricingStrategy percentPricingStrategy)
    {
        this(Guid.next(), name, code, percentPricingStrategy);
    }

    @org.jetbrains.annotations.NotNull
    public String getCode() {
        return code;
    }

    public void setCode(@org.jetbrains.annotations.NotNull final String code) {
        this.code = code;
    }

    @org.jetbrains.annotations.NotNull
    public PricingStrategy getDefaultPricingStrategy() {
        return defaultPricingStrategy;
    }

    public void setDefaultPricingStrategy(@org.jetbrains.annotations.NotNull PricingStrategy pricingStrategy) {
        defaultPricingStrategy = pricingStrategy;
    }

    public boolean isAssignableManually() {
        return assignableManually;
    }

    public void setAssignableManually(final boolean value) {
        assignableManually = value;
    }

    /**
     * Always returns null, and the matching setter ignores its argument, so no original id is
     * kept.
     */
    @Nullable
    @Override
    @Deprecated
    public Guid getFranchiseOriginalId() {
        return null;
    }

    @Override
    @Deprecated
    public void setFranchiseOriginalId(@Nullable final Guid guid) {
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable final Guid guid) {
        franchiseUniqueId = guid;
    }

    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable final Guid guid) {
        franchiseMasterId = guid;
    }
}
