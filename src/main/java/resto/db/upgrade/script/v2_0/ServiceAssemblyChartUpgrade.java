/*
 * Collects the ids of all products whose type is SERVICE and works through them in batches of at
 * most 2000. For each batch it sets writeoff strategy 1 on both chart tables, deletes chart items,
 * and inserts a chart for each service that still has none. New charts get revision 0, run from
 * the start of 2009 to DateUtils.MAX_DATE, and carry a null-valued store specification XML.
 */
package resto.db.upgrade.script.v2_0;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.time.LocalDate;
import java.time.Month;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.utils.DateUtils;

public class ServiceAssemblyChartUpgrade extends UpgradeScript {
    /**
     * These names are formatted into the SQL, and each item table is the same name with "Item"
     * appended, e.g. "PreparedAssemblyChartItem".
     */
    private static final Collection<String> CHART_TABLE_NAMES = ImmutableList.of(
            "AssemblyChart",
            "PreparedAssemblyChart"
    );

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        Set<Guid> services = Sets.newHashSet();
        List<XMLEntity> products = dao.loadAll("Product");
        for (XMLEntity product : products) {
            // Only products whose type text is exactly "SERVICE" are collected, and the set drops
            // repeated ids.
            if ("SERVICE".equals(product.getProperty("type").getText())) {
                services.add(product.getId());
            }
        }

        Connection connection = getConnection();
        // Each "in ?" list holds at most 2000 ids; e.g. 4500 services run as batches of 2000, 2000
        // and 500.
        for (Collection<Guid> serviceIds : Iterables.partition(services, 2000)) {
            for (String tableName : CHART_TABLE_NAMES) {
                QueryBuilder queryBuilder = new QueryBuilder(
                        String.format("update %s set writeoffStrategy = 1 where product in ?", tableName),
                        new Object[]{ serviceIds });
                queryBuilder.execute(connection);

                queryBuilder = new QueryBuilder(String.format(
                        "delete from %sItem where assemblyChart_id in (select id from %s where product in ?)", tableName, tableName), new Object[]{serviceIds});
                queryBuilder.execute(connection);
            }

            // Revision 0 and this date range are shared by every chart inserted in both tables.
            int revision = 0;
            Date chartDateFrom = DateUtils.toDate(LocalDate.of(2009, Month.JANUARY, 1));
            Date chartDateTo = DateUtils.MAX_DATE;
            // The left join with "c.id is null" keeps only services without an existing chart, and
            // grouping by s.id yields one row per service, so a rerun inserts nothing for products
            // already covered.
            QueryBuilder queryBuilder = new QueryBuilder(
                    "insert into AssemblyChart(id, revision, dateFrom, dateTo, product, assembledAmount, directWriteoffStoreSpecification, writeoffStrategy)\n" +
                            "  select NEWID(), ?, ?, ?, s.id, 1, '<r null=\"1\"></r>', 1\n" +
                            "  from entity s\n" +
                            "  left outer join AssemblyChart c on c.product = s.id\n" +
                            "  where s.id in ?\n" +
                            "    and c.id is null\n" +
                            "  group by s.id",
                    new Object[] {revision, chartDateFrom, chartDateTo, serviceIds}
            );
            queryBuilder.executeUpdate(connection);

            // Same selection for prepared charts; this insert sets no assembledAmount.
            queryBuilder = new QueryBuilder(
                    "insert into PreparedAssemblyChart(id, revision, dateFrom, dateTo, product, directWriteoffStoreSpecification, writeoffStrategy)\n" +
                            "  select NEWID(), ?, ?, ?, s.id, '<r null=\"1\"></r>', 1\n" +
                            "  from entity s\n" +
                            "  left outer join PreparedAssemblyChart c on c.product = s.id\n" +
                            "  where s.id in ?\n" +
                            "    and c.id is null\n" +
                            "  group by s.id",
                    new Object[] {revision, chartDateFrom, chartDateTo, serviceIds}
            );
            queryBuilder.executeUpdate(connection);
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "ServiceAssemblyChartUpgrade2";
    }
}
