/*
 * The `production` RPC service: the goods list of an order lists a dish (whose assembly chart takes 0.2 kg
 * of a goods per portion) as that goods times the ordered amount and a goods (no chart) as itself;
 * consolidated orders of a dish for a store become one numbered production document of that store with the
 * amounts summed.
 */
package resto.chain.production;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import resto.back.store.Product;
import resto.back.store.ProductsAssemblyChartServiceTest;
import resto.back.store.ProductType;
import resto.back.store.ProductionDocument;
import resto.back.store.Store;
import resto.back.store.StoreRpc;
import resto.config.P10Rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static resto.config.P10Rpc.arg;
import static resto.config.P10Rpc.op;

class ProductionServiceTest {

    private static ConsolidatedOrder order(Product product, Store storeTo, String amount) throws Exception {
        final ConsolidatedOrder order = new ConsolidatedOrder();
        for (Object[] value : new Object[][]{{"product", product}, {"storeTo", storeTo}, {"amount", new BigDecimal(amount)}}) {
            final Field field = ConsolidatedOrder.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(order, value[1]);
        }
        return order;
    }

    @Test
    void goodsListExpandsAssemblyCharts() {
        final Product dish = StoreRpc.newProduct(ProductType.DISH, "p10-dish");
        final Product ingredient = StoreRpc.newGoods("p10-ingredient");
        final Product goods = StoreRpc.newGoods("p10-goods");
        ProductsAssemblyChartServiceTest.saveChart(dish, ingredient, "0.2");
        final Method getGoodsList = op(ProductionService.class, "getGoodsList");
        final List<GoodRecord> records = P10Rpc.call(getGoodsList, arg(getGoodsList, "date", new Date()),
                arg(getGoodsList, "orderMap", Map.of(dish, new BigDecimal("2.5"), goods, new BigDecimal("1.5"))),
                arg(getGoodsList, "store", StoreRpc.someStore()));
        final Map<Object, BigDecimal> amounts = records.stream()
                .collect(Collectors.toMap(record -> record.getProduct().getId(), GoodRecord::getAmount));
        assertEquals(2, amounts.size(), String.valueOf(records));
        assertEquals(0, new BigDecimal("0.5").compareTo(amounts.get(ingredient.getId())), String.valueOf(amounts));
        assertEquals(0, new BigDecimal("1.5").compareTo(amounts.get(goods.getId())), String.valueOf(amounts));
    }

    @Test
    void productionDocumentSumsOrdersOfStore() throws Exception {
        final Product dish = StoreRpc.newProduct(ProductType.DISH, "p10-dish");
        final Store store = StoreRpc.someStore();
        final Method create = op(ProductionService.class, "createProductionDocumentByList");
        final List<ProductionDocument> documents = P10Rpc.call(create, arg(create, "consolidatedOrderlist",
                List.of(order(dish, store, "3"), order(dish, store, "2"))));
        assertEquals(1, documents.size(), String.valueOf(documents));
        final ProductionDocument document = documents.get(0);
        assertFalse(document.getDocumentNumber().isEmpty());
        assertEquals(store.getId(), document.getStoreTo().getId());
        assertEquals(1, document.getItems().size());
        assertEquals(dish.getId(), document.getItems().get(0).getProduct().getId());
        assertEquals(0, new BigDecimal("5").compareTo(document.getItems().get(0).getAmount()));
    }
}
