/*
 * Holds the in-memory lookups for incoming EGAIS documents: invoices, B-tickets and mark confirms.
 * The constructor builds seven DefaultIndexedView instances and attaches each one to the entity
 * manager under the class it indexes. The getters only query those views and never touch the
 * manager directly. Unique views are read with getUniqueElement and give null when nothing
 * matches. Multi-valued views are read with getAll or searchRange and copied into a new list, so a
 * caller can change the result without touching the index.
 */
package resto.external.egais.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.javatuples.Pair;
import org.javatuples.Quintet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.external.AbstractExternalDocument;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisBTicket;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceConfirmStatus;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceStatus;
import resto.external.egais.model.markinfo.EgaisMarkConfirm;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;

public class LoadedEgaisIncomingDocumentsDao {

    /**
     * Invoices keyed by identity id, waybill number, waybill date, shipper client reg id and
     * recipient client reg id, in that order; every invoice is included, and a null identity id is
     * an ordinary part of the key.
     */
    private final DefaultIndexedView<
            EgaisIncomingInvoice,  //TValue
            Quintet<String, String, Date, String, String>,
            // identity (may be null) +
            // wbNumber +
            // wbDate +
            // shipper clientRegId +
            // recipient clientRegId
            Guid, Guid> indexEgaisInvoiceByShipperRecipientUnique;


    /**
     * Уникальный индекс накладных по sourceRarId и wbRegId.
     * В индекс попадают только накладные с заполненным wbRegId.
     */
    private final DefaultIndexedView<
            EgaisIncomingInvoice, // TValue
            Pair<String, String>, // regId (legal entity EGAIS id, not null) + WbRegId
            Guid, Guid> indexEgaisInvoiceBySourceRarIdWbRegIdUnique;

    /** Индекс для быстрого получения документов с {@code TO_SEND} статусом. */
    private final DefaultIndexedView<
            EgaisIncomingInvoice,  // TValue
            String, // regId
            Date, // dateIncoming
            Guid> indexEgaisInvoiceBySourceRarIdToSend;

    /**
     * Invoices of one source RAR id that count for accounting, ordered by their FIFO-effective
     * date so that getEgaisInvoicesNotCancelled can ask for a date range.
     */
    private final DefaultIndexedView<
                EgaisIncomingInvoice, // TValue
                String, // sourceRarId (regId)
                Date, // dateEffectiveForFifo
                Guid> indexBySenderRarAccountable;


    /** Индекс для быстрого получения накладной по replyId. */
    private final DefaultIndexedView<
            EgaisIncomingInvoice,  // TValue
            String,                // replyId
            Guid,
            Guid> indexEgaisIncomingInvoiceByReplyId;



    /**
     * Same five-part key as the invoice view above, but for B-tickets, whose identity part comes
     * from getIdentity.
     */
    private final DefaultIndexedView<
            EgaisBTicket,  //TValue
            Quintet<String, String, Date, String, String>,
            // identity (may be null) +
            // wbNumber +
            // wbDate +
            // shipper clientRegId +
            // recipient clientRegId
            Guid, Guid> indexBTicketByShipperRecipientUnique;


    // Не уникальный индекс подтверждений марок по накладной.
    private final DefaultIndexedView<
            EgaisMarkConfirm,
            Guid,  // invoiceId
            Date,  // dateIncoming
            Guid> indexMarkConfirmByInvoiceId;



///
/// public metods
///

