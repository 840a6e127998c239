/*
 * Tree of assembly charts rooted at one chart, with child nodes for the charts of its ingredients
 * that have charts of their own; answers which products the charts of the tree use.
 */
package resto.back.store;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class AssemblyChartsTree {

    @NotNull
    private final AssemblyChartNode root;

    @ConstructorWithoutArgs
    protected AssemblyChartsTree() {
        root = null;
    }

    public AssemblyChartsTree(@NotNull AssemblyChartNode root) {
        this.root = root;
    }

    @NotNull
    public AssemblyChartNode getRoot() {
        return root;
    }

    /** Products of the items of every chart in the tree, each once. */
    @NotNull
    public Collection<Product> getAllProductsRecursive() {
        return getAllProducts(root, null);
    }

    /**
     * Products of the items of the node's chart and of the charts below it, each once; with a
     * department, the items of that department (or the base items) are taken.
     */
    @NotNull
    public Collection<Product> getAllProducts(@NotNull AssemblyChartNode node, @Nullable DepartmentEntity department) {
        Set<Product> result = new LinkedHashSet<>();
        collectProducts(node, department, result);
        return result;
    }

    private static void collectProducts(@NotNull AssemblyChartNode node, @Nullable DepartmentEntity department,
                                        @NotNull Set<Product> result) {
        AssemblyChart chart = node.getChart();
        Collection<AssemblyChartItem> items = department == null ? chart.getItems()
                : chart.getItemsForDepartmentOrBaseItems(department);
        for (AssemblyChartItem item : items) {
            result.add(item.getProduct());
        }
        for (AssemblyChartNode child : node.getNodes()) {
            collectProducts(child, department, result);
        }
    }
}
