/*
 * Argument of the v3 front data import: a list of entities, each read from a REST API v3 request
 * with a conversion context of its own, so references inside one item never resolve against
 * objects of another item (the RPC servlet reads it as its other arguments, in the call's context).
 * getEntities returns the items as received (the ByValue wrappers that the front data import
 * unwraps), in request order.
 */
package resto.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@DataClass
public class IsolatedEntitiesContext {

    @NotNull
    private final List<ByValue<CachedEntity>> entities;

    /** For the XML converter, which reads the RPC servlet's arguments: it fills the items in. */
    protected IsolatedEntitiesContext() {
        this.entities = new ArrayList<>();
    }

    public IsolatedEntitiesContext(@NotNull Collection<ByValue<CachedEntity>> items) {
        this.entities = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /** The wrapped items, as received. */
    @NotNull
    public List<ByValue<CachedEntity>> getEntities() {
        return entities;
    }

    public int size() {
        return entities.size();
    }

    public boolean isEmpty() {
        return entities.isEmpty();
    }

    @Override
    public String toString() {
        return "IsolatedEntitiesContext{" + entities.size() + " items}";
    }
}
