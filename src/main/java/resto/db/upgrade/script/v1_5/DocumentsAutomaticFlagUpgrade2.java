/*
 * Marks documents that belong to an operational day as automatic. runUpgradeScript passes each
 * listed table name to upgradeDocumentsIfNeeded. That method skips tables that are absent or have
 * no operationalDayId column. Otherwise it adds an isAutomatic tinyint column when missing and
 * sets it to 1 on rows whose operationalDayId is not null.
 */
package resto.db.upgrade.script.v1_5;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.utils.log4j.RestoLogger;

/**
 * Sets automatic flags for documents with operational day to "true".
 */
public class DocumentsAutomaticFlagUpgrade2 extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String COLUMN_AUTOMATIC = "isAutomatic";
    private static final String COLUMN_OPERATIONAL_DAY_ID = "operationalDayId";
    /**
     * %s takes the table name, e.g. SalesDocument gives "update SalesDocument set isAutomatic = 1
     * where operationalDayId is not null"; rows with a null day are not touched.
     */
    private static final String SET_AUTOMATIC_IF_NEEDED = "update %s set " + COLUMN_AUTOMATIC + " = 1 where " + COLUMN_OPERATIONAL_DAY_ID + " is not null";

    /**
     * Names are used both as table names and in the SQL text, so each must match an existing table
     * name exactly to be upgraded.
     */
    private final List<String> documentTypes = Arrays.asList(
            "ReturnedInvoice",
            "SalesDocument",
            "OutgoingInvoice",
            "ProductionDocument",
            "WriteoffDocument",
            "IncomingInventory",
            "InternalTransfer",
            "SalesReturnDocument");

    @Override
    public void runUpgradeScript() throws Exception {
        final Connection connection = getConnection();

        for (String documentType : documentTypes) {
            upgradeDocumentsIfNeeded(connection, documentType);
        }
    }

    private static void upgradeDocumentsIfNeeded(@NotNull Connection connection, @NotNull String documentTypeName) {
        // Both checks come first, so a missing table or column skips that type instead of making
        // the update fail.
        if (DBUtil.tableExists(connection, documentTypeName) && DBUtil.columnExists(connection, documentTypeName, COLUMN_OPERATIONAL_DAY_ID)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Trying to set automatic flag for " + documentTypeName);
            }
            // The column must exist before the update below references it; because it is created
            // only inside this branch, tables without operationalDayId never gain it.
            DBUtil.createColumnIfNotExists(connection, documentTypeName, COLUMN_AUTOMATIC, "tinyint");
            DBUtil.execute(connection, String.format(SET_AUTOMATIC_IF_NEEDED, documentTypeName));
        }
    }
}
