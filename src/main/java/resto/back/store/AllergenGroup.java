/*
 * Persists an allergen group identified by a code and a localizable name. It carries the same
 * three franchise replication ids as other replicatable entities, exposed to XML as uniqueId,
 * originalId and masterId. None of its constructors saves the entity, and every setter, setCode
 * included, assigns its field directly.
 */
package resto.back.store;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.localization.LocalizedMessages;
import resto.utils.WithCode;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement
public class AllergenGroup extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity, WithCode {

    /**
     * Every constructor except the no-argument one supplies it.
     */
    @Updatable
    @XmlElement
    @NotNull
    private String code;

    @Updatable
    @DefaultNull
    @XmlElement(name = "uniqueId")
    @Nullable
    private Guid franchiseUniqueId;

    @Deprecated
    @Updatable
    @DefaultNull
    @XmlElement(name = "originalId")
    @Nullable
    private Guid franchiseOriginalId;

    @DefaultNull
    @XmlElement(name = "masterId")
    @Nullable
    private Guid franchiseMasterId;

    /**
     * Leaves code null. It gets a value only through setCode.
     */
    protected AllergenGroup() {
        super();
        this.code = null;
    }

    /**
     * Takes the name as a localized message resource instead of a plain string.
     */
    public AllergenGroup(@NotNull Guid id,
                         @NotNull final String code,
                         @NotNull final LocalizedMessages name) {
        super(id, name);
        this.code = code;
    }

    public AllergenGroup(@NotNull Guid id,
                         @NotNull final String code,
                         @NotNull final String name) {
        super(id, name);
        this.code = code;
    }

    /**
     * Generates a fresh id with Guid.next(), so each call describes a new group rather than an
     * existing record.
     */
    public AllergenGroup(@NotNull String code, @NotNull String name) {
        super(Guid.next(), name);
        this.code = code;
    }

    @NotNull
    public String getCode() {
        return code;
    }

    public void setCode(@NotNull String code) {
        // Assigns directly, without the updating()/update() pair that AccountingCategory.setCode
        // uses.
        this.code = code;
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

    @Deprecated
    @Override
    @Nullable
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
