/*
 * The `production` RPC service: the goods list of an order lists a goods product (which has no assembly
 * chart) as itself with the ordered amount.
 */
package resto.chain.production;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import resto.back.store.Store;
import resto.back.store.StoreRpc;
import resto.config.P10Rpc;
import resto.back.store.Product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static resto.config.P10Rpc.arg;
import static resto.config.P10Rpc.op;

class ProductionServiceTest {

    @Test
    void goodsListHoldsOrderedGoods() {
        final Product goods = StoreRpc.newGoods("p10-goods");
        final Store store = P10Rpc.read(() -> P10Rpc.em().getAllNotDeletedCopy(Store.class).get(0));
        final Method getGoodsList = op(ProductionService.class, "getGoodsList");
        final List<GoodRecord> records = P10Rpc.call(getGoodsList, arg(getGoodsList, "date", new Date()),
                arg(getGoodsList, "orderMap", Map.of(goods, new BigDecimal("2.5"))), arg(getGoodsList, "store", store));
        assertEquals(1, records.size(), String.valueOf(records));
        assertEquals(goods.getId(), records.get(0).getProduct().getId());
        assertEquals(0, new BigDecimal("2.5").compareTo(records.get(0).getAmount()));
    }
}
