/*
 * Static helpers for report API endpoints. They render tabular rows as a simple XML document,
 * expand product amounts into component amounts through assembly charts, and query daily sales,
 * optionally per dish, with raw SQL that covers both PostgreSQL and SQL Server. The helpers share
 * no state; each call takes everything it needs from its arguments, the current Hibernate JDBC
 * connection and the service locator.
 */
package resto.api.v1.report;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.api.v1.report.dto.DayDishValue;
import resto.back.store.Product;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.Store;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartItem;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.utils.DateUtils;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

/**
 * Holds only static methods, so it is final and cannot be instantiated.
 */
public final class ReportApiHelper {

    /**
     * Used only to log a failure to close the sales statement, which is not rethrown.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private ReportApiHelper() {
        // no-op
    }


    /**
     * Преобразует данные в результат в формате хмл по специфичному формату отчета:
     * корневой элемент <tt>report</tt>, по элементу <tt>r</tt> на каждую строку и по элементу на каждое поле.
     */
    @NotNull
    public static Document toXmlDocument(@NotNull final Collection<Map<String, Object>> data) {
        // Each map becomes one r element, and its child element names come straight from the map
        // keys, in the map's iteration order.
        final Document document = DocumentFactory.getInstance().createDocument();
        final Element root = document.addElement("report");
        for (final Map<String, Object> rowData : data) {
            final Element row = root.addElement("r");
            for (final Map.Entry<String, Object> item : rowData.entrySet()) {
                final String key = item.getKey();
                final Object value = item.getValue();
                final Element field = row.addElement(key);
                field.addText(value != null ? value.toString() : null);
            }
        }
        return document;
    }


    /**
     * Looks up the chart valid on onDate before checking the type, even for GOODS, which never use
     * it. Any type other than GOODS, PREPARED or DISH is skipped without adding anything.
     */
    public static void updateAmountMap(Product product, BigDecimal amount, Date onDate, Store store, AmountMap<Product, BigDecimal> amountMap) {
        PreparedAssemblyChartTable chartTable = PreparedAssemblyChartTable.getInstance();
        PreparedAssemblyChart chart = chartTable.getByDate(product, onDate);
        switch (product.getType()) {
            case GOODS:
                amountMap.add(product, amount);
                break;
            case PREPARED:
            case DISH:
                updateAmountMapInternal(product, amount, onDate, store, amountMap, chart);
                break;
        }
    }


    /**
     * When there is no chart for the date, nothing is added, so the amount is dropped rather than
     * counted as the product itself.
     */
    public static void updateAmountMapInternal(Product product,
                                          BigDecimal amount,
                                          Date onDate,
                                          Store store,
                                          AmountMap<Product, BigDecimal> amountMap,
                                          PreparedAssemblyChart chart) {
        if (chart == null)
            return;

        // The write-off strategy depends on the store, so one chart can be counted directly in one
        // store and broken into components in another.
        ProductWriteoffStrategy writeoffStratStore = chart.getWriteoffStrategyFor(store);

        switch (writeoffStratStore) {
            case DIRECT:
                amountMap.add(product, amount);
                break;
            // Recurses through updateAmountMap, so nested semi-finished items are expanded until
            // GOODS or DIRECT products are reached. For example, 2 dishes whose chart lists 0.15
            // of a component add 0.3 of that component.
            case ASSEMBLE:
                for (PreparedAssemblyChartItem item : chart.getItems()) {
                    updateAmountMap(item.getProduct(), item.getAmount().multiply(amount), onDate, store, amountMap);
                }
                break;
            default:
                // Any strategy other than DIRECT or ASSEMBLE fails the whole calculation.
                throw new RuntimeException();
        }
    }


