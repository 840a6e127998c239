/*
 * Recalculates the unit price and the price without tax on incoming, outgoing and sales document
 * items that carry a container, scaling each item's sum by that container's count.
 * runUpgradeScript first loads every product's container counts and the money precision into
 * fields. It then walks the three item tables month by month on the document's dateIncoming. For
 * each month, InvoiceItemPeriodBatchProcessor selects the matching items and issues one UPDATE per
 * item, which reads those fields.
 */
package resto.db.upgrade.script.v8_3;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.PeriodBatchProcessor;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.annotations.AcceleratedUpgrade;

/**
 * The indexes listed for each item table are on invoice_id, the join column of the batch query,
 * and on id, the key of the per-item UPDATE.
 */
@AcceleratedUpgrade.Container(
        {
                @AcceleratedUpgrade(table = "OutgoingInvoiceItem", dateColumn = "", columnsUpdater = false,
                        indexes = {@TableIndex(columnNames = "invoice_id"), @TableIndex(columnNames = "id")}),
                @AcceleratedUpgrade(table = "IncomingInvoiceItem", dateColumn = "", columnsUpdater = false,
                        indexes = {@TableIndex(columnNames = "invoice_id"), @TableIndex(columnNames = "id")}),
                @AcceleratedUpgrade(table = "SalesDocumentItem", dateColumn = "", columnsUpdater = false,
                        indexes = {@TableIndex(columnNames = "invoice_id"), @TableIndex(columnNames = "id")}),
        }
)
public class RecalculateInvoiceItemPriceConsideringContainerUpgrade extends UpgradeScript
{

    // Number of decimal places passed to ROUND in the UPDATE; it is the Corporation's
    // moneyPrecision, or 2 when that is absent.
    private int moneyPrecision;
    // Maps product id to container id to container count; it is filled once in runUpgradeScript
    // and must be complete before any batch runs, because processBatch only reads it.
    private Map<Guid, Map<Guid, BigDecimal>> productContainersCount;


    @Override
    public void runUpgradeScript() throws Exception {
        // Returns without work only when none of the three item tables exists.
        if (!DBUtil.tableExists(getConnection(), "OutgoingInvoiceItem") &&
                !DBUtil.tableExists(getConnection(), "IncomingInvoiceItem") &&
                !DBUtil.tableExists(getConnection(), "SalesDocumentItem"))
        {
            return;
        }

        productContainersCount = new HashMap<>();
        // A product without containers gets no entry, and any lookup for it later falls back to a
        // count of one.
        for (XMLEntity product : getXmlDao().iterateAll("Product")) {
            if (product.isPropertyNull("containers")) {
                continue;
            }
            Map<Guid, BigDecimal> containersMap = new HashMap<>();
            // The inner map is registered before it is filled, so a product whose containers all
            // lack a count still has an entry, an empty one.
            productContainersCount.put(product.getId(), containersMap);
            List<XMLValue> containers = product.getProperty("containers").getCollectionValue();
            for (XMLValue container : containers) {
                // A container without a count is left out, so its items are priced with a count of
                // one.
                if (container.isPropertyNull("count")) {
                    continue;
                }
                containersMap.put(container.getId(), container.getProperty("count").getBigDecimalValue());
            }
        }

        XMLEntity corporation = getXmlDao().tryLoadSingleton("Corporation");
        // Example: with no Corporation singleton, or no moneyPrecision property on it, prices
        // round to 2 places.
        moneyPrecision = corporation != null && corporation.tryGetProperty("moneyPrecision") != null ?
                corporation.getProperty("moneyPrecision").getIntValue() : 2;

        upgradeInvoiceItems("OutgoingInvoice", "OutgoingInvoiceItem");
        upgradeInvoiceItems("IncomingInvoice", "IncomingInvoiceItem");
        upgradeInvoiceItems("SalesDocument", "SalesDocumentItem");
    }

