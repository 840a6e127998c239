/*
 * A picture placed on a hall scheme; the saved image is deleted when the scheme objects are
 * replaced by ones that no longer show it.
 */
package resto.config.tableseditor;

import org.jetbrains.annotations.Nullable;

import resto.back.images.SavedImageInfo;
import resto.db.DataClass;
import resto.db.Updatable;

@DataClass
public class RestaurantSectionImage extends RestaurantSectionResizableObject {

    @Updatable
    @Nullable
    private SavedImageInfo image;

    public RestaurantSectionImage() {
    }

    @Nullable
    public SavedImageInfo getImage() {
        return image;
    }
}
