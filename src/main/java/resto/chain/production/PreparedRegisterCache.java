/*
 * Persisted, root-cached map from store and product pairs to PreparedRegisterCacheItem entries.
 * The constructors that take an id save the new entity right away, and every change to the map
 * through this class is wrapped in updating() and update().
 */
package resto.chain.production;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.back.reports.StoreProductPair;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PreparedRegisterCache extends PersistedEntity {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<StoreProductPair, PreparedRegisterCacheItem> workshopChangeMap;

    @SuppressWarnings("unused")
    public PreparedRegisterCache() {
    }

    /**
     * Creating the entity through this constructor saves it immediately with an empty map.
     */
    public PreparedRegisterCache(Guid id) {
        super(id);
        this.workshopChangeMap = new HashMap<>();
        save();
    }

    public PreparedRegisterCache(Guid id, Map<StoreProductPair, PreparedRegisterCacheItem> workshopChangeMap) {
        super(id);
        // Guava's Maps.newHashMap copies the caller's entries into a new map, so later changes to
        // the caller's map are not seen here.
        this.workshopChangeMap = Maps.newHashMap(workshopChangeMap);
        save();
    }

    public void mergeWorkshopChangeMap(Map<StoreProductPair, PreparedRegisterCacheItem> workshopChangeMap) {
        updating();
        // putAll replaces the entry for any pair already present, so the latest item for a store
        // and product pair wins.
        this.workshopChangeMap.putAll(workshopChangeMap);
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Map<StoreProductPair, PreparedRegisterCacheItem> getWorkshopChangeMap() {
        // The map itself is returned, so changes made through it skip the updating() and update()
        // calls.
        return workshopChangeMap;
    }

    public void setWorkshopChangeMap(@org.jetbrains.annotations.NotNull HashMap<StoreProductPair, PreparedRegisterCacheItem> workshopChangeMap) {
        updating();
        // The passed map is stored as is, not copied, so the caller still holds a reference to the
        // cache's contents.
        this.workshopChangeMap = workshopChangeMap;
        update();
    }
}
