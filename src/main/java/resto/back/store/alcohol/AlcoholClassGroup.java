/*
 * Persistent, root-cached group that gathers alcohol classes under a single AlcoholType, with a
 * localizable name kept by the base class. Unlike AlcoholClass it takes its id from the caller and
 * passes the name to the base as a plain string. The no-argument constructor serves loading and
 * leaves the type null until it is filled. Three optional franchise ids, null by default, carry
 * the FranchiseReplicatableEntity state in the same way as in AlcoholClass.
 */
package resto.back.store.alcohol;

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

@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
public class AlcoholClassGroup extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity {

    /**
     * Required type of every class in this group; it is read through getType, which promises
     * non-null.
     */
    @NotNull
    private AlcoholType type;

    /*Информация о том, импортирована ли группа из франчайзого справочника*/
    //uniqueId
    @Nullable
    @DefaultNull
    private Guid franchiseUniqueId;

    //original id
    @Nullable
    @Deprecated
    @DefaultNull
    private Guid franchiseOriginalId;

    //Id копии в KL - если сущность переносится вверх
    @Nullable
    @DefaultNull
    private Guid franchiseMasterId;

    /**
     * Конструктор, используемый для rDB
     */
    @ConstructorWithoutArgs
    protected AlcoholClassGroup() {
        // Until loading sets the type, getType returns null despite its NotNull annotation.
        this.type = null; // required
    }

    public AlcoholClassGroup(Guid id, @NotNull String name, @NotNull AlcoholType type) {
        // The name goes to the base as a plain String, with no resource id.
        super(id, name);
        this.type = type;
    }

    @NotNull
    public AlcoholType getType() {
        return type;
    }

    public void setType(@NotNull AlcoholType type) {
        this.type = type;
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

    @Override
    @Nullable
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }
}
