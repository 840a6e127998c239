/*
 * The `production` RPC service: the goods list of an order lists a dish (whose assembly chart takes 0.2 kg
 * of a goods per portion) as that goods times the ordered amount and a goods (no chart) as itself;
 * consolidated orders of a dish for two stores become one production document per store with the amounts of
 * its store summed, each under a number of its own; the number is drawn also in a year that has no numbering
 * state of production documents yet.
 */
package resto.chain.production;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberingState;
import resto.back.store.Product;
import resto.back.store.ProductsAssemblyChartServiceTest;
import resto.back.store.ProductType;
import resto.back.store.ProductionDocument;
import resto.back.store.Store;
import resto.back.store.StoreRpc;
import resto.config.ConfigRpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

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
        final List<GoodRecord> records = ConfigRpc.call(getGoodsList, arg(getGoodsList, "date", new Date()),
                arg(getGoodsList, "orderMap", Map.of(dish, new BigDecimal("2.5"), goods, new BigDecimal("1.5"))),
                arg(getGoodsList, "store", StoreRpc.someStore()));
        final Map<Object, BigDecimal> amounts = records.stream()
                .collect(Collectors.toMap(record -> record.getProduct().getId(), GoodRecord::getAmount));
        assertEquals(2, amounts.size(), String.valueOf(records));
        assertEquals(0, new BigDecimal("0.5").compareTo(amounts.get(ingredient.getId())), String.valueOf(amounts));
        assertEquals(0, new BigDecimal("1.5").compareTo(amounts.get(goods.getId())), String.valueOf(amounts));
    }

    /** The documents the operation makes of the consolidated orders. */
    private static List<ProductionDocument> create(ConsolidatedOrder... orders) {
        final Method create = op(ProductionService.class, "createProductionDocumentByList");
        return ConfigRpc.call(create, arg(create, "consolidatedOrderlist", List.of(orders)));
    }

    @Test
    void productionDocumentsSumOrdersOfEachStoreUnderNumbersOfTheirOwn() throws Exception {
        final Product dish = StoreRpc.newProduct(ProductType.DISH, "p10-dish");
        final Store store = StoreRpc.someStore();
        // the second store of the restaurant's setup (kitchen and bar)
        final Store other = ConfigRpc.read(() -> ConfigRpc.em().getAll(Store.class).stream()
                .filter(s -> !s.isDeleted() && !s.getId().equals(store.getId())).findFirst().orElseThrow());
        final List<ProductionDocument> documents = create(order(dish, store, "3"), order(dish, other, "1"),
                order(dish, store, "2"));
        assertEquals(2, documents.size(), String.valueOf(documents));
        assertNotEquals(documents.get(0).getDocumentNumber(), documents.get(1).getDocumentNumber());
        final ProductionDocument document = documents.stream()
                .filter(d -> d.getStoreTo().getId().equals(store.getId())).findFirst().orElseThrow();
        assertFalse(document.getDocumentNumber().isEmpty());
        assertEquals(store.getId(), document.getStoreFrom().getId());
        assertEquals(1, document.getItems().size());
        assertEquals(dish.getId(), document.getItems().get(0).getProduct().getId());
        assertEquals(0, new BigDecimal("5").compareTo(document.getItems().get(0).getAmount()));
    }

    @Test
    void productionDocumentNumberIsDrawnInAYearWithoutNumberingState() throws Exception {
        // the year's numbering state of production documents removed, as a year no number was drawn in yet
        ConfigRpc.write(() -> {
            new ArrayList<>(ConfigRpc.em().getAll(DocumentNumberingState.class)).stream()
                    .filter(state -> state.getDocumentType() == DocumentType.PRODUCTION_DOCUMENT)
                    .forEach(DocumentNumberingState::delete);
            return null;
        });
        final Product dish = StoreRpc.newProduct(ProductType.DISH, "p10-dish");
        final List<ProductionDocument> documents = create(order(dish, StoreRpc.someStore(), "1"));
        assertEquals(1, documents.size(), String.valueOf(documents));
        assertFalse(documents.get(0).getDocumentNumber().isEmpty());
        assertTrue(ConfigRpc.read(() -> ConfigRpc.em().getAll(DocumentNumberingState.class).stream()
                .anyMatch(state -> state.getDocumentType() == DocumentType.PRODUCTION_DOCUMENT
                        && state.getYear() == LocalDate.now().getYear())));
    }
}
