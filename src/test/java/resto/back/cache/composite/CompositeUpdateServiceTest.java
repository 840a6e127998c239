/*
 * The "compositeUpdate" RPC service: the back-office nomenclature snapshot and the front composite update
 * are full updates up to the server's current revision, with their parts filled.
 */
package resto.back.cache.composite;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompositeUpdateServiceTest {

    @Test
    void givesFullSnapshotsUpToCurrentRevision() {
        BackRpc.fixture();
        final BackOfficeNomenclatureUpdate back = BackRpc.call(CompositeUpdateService.class,
                "getBackOfficeNomenclatureUpdateForced", 0, null);
        assertTrue(back.fullUpdate);
        assertTrue(back.revision > 0);
        assertNotNull(back.productsBalanceForDate);
        assertNotNull(back.productCostPricesByDepartment);
        assertNotNull(back.allergenGroups);

        final FrontCompositeUpdate front = BackRpc.call(CompositeUpdateService.class, "getFrontCompositeUpdateCached", 0);
        assertTrue(front.fullUpdate);
        assertTrue(front.toRevision >= back.revision);
        assertNotNull(front.frontCorporatedProperties);
    }
}
