/*
 * RPC service "marketingSource": marketing sources are saved and deleted or restored by id.
 */
package resto.front.marketing;

import java.util.UUID;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;

class MarketingSourceServiceTest {

    /**
     * Reads through the server's EntityManager inside read, so each check sees the stored state.
     */
    private static MarketingSource stored(Guid id) {
        return read(() -> RestoServiceLocator.get(EntityManager.class).get(MarketingSource.class, id));
    }

    @Test
    void savesAndDeletesMarketingSources() {
        server();
        final MarketingSource source = new MarketingSource(Guid.next());
        source.setName("Source " + UUID.randomUUID());
        // The source is sent wrapped in ByValue, with its generic type given by the TypeToken.
        call("marketingSource", "saveMarketingSource",
                arg("marketingSource", new TypeToken<ByValue<MarketingSource>>() {}.getType(), ByValue.wrap(source)));
        assertEquals(source.getName(), stored(source.getId()).getName());
        // The id fragment is built once and passed to both calls.
        final String id = arg("marketingSourceId", Guid.class, source.getId());
        // The flag goes as a literal XML element next to the id argument; true marks the source
        // deleted and false restores it.
        call("marketingSource", "setMarketingSourceDeleted", id, "<deleted>true</deleted>");
        assertTrue(stored(source.getId()).isDeleted());
        call("marketingSource", "setMarketingSourceDeleted", id, "<deleted>false</deleted>");
        assertFalse(stored(source.getId()).isDeleted());
    }
}
