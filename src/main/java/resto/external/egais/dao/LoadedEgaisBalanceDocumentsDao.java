/*
 * Keeps two in-memory indexed views over EGAIS balance documents, registers them with the entity
 * manager in the constructor, and answers every query from those views alone. One view groups
 * documents by sender RAR id, balance type and status, and orders each group by FIFO effective
 * date. The other finds a document by its reply id. List-returning queries copy the view's result
 * into a new ArrayList, so callers get their own list rather than the view itself.
 */
package resto.external.egais.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.balance.EgaisBalanceDocumentStatus;
import resto.external.egais.model.balance.EgaisBalanceDocumentType;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.index.KeyedSortedSet;

public class LoadedEgaisBalanceDocumentsDao {
    /**
     * Partial index: only documents that are not deleted and have status TO_SEND or REPLY_RECEIVED
     * enter it, so documents in any other status cannot be found through it. Within a group,
     * elements are ordered by getDateEffectiveForFifo with nulls first; searchRange and last()
     * work on that date.
     */
    private final DefaultIndexedView<EgaisBalanceDocument, BalanceKey, Date, Guid> indexBySenderRarIdTypeStatusNotDeletedPartial;
    /**
     * Holds only documents with a non-null reply id. Both the element id and the sort value are
     * the entity id here, not a date.
     */
    private final DefaultIndexedView<EgaisBalanceDocument, String, Guid, Guid> indexEgaisBalanceByReplyId;

    public LoadedEgaisBalanceDocumentsDao(@NotNull AbstractMemoryEntityManager entityManager) {
        indexBySenderRarIdTypeStatusNotDeletedPartial = new DefaultIndexedView<>(
                "EgaisBalanceDocument_senderRarId_type_status",
                b -> new BalanceKey(b.getSourceRarId(), b.getBalanceType(), b.getBalanceStatus()),
                IndexHashingStrategy.EQUALITY,
                b -> !b.isDeleted() &&
                        (b.getBalanceStatus() == EgaisBalanceDocumentStatus.TO_SEND ||
                        b.getBalanceStatus() == EgaisBalanceDocumentStatus.REPLY_RECEIVED),
                Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
                EgaisAbstractDocument::getDateEffectiveForFifo, Ordering.natural().nullsFirst(),
                false);

        indexEgaisBalanceByReplyId = new DefaultIndexedView<>(
                "EgaisOutgoingInvoice_replyId",
                EgaisAbstractDocument::getReplyId, IndexHashingStrategy.EQUALITY,
                b -> b.getReplyId() != null,
                Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
                Entity.FUNCTION_ID, Ordering.natural().nullsFirst(), true);

        // Both views are registered under EgaisBalanceDocument.class; the query methods below read
        // nothing but these views.
        entityManager.addIndexedView(EgaisBalanceDocument.class, indexBySenderRarIdTypeStatusNotDeletedPartial);
        entityManager.addIndexedView(EgaisBalanceDocument.class, indexEgaisBalanceByReplyId);
    }

    /**
     * Возвращает список неудалённых документов остатков ЕГАИС, ожидающих отправки
     * @param senderRarId RarID отправителя
     * @return список неудалённых документов остатков ЕГАИС, ожидающих отправки
     */
    @NotNull
    public List<EgaisBalanceDocument> getEgaisBalancesToSend(@NotNull String senderRarId,
                                                               @NotNull EgaisBalanceDocumentType balanceType) {
        // The status in the key is fixed to TO_SEND, so for sender "A" and a given type this
        // returns only that group's waiting documents, in FIFO-date order.
        return Lists.newArrayList(indexBySenderRarIdTypeStatusNotDeletedPartial
                .getAll(new BalanceKey(senderRarId, balanceType, EgaisBalanceDocumentStatus.TO_SEND)));
    }

    /**
     * Возвращает список неудалённых документов остатков ЕГАИС с полученным ответом, начиная с заданной даты
     * @param senderRarId RarID отправителя
     * @param dateFrom Дата, начиная с которой надо включить в список
     * @return список неудалённых документов остатков ЕГАИС с полученным ответом
     */
    @NotNull
    public List<EgaisBalanceDocument> getEgaisBalancesReceived(@NotNull String senderRarId,
                                                                 @NotNull EgaisBalanceDocumentType balanceType,
                                                                 @NotNull Date dateFrom) {
        // The lower bound is inclusive: a document whose FIFO date equals dateFrom is returned.
        // Only the REPLY_RECEIVED group for this sender and type is searched.
        return Lists.newArrayList(indexBySenderRarIdTypeStatusNotDeletedPartial
                .searchRange(new BalanceKey(senderRarId, balanceType, EgaisBalanceDocumentStatus.REPLY_RECEIVED),
                        IntervalCriteria.greaterOrEqualsThan(dateFrom)));
    }

    /**
     * Возвращает последний неудалённый документ остатков ЕГАИС с полученным ответом
     * @param senderRarId RarID отправителя
     * @return последний документ остатков ЕГАИС с полученным ответом или null, если таких нет
     */
    @Nullable
    public EgaisBalanceDocument tryGetLastKnownEgaisBalance(@NotNull String senderRarId,
                                                              @NotNull EgaisBalanceDocumentType balanceType) {
        // getElements yields null when no group exists for the key, which the next line handles.
        KeyedSortedSet<EgaisBalanceDocument, Date> documents =
                indexBySenderRarIdTypeStatusNotDeletedPartial.getElements(
                        new BalanceKey(senderRarId, balanceType, EgaisBalanceDocumentStatus.REPLY_RECEIVED));
        // "Last" means the greatest FIFO effective date in the REPLY_RECEIVED group, not the most
        // recently stored document.
        return documents == null ? null : documents.last();
    }

    @Nullable
    public EgaisBalanceDocument getEgaisBalanceByReplyId(@NotNull String replyId) {
        // Looks up by exact reply id; a document whose reply id is null is never in this view, so
        // it cannot be found here.
        return indexEgaisBalanceByReplyId.getUniqueElement(replyId);
    }

    /**
     * Composite key for the first index. A key built fresh in a query must compare equal to the
     * key computed from a stored document, so equality covers all three fields.
     */
    private static final class BalanceKey {
        @NotNull private final String fsRarId;
        @NotNull private final EgaisBalanceDocumentType balanceType;
        @NotNull private final EgaisBalanceDocumentStatus balanceStatus;

        public BalanceKey(@NotNull String fsRarId, @NotNull EgaisBalanceDocumentType balanceType,
                          @NotNull EgaisBalanceDocumentStatus balanceStatus) {
            this.fsRarId = fsRarId;
            this.balanceType = balanceType;
            this.balanceStatus = balanceStatus;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BalanceKey that = (BalanceKey) o;
            return Objects.equals(fsRarId, that.fsRarId) &&
                    Objects.equals(balanceType, that.balanceType) &&
                    Objects.equals(balanceStatus, that.balanceStatus);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so equal keys always land in the
            // same hash group under IndexHashingStrategy.EQUALITY.
            return Objects.hash(fsRarId, balanceType, balanceStatus);
        }
    }
}
