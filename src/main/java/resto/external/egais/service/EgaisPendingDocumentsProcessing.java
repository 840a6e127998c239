/*
 * Releases the pending EGAIS mark balance queries of one source one at a time. Inside a
 * transaction it loads that source's pending queries. Once the operation date reaches the incoming
 * date of the first one, it marks that query to send and pushes all the others to a date a fixed
 * number of minutes later. Repeated calls therefore send queries spaced by at least that interval.
 */
package resto.external.egais.service;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.caller.TerminalSessionImpl;
import resto.db.Transactional;
import resto.external.egais.dao.LoadedEgaisInternalDocumentsDao;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.markinfo.EgaisMarkBalanceQuery;
import resto.utils.DateUtils;

/**
 * Обработать документы pending
 */
public class EgaisPendingDocumentsProcessing {
    @NotNull
    private final LoadedEgaisInternalDocumentsDao loadedEgaisInternalDocumentsDao;

    public EgaisPendingDocumentsProcessing(@NotNull LoadedEgaisInternalDocumentsDao loadedEgaisInternalDocumentsDao) {
        this.loadedEgaisInternalDocumentsDao = loadedEgaisInternalDocumentsDao;
    }

    /**
     * Если для первого запроса в pending наступила дата, переводит его в to_send, а всем остальным
     * запросам в pending выставляет дату: текущая дата плюс заданное число минут.
     *
     * @param sourceRarId  источник документов
     * @param intervalMinutes минут добавляем
     */
    @Transactional
    public void processPendingDocuments(@NotNull String sourceRarId, int intervalMinutes) {
        final List<EgaisMarkBalanceQuery> existingPendingDocuments = loadedEgaisInternalDocumentsDao.getEgaisMarkBalanceQueriesPending(sourceRarId);

        if (existingPendingDocuments.isEmpty()) {
            return;
        }

        // Only the first query, in the order the DAO returns them, can be released; the rest wait
        // for a later call.
        final EgaisMarkBalanceQuery firstDocument = existingPendingDocuments.get(0);

        // первый документ обрабатываем, только когда наступила его дата
        if (DateUtils.isAfterOrEqual(TerminalSessionImpl.getOpDate(), firstDocument.getDateIncoming())) {
            // Example: with an operation date of 10:00, a first query due at 09:55 and an interval
            // of 5, this query becomes TO_SEND and every other pending query gets 10:05.
            firstDocument.setStatus(EgaisInternalDocumentStatus.TO_SEND);
            // первый документ обработан, остальные можно добавить сдвиг
            existingPendingDocuments.remove(firstDocument);

            for (EgaisMarkBalanceQuery document : existingPendingDocuments) {
                // Every remaining query gets the same new date, computed from the operation date
                // rather than its own previous date. If the first query is not yet due, no query
                // is changed.
                Date newDate = org.apache.commons.lang3.time.DateUtils.addMinutes(TerminalSessionImpl.getOpDate(), intervalMinutes);
                document.setDateIncoming(newDate);
            }
        }
    }
}
