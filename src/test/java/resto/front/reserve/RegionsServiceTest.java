/*
 * RPC service "regions": regions sent by value are saved, a changed one updated.
 */
package resto.front.reserve;

import java.util.List;
import java.util.UUID;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static resto.front.FrontRpc.arg;
import static resto.front.FrontRpc.call;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;

/**
 * Sends two new regions and checks that both names are stored. It then resends the first id with a
 * new name and checks that the stored name follows. The name helper reads each region straight
 * from the entity manager by id.
 */
class RegionsServiceTest {

    /**
     * Run-time element type for the regions argument, kept by TypeToken.
     */
    private static final java.lang.reflect.Type REGIONS = new TypeToken<List<ByValue<Region>>>() {}.getType();

    private static String name(Guid id) {
        return read(() -> RestoServiceLocator.get(EntityManager.class).get(Region.class, id).getName());
    }

    @Test
    void savesRegions() {
        server();
        // Random names avoid clashing with regions saved by earlier runs.
        final Region first = new Region(Guid.next(), "Region " + UUID.randomUUID());
        final Region second = new Region(Guid.next(), "Region " + UUID.randomUUID());
        call("regions", "updateRegions", arg("regions", REGIONS, List.of(ByValue.wrap(first), ByValue.wrap(second))));
        assertEquals(first.getName(), name(first.getId()));
        assertEquals(second.getName(), name(second.getId()));
        // Same id with a new name, so the second call must update the stored region rather than
        // add one. Only the renamed region is sent in that call.
        final Region renamed = new Region(first.getId(), first.getName() + " renamed");
        call("regions", "updateRegions", arg("regions", REGIONS, List.of(ByValue.wrap(renamed))));
        assertEquals(renamed.getName(), name(first.getId()));
    }
}
