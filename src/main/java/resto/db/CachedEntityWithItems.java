/*
 * Marks a cached entity that owns item entities; CachedEntity.getItemsCount counts them, and entity
 * counts in logs show the items next to the entities.
 */
package resto.db;

public interface CachedEntityWithItems {

    int getItemsCount();
}
