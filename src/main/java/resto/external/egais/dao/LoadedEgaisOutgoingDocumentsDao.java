/*
 * Keeps seven in-memory indexes over outgoing EGAIS invoices and answers lookups from them. The
 * constructor builds each index, with its own key function, admission predicate and ordering, and
 * then registers all of them with the shared entity manager. The query methods then read only from
 * these indexes, never from storage. Every lookup method must build its key tuple in exactly the
 * field order that the matching key lambda uses, or it will find nothing.
 */
package resto.external.egais.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.javatuples.Pair;
import org.javatuples.Quintet;
import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.external.AbstractExternalDocument;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceConfirmStatus;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceStatus;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.utils.collect.CollectionsUtil;

public class LoadedEgaisOutgoingDocumentsDao {
    /**
     * Each index pairs a key extractor with a predicate that decides which invoices it holds; the
     * four lookups read through getUniqueElement sit on the views built with a final true
     * argument.
     */
    private final DefaultIndexedView<EgaisOutgoingInvoice, Quintet<String, String, Date, String, String>, Guid, Guid> indexEgaisInvoiceByShipperRecipientUnique;
    private final DefaultIndexedView<EgaisOutgoingInvoice, Pair<String, String>, Guid, Guid> indexEgaisInvoiceBySenderRarIdWbRegIdUnique;
    private final DefaultIndexedView<EgaisOutgoingInvoice, Pair<String, EgaisOutgoingInvoiceStatus>, Date, Guid> indexEgaisInvoiceBySenderRarIdToSend;
    private final DefaultIndexedView<EgaisOutgoingInvoice, String, Date, Guid> indexBySenderRarAccountable;
    private final DefaultIndexedView<EgaisOutgoingInvoice, String, Guid, Guid> indexEgaisInvoiceByReplyId;
    private final DefaultIndexedView<EgaisOutgoingInvoice, String, Guid, Guid> indexEgaisInvoiceByReplyIdAct;
    private final DefaultIndexedView<EgaisOutgoingInvoice, Triplet<String, String, Date>, Guid, Guid> indexEgaisInvoiceBySenderRarIdWbNumberWbDateUnique;

