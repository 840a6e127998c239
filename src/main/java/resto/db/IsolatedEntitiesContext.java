/*
 * Argument of the v3 front data import: a list of entities, each read from the request with a
 * conversion context of its own, so references inside one item never resolve against objects of
 * another item. getEntities returns the items as received (the ByValue wrappers that the front data
 * import unwraps), in request order.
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
    public List<ByValue<CachedEntity>> getEntities() {
        return items;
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
