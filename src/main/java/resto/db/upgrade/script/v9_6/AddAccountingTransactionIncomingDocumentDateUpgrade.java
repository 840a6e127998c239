/*
 * Adds the nullable columns incomingDocumentDate and incomingDocumentNumber to
 * AccountingTransaction and fills them from the IncomingInvoice and IncomingService rows that the
 * transactions point to through documentId. The work runs in two stages. First, each existing
 * document table is copied into a staging table keyed by transaction id, holding the date and
 * number to write. Then AccountingTransaction is updated from that table one month of its date
 * column at a time, using a different UPDATE syntax for PostgreSQL and for other databases. The
 * staging table is dropped on every exit path, but the added columns stay.
 */
package resto.db.upgrade.script.v9_6;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.TableIndex;
import resto.db.splitters.QuerySplitterByMonths;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Lists, for each of the three tables the script touches, its date column and the indexes wanted.
 * AccountingTransaction gets id, date and an optional filtered documentId index, matching the join
 * and month-range columns used below. The two document tables are only read, so they declare just
 * id.
 */
@AcceleratedUpgrade.Container({
        @AcceleratedUpgrade(
                table = "AccountingTransaction",
                dateColumn = "date",
                columnsUpdater = false,
                indexes = {
                        @TableIndex(columnNames = "id"),
                        @TableIndex(columnNames = "date"),
                        @TableIndex(
                                columnNames = "documentId",
                                filteringCondition = "documentId IS NOT NULL",
                                filteringIsOptional = true
                        )
                }
        ),
        @AcceleratedUpgrade(
                table = "IncomingInvoice",
                readOnly = true,
                dateColumn = "date",
                columnsUpdater = false,
                indexes = {@TableIndex(columnNames = "id")}
        ),
        @AcceleratedUpgrade(
                table = "IncomingService",
                readOnly = true,
                dateColumn = "date",
                columnsUpdater = false,
                indexes = {@TableIndex(columnNames = "id")}
        )
})
class AddAccountingTransactionIncomingDocumentDateUpgrade extends UpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void runUpgradeScript() throws Exception {
        boolean incomingInvoiceExists = DBUtil.tableExists(getConnection(), "IncomingInvoice");
        boolean incomingServiceExists = DBUtil.tableExists(getConnection(), "IncomingService");
        // The script needs at least one source table. When both are missing it returns before the
        // new columns are created, so AccountingTransaction is left unchanged.
        if (!incomingInvoiceExists && !incomingServiceExists) {
            LOG.info("No IncomingInvoice or IncomingService tables found, skipping upgrade");
            return;
        }

        final String guidType = DBUtil.getGuidTypeName(getConnection());
        final String charType = DBUtil.getCharTypeName(getConnection());
        final String dateTimeType = DBUtil.getDateTimeTypeName(getConnection());

        final String tempTable = "TempInvoiceAttributes";
        // Removes any staging table left from an earlier run, so createOrAlterTable builds it from
        // scratch, empty and with its primary key.
        DBUtil.dropTableIfExists(getConnection(), tempTable);
        // The primary key on id allows only one date and number per transaction.
        DBUtil.createOrAlterTable(
                getConnection(),
                tempTable,
                Pair.create("id", guidType + " not null primary key"),
                Pair.create("incomingDate", dateTimeType),
                Pair.create("incomingDocumentNumber", charType));

        try {
            // Both columns are created nullable, so transactions with no matching document simply
            // keep null.
            DBUtil.createOrAlterColumn(getConnection(), "AccountingTransaction", "incomingDocumentDate", dateTimeType, true);
            DBUtil.createOrAlterColumn(getConnection(), "AccountingTransaction", "incomingDocumentNumber", charType, true);
            if (incomingInvoiceExists) {
                LOG.info("Filling TempInvoiceAttributes with IncomingInvoice data");
                // Invoices are staged first and services second, each through the same
                // insert-select.
                fillTempFromIncomingDocument("IncomingInvoice");
            }
            if (incomingServiceExists) {
                LOG.info("Filling TempInvoiceAttributes with IncomingService data");
                fillTempFromIncomingDocument("IncomingService");
            }

            executeUpdate(
                    "CREATE INDEX tempinvoiceattributes_id     \n" +
                    "          ON TempInvoiceAttributes (id)   \n" +
                    ";                                         \n");

            // Each callback gets one month of AccountingTransaction.date as a half-open range.
            // With >= dateFrom and < dateTo, a row dated exactly on a boundary falls into only one
            // month.
            QuerySplitterByMonths splitter = new QuerySplitterByMonths("AccountingTransaction", "date", this);
            splitter.splitAndProcess(getConnection(), (dateFrom, dateTo) -> {
                String updateQuery;
                // PostgreSQL joins the staging table through UPDATE ... FROM with the condition in
                // WHERE. The other branch targets the alias and names AccountingTransaction in its
                // own FROM ... JOIN.
                if (DBUtil.isPostgreSQL(getConnection())) {
                    updateQuery =
                            "UPDATE AccountingTransaction atr                                \n" +
                            "   SET incomingDocumentDate   = t.incomingDate                  \n" +
                            "     , incomingDocumentNumber = t.incomingDocumentNumber        \n" +
                            "  FROM TempInvoiceAttributes t                                  \n" +
                            " WHERE atr.id = t.id                                            \n" +
                            "   AND atr.date >= ?                                            \n" +
                            "   AND atr.date < ?                                             \n" +
                            ";                                                               \n";
                } else {
                    updateQuery =
                            "UPDATE atr                                                      \n" +
                            "   SET incomingDocumentDate   = t.incomingDate                  \n" +
                            "     , incomingDocumentNumber = t.incomingDocumentNumber        \n" +
                            "  FROM AccountingTransaction atr                                \n" +
                            "  JOIN TempInvoiceAttributes t ON atr.id = t.id                 \n" +
                            " WHERE atr.date >= ?                                            \n" +
                            "   AND atr.date < ?                                             \n" +
                            ";                                                               \n";
                }
                // The two bound values fill the placeholders in order, lower bound first, after
                // conversion by DateUtils.toDate.
                DBUtil.prepareAndExecute(
                        getConnection(),
                        updateQuery,
                        DateUtils.toDate(dateFrom),
                        DateUtils.toDate(dateTo));
            });

        } finally {
            // Runs even when filling fails, so the staging table never outlives the script.
            DBUtil.dropTableIfExists(getConnection(), tempTable);
        }
    }

    // Stages one row for every transaction whose documentId equals an id in documentTable, copying
    // that document's incomingDate and documentNumber. Transactions that already have
    // incomingDocumentDate are skipped. documentTable is concatenated straight into the SQL, so it
    // must be a bare table name; the only callers pass the two constant names.
    private void fillTempFromIncomingDocument(@NotNull final String documentTable) {
        String insertQuery =
                "INSERT INTO TempInvoiceAttributes (                                \n" +
                "            id                                                     \n" +
                "          , incomingDate                                           \n" +
                "          , incomingDocumentNumber                                 \n" +
                "            )                                                      \n" +
                "     SELECT atr.id                                                 \n" +
                "          , d.incomingDate                                         \n" +
                "          , d.documentNumber                                       \n" +
                "       FROM " + documentTable + " d                                    \n" +
                "       JOIN AccountingTransaction atr                              \n" +
                "         ON atr.documentId = d.id                                  \n" +
                "      WHERE atr.incomingDocumentDate IS NULL                       \n" +
                ";                                                                  \n";
        new QueryBuilder(insertQuery).execute(getConnection());
    }
}
