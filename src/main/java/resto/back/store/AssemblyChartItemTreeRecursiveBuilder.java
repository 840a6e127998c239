/*
 * Builds a tree of chart items upward from a product. For the product of a node it finds every
 * chart valid at the given date that contains that product, adds to the node the chart items that
 * use it, and for each chart whose own product can have charts adds a child node and repeats with
 * that product. The optional department set narrows both the charts and the items taken; null
 * turns department filtering off.
 */
package resto.back.store;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.dao.AssemblyChartDao;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;

public class AssemblyChartItemTreeRecursiveBuilder {

    @NotNull private final Date date;
    @Nullable private final Set<DepartmentEntity> departments;

    public AssemblyChartItemTreeRecursiveBuilder(@NotNull Date date, @Nullable Set<DepartmentEntity> departments) {
        // Copied so that later changes to the caller's Date object do not shift the search date.
        this.date = DateUtils.copyDateNotNull(date);
        this.departments = departments;
    }

    public void fillAssemblyChartItemNodeRecursive(AssemblyChartItemNode node) {
        if (node == null) {
            return;
        }
        fillAssemblyChartItemNodeRecursiveInternal(node.getNodeProduct(), node);
    }

    private void fillAssemblyChartItemNodeRecursiveInternal(Product initialProduct, AssemblyChartItemNode node) {

        // Получаем техкарты, включающие полуфабрикат
        final AssemblyChartDao assemblyChartDao = RestoServiceLocator.get(AssemblyChartDao.class);
        // Point criteria select charts that are valid at this single moment.
        Collection<AssemblyChart> charts = assemblyChartDao.searchByContainedProduct(IntervalCriteria.point(date), initialProduct);

        // В каждой полученной ПК отмечаем ее позиции из под полуфабриката,
        // так как может быть указано несколько позиций с полуфабрикатом, то обрабатываем все позиции,
        // у которых указан полуфабрикат, который был источником для текущего узла
        for (AssemblyChart chart : charts) {
            Product chartProduct = chart.getProduct();

            // Skips a chart whose product is visible to none of the given departments; an empty
            // set therefore skips every chart.
            if (departments != null && departments.stream().noneMatch(d -> chartProduct.isVisibleFor(d))) {
                continue;
            }

            chart.getItems().forEach(item -> {
                // When the chart's product is deleted but the item's product is not, the item is
                // treated as a snapshot and skipped.
                boolean isDeletedChartSnapshot = chartProduct.isDeleted() && !item.getProduct().isDeleted();
                if ((isDeletedChartSnapshot || !item.getProduct().equals(initialProduct))
                        || (departments != null && departments.stream().noneMatch(d -> item.getDepartmentPredicate().isSatisfiedBy(d)))) {
                    return;
                }

                node.getNodeItems().add(item);
            });

            // Если продукт текущей ПК может иметь ТК, то строим дочерний узел рекурсивно
            if (chartProduct.mayHaveAssemblyCharts()) {
                AssemblyChartItemNode newNode = new AssemblyChartItemNode(node, chartProduct);
                node.getNodes().add(newNode);
                fillAssemblyChartItemNodeRecursiveInternal(chartProduct, newNode);
            }
        }
    }
}
