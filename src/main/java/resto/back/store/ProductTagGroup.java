/*
 * Cached persisted group of product tags with a localizable name and one updatable flag that tells
 * whether several tags from the group may be selected.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductTagGroup extends LocalizableNamePersistedEntity {

    @Updatable
    private boolean canSelectMultipleTags;

    @ConstructorWithoutArgs
    protected ProductTagGroup() {}

    public ProductTagGroup(Guid id, @NotNull String name,
                           boolean canSelectMultipleTags) {
        super(id, name);
        this.canSelectMultipleTags = canSelectMultipleTags;
    }

    public boolean isCanSelectMultipleTags() {
        return canSelectMultipleTags;
    }

    public void setCanSelectMultipleTags(boolean canSelectMultipleTags) {
        // The flag change is bracketed by updating() and update(), the same pattern as
        // ProductWriteoffEvent.setSessionId. Keep the assignment between the two calls.
        updating();
        this.canSelectMultipleTags = canSelectMultipleTags;
        update();
    }
}
