/*
 * Persists a user category of products (a free grouping used by discounts, reports and delivery
 * rules) under a localizable name, with the franchise replication ids that travel in XML as
 * uniqueId, originalId and masterId.
 */
package resto.back.store;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;

/**
 * The name and id live in the inherited localizable-name entity; this class adds only the
 * franchise replication ids.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
@XmlRootElement
public class ProductCategory extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity {

    /**
     * The franchise ids start null and are written straight by their setters, without the
     * updating()/update() pair that MeasureUnit's updatable setters use.
     */
    @DefaultNull
    @XmlElement(name = "uniqueId")
    @Nullable
    private Guid franchiseUniqueId;

    /**
     * Though deprecated, this id is still an XML element with working accessors, so it is read and
     * written like the other two.
     */
    @Deprecated
    @DefaultNull
    @XmlElement(name = "originalId")
    @Nullable
    private Guid franchiseOriginalId;

    @DefaultNull
    @XmlElement(name = "masterId")
    @Nullable
    private Guid franchiseMasterId;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ProductCategory() {
        super();
    }

    /**
     * Unlike MeasureUnit's (Guid, String) constructor, this one does not call save(), so the
     * caller must persist the new category itself.
     */
    public ProductCategory(@NotNull Guid id, @NotNull String name) {
        super(id, name);
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Deprecated
    @Nullable
    @Override
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Deprecated
    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }
}
