/*
 * A persisted entity for one size within a product scale. It carries a priority, a localizable
 * name and short name, and three franchise replication ids that are exposed through the
 * FranchiseReplicatableEntity accessors. The scale is fixed once the object is constructed, while
 * the priority and the short name have setters and are marked updatable. ID_COMPARATOR orders
 * sizes by scale id, then by priority, then by entity id, and ProductSizeFactors uses it to build
 * its sorted view.
 */
package resto.back.store;

import java.util.Comparator;

import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductSize extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity {
    /**
     * Final and assigned only in the constructors, so a size never moves to another scale after it
     * is created.
     */
    @NotNull
    private final ProductScale productScale;
    /**
     * Second key of ID_COMPARATOR, so it ranks sizes within one scale; sizes with equal priority
     * fall back to ordering by entity id.
     */
    @Updatable
    private int priority;
    @NotNull
    @Updatable
    private LocalizableValue shortName;

    /**
     * Serialized under the element name "uniqueId", not under the field name; the two other
     * franchise ids follow the same pattern with "originalId" and "masterId".
     */
    @XmlElement(name = "uniqueId")
    @DefaultNull
    @Nullable
    private Guid franchiseUniqueId;

    @Deprecated
    @XmlElement(name = "originalId")
    @DefaultNull
    @Nullable
    private Guid franchiseOriginalId;

    @XmlElement(name = "masterId")
    @DefaultNull
    @Nullable
    private Guid franchiseMasterId;

    // Порядок: шкала, приоритет, идентификатор
    public static final Comparator<ProductSize> ID_COMPARATOR = Comparator
            .comparing((ProductSize productSize) -> productSize.getProductScale().getId())
            .thenComparing(ProductSize::getPriority)
            .thenComparing(Entity::getId);

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ProductSize() {
        // A final field must be assigned in every constructor, so the no-argument form sets the
        // scale and short name to null explicitly; priority stays at the int default 0.
        productScale = null;
        shortName = null;
    }

    public ProductSize(@NotNull Guid id, @NotNull ProductScale productScale, int priority,
                       @NotNull String name, @NotNull String shortName) {
        super(id, name);
        this.productScale = productScale;
        this.priority = priority;
        // Only the name goes through the superclass constructor; the short name is wrapped here
        // into a new LocalizableValue built from the plain string.
        this.shortName = new LocalizableValue(shortName);
    }

    @NotNull
    public ProductScale getProductScale() {
        return productScale;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @NotNull
    public LocalizableValue getShortName() {
        return shortName;
    }

    public void setShortName(@NotNull LocalizableValue shortName) {
        this.shortName = shortName;
    }

    @Override
    @Nullable
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Override
    @Nullable
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Override
    @Nullable
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }

    @Override
    protected String toStringOverride() {
        // Appends the scale name, priority, name and short-name value to the default text; for
        // example, scale "Pizza", priority 2, name "Large" and short name "L" give "'Pizza: 2.
        // Large (L)'" after the default part.
        return String.format("%s '%s: %d. %s (%s)'",
                super.defaultToString(), getProductScale().getName(), getPriority(), getName(), getShortName().getValue());
    }
}
