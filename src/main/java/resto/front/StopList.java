/*
 * Persisted, root-cached set of stopped products, reached through CafeState's current instance and
 * excluded from caching on BACK. add, remove and clear change the set and then call update(),
 * while contains and getList only read it. getList wraps the set in a read-only view, whereas get
 * returns the set itself.
 */
package resto.front;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.back.store.Product;
import resto.db.EntityCachingPolicy;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@EntityCachingPolicy(excludeFrom = "BACK", autoAssignLocalId = false)
public class StopList extends PersistedEntity {

    public Set<Product> get() {
        return stopSet;
    }

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<Product> stopSet = new HashSet<>();

    protected StopList() {
        // For persistence
    }

    @org.jetbrains.annotations.NotNull
    public Set<Product> getList() {
        return Collections.unmodifiableSet(stopSet);
    }

    /**
     * Unlike the protected persistence constructor, this one saves the new empty list at once.
     */
    public StopList(Guid id) {
        super(id);
        save();
    }

    public static StopList instance() {
        return CafeState.getInstance().getStopList();
    }

    /** Добавляет продукт в стоп-лист. */
    public void add(Product product) {
        // update() is called even when the set does not change, for example when the product is
        // already present.
        stopSet.add(product);
        update();
    }

    /** Убирает продукт из стоп-списка. */
    public void remove(Product product) {
        stopSet.remove(product);
        update();
    }

    /** Содержится ли блюдо в стоп-списке. */
    public boolean contains(Product product) {
        return stopSet.contains(product);
    }

    /** Убирает все блюда из стоп-списка. */
    public void clear() {
        stopSet.clear();
        update();
    }
}
