/*
 * Access to the assembly charts as time table items, with the charts that use a product within a
 * period and the output comments of the charts of products valid at a date.
 */
package resto.back.store.dao;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AssemblyChart;
import resto.back.store.Product;
import resto.back.timetable.TimeTableItemDao;
import resto.index.IntervalCriteria;

public interface AssemblyChartDao extends TimeTableItemDao<Product, AssemblyChart> {

    Collection<AssemblyChart> searchByContainedProduct(IntervalCriteria<Date> dateCriteria, @NotNull Product product);

    /** Output comment of the chart of each product (all products when null) valid at the date. */
    Map<Product, String> getProductOutputComments(@NotNull Date date, @Nullable Collection<Product> products);
}
