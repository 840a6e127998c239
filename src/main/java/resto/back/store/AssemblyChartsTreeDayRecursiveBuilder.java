/*
 * Day-based assembly chart tree builder that reads charts from AssemblyChartTable for the
 * builder's date. Every loaded chart is filtered for the department and cached by product. A tree
 * is built for each requested product that has a chart, and child charts are pulled in recursively
 * through the shared cache.
 */
package resto.back.store;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;

/**
 * Построитель дерева технологических карт по вложенным Ф.П.
 */
public class AssemblyChartsTreeDayRecursiveBuilder extends AssemblyChartsTreeAbstractRecursiveBuilder<AssemblyChart, AssemblyChartsTree> {

    public AssemblyChartsTreeDayRecursiveBuilder(@NotNull Date currentDate, @Nullable DepartmentEntity department) {
        super(currentDate, department);
    }

    /** Строим дерево технологических карт по переданному блюду */
    @Nullable
    public AssemblyChartNode buildRecursiveByProduct(@NotNull Product newSourceProduct) {
        // Returns null when the product has no chart on the date, and no tree is built for it.
        AssemblyChart rootChart = getOrLoadAssemblyChart(newSourceProduct);

        return rootChart == null ? null : buildRecursiveByChart(rootChart);
    }

    /** Предзагружаем кэш всеми картами из БД на день */
    @Override
    protected void populateCacheWithAllProducts() {
        // Charts are filtered before caching, so every cached chart already reflects the
        // department.
        AssemblyChartTable.getInstance().getAllByDate(currentDate)
            .values().forEach(c -> cacheFiltered.put(c.getKey(), filterForDepartment(c)));
    }

    @Override
    @NotNull
    protected Map<Product, AssemblyChartsTree> buildRecursiveByProductsInternal(@NotNull Collection<Product> sourceProducts) {
        // A LinkedHashMap keeps the result in the order of the source products; products without a
        // chart are left out.
        Map<Product, AssemblyChartsTree> result = new LinkedHashMap<>();
        for (Product product : sourceProducts) {
            AssemblyChartNode node = buildRecursiveByProduct(product);
            if (node != null) {
                result.put(product, new AssemblyChartsTree(node));
            }
        }
        return result;
    }

    /** Добавляем технологические карты вложенных блюд */
    @Override
    protected void appendChildNodes(@NotNull AssemblyChartNode parentNode, @NotNull AssemblyChartItem item) {
        final AssemblyChart childChart = getOrLoadAssemblyChart(item.getProduct());
        if (childChart != null) {
            // Recursing through buildRecursiveInternal shares the same processedProducts set, so
            // the child's items count toward the current tree.
            parentNode.getNodes().add(buildRecursiveInternal(childChart));
        }
    }

    @Override
    protected AssemblyChart loadAssemblyChart(@NotNull Product product) {
        AssemblyChart loadedChart = AssemblyChartTable.getInstance().getByDate(product, currentDate);
        // Only found charts are cached; a missing chart returns null and is looked up again next
        // time.
        if (loadedChart != null) {
            AssemblyChart filteredChart = filterForDepartment(loadedChart);
            cacheFiltered.put(product, filteredChart);
            return filteredChart;
        }

        return loadedChart;
    }
}
