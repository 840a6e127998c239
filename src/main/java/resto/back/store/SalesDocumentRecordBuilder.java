/*
 * Builds list records for sales documents by taking the generic outgoing-document records from the
 * base builder and adding the cash register number and shift number of each document's cash
 * session. Shift closures are read in one projection query over the widened date range and indexed
 * by session ID. Each record then reaches its source document through the document ID, and from it
 * the session. The records keep the base builder's order and are the same objects, updated in
 * place.
 */
package resto.back.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.TransactionType;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.OutgoingDocumentListRecord;
import resto.back.sales.CloseSessionEvent;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.ProjectionBuilder;
import resto.db.hibernate.TypedProjection;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;

/**
 * Строитель записей списка документов для накладной продаж.
 */
public class SalesDocumentRecordBuilder extends OutgoingDocumentRecordBuilder<SalesDocument> {

    public SalesDocumentRecordBuilder(TransactionType transactionType) {
        super(transactionType);
    }

    @NotNull
    @Override
    public List<AccountingDocumentListRecord> build(@NotNull List<SalesDocument> docs, @NotNull IntervalCriteria<Date> dateIn) {
        // The base builder must run first: its records carry the document IDs used to find each
        // source document, and the values it sets stay unless a session match overwrites them.
        List<AccountingDocumentListRecord> baseRecords = super.build(docs, dateIn);
        return updateRecords(docs, dateIn, baseRecords);
    }

    private List<AccountingDocumentListRecord> updateRecords(@NotNull List<SalesDocument> docs, @NotNull IntervalCriteria<Date> dateIn, List<AccountingDocumentListRecord> baseRecords) {
        List<AccountingDocumentListRecord> recordList = Lists.newArrayList();
        final Map<Guid, Integer> cashNumbersMap = Maps.newHashMap();
        final Map<Guid, Integer> sessionNumbersMap = Maps.newHashMap();
        // Index of the input documents by ID so each record finds its document without scanning
        // the list.
        final Map<Guid, SalesDocument> docMap = Maps.newHashMap();
        final TypedProjection<Guid> sessionIdProj = CloseSessionEvent.SESSION_ID.typedValue();
        final TypedProjection<Integer> cashNumberProj = CloseSessionEvent.CASHREGISTER_NUMBER.typedValue();
        final TypedProjection<Integer> sessionNumberProj = CloseSessionEvent.SESSION_NUMBER.typedValue();
        for (SalesDocument doc : docs) {
            docMap.put(doc.getId(), doc);
        }
        // Закрытия смен ищутся с запасом в два дня по обе стороны интервала
        List<CriteriaResult> cList = new ProjectionBuilder().append(sessionIdProj)
                .append(cashNumberProj)
                .append(sessionNumberProj)
                .buildAndList(HibernateSession.get().createCriteria(CloseSessionEvent.class)
                                .add(CloseSessionEvent.DATE.greaterOrEquals(DateUtils.toDate(DateUtils.toLocalDateTime(dateIn.getFrom()).minusDays(2))))
                                .add(CloseSessionEvent.DATE.lessOrEquals(DateUtils.toDate(DateUtils.toLocalDateTime(dateIn.getTo()).plusDays(2))))
        );
        // The window is shifted by whole days with the time of day kept, so a three-day interval
        // is searched over seven days. If two rows share a session ID, the later row overwrites
        // the earlier one in both maps.
        for (CriteriaResult cListResult : cList) {
            Guid sessionId = cListResult.get(sessionIdProj);
            cashNumbersMap.put(sessionId, cListResult.get(cashNumberProj));
            sessionNumbersMap.put(sessionId, cListResult.get(sessionNumberProj));
        }
        for (AccountingDocumentListRecord accountingDocRecord : baseRecords) {
            // The cast relies on the base builder producing outgoing records, which are the type
            // that has the cash and session number setters.
            OutgoingDocumentListRecord outgoingDocumentListRecord = (OutgoingDocumentListRecord) accountingDocRecord;
            SalesDocument doc = docMap.get(outgoingDocumentListRecord.getDocumentID());
            Guid sessionId = doc.getSessionId();
            // A document with no session, or whose closure lies outside the window, keeps the
            // values from the base builder; each number is checked separately because a map lookup
            // yields null for a missing session or a null column.
            if (sessionId != null) {
                Integer cashNumber = cashNumbersMap.get(sessionId);
                if (cashNumber != null) {
                    outgoingDocumentListRecord.setCashNumber(cashNumber);
                }
                Integer sessionNumber = sessionNumbersMap.get(sessionId);
                if (sessionNumber != null) {
                    outgoingDocumentListRecord.setSessionNumber(sessionNumber);
                }
            }
            recordList.add(outgoingDocumentListRecord);
        }
        return recordList;
    }
}