    public LoadedEgaisOutgoingDocumentsDao(@NotNull AbstractMemoryEntityManager entityManager) {
        // The key order is identity, number, date, shipper, recipient; getEgaisInvoice must build
        // its Quintet in this same order, not in its own parameter order.
        indexEgaisInvoiceByShipperRecipientUnique = new DefaultIndexedView<>(
                "EgaisOutgoingInvoice_identity_wbNumber_wbDate_shipperRarId_recipientRarId",
                (EgaisOutgoingInvoice invoice) -> Quintet.with(
                        invoice.getIdentityId(),
                        invoice.getWbNumber(),
                        invoice.getWbDate(),
                        invoice.getShipperInfo().getClientRegId(),
                        invoice.getRecipientInfo().getClientRegId()
                ),
                IndexHashingStrategy.EQUALITY,
                (EgaisOutgoingInvoice document) -> true,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                true
        );
        // The key requires a non-null sender RAR id, since requireNonNull throws
        // NullPointerException otherwise; the predicate admits only invoices that already have a
        // wbRegId.
        indexEgaisInvoiceBySenderRarIdWbRegIdUnique = new DefaultIndexedView<>(
                "EgaisOutgoingInvoice_senderRarId_wbRegId",
                (EgaisOutgoingInvoice invoice) -> Pair.with(Objects.requireNonNull(invoice.getSenderRarId()), invoice.getWbRegId()),
                IndexHashingStrategy.EQUALITY,
                (EgaisOutgoingInvoice invoice) -> invoice.getWbRegId() != null,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                true
        );
        // The predicate admits only TO_SEND and ANSWER_TO_SEND invoices, and the status is part of
        // the key, so each query sees one of the two queues. Entries are ordered by incoming date.
        indexEgaisInvoiceBySenderRarIdToSend = new DefaultIndexedView<>(
                "EgaisOutgoingInvoice_senderRarId_toSend",
                (EgaisOutgoingInvoice invoice) -> Pair.with(invoice.getSenderRarId(), invoice.getStatus()),
                IndexHashingStrategy.EQUALITY,
                (EgaisOutgoingInvoice invoice) -> invoice.getStatus() == EgaisOutgoingInvoiceStatus.TO_SEND || invoice.getStatus() == EgaisOutgoingInvoiceStatus.ANSWER_TO_SEND,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                AbstractExternalDocument::getDateIncoming,
                Ordering.natural().nullsFirst(),
                false
        );
        // The index is keyed by source RAR id despite its field name. It admits live invoices with
        // an accountable status that are not discarded and not API V1, and orders them by
        // FIFO-effective date so that date-range searches work.
        indexBySenderRarAccountable = new DefaultIndexedView<>(
                "EgaisOutgoingInvoice_sourceRarId_accountable",
                EgaisOutgoingInvoice::getSourceRarId,
                IndexHashingStrategy.EQUALITY,
                (EgaisOutgoingInvoice document) -> !document.isDeleted() && document.getStatus().isAccountable()
                        && document.getConfirmStatus() != EgaisOutgoingInvoiceConfirmStatus.DISCARDED
                        && document.getConfirmStatus() != EgaisOutgoingInvoiceConfirmStatus.DISCARDED_CHANGES_ACT
                        && document.getVersionInvoice() != EgaisApiVersion.V1,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                EgaisOutgoingInvoice::getDateEffectiveForFifo,
                Ordering.natural().nullsFirst(),
                false
        );
        // The predicate admits only invoices with a reply id, so a null reply id never becomes a
        // key.
        indexEgaisInvoiceByReplyId = new DefaultIndexedView<>(
                "EgaisOutgoingInvoice_replyId",
                EgaisAbstractDocument::getReplyId,
                IndexHashingStrategy.EQUALITY,
                (EgaisOutgoingInvoice invoice) -> invoice.getReplyId() != null,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                true
        );
        // This index covers the act reply id in the same way as the one above;
        // getEgaisInvoiceByReplyId consults both.
        indexEgaisInvoiceByReplyIdAct = new DefaultIndexedView<>(
                "EgaisOutgoingInvoice_replyIdAct",
                EgaisOutgoingInvoice::getReplyIdAct,
                IndexHashingStrategy.EQUALITY,
                (EgaisOutgoingInvoice invoice) -> invoice.getReplyIdAct() != null,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                true
        );
        // This index is keyed only by sender, number and date, with no recipient or identity,
        // unlike the shipper-recipient index.
        indexEgaisInvoiceBySenderRarIdWbNumberWbDateUnique = new DefaultIndexedView<>(
                "EgaisOutgoingInvoice_senderRarId_wbNumber_wbDate",
                (EgaisOutgoingInvoice invoice) -> Triplet.with(invoice.getSenderRarId(), invoice.getWbNumber(), invoice.getWbDate()),
                IndexHashingStrategy.EQUALITY,
                (EgaisOutgoingInvoice invoice) -> true,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                true
        );

        // The views are registered after all of them are built, so the entity manager receives
        // each index in its finished form.
        entityManager.addIndexedView(EgaisOutgoingInvoice.class, indexEgaisInvoiceByShipperRecipientUnique);
        entityManager.addIndexedView(EgaisOutgoingInvoice.class, indexEgaisInvoiceBySenderRarIdWbRegIdUnique);
        entityManager.addIndexedView(EgaisOutgoingInvoice.class, indexEgaisInvoiceBySenderRarIdToSend);
        entityManager.addIndexedView(EgaisOutgoingInvoice.class, indexBySenderRarAccountable);
        entityManager.addIndexedView(EgaisOutgoingInvoice.class, indexEgaisInvoiceByReplyId);
        entityManager.addIndexedView(EgaisOutgoingInvoice.class, indexEgaisInvoiceByReplyIdAct);
        entityManager.addIndexedView(EgaisOutgoingInvoice.class, indexEgaisInvoiceBySenderRarIdWbNumberWbDateUnique);
    }

