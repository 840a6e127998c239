/*
 * Runs one SQL update over SalesDocumentItem before entities load. It replaces nulls in amount,
 * discountSum, price and sum with zero and fills a missing sumWithoutNds.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;

/**
 * <p>Заменяет null на 0 в полях позиций документов продаж (таблица SalesDocumentItem): количество, сумма скидки,
 * цена и сумма.
 *
 * <p>Незаполненная "сумма без НДС" устанавливается равной сумме за вычетом скидки.
 */
public class SalesDocumentsSumsUpgrade extends OldUpgradeScript {
    /**
     * isnull and the bracketed [sum] column are SQL Server syntax. The sumWithoutNds fallback
     * reads the old column values of the same row. For example, a row with sum 100, discountSum
     * null and sumWithoutNds null gets 100 - 0 = 100. The where clause limits the update to rows
     * with at least one null.
     */
    private static final String ITEMS_SUMS_UPDATE_QUERY =
              "update SalesDocumentItem\n set\n"
            + "  amount = isnull(amount, 0),\n"
            + "  discountSum = isnull(discountSum, 0),\n"
            + "  price = isnull(price, 0),\n"
            + "  [sum] = isnull([sum], 0),\n"
            + "  sumWithoutNds = isnull(sumWithoutNds, isnull([sum], 0) - isnull(discountSum, 0))\n"
            + "where\n"
            + "amount is null or\n"
            + "discountSum is null or\n"
            + "price is null or\n"
            + "[sum] is null or\n"
            + "sumWithoutNds is null";

    public void beforeLoadEntites() throws Exception {
        DBUtil.execute(HibernateSession.getJDBCConnection(),
                       ITEMS_SUMS_UPDATE_QUERY);
    }

    @NotNull
    public String getId() {
        return "SalesDocumentsSumsUpgrade";
    }
}
