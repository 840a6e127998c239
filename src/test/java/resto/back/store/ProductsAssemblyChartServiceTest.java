/*
 * Assembly charts (recipes): a chart of a new dish (0.2 kg of a goods per portion) is saved through
 * productCharts, read back as the dish's current chart and deleted; a chart that uses its own dish is
 * refused as a self reference.
 */
package resto.back.store;

import java.util.Map;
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
        assertTrue(current(dish).isEmpty());
    }

    @Test
    void refusesSelfReference() {
        final Product dish = newProduct(ProductType.DISH, "self-dish");
        final AssemblyChart chart = new AssemblyChart(Guid.next(), daysAgo(1), dish, ProductSizeAssemblyStrategy.COMMON);
        chart.addItem(dish, dec("1"));
        final AssemblyChartSaveResult result = op(ProductsAssemblyChartService.class, "saveAssemblyChart",
                "chart", chart, "overwrite", true);
        assertEquals(AssemblyChartSaveStatus.SELF_REFERENCE, result.getStatus());
        assertTrue(current(dish).isEmpty());
    }
}