    /**
     * A null identityId is a valid key part and matches only invoices whose identity id is null.
     */
    @Nullable
    public EgaisOutgoingInvoice getEgaisInvoice(@Nullable String identityId,
                                                @NotNull String shipperRarId,
                                                @NotNull String recipientRarId,
                                                @NotNull String wbNumber,
                                                @NotNull Date wbDate) {
        return indexEgaisInvoiceByShipperRecipientUnique.getUniqueElement(
                Quintet.with(
                        identityId,
                        wbNumber,
                        wbDate,
                        shipperRarId,
                        recipientRarId
                )
        );
    }

    /**
     * Invoices without a wbRegId are never indexed, so they cannot be found here.
     */
    @Nullable
    public EgaisOutgoingInvoice getEgaisInvoiceByWbRegId(@NotNull String senderRarId, @NotNull String wbRegId) {
        return indexEgaisInvoiceBySenderRarIdWbRegIdUnique.getUniqueElement(Pair.with(senderRarId, wbRegId));
    }

    @NotNull
    public List<EgaisOutgoingInvoice> getEgaisOutgoingInvoicesToSend(@NotNull String senderRarId, @NotNull EgaisApiVersion versionInvoice) {
        // Only the TO_SEND queue is read here. It is then narrowed to the exact API version; for
        // example, asking for V2 drops V1 invoices that share the same sender and status.
        return Lists.newArrayList(indexEgaisInvoiceBySenderRarIdToSend.getAll(Pair.with(senderRarId, EgaisOutgoingInvoiceStatus.TO_SEND))
                .stream().filter(i -> versionInvoice == i.getVersionInvoice()).collect(Collectors.toList()));
    }

    /**
     * This method returns accountable, non-discarded, non-V1 invoices of the source whose
     * FIFO-effective date is on or after dateFrom.
     */
    @NotNull
    public List<EgaisOutgoingInvoice> getEgaisInvoicesNotCancelled(@NotNull String sourceRarId, @NotNull Date dateFrom) {
        Collection<EgaisOutgoingInvoice> documents = indexBySenderRarAccountable.searchRange(
                sourceRarId,
                IntervalCriteria.greaterOrEqualsThan(dateFrom)
        );
        // The range result is copied into a new list, so callers can change the returned list
        // without touching the index.
        return new ArrayList<>(documents);
    }

    @NotNull
    public List<EgaisOutgoingInvoice> getEgaisOutgoingInvoicesToSendConfirmTicket(@NotNull String senderRarId) {
        // The ANSWER_TO_SEND queue is returned with no version filter, unlike the TO_SEND query.
        return Lists.newArrayList(indexEgaisInvoiceBySenderRarIdToSend.getAll(
                Pair.with(senderRarId, EgaisOutgoingInvoiceStatus.ANSWER_TO_SEND)
        ));
    }

    @Nullable
    public EgaisOutgoingInvoice getEgaisInvoiceByReplyId(@NotNull String replyId) {
        // Both indexes are queried before the call, because Java evaluates arguments eagerly. When
        // an id matches in both, the reply-id match wins over the act match.
        return CollectionsUtil.firstNotNull(
                indexEgaisInvoiceByReplyId.getUniqueElement(replyId),
                indexEgaisInvoiceByReplyIdAct.getUniqueElement(replyId)
        );
    }

    /**
     * The lookup is unique on sender, number and date, so invoices with the same number and date
     * that go to different recipients would share one key.
     */
    public @Nullable EgaisOutgoingInvoice getEgaisInvoiceBySenderRarIdWbNumberWbDate(@NotNull String senderRarId,
                                                                                     @NotNull String wbNumber,
                                                                                     @NotNull Date wbDate) {
        return indexEgaisInvoiceBySenderRarIdWbNumberWbDateUnique.getUniqueElement(
                Triplet.with(senderRarId, wbNumber, wbDate)
        );
    }
}
