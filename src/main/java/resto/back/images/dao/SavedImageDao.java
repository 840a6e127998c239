/*
 * Checksums of stored images by image id, kept so that a changed image can be told from an
 * unchanged one without loading its data.
 */
package resto.back.images.dao;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.tableseditor.SavedImage;
import resto.db.Guid;

public interface SavedImageDao {

    /**
     * The known checksum of the image, or null when none is known.
     */
    @Nullable
    String getCheckSum(@NotNull Guid id);

    void putCheckSum(@NotNull SavedImage savedImage);

    void removeCheckSum(@NotNull Guid id);
}
