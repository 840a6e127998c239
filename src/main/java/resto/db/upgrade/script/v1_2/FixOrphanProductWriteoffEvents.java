/*
 * Repairs WROFF writeoff events whose document row is missing. It first gives null types and
 * document numbers default values. It then reads each orphan event, recreates its WriteoffDocument
 * under the event's own writeoffDocumentId and adds one WriteoffDocumentItem per event. Finally it
 * stores that item id on the event and on the accounting transactions that point at it. The
 * defaults must run first so that the orphan query, which filters on type WROFF, also finds events
 * whose type was null.
 */
package resto.db.upgrade.script.v1_2;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;

public class FixOrphanProductWriteoffEvents extends OldUpgradeScript {
    @Override
    public void beforeLoadEntites() throws Exception {
        // проставить тип по умолчанию для событий списания
        executeUpdate(new QueryBuilder("update ProductWriteoffEvent set type='WROFF' where type is null"));
        // проставить номер по умолчанию для событий списания
        executeUpdate(new QueryBuilder("update ProductWriteoffEvent set writeoffDocumentNumber='0' where writeoffDocumentNumber is null"));

        // создадим документы для событий списания без документа
        new QueryBuilder(
        "select id, date, product, amount, storeFrom, accountTo, session_id, writeoffDocumentId, writeoffDocumentNumber\n" +
        "from ProductWriteoffEvent where type='WROFF' and not exists (select * from WriteoffDocument wd where wd.id=writeoffDocumentId)"
        ).executeQuery(HibernateSession.getJDBCConnection(), resultSet -> {
            // Holds the document ids already inserted in this run, so events that share one
            // writeoffDocumentId produce a single document with several items.
            Set<Guid> insertedDocuments = Sets.newHashSet();
            while (resultSet.next()) {
                Guid eventId = getGuid(resultSet, "id");
                java.sql.Timestamp date = resultSet.getTimestamp("date");
                Guid productId = getGuid(resultSet, "product");
                BigDecimal amount = resultSet.getBigDecimal("amount");
                Guid storeFrom = getGuid(resultSet, "storeFrom");
                Guid accountTo = getGuid(resultSet, "accountTo");
                Guid sessionId = getGuid(resultSet, "session_id");
                Guid writeoffDocumentId = getGuid(resultSet, "writeoffDocumentId");
                String writeoffDocumentNumber = resultSet.getString("writeoffDocumentNumber");


                // Set.add returns false for a repeated id. For example, three events for document
                // D insert D once and three items. The document's date, store, account, session
                // and number come from the first event read for it.
                if (insertedDocuments.add(writeoffDocumentId)) {
                    // One timestamp is used for both dateModified and dateCreated.
                    java.util.Date now = new java.util.Date();
                    // Status and editable are fixed at 1. The event's session id fills both
                    // session_id and sessionId, and the revision comes from getRevision().
                    executeUpdate(new QueryBuilder("INSERT INTO [WriteoffDocument]\n" +
                            "           ([id]\n" +
                            "           ,[dateincoming]\n" +
                            "           ,[status]\n" +
                            "           ,[documentnumber]\n" +
                            "           ,[datemodified]\n" +
                            "           ,[datecreated]\n" +
                            "           ,[store]\n" +
                            "           ,[accountto]\n" +
                            "           ,[session_id]\n" +
                            "           ,[revision]\n" +
                            "           ,[editable]\n" +
                            "           ,[sessionId])\n" +
                            "     VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", writeoffDocumentId, date,
                                    1,
                                    writeoffDocumentNumber, now, now, storeFrom, accountTo, sessionId, getRevision(),
                                    1,
                                    sessionId
                            ));
                }
                // Each event gets its own new item with num 1, the event's product and amount, and
                // a null unit and container.
                Guid itemId = Guid.next();
                executeUpdate(new QueryBuilder("INSERT INTO [WriteoffDocumentItem]\n" +
                                "           ([id]\n" +
                                "           ,[product]\n" +
                                "           ,[num]\n" +
                                "           ,[amount]\n" +
                                "           ,[amountunit]\n" +
                                "           ,[writeoffdocument_id]\n" +
                                "           ,[containerId])" +
                                "     VALUES (?, ?, ?, ?, ?, ?, ?)", itemId, productId, 1, amount, null, writeoffDocumentId, null
                ));

                // пропишем itemId в событие списания:
                executeUpdate(new QueryBuilder("update ProductWriteoffEvent set documentItemId=? where id=?", itemId, eventId));

                // и в транзакции:
                executeUpdate(new QueryBuilder("update AccountingTransaction set documentItemId=? where writeoff_id=?", itemId, eventId));
            }
        });
    }

    /**
     * Reads a binary column and turns its bytes into a Guid.
     */
    private static Guid getGuid(ResultSet resultSet, String columnLabel) throws SQLException {
        return Guid.fromByteArray(resultSet.getBytes(columnLabel));
    }

    @NotNull
    @Override
    public String getId() {
        return "FixOrphanProductWriteoffEvents";
    }
}
