/*
 * The entities already written in one XML document, by id: an entity's body is written the first
 * time only, later occurrences carry just its id.
 */
package resto.db;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class InternalEntitiesCache<T extends Entity> {

    private final Set<Guid> writtenIds = new HashSet<>();

    /**
     * @return true when the entity was not written yet
     */
    public boolean add(@NotNull T entity) {
        return writtenIds.add(entity.getId());
    }
}
