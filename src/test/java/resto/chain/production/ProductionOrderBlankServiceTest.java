/*
 * The `productionOrderBlank` RPC service: a blank is created, then deleted (marked deleted) over HTTP.
 */
package resto.chain.production;

import java.lang.reflect.Method;
import java.util.Date;

import org.junit.jupiter.api.Test;

import resto.config.ConfigRpc;
import resto.db.ByValue;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

class ProductionOrderBlankServiceTest {

    @Test
    void createsAndDeletesBlank() {
        // The blank spans from now to one day later, 86,400,000 ms ahead.
        final ProductionOrderBlank blank = new ProductionOrderBlank(Guid.next(), new Date(),
                new Date(System.currentTimeMillis() + 86_400_000L));
        final Method create = op(ProductionOrderBlankService.class, "createProductionOrderBlank");
        // The created blank keeps the id the client chose.
        final ProductionOrderBlank created = ConfigRpc.call(create, arg(create, "productionOrderBlank", ByValue.wrap(blank)));
        assertEquals(blank.getId(), created.getId());
        // read takes a Callable, so the lambda returns null after the assertion.
        ConfigRpc.read(() -> {
            assertFalse(ConfigRpc.em().getStrict(ProductionOrderBlank.class, blank.getId()).isDeleted());
            return null;
        });

        // The server's stored entity, not the local object, is passed to the delete operation.
        final ProductionOrderBlank stored = ConfigRpc.read(() -> ConfigRpc.em().getStrict(ProductionOrderBlank.class, blank.getId()));
        final Method delete = op(ProductionOrderBlankService.class, "deleteProductionOrderBlank");
        ConfigRpc.call(delete, arg(delete, "productionOrderBlank", stored));
        ConfigRpc.read(() -> {
            // getStrict still finds the blank after the delete, with isDeleted true, so deletion
            // marks the row and keeps it.
            assertTrue(ConfigRpc.em().getStrict(ProductionOrderBlank.class, blank.getId()).isDeleted());
            return null;
        });
    }
}
