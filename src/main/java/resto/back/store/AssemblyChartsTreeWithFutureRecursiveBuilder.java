/*
 * Builds assembly chart trees for products that may have several charts each, with every chart
 * giving its own tree. Charts are fetched for the period starting at currentDate with a null end.
 * They are kept in the inherited cacheFiltered map, keyed by product, which getOrLoadAssemblyChart
 * consults before it calls loadAssemblyChart. Child nodes are built by looking up the charts of
 * each item's product and recursing, so one product yields a list of root nodes that are later
 * wrapped one per tree.
 */
package resto.back.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;

public class AssemblyChartsTreeWithFutureRecursiveBuilder extends AssemblyChartsTreeAbstractRecursiveBuilder<Collection<AssemblyChart>, Collection<AssemblyChartsTree>> {
    public AssemblyChartsTreeWithFutureRecursiveBuilder(@NotNull Date currentDate, @Nullable DepartmentEntity department) {
        super(currentDate, department);
    }

    @NotNull
    public Collection<AssemblyChartNode> buildRecursiveByProduct(@NotNull Product newSourceProduct) {
        Collection<AssemblyChartNode> result = new ArrayList<AssemblyChartNode>();

        Collection<AssemblyChart> rootChart = getOrLoadAssemblyChart(newSourceProduct);
        if (rootChart != null) {
            for (AssemblyChart chart : rootChart) {
                result.add(buildRecursiveByChart(chart));
            }
        }
        return result;
    }

    @Override
    protected void populateCacheWithAllProducts() {
        // Fills the cache in one pass and files each chart under its own key, not under a
        // requested product.
        Collection<AssemblyChart> allByIntersection =
                AssemblyChartTable.getInstance().getAllByIntersection(currentDate, null);
        for (AssemblyChart chart : allByIntersection) {
            addProductAssemblyChartToCache(chart, chart.getKey());
        }
    }

    @Override
    protected void appendChildNodes(@NotNull AssemblyChartNode parentNode, @NotNull AssemblyChartItem item) {
        // A product with several charts adds one child subtree per chart under the same parent
        // node.
        Collection<AssemblyChart> childrenCharts = getOrLoadAssemblyChart(item.getProduct());
        if (childrenCharts != null) {
            for (AssemblyChart childChart : childrenCharts) {
                parentNode.getNodes().add(buildRecursiveInternal(childChart));
            }
        }
    }

    @NotNull
    @Override
    protected Map<Product, Collection<AssemblyChartsTree>> buildRecursiveByProductsInternal(@NotNull Collection<Product> sourceProducts) {
        Map<Product, Collection<AssemblyChartsTree>> result = new LinkedHashMap<Product, Collection<AssemblyChartsTree>>();

        for (Product product : sourceProducts) {
            Collection<AssemblyChartNode> nodes = buildRecursiveByProduct(product);
            for (AssemblyChartNode node : nodes) {
                final AssemblyChartsTree tree = new AssemblyChartsTree(node);
                result.computeIfAbsent(product, p -> new ArrayList<AssemblyChartsTree>()).add(tree);
            }
        }

        return result;
    }

    @Override
    protected Collection<AssemblyChart> loadAssemblyChart(@NotNull Product product) {
        Collection<AssemblyChart> loadedChart =
                AssemblyChartTable.getInstance().getAllByIntersection(product, currentDate, null);

        for(AssemblyChart c : loadedChart) {
            addProductAssemblyChartToCache(c, product);
        }

        return loadedChart;
    }

    private void addProductAssemblyChartToCache(AssemblyChart chart, Product product) {
        cacheFiltered.computeIfAbsent(product, p -> new ArrayList<AssemblyChart>()).add(chart);
    }
}
