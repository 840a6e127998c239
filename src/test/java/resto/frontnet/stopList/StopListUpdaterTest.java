/*
 * StopListUpdater as a server component: with front-balance auto update on, initializing it turns the
 * group stop lists off (common amounts only), recomputes the front balances of the stores and listens
 * to store commits, so a processed invoice of 7 kg of a menu product sets its common amount to 7; with
 * auto update off it leaves the group stop lists alone.
 */
package resto.frontnet.stopList;

import java.math.BigDecimal;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import resto.RestoProperties;
import resto.back.documents.DocumentServiceTest;
import resto.back.documents.DocumentStatus;
import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.back.store.ProductsService;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.Guid;
import resto.front.CafeSetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.kilogram;
import static resto.back.store.StoreRpc.op;
import static resto.back.store.StoreRpc.someStore;
import static resto.back.store.StoreRpc.uniqueName;
import static resto.front.FrontRpc.read;
import static resto.front.FrontRpc.server;
import static resto.front.FrontRpc.write;

class StopListUpdaterTest {

    private static final String AUTO_UPDATE = "front-balances-auto-update";

    private static void useGroupStopLists() {
        write(() -> {
            final CafeSetup cafe = CafeSetup.getCafe();
            cafe.updating();
            cafe.setUseStopListForGroup(true);
            cafe.update();
            return null;
        });
    }

    @Test
    void initializesWithAutoUpdate() {
        server();
        final Properties settings = RestoServiceLocator.get(RestoProperties.class).getEnvironment().getProperties();
        final StopListUpdater updater = RestoServiceLocator.get(StopListUpdater.class);
        useGroupStopLists();
        try {
            settings.setProperty(AUTO_UPDATE, "false");
            write(() -> {
                updater.initialize();
                return null;
            });
            assertTrue(read(StopListService::isUseStopListForGroup));

            settings.setProperty(AUTO_UPDATE, "true");
            write(() -> {
                updater.initialize();
                return null;
            });
            assertFalse(read(StopListService::isUseStopListForGroup));

            final Product product = new Product(Guid.next(), ProductType.GOODS, uniqueName("stop-list"), kilogram(), uniqueName("N"));
            product.setDefaultIncludedInMenu(true);
            op(ProductsService.class, "createProduct", "product", new ByValue<>(product), "overrideFastCode", true, "overrideCode", true);
            DocumentServiceTest.save(DocumentServiceTest.newInvoice(product, someStore(), "7", "2"), DocumentStatus.PROCESSED);
            final BigDecimal amount = read(() -> StopListService.getCommonAmount(product.getId(), null));
            assertEquals("7", amount == null ? null : amount.stripTrailingZeros().toPlainString());
        } finally {
            settings.setProperty(AUTO_UPDATE, "false");
        }
    }
}
