/*
 * Repairs the end dates of price list items once the schema has the columns the repair reads. It
 * returns without changes unless both PriceListItem and TreeMenuChangeDocument exist. It then adds
 * scheduledDocument and dateTo where they are absent, because the single UPDATE below reads them.
 * Before that UPDATE runs, its text is trimmed to the columns actually present, so the same
 * statement serves databases with and without productSize and dateToLimit.
 */
package resto.db.upgrade.script.v4_3;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

public class FixPriceListItemDateToUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // Both tables are read by the repair query, so a database lacking either one has nothing
        // to fix.
        if (!DBUtil.tableExists(getConnection(), "PriceListItem")) {
            return;
        }
        if (!DBUtil.tableExists(getConnection(), "TreeMenuChangeDocument")) {
            return;
        }

        // The repair query filters on pli.scheduledDocument, so the column must exist even where
        // nothing has filled it yet.
        if (!DBUtil.columnExists(getConnection(), "PriceListItem", "scheduledDocument")) {
            DBUtil.createOrAlterColumn(getConnection(), "PriceListItem", "scheduledDocument", DBUtil.getGuidTypeName(getConnection()), true);
        }
        if (!DBUtil.columnExists(getConnection(), "TreeMenuChangeDocument", "dateTo")) {
            // A freshly added dateTo is backfilled with a fixed far-future date so every document
            // carries an end date for the CASE comparison and for dateToLimit; an existing dateTo
            // column is left untouched.
            DBUtil.createOrAlterColumn(getConnection(), "TreeMenuChangeDocument", "dateTo", DBUtil.getDateTimeTypeName(getConnection()), true);
            executeUpdate("UPDATE TreeMenuChangeDocument SET dateTo = '2500-01-01' WHERE dateTo IS NULL");
        }

        // For each item not tied to a scheduled document, derived table t takes the dateTo of its
        // change document and looks at other non-scheduled items with the same department, product
        // and size, where two NULL sizes count as equal. It keeps only those that start later, and
        // MIN picks the earliest start; an item with no other match gets the fixed far-future
        // date. Example: an item starting on day 1 whose document ends on day 30, with later items
        // starting on days 10 and 20, gets dateTo day 10 and dateToLimit day 30. Every line must
        // end in a newline, or its -- comment would swallow the rest of the statement.
        String fixPriceListItemSql =
            "UPDATE PriceListItem                                                                                              \n" +
            "   SET dateTo = CASE WHEN documentDateTo < nextDateFrom THEN documentDateTo ELSE nextDateFrom END                 \n" +
            "     , dateToLimit = documentDateTo -- 4.5.4, 5.3.4                                                               \n" +
            "  FROM (SELECT pli.id pliId                                                                                       \n" +
            "             , pli.department                                                                                     \n" +
            "             , pli.product                                                                                        \n" +
            "             , pli.productSize -- 5.0                                                                             \n" +
            "             , pli.scheduledDocument                                                                              \n" +
            "             , pli.dateFrom                                                                                       \n" +
            "             , pli.dateTo                                                                                         \n" +
            "             , pli.dateToLimit -- 4.5.4, 5.3.4                                                                    \n" +
            "             , tmcd.dateTo documentDateTo                                                                         \n" +
            "             , MIN(COALESCE(pliNext.dateFrom, '2500-01-01 00:00:00')) nextDateFrom                                \n" +
            "          FROM PriceListItem pli                                                                                  \n" +
            "          JOIN TreeMenuChangeDocument tmcd ON (pli.documentId = tmcd.id)                                          \n" +
            "     LEFT JOIN PriceListItem pliNext ON (pli.id <> pliNext.id                                                     \n" +
            "                                     AND pli.department = pliNext.department                                      \n" +
            "                                     AND pli.product = pliNext.product                                            \n" +
            "                                     AND (pli.productSize = pliNext.productSize                    -- 5.0         \n" +
            "                                       OR COALESCE(pli.productSize, pliNext.productSize) IS NULL)  -- 5.0         \n" +
            "                                     AND pliNext.scheduledDocument IS NULL                                        \n" +
            "                                     AND pli.dateFrom < pliNext.dateFrom                                          \n" +
            "                                     )                                                                            \n" +
            "         WHERE pli.scheduledDocument IS NULL                                                                      \n" +
            "      GROUP BY pli.id                                                                                             \n" +
            "             , pli.department                                                                                     \n" +
            "             , pli.product                                                                                        \n" +
            "             , pli.productSize -- 5.0                                                                             \n" +
            "             , pli.scheduledDocument                                                                              \n" +
            "             , pli.dateFrom                                                                                       \n" +
            "             , pli.dateTo                                                                                         \n" +
            "             , pli.dateToLimit -- 4.5.4, 5.3.4                                                                    \n" +
            "             , tmcd.dateTo                                                                                        \n" +
            "       ) t                                                                                                        \n" +
            " WHERE PriceListItem.id = pliId                                                                                   \n" +
            "   AND (PriceListItem.dateTo <> CASE WHEN documentDateTo < nextDateFrom THEN documentDateTo ELSE nextDateFrom END \n" +
            "     OR PriceListItem.dateToLimit <> documentDateTo -- 4.5.4, 5.3.4                                               \n" +
            "     OR PriceListItem.dateToLimit IS NULL           -- 4.5.4, 5.3.4                                               \n" +
            "     );                                                                                                           \n";
        // The dot does not match a newline, so replaceAll blanks each whole line that mentions
        // productSize, including its -- comment. The join condition loses both its opening AND
        // (pli.productSize line and its closing IS NULL) line, which leaves the parentheses of ON
        // balanced.
        if (!DBUtil.columnExists(getConnection(), "PriceListItem", "productSize")) {
            fixPriceListItemSql = fixPriceListItemSql.replaceAll(".*productSize.*", "");
        }
        // The same line removal for dateToLimit drops the SET assignment, the select and group
        // entries, and both OR conditions of the outer WHERE. This leaves the AND
        // (PriceListItem.dateTo <> ... line closed by the final ); line.
        if (!DBUtil.columnExists(getConnection(), "PriceListItem", "dateToLimit")) {
            fixPriceListItemSql = fixPriceListItemSql.replaceAll(".*dateToLimit.*", "");
        }
        // Only rows whose computed dateTo or dateToLimit differs from the stored value, or whose
        // dateToLimit is NULL, are touched, so a second run finds nothing to change.
        executeUpdate(fixPriceListItemSql);
    }

    @Override
    @NotNull
    public String getId() {
        // Returns a fixed identifier instead of the inherited one.
        return "FixPriceListItemDateToUpgrade4";
    }
}
