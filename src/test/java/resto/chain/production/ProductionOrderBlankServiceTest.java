/*
 * The `productionOrderBlank` RPC service: a blank is created, then deleted (marked deleted) over HTTP.
 */
package resto.chain.production;

import java.lang.reflect.Method;
import java.util.Date;

import org.junit.jupiter.api.Test;

import resto.config.P10Rpc;
import resto.db.ByValue;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.P10Rpc.arg;
import static resto.config.P10Rpc.op;

class ProductionOrderBlankServiceTest {

    @Test
    void createsAndDeletesBlank() {
        final ProductionOrderBlank blank = new ProductionOrderBlank(Guid.next(), new Date(),
                new Date(System.currentTimeMillis() + 86_400_000L));
        final Method create = op(ProductionOrderBlankService.class, "createProductionOrderBlank");
        final ProductionOrderBlank created = P10Rpc.call(create, arg(create, "productionOrderBlank", ByValue.wrap(blank)));
        assertEquals(blank.getId(), created.getId());
        P10Rpc.read(() -> {
            assertFalse(P10Rpc.em().getStrict(ProductionOrderBlank.class, blank.getId()).isDeleted());
            return null;
        });

        final ProductionOrderBlank stored = P10Rpc.read(() -> P10Rpc.em().getStrict(ProductionOrderBlank.class, blank.getId()));
        final Method delete = op(ProductionOrderBlankService.class, "deleteProductionOrderBlank");
        P10Rpc.call(delete, arg(delete, "productionOrderBlank", stored));
        P10Rpc.read(() -> {
            assertTrue(P10Rpc.em().getStrict(ProductionOrderBlank.class, blank.getId()).isDeleted());
            return null;
        });
    }
}
