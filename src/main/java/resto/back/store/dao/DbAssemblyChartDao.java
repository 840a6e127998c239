/*
 * Assembly chart queries over Hibernate criteria. It finds the charts containing a given product
 * within a date interval, and the non-blank output comments of charts valid on a date. Chart
 * validity is the interval from the date-from property to DATE_TO. It is read through the "ac"
 * alias when querying items, and directly when querying charts.
 */
package resto.back.store.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.Product;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.timetable.DbTimeTableItemDao;
import resto.back.timetable.TimeTableItem;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.PropertyValues;
import resto.index.IntervalCriteria;
import resto.utils.collect.CollectionsUtil;

@ServiceContext(RestoContexts.NOT_AEM)
public class DbAssemblyChartDao extends DbTimeTableItemDao<Product, AssemblyChart> implements AssemblyChartDao {

    public DbAssemblyChartDao() {
        super(AssemblyChart.class, AssemblyChart.PRODUCT);
    }

    @Override
    public Collection<AssemblyChart> searchByContainedProduct(IntervalCriteria<Date> dateCriteria, @NotNull Product product) {
        Criteria criteria = HibernateSession.get().createCriteria(AssemblyChartItem.class);
        criteria.createAlias(AssemblyChartItem.ASSEMBLY_CHART.getName(), "ac");

        ComparableProperty<Date> dateFromProp = TimeTableItem.getDateFromProperty(PreparedAssemblyChart.class).tableAlias("ac");
        ComparableProperty<Date> dateToProp = AssemblyChart.DATE_TO.tableAlias("ac");

        // A chart with a null DATE_TO is open-ended, so it overlaps any interval. Otherwise it
        // must end after the interval start.
        if (dateCriteria.getFrom() != null)
            criteria.add(HibernateUtil.or(
                    dateToProp.isNull(),
                    dateToProp.greaterThan(dateCriteria.getFrom())
            ));
        // With strict end, a chart starting exactly at the interval end is excluded. For example,
        // a March 1 start and a strict March 1 end do not match, while a non-strict end keeps it.
        if (dateCriteria.getTo() != null)
            criteria.add(dateCriteria.isStrictTo() ? dateFromProp.lessThan(dateCriteria.getTo()) : dateFromProp.lessOrEquals(dateCriteria.getTo()));
        criteria.add(AssemblyChartItem.PRODUCT.isEqualTo(product));

        // Grouping by chart id returns each chart once even when several of its items hold the
        // product. Every id then costs one strict fetch by id.
        List<Guid> assemblyChartIds = ProjectionBuilder.list(criteria, AssemblyChartItem.ASSEMBLY_CHART_ID.typedGroupValue());
        List<AssemblyChart> assemblyCharts = Lists.newArrayList();
        for (Guid assemblyChartId : assemblyChartIds) {
            assemblyCharts.add(HibernateUtil.fetchByIdStrict(AssemblyChart.class, assemblyChartId));
        }
        return CollectionsUtil.filterDuplicates(assemblyCharts);
    }

    @Override
    public Map<Product, String> getProductOutputComments(final @NotNull Date date, @Nullable Collection<Product> products) {
        // The query runs once for each part of products produced by PropertyUtil.split1,
        // restricting product with isIn on that part.
        List<CriteriaResult> criteriaResultList = PropertyUtil.split1(products, (PropertyValues<Product> productsPart) -> {
            ProjectionBuilder projectionBuilder = new ProjectionBuilder()
                    .append(AssemblyChart.PRODUCT.typedValue())
                    .append(AssemblyChart.OUTPUT_COMMENT.typedValue());
            Criteria criteria = HibernateSession.get().createCriteria(AssemblyChart.class)
                    .add(TimeTableItem.getDateFromProperty(AssemblyChart.class)
                            .lessOrEquals(date))
                    .add(HibernateUtil.or(
                            TimeTableItem.DATE_TO.isNull(),
                            TimeTableItem.DATE_TO.greaterThan(date)
                    ))
                    .add(AssemblyChart.PRODUCT.isIn(productsPart));
            return projectionBuilder.buildAndList(criteria);
        });
        Map<Product, String> result = Maps.newHashMap();
        for (CriteriaResult criteriaResult : criteriaResultList) {
            Product product = criteriaResult.get(AssemblyChart.PRODUCT.typedValue());
            String outputComment = criteriaResult.get(AssemblyChart.OUTPUT_COMMENT.typedValue());
            // Blank or empty comments are dropped, so such products are absent from the map. If
            // two valid charts share a product, the later row overwrites the earlier.
            if (StringUtils.hasText(outputComment)) {
                result.put(product, outputComment);
            }
        }
        return result;
    }

}
