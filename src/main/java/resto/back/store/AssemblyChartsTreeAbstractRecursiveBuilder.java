/*
 * Builds trees of assembly charts by following chart items whose products can have charts of their
 * own. Every lookup uses one date and an optional department filter. Charts are kept per product
 * in cacheFiltered after department filtering, and subclasses fill that cache in bulk or one
 * product at a time. Recursion starts from a root chart and, for each item product not yet met,
 * asks the subclass to append child nodes. processedProducts is cleared at every root, so each
 * product is expanded at most once per tree, which also stops cycles. The base versions of
 * product-level building and chart loading return empty results for subclasses to override.
 */
package resto.back.store;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.utils.DateUtils;

/**
 * Построитель дерева технологических карт по вложенным Ф.П.
 */
public abstract class AssemblyChartsTreeAbstractRecursiveBuilder<T, K> {
    /** Дата, на которую берутся версии ТК */
    @NotNull
    protected final Date currentDate;

    /** Фильтр по отделению, для которого рассчитываются версии ТК */
    @Nullable
    protected final DepartmentEntity department;

    /** Кэш найденных/рассчитанных технологических карт */
    protected final Map<Product, T> cacheFiltered;

    /** Обработанные продукты чтобы не зациклиться при вызове в дочерних блюдах которые уже видели */
    protected Set<Product> processedProducts;

    /**
     * The date and department are fixed for the builder's lifetime, so cached charts stay valid
     * for every tree it builds.
     */
    protected AssemblyChartsTreeAbstractRecursiveBuilder(@NotNull Date currentDate, @Nullable DepartmentEntity department) {
        cacheFiltered = new HashMap<>();
        processedProducts = new HashSet<>();
        this.currentDate = DateUtils.copyDate(currentDate);
        this.department = department;
    }

    /** Если источник не задан то используем все технологические карты из БД */
    @NotNull
    public Map<Product, K> buildRecursiveByProducts(@Nullable Collection<Product> products) {
        final Collection<Product> sourceProducts;
        // With no products given, the whole cache is preloaded and its keys become the source
        // list.
        if (products == null) {
            populateCacheWithAllProducts();
            sourceProducts = cacheFiltered.keySet();
        } else {
            sourceProducts = products;
        }
        return buildRecursiveByProductsInternal(sourceProducts);
    }

    /** Предзагружаем кэш всеми картами из БД на день */
    protected abstract void populateCacheWithAllProducts();

    /**
     * The base version yields an empty map; subclasses supply the real per-product building.
     */
    @NotNull
    protected Map<Product, K> buildRecursiveByProductsInternal(@NotNull Collection<Product> sourceProducts) {
        return new HashMap<>();
    }

    /** Рекурсивно строим граф технологических карт начиная с корневой */
    @NotNull
    public AssemblyChartNode buildRecursiveByChart(@NotNull AssemblyChart rootChart) {
        // Clearing here scopes the seen-product set to one tree. Without it, products from an
        // earlier tree would be skipped.
        processedProducts.clear();
        return buildRecursiveInternal(rootChart);
    }

    @NotNull
    protected AssemblyChartNode buildRecursiveInternal(@NotNull AssemblyChart chart) {
        AssemblyChartNode node = new AssemblyChartNode(chart);
        Collection<AssemblyChartItem> items = department == null ? chart.getItems() :
                chart.getItemsForDepartmentOrBaseItems(department);
        for (AssemblyChartItem item : items) {
            // A product is marked on first sight even if it cannot have charts. A later item with
            // the same product anywhere in this tree is then skipped, which both breaks cycles and
            // keeps repeats out of the tree.
            if (!processedProducts.contains(item.getProduct())) {
                processedProducts.add(item.getProduct());
                if (item.getProduct().mayHaveAssemblyCharts()) {
                    appendChildNodes(node, item);
                }
            }
        }
        return node;
    }

    /** Добавляем технологические карты вложенных блюд */
    protected abstract void appendChildNodes(@NotNull AssemblyChartNode parentNode, @NotNull AssemblyChartItem item);

    /** Получить технологическую карту */
    @Nullable
    protected T getOrLoadAssemblyChart(@NotNull Product product) {
        // A null result is not stored here, so a product with no chart goes back to
        // loadAssemblyChart on every request.
        T loadedChart = cacheFiltered.get(product);
        if (loadedChart == null) {
            loadedChart = loadAssemblyChart(product);
        }

        return loadedChart;
    }

    @Nullable
    protected T loadAssemblyChart(@NotNull Product product) {
        return null;
    }

    /** Применяем фильтр по отделению к загруженной технологической карте */
    @NotNull
    protected AssemblyChart filterForDepartment(@NotNull AssemblyChart chart) {
        Collection<AssemblyChartItem> filteredItems = department == null ? chart.getItems() : chart.getItemsForDepartmentOrBaseItems(department);

        // Items are stripped only when the department filter dropped some. For example, with 5
        // modifiable items of which 3 apply, the other 2 are removed.
        if (filteredItems.size() < chart.getModifiableItems().size()) {
            // Управляемую сущность не меняем, фильтруем её копию
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            // When the chart is not managed, it is filtered in place and the caller's own object
            // changes.
            AssemblyChart filteredChart = em.contains(chart) ? (AssemblyChart) XMLConverter.INSTANCE.deepClone(chart, false) : chart;

            Set<Guid> filteredItemIds = new HashSet<>(EntityUtil.getEntitiesIds(filteredItems));
            // Items are matched by id, since the clone holds different item objects from the
            // filtered collection.
            filteredChart.getModifiableItems().removeIf(item -> !filteredItemIds.contains(item.getId()));

            return filteredChart;
        } else {
            return chart;
        }
    }
}