    // Each call gets its own splitter and batch processor, so the three item tables are processed
    // one after another and never together.
    private void upgradeInvoiceItems(String documentTableName, String itemTableName) {
        new QuerySplitterByMonths(documentTableName, "dateIncoming", itemTableName,this)
                .splitAndProcess(
                        getConnection(),
                        new RecalculateInvoiceItemPriceConsideringContainerUpgrade.InvoiceItemPeriodBatchProcessor(documentTableName, itemTableName)
                );
    }


    private class InvoiceItemPeriodBatchProcessor implements PeriodBatchProcessor {

        private String documentTableName;
        private String itemTableName;

        private InvoiceItemPeriodBatchProcessor(String documentTableName, String itemTableName) {
            this.documentTableName = documentTableName;
            this.itemTableName = itemTableName;
        }

        /**
         * Selects items whose document date lies in [dateFromInclusive, dateToExclusive) and that
         * have a container and a nonzero amount; the nonzero amount matters because the UPDATE
         * divides by amount.
         */
        @Override
        public void processBatch(@NotNull LocalDate dateFromInclusive, @NotNull LocalDate dateToExclusive) {
            //language=Transact-SQL
            new QueryBuilder(
                    "    SELECT item.id               AS itemId                                 \n" +
                    "         , item.containerId      AS containerId                            \n" +
                    "         , item.product          AS product                                \n" +
                    "      FROM " + itemTableName + " AS item                                   \n" +
                    "INNER JOIN " + documentTableName + " AS doc ON item.invoice_id = doc.id    \n" +
                    "     WHERE ? <=  doc.dateIncoming AND doc.dateIncoming < ?                 \n" +
                    "       AND item.containerId IS NOT NULL                                    \n" +
                    "       AND item.containerId != '00000000-0000-0000-0000-000000000000'      \n" +
                    "       AND item.amount != 0                                                \n" +
                    ";                                                                          \n",

                    dateFromInclusive, dateToExclusive)
            .executeQuery(getConnection(), result -> {
                // For each selected item, the UPDATE sets price = ROUND(sum * count / amount,
                // precision) and priceWithoutNds = ROUND((sum * count / amount - discountSum *
                // count / amount) / (1 + ndsPercent / 100), precision). A null sum, discountSum or
                // ndsPercent counts as 0. The parameter list follows the order of the placeholders
                // exactly. Example: sum 100, amount 10, count 6, discountSum 10, ndsPercent 20 and
                // precision 2 give a price of 60.00 and a priceWithoutNds of (60 - 6) / 1.2 =
                // 45.00. A row that already holds both values is not written again.
                while (result.next()) {
                    Guid containerId = Guid.parseUUID(result.getString("containerId"));
                    Guid productId = Guid.parseUUID(result.getString("product"));
                    Guid itemId = Guid.parseUUID(result.getString("itemId"));
                    // Falls back to BigDecimal.ONE when the product or container has no known
                    // count, so such an item's price becomes sum / amount.
                    BigDecimal count = productContainersCount.computeIfAbsent(productId, i -> new HashMap<>())
                            .getOrDefault(containerId, BigDecimal.ONE);
                    //language=Transact-SQL
                    new QueryBuilder(
                            "UPDATE " + itemTableName + "                                                          \n" +
                            "   SET price = ROUND(COALESCE(sum, 0) * ? / amount, ?)                                                                                                \n" +
                            "     , priceWithoutNds = ROUND(((COALESCE(sum, 0) * ? / amount) - (COALESCE(discountSum, 0) * ? / amount)) / (1 + COALESCE(ndsPercent, 0)/100), ?)    \n" +
                            " WHERE id = ?                                                                                                                                         \n" +
                            "   AND (price != ROUND(COALESCE(sum, 0) * ? / amount, ?)                                                                                              \n" +
                            "    OR priceWithoutNds != ROUND(((COALESCE(sum, 0) * ? / amount) - (COALESCE(discountSum, 0) * ? / amount)) / (1 + COALESCE(ndsPercent, 0)/100), ?))  \n" +
                            ";                                                                                                                                                     \n",
                            count, moneyPrecision,
                            count, count, moneyPrecision,
                            itemId, count, moneyPrecision,
                            count, count, moneyPrecision
                    )
                    .executeUpdate(getConnection());
                }
            });
        }
    }
}
