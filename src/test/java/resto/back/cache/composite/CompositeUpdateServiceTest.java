/*
 * The "compositeUpdate" RPC service: the back-office nomenclature snapshot and the front composite update
 * are full updates up to the server's current revision, with their parts filled; the snapshot of a
 * department holds the balance of a product its store received today (12 kg).
 */
package resto.back.cache.composite;

import org.junit.jupiter.api.Test;

import resto.back.BackRpc;
import resto.back.documents.DocumentServiceTest;
import resto.back.documents.DocumentStatus;
import resto.back.store.Product;
import resto.back.store.Store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.awaitBalance;
import static resto.back.store.StoreRpc.byId;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.newGoods;
import static resto.back.store.StoreRpc.someStore;

class CompositeUpdateServiceTest {

    @Test
    void givesFullSnapshotsUpToCurrentRevision() {
        final Product product = newGoods("composite-goods");
        final Store store = someStore();
        assertTrue(DocumentServiceTest.save(DocumentServiceTest.newInvoice(product, store, "12", "3"), DocumentStatus.PROCESSED).isValid());
        awaitBalance(store, product, "12");

        final BackOfficeNomenclatureUpdate back = BackRpc.call(CompositeUpdateService.class,
                "getBackOfficeNomenclatureUpdateForced", 0, store.getCorporatedParent().getDepartment());
        assertTrue(back.fullUpdate);
        assertTrue(back.revision > 0);
        assertEquals(0, dec("12").compareTo(byId(back.productsBalanceForDate, product)), back.productsBalanceForDate.toString());
        assertNotNull(back.productCostPricesByDepartment);
        assertNotNull(back.allergenGroups);

        final FrontCompositeUpdate front = BackRpc.call(CompositeUpdateService.class, "getFrontCompositeUpdateCached", 0);
        assertTrue(front.fullUpdate);
        assertTrue(front.toRevision >= back.revision);
        assertNotNull(front.frontCorporatedProperties);
    }
}