    public LoadedEgaisIncomingDocumentsDao(final @NotNull AbstractMemoryEntityManager entityManager) {
        // Building the key dereferences getShipperInfo and getRecipientInfo, so an invoice lacking
        // either one throws NullPointerException here.
        indexEgaisInvoiceByShipperRecipientUnique = new DefaultIndexedView<>("EgaisIncomingInvoice_identity_wbNumber_wbDate_shipperRarId_recipientRarId",
                (d) -> Quintet.with(
                        d.getIdentityId(),
                        d.getWbNumber(),
                        d.getWbDate(),
                        d.getShipperInfo().getClientRegId(),
                        d.getRecipientInfo().getClientRegId()),
                IndexHashingStrategy.EQUALITY,
                Predicates.alwaysTrue(),

                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(), true);

        // Only invoices with a wbRegId are indexed; requireNonNull makes the sourceRarId part
        // throw when it is missing, so a null source never becomes part of a key.
        indexEgaisInvoiceBySourceRarIdWbRegIdUnique = new DefaultIndexedView<>("EgaisIncomingInvoice_sourceRarId_wbRegId",
                (value) -> Pair.with(
                        Objects.requireNonNull(value.getSourceRarId()),
                        value.getWbRegId()),
                IndexHashingStrategy.EQUALITY,
                (value) -> value.getWbRegId() != null,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(), true);

        // Holds only invoices whose status is TO_SEND, grouped by source RAR id and ordered by
        // incoming date with nulls first; the trailing false lets many invoices share one key.
        indexEgaisInvoiceBySourceRarIdToSend = new DefaultIndexedView<>("EgaisIncomingInvoice_sourceRarId_toSend",
                EgaisIncomingInvoice::getSourceRarId,
                IndexHashingStrategy.EQUALITY,
                (value) -> value.getStatus() == EgaisIncomingInvoiceStatus.TO_SEND,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                AbstractExternalDocument::getDateIncoming,
                Ordering.natural().nullsFirst(), false);

        // An invoice counts here only when it is not deleted, its status reports isAccountable,
        // its confirm status is not DISCARDED and its version is not V1; a V1 invoice therefore
        // never reaches getEgaisInvoicesNotCancelled, whatever its state.
        indexBySenderRarAccountable = new DefaultIndexedView<>("EgaisIncomingInvoice_sourceRarId_accountable",
                EgaisIncomingInvoice::getSourceRarId,
                IndexHashingStrategy.EQUALITY,
                (doc) -> !doc.isDeleted() &&
                        doc.getStatus().isAccountable() &&
                        doc.getConfirmStatus() != EgaisIncomingInvoiceConfirmStatus.DISCARDED &&
                        doc.getVersionInvoice() != EgaisApiVersion.V1,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                EgaisIncomingInvoice::getDateEffectiveForFifo,
                Ordering.natural().nullsFirst(), false);

        // Invoices without a replyId are left out, so getEgaisInvoiceByReplyId can never return
        // one of them.
        indexEgaisIncomingInvoiceByReplyId = new DefaultIndexedView<>("EgaisIncomingInvoice_replyId",
                EgaisAbstractDocument::getReplyId,
                IndexHashingStrategy.EQUALITY,
                (v) -> v.getReplyId() != null,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(), true);


        // ticket-related indexes
        indexBTicketByShipperRecipientUnique = new DefaultIndexedView<>("EgaisBTicket_identity_wbNumber_shipperRarId_recipientRarId_wbDate",
                (d) -> Quintet.with(
                        d.getIdentity(),
                        d.getWbNumber(),
                        d.getWbDate(),
                        d.getShipperInfo().getClientRegId(),
                        d.getRecipientInfo().getClientRegId()),
                IndexHashingStrategy.EQUALITY,
                Predicates.alwaysTrue(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(), true);

        // Every mark confirm is grouped by its invoice id. Unlike the other date orderings, null
        // incoming dates sort last here, which getEgaisMarkConfirmsByInvoiceId relies on when it
        // reverses the list.
        indexMarkConfirmByInvoiceId = new DefaultIndexedView<>("EgaisInternalDocument_replyId",
                EgaisMarkConfirm::getEgaisInvoiceId,
                IndexHashingStrategy.EQUALITY,
                Predicates.alwaysTrue(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                AbstractExternalDocument::getDateIncoming,
                Ordering.natural().nullsLast(), false);


        // Each view is attached under the entity class that its key and filter functions are typed
        // for: invoices get five views, and B-tickets and mark confirms get one each.
        entityManager.addIndexedView(EgaisIncomingInvoice.class, indexEgaisInvoiceByShipperRecipientUnique);
        entityManager.addIndexedView(EgaisIncomingInvoice.class, indexEgaisInvoiceBySourceRarIdWbRegIdUnique);
        entityManager.addIndexedView(EgaisIncomingInvoice.class, indexEgaisInvoiceBySourceRarIdToSend);
        entityManager.addIndexedView(EgaisIncomingInvoice.class, indexBySenderRarAccountable);
        entityManager.addIndexedView(EgaisIncomingInvoice.class, indexEgaisIncomingInvoiceByReplyId);

        entityManager.addIndexedView(EgaisBTicket.class, indexBTicketByShipperRecipientUnique);
        entityManager.addIndexedView(EgaisMarkConfirm.class, indexMarkConfirmByInvoiceId);
    }


    @Nullable
    public EgaisIncomingInvoice getEgaisInvoice(@Nullable String identity,
                                                @NotNull String shipperRarId, @NotNull String recipientRarId,
                                                @NotNull String wbNumber, @NotNull Date wbDate) {
        // The parameters arrive in a different order from the key, so the quintet is rebuilt here
        // as identity, wbNumber, wbDate, shipper, recipient to match the view; building it in
        // parameter order would find nothing.
        return indexEgaisInvoiceByShipperRecipientUnique.getUniqueElement(
                Quintet.with(identity, wbNumber, wbDate, shipperRarId, recipientRarId));

    }

    /** @see resto.external.egais.model.incoming.EgaisIncomingInvoice#getWbRegId() */
    @Nullable
    public EgaisIncomingInvoice getEgaisInvoiceByWbRegId(final @NotNull String sourceRarId,
                                                         final @NotNull String wbRegId) {

        // An invoice whose wbRegId is null was never indexed, so it cannot be found this way even
        // if its other fields match; no match gives null.
        return indexEgaisInvoiceBySourceRarIdWbRegIdUnique.getUniqueElement(Pair.with(sourceRarId, wbRegId));
    }


    /**
     * Гарантирует, что все документы будут версии {@code versionInvoice}.
     */
    @NotNull
    public List<EgaisIncomingInvoice> getEgaisInvoicesToSend(@NotNull String sourceRarId,
                                                             @NotNull EgaisApiVersion versionInvoice) {

        // The view already limits results to TO_SEND invoices of this source RAR id, in
        // incoming-date order; the version filter then drops any invoice of another version and
        // keeps that order.
        return Lists.newArrayList(indexEgaisInvoiceBySourceRarIdToSend.getAll(sourceRarId).stream()
                .filter(i -> versionInvoice == i.getVersionInvoice()).collect(Collectors.toList()));
    }



    @NotNull
    public List<EgaisIncomingInvoice> getEgaisInvoicesNotCancelled(@NotNull String sourceRarId,
                                                                   @NotNull Date dateFrom) {

        // The range is inclusive on the date the view orders by. With dateFrom at midnight of some
        // day, an invoice effective at exactly that instant is returned, and one a millisecond
        // earlier is not.
        Collection<EgaisIncomingInvoice> documents =
                indexBySenderRarAccountable.searchRange(sourceRarId,
                        IntervalCriteria.greaterOrEqualsThan(dateFrom));
        return new ArrayList<>(documents);
    }


    @Nullable
    public EgaisIncomingInvoice getEgaisInvoiceByReplyId(final @NotNull String replyId) {
        return indexEgaisIncomingInvoiceByReplyId.getUniqueElement(replyId);
    }


    @Nullable
    public EgaisBTicket getEgaisBTicket(@Nullable String identity,
                                        @NotNull String wbNumber, @NotNull Date wbDate,
                                        @NotNull String shipperRarId, @NotNull String recipientRarId) {
        return indexBTicketByShipperRecipientUnique.getUniqueElement(Quintet.with(
                identity, wbNumber, wbDate, shipperRarId, recipientRarId));
    }

    /**
     * Возвращает подтверждения марок по накладной в порядке, обратном индексу
     * (индекс упорядочен по дате поступления, пустые даты в конце).
     * */
    @NotNull
    public List<EgaisMarkConfirm> getEgaisMarkConfirmsByInvoiceId(final @NotNull Guid invoiceId) {
        List<EgaisMarkConfirm> result = new ArrayList<>(indexMarkConfirmByInvoiceId.getAll(invoiceId));
        // The view yields confirms by incoming date with nulls last, so reversing puts undated
        // confirms first, then the rest from newest to oldest; confirms dated 1, 3 and none come
        // back as none, 3, 1.
        Collections.reverse(result);

        return result;
    }

}
