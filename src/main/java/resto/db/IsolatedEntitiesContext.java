/*
 * Argument of the v3 front data import: a list of entities, each read from the request with a
 * conversion context of its own, so references inside one item never resolve against objects of
 * another item. getEntities returns the entities themselves (the values of the ByValue wrappers),
 * in request order.
 */
package resto.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class IsolatedEntitiesContext {

    @NotNull
    private final List<ByValue<CachedEntity>> items;

    public IsolatedEntitiesContext(@NotNull Collection<ByValue<CachedEntity>> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /** The wrapped items, as received. */
    @NotNull
    public List<ByValue<CachedEntity>> getItems() {
        return items;
    }

    /** The entities of the items in request order; items without a value are skipped. */
    @NotNull
    public List<CachedEntity> getEntities() {
        List<CachedEntity> entities = new ArrayList<>(items.size());
        for (ByValue<CachedEntity> item : items) {
            if (item != null && item.value() != null) {
                entities.add(item.value());
            }
        }
        return entities;
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public String toString() {
        return "IsolatedEntitiesContext{" + items.size() + " items}";
    }
}
