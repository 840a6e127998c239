/*
 * Turns each product's single producer into an entry of a producers collection and clears the old
 * field. It then copies each collected producer into the producer column of document tables by
 * product. Next it links ProductInventoryEvent and AccountingTransaction rows to the
 * lowest-numbered active IncomingInventoryItem of the same inventory and product. On a replicating
 * RMS it finally asks the chain for Product and ProductGroup. The product-to-producer map built in
 * step 1 is the only input of step 2, so the steps must run in this order.
 */
package resto.db.upgrade.script.v4_3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class AddProductProducersSetUpgrade extends UpgradeScript {
    /**
     * Tables that get a producer column. Each must have a product column, because the fill
     * statement filters on it.
     */
    public static final String[] PRODUCER_TABLES = {
            "IncomingInventoryItem",
            "IncomingInvoiceItem",
            "ReturnedInvoiceItem",
            "TransformationDocument",
    };

    @Override
    public void runUpgradeScript() throws Exception {
        // 1. Заносим производителей из поля producer
        final Map<Guid, Guid> producerByProduct = new LinkedHashMap<>();
        log().info("Upgrading Product entities first...");
        // Both Product and ProductGroup entities are scanned, and their ids all go into the same
        // map.
        for (XMLEntity product : getXmlDao().loadAll("Product", "ProductGroup")) {
            final Guid productId = product.getId();
            XMLValue producerProperty = product.tryGetProperty("producer");
            // Only entities with a non-null producer are changed and saved.
            if (producerProperty != null && !producerProperty.isNull()) {
                XMLValue producersProperty = product.tryCreateProperty("producers");
                if (!producerProperty.isNull()) {
                    final Guid producerId = producerProperty.getGuidValue();
                    producerByProduct.put(productId, producerId);
                    final XMLValue producerItem = XMLValue.newNullValue("i");
                    producerItem.setGuidValue(producerId);
                    // The existing collection is copied into a new list and the producer is
                    // appended, so entries already in producers are kept.
                    final List<XMLValue> producersList = new ArrayList<>(producersProperty.getCollectionValue());
                    producersList.add(producerItem);
                    producersProperty.setCollectionValue(producersList);
                }
                // Обнуляем старое поле producer.
                producerProperty.makeNull();
                // The entity is saved with updateWithSameRevision instead of the update call that
                // other scripts use.
                getXmlDao().updateWithSameRevision(product);
            }
        }

        // The whole map is logged so the product and producer pairs applied below can be traced.
        log().info(String.format("Updating documents with producers...%n%s", producerByProduct));
        // 2. Оставляем данные в документах.
        final String guidType = DBUtil.getGuidTypeName(getConnection());
        for (String tableName : PRODUCER_TABLES) {
            if (DBUtil.tableExists(getConnection(), tableName)) {
                // The column is only added to tables that exist, and createColumnIfNotExists lets
                // an existing producer column stay.
                DBUtil.createColumnIfNotExists(getConnection(), tableName, "producer", guidType);
                log().info(String.format("Updating %s with %d producers", tableName, producerByProduct.size()));
                for (Map.Entry<Guid, Guid> entry : producerByProduct.entrySet()) {
                    // One UPDATE runs per product and table, and it sets the producer on every row
                    // of that product. For example, 3 products with producers and 4 existing
                    // tables give 12 statements.
                    executeUpdate(
                            new QueryBuilder(
                                    String.format("UPDATE %s SET producer = ? WHERE product = ?", tableName),
                                    entry.getValue(), entry.getKey()
                            )
                    );
                }
            }
        }
        log().info("Documents updated");

        // 3. Рассчитываем поля inventoryItem* в таблицах
        log().info("Adding inventoryItemId to tables...");
        // ProductInventoryEvent is updated only when the table exists. The nums subquery picks,
        // for each inventory and product, the smallest num among items with status 1, and the join
        // turns that num into the item id. For example, status-1 items numbered 2 and 5 for the
        // same inventory and product link the event to the item numbered 2. Rows already holding
        // that id are skipped.
        if (DBUtil.tableExists(getConnection(), "ProductInventoryEvent")) {
            // Создаем колонку
            DBUtil.createColumnIfNotExists(getConnection(), "ProductInventoryEvent", "inventoryItemId", guidType);
            // Заполняем ее
            executeUpdate(
                    "UPDATE ProductInventoryEvent                                               \n" +
                    "   SET inventoryItemId = iii.id                                            \n" +
                    "  FROM (SELECT inventory_id                                                \n" +
                    "             , product                                                     \n" +
                    "             , MIN(num) num                                                \n" +
                    "          FROM IncomingInventoryItem                                       \n" +
                    "         WHERE status = 1                                                  \n" +
                    "      GROUP BY inventory_id, product) nums                                 \n" +
                    "  JOIN IncomingInventoryItem iii ON (iii.inventory_id = nums.inventory_id  \n" +
                    "                                 AND iii.product = nums.product            \n" +
                    "                                 AND iii.num = nums.num)                   \n" +
                    " WHERE ProductInventoryEvent.inventory_id = nums.inventory_id              \n" +
                    "   AND ProductInventoryEvent.product = nums.product                        \n" +
                    "   AND (ProductInventoryEvent.inventoryItemId IS NULL                      \n" +
                    "    OR ProductInventoryEvent.inventoryItemId <> iii.id)                    \n"
            );
        }
        // The same lowest-num rule is applied to AccountingTransaction, matching documentId to the
        // inventory and from_product to the product. documentItemId is written only where it is
        // null or different. Unlike the previous statement, this one runs without checking that
        // the tables exist.
        executeUpdate(
                " UPDATE AccountingTransaction                                              \n" +
                "   SET documentItemId = iii.id                                             \n" +
                "  FROM (SELECT inventory_id                                                \n" +
                "             , product                                                     \n" +
                "             , MIN(num) num                                                \n" +
                "          FROM IncomingInventoryItem                                       \n" +
                "         WHERE status = 1                                                  \n" +
                "      GROUP BY inventory_id, product) nums                                 \n" +
                "  JOIN IncomingInventoryItem iii ON (iii.inventory_id = nums.inventory_id  \n" +
                "                                 AND iii.product = nums.product            \n" +
                "                                 AND iii.num = nums.num)                   \n" +
                " WHERE AccountingTransaction.documentId = nums.inventory_id                \n" +
                "   AND AccountingTransaction.from_product = nums.product                   \n" +
                "   AND (AccountingTransaction.documentItemId IS NULL                       \n" +
                "    OR AccountingTransaction.documentItemId <> iii.id)                     \n"
        );

        if (isReplicatingRMS()) {
            // Запрашиваем Product
            log().info("Requesting Products from chain");
            // Both classes are forced because step 1 changed entities of both types.
            addForcedReplicationClass("Product");
            addForcedReplicationClass("ProductGroup");
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "AddProductProducersSetUpgrade3";
    }
}
