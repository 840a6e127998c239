/*
 * An entity that refers to stored images (SavedImage) by id. When such an entity is created or
 * changed, the revision of the images it newly refers to is bumped so that clients load them.
 */
package resto.back.images;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public interface WithSavedImage {

    /**
     * Ids of every image the entity refers to; empty when it refers to none.
     */
    @NotNull
    Set<Guid> getImageIds();
}
