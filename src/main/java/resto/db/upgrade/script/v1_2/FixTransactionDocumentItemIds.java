/*
 * Sets documentItemId on internal transfer and transformation accounting transactions in two
 * passes. The first pass uses set-based updates only where exactly one item matches the document,
 * product and amount. The second pass reads each remaining transaction with all its candidate
 * items into the itemIds multimap. It then gives every transaction a distinct item, one update at
 * a time. The processor lambda and the loop share itemIds and processedItemIds, which live on the
 * instance and grow with each run.
 */
package resto.db.upgrade.script.v1_2;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.ResultSetProcessor;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.upgrade.OldUpgradeScript;
import resto.utils.log4j.RestoLogger;

public class FixTransactionDocumentItemIds extends OldUpgradeScript {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void beforeLoadEntites() throws Exception {

        // The unambiguous matches go first, so the pair queries below only see transactions that
        // are still null.
        DBUtil.execute(HibernateSession.getJDBCConnection(), INTERNAL_TRANSFER_QUERY);
        DBUtil.execute(HibernateSession.getJDBCConnection(), TRANSFORMATION_DOCUMENT_QUERY);

        // Collects transaction-to-item pairs from both pair queries into itemIds. An SQLException
        // is passed on through RestoException.rethrow.
        ResultSetProcessor processor = resultSet -> {
            try {
                while (resultSet.next()) {
                    Guid transactionId = Guid.fromByteArray(resultSet.getBytes(1));
                    Guid itemId = Guid.fromByteArray(resultSet.getBytes(2));
                    itemIds.put(transactionId, itemId);
                }
            } catch (SQLException e) {
                throw RestoException.rethrow(e);
            }
        };

        DBUtil.executeQuery(HibernateSession.getJDBCConnection(), DUPLICATE_INTERNAL_TRANSFERS_QUERY, processor);
        DBUtil.executeQuery(HibernateSession.getJDBCConnection(), DUPLICATE_TRANSFORMATION_DOCUMENTS_QUERY, processor);

        // For each transaction, the last candidate item not yet given to another transaction is
        // chosen. For example, T1 and T2 both match items A and B: T1 takes one, say B, then T2
        // skips B and takes A.
        for (Map.Entry<Guid, Collection<Guid>> entry : itemIds.asMap().entrySet()) {
            Guid itemIdForUpdate = null;
            for (Guid itemId : entry.getValue()) {
                if (processedItemIds.contains(itemId)) {
                    continue;
                }
                itemIdForUpdate = itemId;
            }
            // If every candidate is already used, the transaction stays null and only a warning is
            // logged.
            if (itemIdForUpdate == null) {
                LOG.warn.format("Cannot find item id for transaction with id = %s", entry.getKey());
                continue;
            }
            // Marks the item as used, so later transactions with the same document, product and
            // amount get different items.
            processedItemIds.add(itemIdForUpdate);
            HibernateUtil.executeUpdate(new QueryBuilder(UPDATE_TRANSACTION_DOCUMENT_ITEM_ID_QUERY, itemIdForUpdate, entry.getKey()));
        }

    }

    /**
     * Item ids already assigned during this run, across both document types.
     */
    private Collection<Guid> processedItemIds = new HashSet<>();

    /**
     * The count(*) = 1 test limits the update to transactions with exactly one item of equal
     * document, product and amount. For example, a transfer with two identical lines is left for
     * the pair pass.
     */
    private static final String INTERNAL_TRANSFER_QUERY =
            "update AccountingTransaction\n" +
            "set documentItemId = it.id\n" +
            "from InternalTransferItem it\n" +
            "where\n" +
            "AccountingTransaction.documentItemId is null and\n" +
            "AccountingTransaction.type = 'TRNSF' and\n" +
            "AccountingTransaction.documentid = it.transfer_id and\n" +
            "AccountingTransaction.from_product = it.product and\n" +
            "AccountingTransaction.from_amount = it.amount and\n" +
            "1 =\n" +
            "(select count(*) from InternalTransferItem it2 \n" +
            " where\n" +
            " AccountingTransaction.documentid = it2.transfer_id and\n" +
            " AccountingTransaction.from_product = it2.product and\n" +
            " AccountingTransaction.from_amount = it2.amount\n" +
            ")";

    /**
     * Works like the transfer query, but for TRANS transactions, with items linked through
     * document_id.
     */
    private static final String TRANSFORMATION_DOCUMENT_QUERY =
            "update AccountingTransaction\n" +
            "set documentItemId = it.id\n" +
            "from TransformationDocumentItem it\n" +
            "where\n" +
            "AccountingTransaction.documentItemId is null and\n" +
            "AccountingTransaction.type = 'TRANS' and\n" +
            "AccountingTransaction.documentid = it.document_id and\n" +
            "AccountingTransaction.from_product = it.product and\n" +
            "AccountingTransaction.from_amount = it.amount and\n" +
            "1 =\n" +
            "(select count(*) from TransformationDocumentItem it2 \n" +
            " where\n" +
            " AccountingTransaction.documentid = it2.document_id and\n" +
            " AccountingTransaction.from_product = it2.product and\n" +
            " AccountingTransaction.from_amount = it2.amount\n" +
            ")";

    /**
     * Lists every pairing of a still-null TRNSF transaction with a matching item, so one
     * transaction can appear several times.
     */
    private static final String DUPLICATE_INTERNAL_TRANSFERS_QUERY =
            "select at.id, it.id from\n" +
            "AccountingTransaction at inner join InternalTransferItem it\n" +
            "on\n" +
            "at.documentid = it.transfer_id and\n" +
            "at.from_product = it.product and\n" +
            "at.from_amount = it.amount and\n" +
            "at.type = 'TRNSF'\n" +
            "where at.documentItemId is null";

    private static final String DUPLICATE_TRANSFORMATION_DOCUMENTS_QUERY =
            "select at.id, it.id from\n" +
            "AccountingTransaction at inner join TransformationDocumentItem it\n" +
            "on\n" +
            "at.documentid = it.document_id and\n" +
            "at.from_product = it.product and\n" +
            "at.from_amount = it.amount and\n" +
            "at.type = 'TRANS'\n" +
            "where at.documentItemId is null";

    /**
     * Uses the indexed placeholders ?0 and ?1, bound in order to the item id and then the
     * transaction id.
     */
    private static final String UPDATE_TRANSACTION_DOCUMENT_ITEM_ID_QUERY =
            "UPDATE AccountingTransaction SET documentItemId = ?0 WHERE id = ?1";

    /**
     * HashMultimap keeps each transaction-item pair only once, so repeated rows from the joins
     * collapse into one.
     */
    private final Multimap<Guid,Guid> itemIds = HashMultimap.create();

    @NotNull
    @Override
    public String getId() {
        return "FixTransactionDocumentItemIds";
    }
}
