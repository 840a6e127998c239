/*
 * A SavedImageDao that keeps nothing: getCheckSum always returns null, and put and remove do
 * nothing.
 */
package resto.back.images.dao;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.tableseditor.SavedImage;
import resto.db.Guid;

public class AllSavedImageDao implements SavedImageDao {

    @Nullable
    @Override
    public String getCheckSum(@NotNull Guid id) {
        return null;
    }

    @Override
    public void putCheckSum(@NotNull SavedImage savedImage) {

    }

    @Override
    public void removeCheckSum(@NotNull Guid id) {

    }

}
