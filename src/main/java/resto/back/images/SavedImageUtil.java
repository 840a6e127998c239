/*
 * Helpers shared by image code: a size check against the configured limit in megabytes, and
 * conversion of an optional SavedImageInfo into an image id or a set of ids, where Guid.EMPTY
 * counts as no image.
 */
package resto.back.images;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.localization.generated.RestoServerErrors;

public class SavedImageUtil {

    public static void checkSize(byte[] imageData) {
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);

        int dataSize = imageData.length;
        int maxSizeMegabytes = properties.getSavedImageMaxSizeMb();
        // For example, a limit of 5 gives 5242880 bytes. A 6291456-byte image then fails,
        // reporting 6.0 MB to the user and exact byte counts in the formatted text.
        int maxDataSizeBytes = maxSizeMegabytes * 1048576;

        if (dataSize > maxDataSizeBytes) {
            throw DisplayableException.message(RestoServerErrors.Image_max_size_exceeded, maxSizeMegabytes, dataSize / (double) 1048576)
                    .format("Image max size exceeded! Max size is %d bytes and this image is %d bytes", maxDataSizeBytes, imageData.length);
        }
    }


    @Nullable
    public static Guid extractImageId(@Nullable SavedImageInfo savedImageInfo) {
        // Both a null info and one holding Guid.EMPTY mean no image, so callers get null in either
        // case.
        if (savedImageInfo != null && !savedImageInfo.getImageId().equals(Guid.EMPTY)) {
            return savedImageInfo.getImageId();
        }

        return null;
    }

    @NotNull
    public static Set<Guid> makeImageIdSet(@Nullable SavedImageInfo savedImageInfo) {
        // Returns a mutable HashSet with zero or one element, never null.
        Set<Guid> result = new HashSet<>();

        Guid imageID = extractImageId(savedImageInfo);
        if (imageID != null) {
            result.add(imageID);
        }

        return result;
    }
}
