/*
 * Removes the two predefined rounding products from menu change document items and resets every
 * menu change document left without items to status 0. On a replicating RMS, Product is also
 * registered for forced replication. Empty documents are first collected into RestoTemp under a
 * fixed request id and then updated by that id.
 */
package resto.db.upgrade.script.v6_4;

import org.jetbrains.annotations.NotNull;

import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

/**
 * Удаление вспомогательных продуктов округления PRODUCT_ROUNDING_DOWN_GUID и PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID
 * из TreeMenuChangeDocument и принудительная репликация Product.
 */
public class DeleteRoundServiceFromTreeMenuChangeDocumentAndForceReplicationProduct extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Product");
        }
        // Runs before the empty-document search so that documents whose only items were these
        // products are found; documents that were already empty are selected as well.
        new QueryBuilder("DELETE FROM TreeMenuChangeDocumentItem WHERE product IN (?, ?)",
                PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId(),
                PredefinedGuids.PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID.getId())
                .execute(getConnection());
        // документы TreeMenuChangeDocument, в которых не осталось элементов, переводятся в статус 0
        new QueryBuilder("INSERT INTO RestoTemp(valueId, requestId)                 \n" +
                         "   SELECT doc.id, 'c8788cfd-5da2-4d6b-9f5b-9664cab4a099'  \n" +
                         "     FROM TreeMenuChangeDocument doc                      \n" +
                         "LEFT JOIN TreeMenuChangeDocumentItem item                 \n" +
                         "       ON doc.id = item.document_id                       \n" +
                         "    WHERE item.id IS NULL                                 \n" +
                         " GROUP BY doc.id, item.document_id                        \n" +
                         "   HAVING COUNT(item.document_id) = 0                     \n")
                .execute(getConnection());
        // The request id literal must match the one used in the INSERT, because it is the only
        // thing that ties this update to the ids just written.
        new QueryBuilder("UPDATE TreeMenuChangeDocument SET status = 0                                                          \n" +
                         " WHERE id IN (SELECT valueId FROM RestoTemp WHERE requestId = 'c8788cfd-5da2-4d6b-9f5b-9664cab4a099') \n")
                .execute(getConnection());
    }

    @Override
    @NotNull
    public String getId() {
        return "DeleteRoundServiceFromTreeMenuChangeDocumentAndForceReplicationProduct2";
    }
}
