/*
 * The "images" RPC service: an image saved as Base64 is loaded back, its checksum spares a client an
 * up-to-date copy, an oversized image is refused, and a deleted image is gone.
 */
package resto.back.images;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.back.BackRpc;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.utils.HashUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ImageServiceTest {

    @Test
    void savesLoadsAndDeletesImage() throws InterruptedException {
        BackRpc.fixture();
        final Guid id = Guid.next();
        final byte[] data = ("image " + id).getBytes(StandardCharsets.UTF_8);
        final String encoded = Base64.getEncoder().encodeToString(data);
        BackRpc.call(ImageService.class, "saveOrUpdateImage", new SavedImageRequest(id, encoded, "test"));

        assertEquals(encoded, BackRpc.call(ImageService.class, "loadImageAsBase64", id));
        assertNull(BackRpc.call(ImageService.class, "tryLoadImageByIdRevisionCheckSum", id, -1, HashUtils.sha256Hash(data)));
        assertEquals(encoded, BackRpc.call(ImageService.class, "tryLoadImageByIdRevisionCheckSum", id, -1, "stale"));

        BackRpc.call(ImageService.class, "deleteImage", id);
        // the deletion reaches the database with the next flush of the entity cache
        String loaded = encoded;
        for (int attempt = 0; loaded != null && attempt < 30; attempt++) {
            Thread.sleep(500);
            loaded = BackRpc.call(ImageService.class, "loadImageAsBase64", id);
        }
        assertNull(loaded);
    }

    @Test
    void refusesOversizedImage() {
        BackRpc.fixture();
        final byte[] data = new byte[RestoServiceLocator.get(RestoProperties.class).getSavedImageMaxSizeMb() * 1048576 + 1];
        final Guid id = Guid.next();
        assertThrows(DisplayableException.class, () -> BackRpc.call(ImageService.class, "saveOrUpdateImage",
                new SavedImageRequest(id, Base64.getEncoder().encodeToString(data), "test")));
        assertNull(BackRpc.call(ImageService.class, "loadImageAsBase64", id));
    }
}
