/*
 * A stored image for the v2 images API: its id and its bytes (Base64 in JSON). A request to save
 * an image carries only the bytes.
 */
package resto.api.v2.images.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.tableseditor.SavedImage;
import resto.db.ConstructorWithoutArgs;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class SavedImageDto {

    @Nullable
    private UUID id;

    @Nullable
    private byte[] data;

    @ConstructorWithoutArgs
    protected SavedImageDto() {
    }

    public SavedImageDto(@NotNull SavedImage image) {
        this.id = image.getId().toUUID();
        this.data = image.getData();
    }

    @Nullable
    public byte[] getData() {
        return data;
    }
}
