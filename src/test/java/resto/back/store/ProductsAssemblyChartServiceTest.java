/*
 * Assembly charts (recipes): a chart of a new dish (0.2 kg of a goods per portion) is saved through
 * productCharts, read back as the dish's current chart and deleted; a chart that uses its own dish is
 * refused as a self reference, one that closes a cycle of charts as a cyclic reference.
 */
package resto.back.store;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.junit.jupiter.api.Test;

import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.db.Guid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.back.store.StoreRpc.daysAgo;
import static resto.back.store.StoreRpc.dec;
import static resto.back.store.StoreRpc.newGoods;
import static resto.back.store.StoreRpc.newProduct;
import static resto.back.store.StoreRpc.op;

public class ProductsAssemblyChartServiceTest {

    /** Saves a chart of the dish from yesterday: amount kg of the ingredient per portion. */
    public static AssemblyChart saveChart(Product dish, Product ingredient, String amount) {
        final AssemblyChart chart = new AssemblyChart(Guid.next(), daysAgo(1), dish, ProductSizeAssemblyStrategy.COMMON);
        chart.addItem(ingredient, dec(amount));
        final AssemblyChartSaveResult result = op(ProductsAssemblyChartService.class, "saveAssemblyChart",
                "chart", chart, "overwrite", true);
        assertEquals(AssemblyChartSaveStatus.OK, result.getStatus());
        return chart;
    }

    private static Map<Product, AssemblyChart> current(Product dish) {
        return op(ProductsAssemblyChartService.class, "getCurrentAssemblyChartForProducts", "products", Set.of(dish));
    }

    /** The dish has no current chart: the answer maps it to null. */
    private static void assertNoChart(Product dish) {
        final Map<Product, AssemblyChart> charts = current(dish);
        assertTrue(charts.values().stream().allMatch(Objects::isNull), charts.toString());
    }

    private static AssemblyChartSaveStatus trySave(Product dish, Product ingredient) {
        final AssemblyChart chart = new AssemblyChart(Guid.next(), daysAgo(1), dish, ProductSizeAssemblyStrategy.COMMON);
        chart.addItem(ingredient, dec("1"));
        final AssemblyChartSaveResult result = op(ProductsAssemblyChartService.class, "saveAssemblyChart",
                "chart", chart, "overwrite", true);
        return result.getStatus();
    }

    @Test
    void savesReadsAndDeletesChart() {
        final Product dish = newProduct(ProductType.DISH, "dish");
        final Product goods = newGoods("ingredient");
        final AssemblyChart chart = saveChart(dish, goods, "0.2");

        final Map<Product, AssemblyChart> charts = current(dish);
        assertEquals(1, charts.size(), charts.toString());
        final AssemblyChart read = charts.values().iterator().next();
        assertEquals(chart.getId(), read.getId());
        assertEquals(1, read.getItems().size());
        assertEquals(goods.getId(), read.getItems().get(0).getProduct().getId());

        op(ProductsAssemblyChartService.class, "deleteAssemblyChart", "chartId", chart.getId());
        assertNoChart(dish);
    }

    @Test
    void refusesSelfAndCyclicReferences() {
        final Product dish = newProduct(ProductType.DISH, "self-dish");
        assertEquals(AssemblyChartSaveStatus.SELF_REFERENCE, trySave(dish, dish));
        assertNoChart(dish);

        // dish uses a semi-finished product that uses a second one: the second may not use the dish
        final Product prepared = newProduct(ProductType.PREPARED, "semi");
        final Product inner = newProduct(ProductType.PREPARED, "inner");
        saveChart(dish, prepared, "0.5");
        saveChart(prepared, inner, "0.5");
        assertEquals(AssemblyChartSaveStatus.CYCLIC_REFERENCE, trySave(inner, dish));
        assertNoChart(inner);
    }
}
