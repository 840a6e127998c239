/*
 * Persisted, root-cached entity for a modifier schema, holding an optional product scale, a list
 * of modifier choice bindings, a splittable-product flag and the franchise replication
 * identifiers. The product scale and splittable flag change through setters that call updating()
 * before the assignment and update() after it. The franchise id setters assign directly instead.
 * JAXB serializes the franchise ids under the element names uniqueId, originalId and masterId.
 */
package resto.back.store;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.front.ChoiceBinding;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ModifierSchema extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity {

    @DefaultNull
    @Updatable
    @Nullable
    private ProductScale productScale;

    /**
     * Final and never null; getModifiers hands out this same instance, so callers change the
     * bindings by editing that list.
     */
    @Updatable
    @NotNull
    private final List<ChoiceBinding> modifiers = new ArrayList<>();

    @Updatable
    private boolean splittableProduct;

    @DefaultNull
    @XmlElement(name="uniqueId")
    @Nullable
    private Guid franchiseUniqueId;

    @Deprecated
    @DefaultNull
    @XmlElement(name="originalId")
    @Nullable
    private Guid franchiseOriginalId;

    @DefaultNull
    @XmlElement(name="masterId")
    @Nullable
    private Guid franchiseMasterId;

    @NotNull
    public List<ChoiceBinding> getModifiers() {
        return modifiers;
    }

    @Nullable
    public ProductScale getProductScale()
    {
        return productScale;
    }

    public void setProductScale(@Nullable ProductScale productScale)
    {
        // updating() must run before the assignment and update() after it; setSplittableProduct
        // keeps the same order.
        updating();

        this.productScale = productScale;

        update();
    }

    public boolean isSplittableProduct() {
        return splittableProduct;
    }

    public void setSplittableProduct(boolean splittableProduct) {
        updating();
        this.splittableProduct = splittableProduct;
        update();
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return this.franchiseUniqueId;
    }

    /**
     * Unlike the product scale and splittable setters, this and the other franchise setters assign
     * without the updating()/update() calls.
     */
    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Nullable
    @Override
    public Guid getFranchiseOriginalId() {
        return this.franchiseOriginalId;
    }

    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return this.franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }

}
