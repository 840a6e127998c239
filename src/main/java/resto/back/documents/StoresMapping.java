/*
 * Persisted correspondence of stores used when documents are duplicated into other stores: each
 * old store maps to the store that replaces it. updateMapping merges new pairs in; getNewStore
 * gives the replacement of a store, or the store itself when it has none.
 */
package resto.back.documents;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@DataClass
public class StoresMapping extends PersistedEntity {

    @Updatable
    @NotNull
    private Map<Store, Store> mapping = new HashMap<>();

    @ConstructorWithoutArgs
    protected StoresMapping() {
    }

    public StoresMapping(@NotNull Guid id) {
        super(id);
    }

    public void updateMapping(@NotNull Map<Store, Store> newMapping) {
        updating();
        mapping.putAll(newMapping);
        update();
    }

    @Nullable
    public Store getNewStore(@Nullable Store store) {
        Store newStore = store == null ? null : mapping.get(store);
        return newStore != null ? newStore : store;
    }
}
