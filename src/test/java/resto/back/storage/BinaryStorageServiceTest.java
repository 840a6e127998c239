/*
 * The "storage" RPC service: a blob saved under a uri is loaded back, saved again in place under the same id
 * with its created info kept, described without its bytes, and deleted.
 */
package resto.back.storage;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class BinaryStorageServiceTest {

    @Test
    void savesLoadsOverwritesAndDeletesBlob() {
        BackRpc.fixture();
        // A fresh Guid in the uri keeps this blob apart from blobs saved by other runs.
        final String uri = "test/blob/" + Guid.next();
        // Blob bytes travel as Base64 strings, so the loaded data is compared with the same
        // encoded string.
        final String first = Base64.getEncoder().encodeToString("first".getBytes(StandardCharsets.UTF_8));
        final String second = Base64.getEncoder().encodeToString("second".getBytes(StandardCharsets.UTF_8));

        final Guid id = BackRpc.call(BinaryStorageService.class, "save", uri, first);
        final DataItemDTO loaded = BackRpc.call(BinaryStorageService.class, "load", uri);
        assertEquals(id, loaded.getId());
        assertEquals(first, loaded.getData());
        assertNotNull(loaded.getCreatedInfo());

        // Saving again under the same uri returns the first id, so the blob is replaced in place,
        // not added.
        assertEquals(id, BackRpc.call(BinaryStorageService.class, "save", uri, second));
        final DataItemDTO overwritten = BackRpc.call(BinaryStorageService.class, "load", uri);
        assertEquals(second, overwritten.getData());
        // The created date of the overwritten blob stays that of the first save.
        assertEquals(loaded.getCreatedInfo().getDate(), overwritten.getCreatedInfo().getDate());

        // Only id and uri are checked here; the bytes are not part of this description.
        final DataItemDTO info = BackRpc.call(BinaryStorageService.class, "loadInfo", uri);
        assertEquals(id, info.getId());
        assertEquals(uri, info.getUri());

        BackRpc.call(BinaryStorageService.class, "delete", uri);
        // After delete, loading the uri returns null.
        assertNull(BackRpc.call(BinaryStorageService.class, "load", uri));
    }
}
