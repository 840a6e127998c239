/*
 * Data holder that carries one saved image for an external hierarchy tree entity, read and
 * replaced through a plain getter and setter on a single field.
 */
package resto.back.store.api;

import javax.validation.constraints.NotNull;

import resto.back.images.SavedImageInfo;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class ExternalHierarchyTreeEntityImage {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private SavedImageInfo image = null;

    public ExternalHierarchyTreeEntityImage() {
    }

    public
    @org.jetbrains.annotations.NotNull
    SavedImageInfo getImage() {
        return image;
    }

    public void setImage(
            @org.jetbrains.annotations.NotNull SavedImageInfo image) {
        this.image = image;
    }
}
