/*
 * Embeddable value that lets an owning entity refer to a saved image by its Guid, stored through
 * GuidType; equality and hashing depend on the id alone.
 */
package resto.back.images;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;

@Embeddable
@Access(AccessType.FIELD)
@DataClassEntityField
public class SavedImageInfo {

    @Type(type = "resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid imageId;

    /**
     * No-argument constructor for the persistence layer, which fills imageId by field access
     * afterwards; until then the id is null.
     */
    @ConstructorWithoutArgs
    protected SavedImageInfo() {
        imageId = null;
    }

    public SavedImageInfo(@org.jetbrains.annotations.NotNull Guid imageId) {
        this.imageId = imageId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getImageId() {
        return imageId;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal exactly when they are the same class and hold equal ids, which
        // matches hashCode.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SavedImageInfo that = (SavedImageInfo) o;
        return imageId.equals(that.imageId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(imageId);
    }

    @Override
    public String toString() {
        return "SavedImageInfo{" +
                "imageId=" + imageId +
                '}';
    }
}