    /**
     * Выбирает sql запросом продажи за каждую дату периода, при необходимости с разбивкой по блюдам.
     *
     * @param dateFrom_   дата начало
     * @param dateTo_     дата конца
     * @param hourFrom    час дня начало (-1 — без ограничения по часам)
     * @param hourTo      час дня конца (-1 — без ограничения по часам)
     * @param allRevenue  если флаг true, то учитываются все заказы, если false, то только заказы с оплатами,
     *                    тип которых не относится к группе WRITEOFF
     * @param dishDetails если флаг true, то суммы берутся по блюдам со скидкой и разбиваются по блюдам
     * @return список дат и продаж (деньги)
     */
    public static List<DayDishValue> getDishSalesByDate(final Date dateFrom_,
                                                 final Date dateTo_,
                                                 final Integer hourFrom,
                                                 final Integer hourTo,
                                                 final boolean allRevenue,
                                                 final boolean dishDetails,
                                                 final DepartmentEntity departmentEntity) {

        String dishDetailsStr = "\n";
        String itemSaleJoin = "";
        String whereDetails = "";
        // By default the sum is taken per order, after discount. With dish details it is taken per
        // sale line instead.
        String sum = "ord.ordersumafterdiscount";
        Connection connection = HibernateSession.getJDBCConnection();
        // The boolean literal differs by database, so it is asked for from the connection and not
        // written into the SQL.
        String falseValue = DBUtil.getBooleanValue(connection, false);


        if (dishDetails) {
            dishDetailsStr = ", dish.dishinfo \n";
            itemSaleJoin = ", itemsaleevent dish \n";
            whereDetails = "   AND dish.orderid = ord.\"order\" \n";
            sum = "dish.dishdiscountsum";
        }

        // Truncating the close time to a date lets the period bounds and the grouping work per
        // calendar day. The lower bound is inclusive and the upper bound is exclusive.
        String truncDate = "CAST(ord.closeTime AS DATE)";

        // Placeholder {0} adds an extra FROM source, {1} the hour filter and {2} the link to that
        // source. The SQL with single quotes, such as the XPath, is passed in as a format argument
        // rather than in the pattern, so its quotes reach SQL unchanged.
        MessageFormat main = new MessageFormat("SELECT " + truncDate + ", \n" +
                "       SUM(" + sum + ") \n" +
                dishDetailsStr +
                "  FROM orderpaymentevent ord \n" +
                itemSaleJoin +
                "       {0} \n" +
                " WHERE " + truncDate + " >= ? \n" +
                "   AND " + truncDate + " < ? \n" +
                whereDetails +
                "   AND ord.closetime IS NOT NULL \n" +
                "   AND (ord.storned IS NULL OR ord.storned = " + falseValue + ")\n" +
                "   AND ord.department = ? \n" +
                "   {1} \n" +
                "   {2} \n" +
                " GROUP BY " + truncDate + dishDetailsStr +
                " ORDER BY " + truncDate);

        String resDayCountJoin = "";
        String  paymentTypeWhere = "";

        if (!allRevenue) {
            // выборка заказов, оплаченных типами оплат не из группы WRITEOFF
            String value;
            if (DBUtil.isPostgreSQL(connection)) {
                value = "xpath('(/r/paymentGroup)[1]/text()', xml::xml)::varchar";
            } else {
                value = "CAST(xml as XML).value('(/r/paymentGroup)[1]', 'varchar(max)')";
            }

            // A comma-joined derived table of distinct orders that have a transaction in the same
            // period and department with a payment type whose paymentGroup is not WRITEOFF.
            // Payment type entities are picked out by a type name ending in PaymentType.
            resDayCountJoin = "," +
                    "(SELECT DISTINCT orderid \n" +
                    "    FROM accountingtransaction payment, \n" +
                    "         (SELECT id \n" +
                    "            FROM entity \n" +
                    "           WHERE type LIKE '%PaymentType' \n" +
                    "             AND " + value + " != 'WRITEOFF'\n" +
                    "         ) revtype \n" +
                    "   WHERE payment.date >= ? \n" +
                    "     AND payment.date < ? \n" +
                    "     AND payment.department = ? \n" +
                    "     AND payment.paymentType IN (revtype.id) \n" +
                    "  ) order_ids\n";

            // Limits the cross join to orders found in order_ids, so orders paid only with
            // WRITEOFF types drop out.
            paymentTypeWhere = "   AND ord.\"order\" = order_ids.orderId  ";
        }


        String hourWhere = "";
        // True only when both hours are given. With -1 in either one, the whole day is counted.
        final boolean hoursIsEmpty = hourFrom != -1 && hourTo != -1;
        if (hoursIsEmpty) {
            // заказы выбираются либо в указанном интервале времени либо берутся все заказы за сутки
            hourWhere = (DBUtil.isPostgreSQL(connection)
                    ? " AND date_part('hour', ord.closetime) BETWEEN ? AND ? \n"
                    : " AND DATEPART(HOUR, ord.closetime) BETWEEN ? AND ? \n");
        }

        // The format arguments must follow this order to match {0}, {1} and {2} in the pattern.
        String query = main.format(new Object[] { resDayCountJoin, hourWhere, paymentTypeWhere });

        // Parameters are bound in the order their markers appear in the SQL. The subquery sits in
        // FROM before WHERE, so its three come first, then the main period and department, then
        // the hours. With allRevenue false and hours set, the indexes are 1–3, 4–6 and 7–8.
        int i = 1; // индекс для параметров PreparedStatement
        PreparedStatement ps = null;

        try {
            final DatabaseMetaData metaData = HibernateSession.getJDBCConnection().getMetaData();
            connection = metaData.getConnection();
            ps = connection.prepareStatement(query);
            if (!allRevenue) {
                // для resDayCountJoin
                DBUtil.setArg(ps, i++, new java.sql.Date(dateFrom_.getTime()));
                DBUtil.setArg(ps, i++, new java.sql.Date(dateTo_.getTime()));
                DBUtil.setArg(ps, i++, departmentEntity.getId());
            }
            // для main
            DBUtil.setArg(ps, i++, new java.sql.Date(dateFrom_.getTime()));
            DBUtil.setArg(ps, i++, new java.sql.Date(dateTo_.getTime()));
            DBUtil.setArg(ps, i++, departmentEntity.getId());
            if (hoursIsEmpty) {
                // для hourWhere
                DBUtil.setArg(ps, i++, hourFrom);
                // This is the last parameter, so i is not advanced.
                DBUtil.setArg(ps, i, hourTo);
            }

            final ResultSet rs = ps.executeQuery();
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);

            List<DayDishValue> result = new ArrayList<>();

            while (rs.next()) {
                // The database date becomes a java.util.Date, which is then turned into a string
                // with DateUtils.DATE_FORMAT for the result.
                final Date date = new Date(rs.getDate(1).getTime());
                final BigDecimal sumValue = rs.getBigDecimal(2);
                final String dateStr = DateUtils.DATE_FORMAT.format(date);
                String dishName = null;
                UUID productId = null;

                if (dishDetails) {
                    // The third column holds the dish info as a UUID string. getStrict is used to
                    // load the product, and its name and id go into the row.
                    final String value = rs.getString(3);
                    final Product product = em.getStrict(Product.class, Guid.parseUUID(value));
                    dishName = product.getName();
                    productId = product.getId().toUUID();
                }

                // Without dish details, the name and product id stay null, so there is one row per
                // day.
                result.add(new DayDishValue(dateStr, sumValue, dishName, productId));
            }
            return result;
        } catch (SQLException e) {
            // SQL failures reach callers as a RestoException.
            throw RestoException.rethrow(e);
        } finally {
            // The statement is closed on every path. A failure to close is only logged, so it
            // never replaces the result or the original exception.
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    LOG.warn.format(e, "While closing statement");
                }
            }
        }
    }
}
