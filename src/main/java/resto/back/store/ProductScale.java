/*
 * Scale of product sizes, a persisted entity with a localizable name that can name one of its
 * sizes as the default. It also carries three franchise identifiers, which are read and written
 * through the FranchiseReplicatableEntity methods. The setters do not check anything. Only
 * validate enforces that the default size belongs to this scale, and it reports a problem to
 * ValidationInfo rather than throwing.
 */
package resto.back.store;

import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * Шкала размеров блюд.
 */

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductScale extends LocalizableNamePersistedEntity implements Validatable, FranchiseReplicatableEntity {

    /**
     * Размер по умолчанию; должен принадлежать этой шкале
     */
    @Updatable
    @Nullable
    private ProductSize defaultProductSize;

    /**
     * Идентификатор элемента в виртуальном дереве homeCatalog
     */
    @XmlElement(name = "uniqueId")
    @DefaultNull
    @Nullable
    private Guid franchiseUniqueId;

    /**
     * Идентификатор соответствующего элемента в вышей ноде
     */
    @Deprecated
    @XmlElement(name = "originalId")
    @DefaultNull
    @Nullable
    private Guid franchiseOriginalId;

    /**
     * неизменяемый id объекта ProductScale в главной иерархии ветки.
     */
    @XmlElement(name = "masterId")
    @DefaultNull
    @Nullable
    private Guid franchiseMasterId;

    /**
     * No-argument constructor needed for loading. Every field starts null, including the default
     * size.
     */
    @ConstructorWithoutArgs (publicInSharp = true )
    protected ProductScale() {}

    /**
     * A scale built here has no default size until setDefaultProductSize is called.
     */
    public ProductScale(Guid id, @NotNull String name) {
        super(id, name);
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        // The scales are compared by id through Objects.equals, not by reference. Example: a
        // default size whose scale has another id produces one error naming that size and its
        // scale, while a null default size always passes.
        if (getDefaultProductSize() != null && !Objects.equals(getDefaultProductSize().getProductScale().getId(), getId())) {
            info.error(String.format("defaultProductSize %s belongs to other scale: %s", getDefaultProductSize(), getDefaultProductSize().getProductScale()));
        }
    }

    @Nullable
    public ProductSize getDefaultProductSize() {
        return defaultProductSize;
    }

    /**
     * Any size is accepted here, even one from another scale. The mismatch is reported only when
     * validate runs.
     */
    public void setDefaultProductSize(@Nullable ProductSize defaultProductSize) {
        this.defaultProductSize = defaultProductSize;
    }

    /**
     * Идентификатор элемента в виртуальном дереве homeCatalog
     */
    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    /**
     * Идентификатор соответствующего элемента в вышей ноде
     */
    @Nullable
    @Override
    public Guid getFranchiseOriginalId() {
        // The field is deprecated but is still read and written through the interface, so
        // replicated data keeps this value.
        return franchiseOriginalId;
    }

    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    /**
     * неизменяемый id объекта в главной иерархии ветки.
     */
    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        // Like the other franchise ids, null is allowed and means no value.
        this.franchiseMasterId = franchiseMasterId;
    }
}
