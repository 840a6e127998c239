/*
 * Date-indexed table of assembly charts (recipes), keyed by product. A change of a chart over an
 * interval rebuilds the prepared charts of its product and of every product whose chart uses it,
 * directly or through other charts, over the same interval. A chart that uses its own product, directly or
 * through other charts, is refused before it is saved.
 */
package resto.back.store;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDaoFactory;
import resto.core.RestoServiceLocator;
import resto.utils.log4j.RestoLogger;

public class AssemblyChartTable extends TimeTable<Product, AssemblyChart> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public AssemblyChartTable(TimeTableItemDaoFactory itemDaoFactory) {
        super(AssemblyChart.class, AssemblyChart.PRODUCT, itemDaoFactory);
    }

    public static AssemblyChartTable getInstance() {
        return RestoServiceLocator.get(AssemblyChartTable.class);
    }

    /** The chart of the product valid on the date, or null when the product has none then. */
    @Nullable
    public AssemblyChart getChart(@NotNull Product product, @NotNull Date date) {
        return getByDate(product, date);
    }

    @Override
    protected void computeFull(Product key, Date dateFrom, Date dateTo, @Nullable AssemblyChart item) {
        if (LOG.isDebugEnabled())
            LOG.debug(String.format("computeFull(%s, %s, %s, %s)", key, dateFrom, dateTo, item));
        PreparedAssemblyChartTable preparedTable = PreparedAssemblyChartTable.getInstance();
        preparedTable.recomputePrepared(key, item, dateFrom, dateTo);

        // Charts that use a changed product take its prepared chart in, so they are rebuilt too.
        Set<Product> visited = new HashSet<>();
        visited.add(key);
        Deque<Product> changed = new ArrayDeque<>();
        changed.add(key);
        while (!changed.isEmpty()) {
            Product ingredient = changed.poll();
            for (AssemblyChart chart : getAllByIntersection(dateFrom, dateTo)) {
                Product product = chart.getProduct();
                if (product.equals(key) || !usesProduct(chart, ingredient))
                    continue;
                if (visited.add(product))
                    changed.add(product);
                Date from = chart.getDateFrom().after(dateFrom) ? chart.getDateFrom() : dateFrom;
                Date to = chart.getDateTo() != null && (dateTo == null || chart.getDateTo().before(dateTo)) ? chart.getDateTo() : dateTo;
                preparedTable.recomputePrepared(product, chart, from, to);
            }
        }
    }

    /**
     * Refuses, before anything is saved, a chart that uses its own product (SELF_REFERENCE) or an ingredient
     * whose charts in the chart's period use the product again, directly or through other charts
     * (CYCLIC_REFERENCE).
     */
    @Override
    protected void beforeSave(AssemblyChart item) {
        final Product product = item.getProduct();
        if (usesProduct(item, product))
            throw new AssemblyChartException(new AssemblyChartSaveResult(AssemblyChartSaveStatus.SELF_REFERENCE, product));
        Set<Product> visited = new HashSet<>();
        Deque<AssemblyChart> charts = new ArrayDeque<>();
        charts.add(item);
        while (!charts.isEmpty()) {
            for (AssemblyChartItem chartItem : charts.poll().getItems()) {
                Product ingredient = chartItem.getProduct();
                if (!visited.add(ingredient))
                    continue;
                for (AssemblyChart chart : getAllByIntersection(ingredient, item.getDateFrom(), item.getDateTo())) {
                    if (usesProduct(chart, product))
                        throw new AssemblyChartException(new AssemblyChartSaveResult(AssemblyChartSaveStatus.CYCLIC_REFERENCE, ingredient));
                    charts.add(chart);
                }
            }
        }
    }

    private static boolean usesProduct(@NotNull AssemblyChart chart, @NotNull Product product) {
        for (AssemblyChartItem chartItem : chart.getItems()) {
            if (product.equals(chartItem.getProduct()))
                return true;
        }
        return false;
    }
}
