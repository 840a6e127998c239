/*
 * For automatic incoming invoices that are still marked non-editable and belong to a cash session
 * event (dtype CSE) with a close date, removes their zero-sum IIPAY accounting transactions and
 * sets editable back to the automatic flag. The work runs as three SQL statements over the same
 * selection of invoices: first a DeletedEntity record is written for every transaction to be
 * removed, then those transactions are deleted, then the invoices themselves are updated. The
 * order matters, because the DeletedEntity insert reads the transactions that the next statement
 * deletes, and both of them select invoices by editable = 0, which the last statement changes.
 */
package resto.db.upgrade.script.v6_3;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;

/**
 * <p>Для автоматических входящих накладных с признаком editable = false из закрытых кассовых смен
 * удаляет нулевые проводки IIPAY и выставляет признак editable равным признаку automatic.</p>
 *
 */
public class FixIncomingInvoiceEditableUpgrade extends UpgradeScript {

	@Override
	@NotNull
	public String getId() {
		return "FixIncomingInvoiceEditableUpgrade3";
	}

	@Override
	public void runUpgradeScript() throws Exception {
		if (!DBUtil.tableExists(getConnection(), "IncomingInvoice")) {
			log().info("Table IncomingInvoice not present, skipping upgrade");
			return;
		}
		// The id-generation expression and the GUID column type are taken from DBUtil for the
		// current connection, so the generated SQL and the column definitions match the database
		// in use.
		String newIdFunction = DBUtil.getGuidNewIdFunction(getConnection());
		String guidType = DBUtil.getGuidTypeName(getConnection());

		// Both columns are referenced by the statements below (ii.sessionId in every join,
		// departmentId in the DeletedEntity insert), so they are created or adjusted before any of
		// them runs.
		DBUtil.createOrAlterColumn(getConnection(), "IncomingInvoice", "sessionId", guidType, true);
		// The queries compare CAST(automatic AS INT) and CAST(editable AS INT) with 1 and 0 so the
		// same text works however the boolean columns are stored. Each DeletedEntity row gets a
		// new id, no lastModifyNode, a revision one above DBVersion.revision and the transaction's
		// department. In the final update each invoice's revision becomes the larger of its own
		// and its session event's revision: an invoice at 40 whose session is at 55 ends at 55,
		// one at 70 stays at 70. Since only automatic invoices are selected, editable = automatic
		// makes them editable.
		DBUtil.createOrAlterColumn(getConnection(), "DeletedEntity", "departmentId", guidType, true);

		// добавляем запись об удалении проводки (в incomingInvoice выставим атрибут "editable" обратно в true)
		executeUpdate("INSERT INTO DeletedEntity(                                   \n" +
					  "       id                                                    \n" +
					  "     , lastModifyNode                                        \n" +
					  "     , revision                                              \n" +
					  "     , created                                               \n" +
					  "     , deletedEntityId                                       \n" +
					  "     , departmentId                                          \n" +
					  "     , entityType                                            \n" +
					  ")                                                            \n" +
					  "SELECT " + newIdFunction + "                                 \n" +
					  "     , NULL                                                  \n" +
					  "     , (SELECT revision + 1 FROM DBVersion)                  \n" +
					  "     , CURRENT_TIMESTAMP                                     \n" +
					  "     , at.id                                                 \n" +
					  "     , at.department                                         \n" +
					  "     , 'AccountingTransaction'                               \n" +
					  "  FROM AccountingTransaction at                              \n" +
					  " WHERE sum = 0                                               \n" +
					  "   AND type = 'IIPAY'                                        \n" +
					  "   AND documentId IN (                                       \n" +
					  "SELECT ii.id                                                 \n" +
					  "  FROM IncomingInvoice ii                                    \n" +
					  "  JOIN UserActionEvent cse ON ii.sessionId = cse.session_id  \n" +
					  " WHERE CAST(ii.automatic AS INT) = 1                         \n" +
					  "   AND CAST(ii.editable AS INT) = 0                          \n" +
					  "   AND cse.dtype = 'CSE'                                     \n" +
					  "   AND cse.closeDate IS NOT NULL                             \n" +
					  ");                                                           \n");

		// как следует удаляем проводку
		executeUpdate("DELETE                                                       \n" +
					  "  FROM AccountingTransaction                                 \n" +
					  " WHERE sum = 0                                               \n" +
					  "   AND type = 'IIPAY'                                        \n" +
					  "   AND documentId IN (                                       \n" +
					  "SELECT ii.id                                                 \n" +
					  "  FROM IncomingInvoice ii                                    \n" +
					  "  JOIN UserActionEvent cse ON ii.sessionId = cse.session_id  \n" +
					  " WHERE CAST(ii.automatic AS INT) = 1                         \n" +
					  "   AND CAST(ii.editable AS INT) = 0                          \n" +
					  "   AND cse.dtype = 'CSE'                                     \n" +
					  "   AND cse.closeDate IS NOT NULL                             \n" +
					  ");                                                           \n");

		// наконец выставляем признак editable в истинное состояние
		executeUpdate("WITH i AS (                                                           \n" +
					  "SELECT ii.id invoiceId                                                \n" +
					  "     , CASE WHEN ii.revision > cse.revision                           \n" +
					  "            THEN ii.revision ELSE cse.revision END maxRevision        \n" +
					  "  FROM IncomingInvoice ii                                             \n" +
					  "  JOIN UserActionEvent cse ON ii.sessionId = cse.session_id           \n" +
					  " WHERE CAST(ii.automatic AS INT) = 1                                  \n" +
					  "   AND CAST(ii.editable AS INT) = 0                                   \n" +
					  "   AND cse.dtype = 'CSE'                                              \n" +
					  "   AND cse.closeDate IS NOT NULL                                      \n" +
					  ")                                                                     \n" +
					  "UPDATE IncomingInvoice                                                \n" +
					  "   SET editable = automatic                                           \n" +
					  "     , lastModifyNode = NULL                                          \n" +
					  "     , revision = (SELECT maxRevision FROM i WHERE i.invoiceId = id)  \n" +
					  " WHERE id IN (SELECT invoiceId FROM i)                                \n" +
					  ";                                                                     \n");
	}
}
