/*
 * Links orders to customers in OrderCustomer using the customer stored on Reserve and Delivery
 * rows. runUpgradeScript first makes sure the table has date, orderId and customerId, then sets
 * (orderId, customerId) as its primary key. Only after that does it copy missing pairs. The copy
 * runs only when OrderPaymentEvent exists, because every copied row is found through a payment
 * event.
 */
package resto.db.upgrade.script.v4_3;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.FillFactorGroup;
import resto.db.upgrade.UpgradeScript;
import resto.utils.Pair;

/**
 * В таблицу OrderCustomer нужно добавить заказы, для которых customerId есть в Delivery и Reserve, но они не
 * проставлены в OrderCustomer.orderId
 */
public class OrderCustomerFromDeliveryUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        alterOrCreateOrderCustomerTable();
        updateOrderCustomerPK();
        if (DBUtil.tableExists(getConnection(), "OrderPaymentEvent")) extractCustomersFromTables();
    }

    private void alterOrCreateOrderCustomerTable() {
        String dateType = DBUtil.getDateTimeTypeName(getConnection());
        String guidType = DBUtil.getGuidTypeName(getConnection());
        DBUtil.createOrAlterTable(
            getConnection(),
            "OrderCustomer",
            Pair.create("date", dateType + " not null"),
            Pair.create("orderId", guidType + " not null"),
            Pair.create("customerId", guidType + " not null")
        );
    }

    private void updateOrderCustomerPK() {
        // Any key other than the list orderid, customerid makes the key get rebuilt over orderId
        // and customerId, and the old id column is then dropped; a matching key leaves the table
        // as it is.
        if (!DBUtil.getPKColumns(getConnection(), "OrderCustomer").equals(CORRECT_PK_NAMES_LOWERCASED)) {
            String guidType = DBUtil.getGuidTypeName(getConnection());
            DBUtil.updateColumnsPK(
                getConnection(),
                "OrderCustomer",
                FillFactorGroup.DEFAULT.getValue(),
                Arrays.asList(Pair.create("orderId", guidType), Pair.create("customerId", guidType))
            );
            // это поле старый недо-PK
            DBUtil.dropColumnIfExists(getConnection(), "OrderCustomer", "id");
        }
    }

    private void extractCustomersFromTables() {
        Collection<String> customerSourceClauses = new ArrayList<>(); // источники заказ-гость

        // вытаскиваем все оплаты с полем orderId; по ним мы джоиним источники заказ-гость
        for (String tableName : CUSTOMER_SOURCE_TABLES) {
            // A table contributes only if it exists and has orderId, since its subquery joins on
            // that column and also reads customerId from it.
            if (DBUtil.tableExists(getConnection(), tableName)) {
                if (DBUtil.columnExists(getConnection(), tableName, "orderId")) {
                    // %1$s puts the table name into all three places; date and order are quoted
                    // because DATE and ORDER are SQL keywords.
                    String clause = String.format(
                        "    SELECT ope.\"date\", \"order\", %1$s.customerId AS customerId                    \n" +
                        "      FROM OrderPaymentEvent ope                                                     \n" +
                        "      JOIN %1$s ON (ope.\"order\" = %1$s.orderId)                                    \n",
                        tableName
                    );
                    customerSourceClauses.add(clause);
                }
            }
        }

        // When neither table is usable, nothing is inserted and only a warning naming both
        // candidate tables is logged.
        if (customerSourceClauses.isEmpty()) {
            log().warn.format("Tables with customerId not found: %s", Arrays.deepToString(CUSTOMER_SOURCE_TABLES));
        } else {
            // With both tables present, the two SELECTs are joined by UNION ALL, and each clause's
            // trailing newline keeps the separator on its own line. The LEFT JOIN with
            // oc.customerId IS NULL skips pairs already in OrderCustomer, and rows without a
            // customer are dropped. GROUP BY collapses each order and customer pair to one row,
            // keeping the earliest payment date.
            String sumSourcesQuery = "INSERT INTO OrderCustomer (\"date\", orderId, customerId)                                    \n" +
                "SELECT MIN(t.\"date\"), t.\"order\" AS orderId, t.customerId                                 \n" +
                "  FROM (                                                                                     \n" +
                Joiner.on("     UNION ALL").join(customerSourceClauses) +
                ") t                                                                                          \n" +
                "  LEFT JOIN OrderCustomer oc ON (t.\"order\" = oc.orderId AND t.customerId = oc.customerId)  \n" +
                " WHERE t.customerId IS NOT NULL                                                              \n" +
                "   AND oc.customerId IS NULL                                                                 \n" +
                " GROUP BY t.\"order\", t.customerId;                                                         \n";

            executeUpdate(sumSourcesQuery);
        }
    }

    @Override
    @NotNull
    public String getId() {
        return "OrderCustomerFromDeliveryUpgrade2";
    }

    /**
     * Tables are searched in this order, and the warning prints them as [Reserve, Delivery].
     */
    private static final String[] CUSTOMER_SOURCE_TABLES = { "Reserve", "Delivery" };
    /**
     * The expected key columns, in this order, compared against the table's current key.
     */
    private static final List<String> CORRECT_PK_NAMES_LOWERCASED = Arrays.asList("orderid", "customerid");
}
