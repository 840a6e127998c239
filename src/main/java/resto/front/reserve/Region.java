/*
 * Names a region as a persisted entity with a localizable name, and the loader named in the
 * annotation keeps it in a root cache.
 */
package resto.front.reserve;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Region extends LocalizableNamePersistedEntity {

    /**
     * Needed by the persistence layer to create instances before filling in their fields.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Region() {
    }

    public Region(Guid id, @NotNull String name) {
        super(id, name);
    }
}
