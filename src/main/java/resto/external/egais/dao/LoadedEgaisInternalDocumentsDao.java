/*
 * Keeps in-memory indexed views over internal EGAIS documents and request repeals, and answers
 * lookups such as "documents of this type, sender and status" from those views instead of scanning
 * every entity. The constructor builds eight DefaultIndexedView instances, each with its own key
 * function, inclusion filter and ordering, and registers them with the entity manager it receives.
 * After that, the getters read only these views. Most getters build an InternalKey from sender RAR
 * id, document type, register and status, fetch the matches, copy them into a new list and then
 * narrow by query version, parameters or class. The "ToSendFirst" methods reuse the list getters
 * and pick the earliest match by PROCESSING_ORDER.
 */
package resto.external.egais.dao;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.external.AbstractExternalDocument;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisAbstractDocumentItem;
import resto.external.egais.model.EgaisAbstractInternalDocument;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.EgaisRegister;
import resto.external.egais.model.WithEgaisRegister;
import resto.external.egais.model.entities.EgaisQueryFormA;
import resto.external.egais.model.entities.EgaisQueryNotAnsweredInvoices;
import resto.external.egais.model.entities.EgaisQueryOrganization;
import resto.external.egais.model.entities.EgaisQueryOrganizationType;
import resto.external.egais.model.entities.EgaisQueryProduct;
import resto.external.egais.model.entities.EgaisQueryResendInvoice;
import resto.external.egais.model.markinfo.EgaisMarkBalanceQuery;
import resto.external.egais.model.markinfo.EgaisMarkFix;
import resto.external.egais.model.markinfo.EgaisMarkUnFix;
import resto.external.egais.model.repeal.EgaisRequestRepeal;
import resto.external.egais.model.repeal.EgaisRequestRepealInfo;
import resto.external.egais.model.shop.EgaisShopIncoming;
import resto.external.egais.model.shop.EgaisShopTransfer;
import resto.external.egais.model.shop.EgaisShopTransferDirection;
import resto.external.egais.model.shop.EgaisShopWriteoff;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.utils.Pair;

import static resto.external.egais.EgaisDocumentTypes.EGAIS_MARK_BALANCE_QUERY;
import static resto.external.egais.EgaisDocumentTypes.EGAIS_MARK_FIX;
import static resto.external.egais.EgaisDocumentTypes.EGAIS_MARK_UNFIX;
import static resto.external.egais.EgaisDocumentTypes.EGAIS_QUERY_FORM_A;
import static resto.external.egais.EgaisDocumentTypes.EGAIS_QUERY_NOT_ANSWERED_INVOICES;
import static resto.external.egais.EgaisDocumentTypes.EGAIS_QUERY_ORGANIZATION;
import static resto.external.egais.EgaisDocumentTypes.EGAIS_QUERY_PRODUCT;
import static resto.external.egais.EgaisDocumentTypes.EGAIS_QUERY_RESEND_INVOICE;
import static resto.external.egais.EgaisDocumentTypes.EGAIS_REQUEST_REPEAL;
import static resto.external.egais.EgaisDocumentTypes.EGAIS_SHOP_INCOMING;
import static resto.external.egais.EgaisDocumentTypes.EGAIS_SHOP_TRANSFER;
import static resto.external.egais.EgaisDocumentTypes.EGAIS_SHOP_WRITEOFF;
import static resto.external.egais.model.EgaisAbstractDocument.PROCESSING_ORDER;
import static resto.external.egais.model.EgaisInternalDocumentStatus.PENDING_TO_SEND;
import static resto.external.egais.model.EgaisInternalDocumentStatus.TO_SEND;

/**
 * Holds no documents itself: every getter reads one of the views below, which are registered with
 * the entity manager in the constructor.
 */
public class LoadedEgaisInternalDocumentsDao {

    /**
     * Non-deleted automatic documents in UPDATING or NO_ACK status, keyed by InternalKey; read
     * only by getEgaisShopWriteoffsAutomatic, so keys with any other status find nothing here.
     */
    private final DefaultIndexedView<EgaisAbstractInternalDocument, InternalKey, Date, Guid> indexBySenderRarIdTypeAutomaticNew;
    /**
     * Non-deleted documents in TO_SEND status keyed by InternalKey; serves every "ToSend" getter,
     * and since the filter admits only TO_SEND, lookups must put TO_SEND in the key.
     */
    private final DefaultIndexedView<EgaisAbstractInternalDocument, InternalKey, Date, Guid> indexBySenderRarIdTypeStatusPartial;
    /**
     * Non-deleted documents in PENDING_TO_SEND status keyed by InternalKey; read only for mark
     * balance queries.
     */
    private final DefaultIndexedView<EgaisAbstractInternalDocument, InternalKey, Date, Guid> indexBySenderRarIdTypePending;
    /**
     * Non-deleted documents whose status reports itself accountable, keyed by sender RAR id alone
     * and ranged by getDateEffectiveForFifo for date-bounded searches.
     */
    private final DefaultIndexedView<EgaisAbstractInternalDocument, String, Date, Guid> indexBySenderRarAccountable;
    /**
     * Documents with a non-null reply id, keyed by it and read through getUniqueElement.
     */
    private final DefaultIndexedView<EgaisAbstractInternalDocument, String, Guid, Guid> indexByReplyId;
    /**
     * Every document, deleted ones included, keyed by the pair of sender RAR id and document
     * registration id.
     */
    private final DefaultIndexedView<EgaisAbstractInternalDocument, Pair<String, String>, Date, Guid> indexBySourceRarIdDocumentRegId;
    /**
     * Every request repeal keyed by the pair of sender RAR id and the registration id of the
     * document it repeals.
     */
    private final DefaultIndexedView<EgaisRequestRepeal, Pair<String, String>, Date, Guid> indexBySourceRarIdRepealedDocumentRegId;
    /**
     * Request repeals that carry a repealed incoming request number, keyed by the
     * EgaisRequestRepealInfo built from them.
     */
    private final DefaultIndexedView<EgaisRequestRepeal, EgaisRequestRepealInfo, Date, Guid> indexIncomingRequestRepeals;

    /**
     * Each view gets a name, a key function, equality hashing, an inclusion filter,
     * Entity.FUNCTION_ID with a nulls-first ordering, a sort value with a nulls-first ordering,
     * and a flag that is true only for the two views later read with getUniqueElement.
     */
    public LoadedEgaisInternalDocumentsDao(@NotNull AbstractMemoryEntityManager entityManager) {
        // The register part of the key comes only from documents implementing WithEgaisRegister;
        // all others are keyed with a null register, so lookups for them must pass null. Deleted
        // and non-automatic documents are left out.
        indexBySenderRarIdTypeAutomaticNew = new DefaultIndexedView<>("EgaisInternalDocument_sourceRarId_type_auto",
                ai -> new InternalKey(ai.getSourceRarId(),
                        ai.getType(),
                        ai instanceof WithEgaisRegister ? ((WithEgaisRegister) ai).getEgaisRegister() : null,
                        ai.getStatus()),
                IndexHashingStrategy.EQUALITY,
                ai -> !ai.isDeleted() && ai.isAutomatic() &&
                        (ai.getStatus() == EgaisInternalDocumentStatus.UPDATING ||
                                ai.getStatus() == EgaisInternalDocumentStatus.NO_ACK),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                document -> document.getDateIncoming(),
                Ordering.natural().nullsFirst(),
                false);

        // Same key as the automatic view, but the filter ignores the automatic flag, so automatic
        // and manual TO_SEND documents share one bucket per key.
        indexBySenderRarIdTypeStatusPartial = new DefaultIndexedView<>(
                "EgaisInternalDocument_sourceRarId_type_status",
                ai -> new InternalKey(ai.getSourceRarId(),
                        ai.getType(),
                        ai instanceof WithEgaisRegister ? ((WithEgaisRegister) ai).getEgaisRegister() : null,
                        ai.getStatus()),
                IndexHashingStrategy.EQUALITY,
                ai -> !ai.isDeleted() && ai.getStatus() == EgaisInternalDocumentStatus.TO_SEND,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                document -> document.getDateIncoming(),
                Ordering.natural().nullsFirst(), 
                false);

        // Same key and incoming-date sort as the TO_SEND view, for PENDING_TO_SEND documents
        // instead.
        indexBySenderRarIdTypePending = new DefaultIndexedView<>(
                "EgaisInternalDocument_sourceRarId_type_pending",
                ai -> new InternalKey(ai.getSourceRarId(),
                        ai.getType(),
                        ai instanceof WithEgaisRegister ? ((WithEgaisRegister) ai).getEgaisRegister() : null,
                        ai.getStatus()),
                IndexHashingStrategy.EQUALITY,
                ai -> !ai.isDeleted() && ai.getStatus() == EgaisInternalDocumentStatus.PENDING_TO_SEND,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                document -> document.getDateIncoming(),
                Ordering.natural().nullsFirst(),
                false);

        // getStatus() is dereferenced for every non-deleted document, so they must all have a
        // status. The nulls-first ordering places documents with no FIFO date below every dated
        // one.
        indexBySenderRarAccountable = new DefaultIndexedView<>("EgaisInternalDocument_sourceRarId_accountable",
                EgaisAbstractInternalDocument::getSourceRarId,
                IndexHashingStrategy.EQUALITY,
                ai -> !ai.isDeleted() && ai.getStatus().isAccountable(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                document -> document.getDateEffectiveForFifo(),
                Ordering.natural().nullsFirst(),
                false);

        // Both the id and the sort value are the entity id here, so documents under one reply id
        // are ordered by id rather than by date.
        indexByReplyId = new DefaultIndexedView<>("EgaisInternalDocument_replyId",
                EgaisAbstractDocument::getReplyId,
                IndexHashingStrategy.EQUALITY,
                ai -> ai.getReplyId() != null,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                true);

        // Predicates.alwaysTrue admits deleted documents too, so callers of
        // getEgaisDocume3ntsByRegId see them as well.
        indexBySourceRarIdDocumentRegId = new DefaultIndexedView<>("EgaisInternalDocument_sourceRarId_documentRegId",
                ai -> Pair.create(ai.getSourceRarId(), ai.getDocumentRegId()),
                IndexHashingStrategy.EQUALITY,
                Predicates.alwaysTrue(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                AbstractExternalDocument::getDateIncoming,
                Ordering.natural().nullsFirst(),
                false);

        // Registered for EgaisRequestRepeal only, so the key function can call getRepealedRegId
        // without a type check.
        indexBySourceRarIdRepealedDocumentRegId = new DefaultIndexedView<>("EgaisRequestRepeal_sourceRarId_repealedDocumentRegId",
                a -> Pair.create(a.getSourceRarId(), a.getRepealedRegId()),
                IndexHashingStrategy.EQUALITY,
                Predicates.alwaysTrue(),
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                AbstractExternalDocument::getDateIncoming,
                Ordering.natural().nullsFirst(),
                false);

        // The filter keeps only repeals that have a repealed incoming request number, so
        // ofIncomingNullable is keyed just from those.
        indexIncomingRequestRepeals = new DefaultIndexedView<>("EgaisInternalDocument_incomingRequestRepeals",
                ai -> EgaisRequestRepealInfo.ofIncomingNullable(ai),
                IndexHashingStrategy.EQUALITY,
                a -> a.getRepealedIncomingRequestNumber() != null,
                Entity.FUNCTION_ID,
                Ordering.natural().nullsFirst(),
                AbstractExternalDocument::getDateIncoming,
                Ordering.natural().nullsFirst(),
                true);

        // Six views are attached to the internal document class and the last two to the request
        // repeal class.
        entityManager.addIndexedView(EgaisAbstractInternalDocument.class, indexBySenderRarIdTypeStatusPartial);
        entityManager.addIndexedView(EgaisAbstractInternalDocument.class, indexBySenderRarIdTypeAutomaticNew);
        entityManager.addIndexedView(EgaisAbstractInternalDocument.class, indexBySenderRarAccountable);
        entityManager.addIndexedView(EgaisAbstractInternalDocument.class, indexByReplyId);
        entityManager.addIndexedView(EgaisAbstractInternalDocument.class, indexBySourceRarIdDocumentRegId);
        entityManager.addIndexedView(EgaisAbstractInternalDocument.class, indexBySenderRarIdTypePending);
        entityManager.addIndexedView(EgaisRequestRepeal.class, indexBySourceRarIdRepealedDocumentRegId);
        entityManager.addIndexedView(EgaisRequestRepeal.class, indexIncomingRequestRepeals);
    }

    /**
     * Collects the sender's automatic shop write-offs in any of the given statuses; only UPDATING
     * and NO_ACK can ever match, because the view admits no other status. A null register searches
     * every register plus unregistered documents.
     */
    @NotNull
    public List<EgaisShopWriteoff> getEgaisShopWriteoffsAutomatic(@NotNull String senderRarId, @Nullable EgaisRegister egaisRegister,
                                                                  @NotNull EgaisInternalDocumentStatus status, EgaisInternalDocumentStatus... otherStatuses) {
        // Status list for enumerate: the required status first, then the varargs.
        Collection<EgaisInternalDocumentStatus> documentStatuses = new ArrayList<>();
        documentStatuses.add(status);
        // Varargs arrive as null only when a caller passes null explicitly; that case counts as no
        // extra statuses.
        if(otherStatuses != null) {
            documentStatuses.addAll(Arrays.asList(otherStatuses));
        }

        // Example: statuses UPDATING and NO_ACK with a null register give two times (one plus the
        // number of EgaisRegister values) keys, all looked up in one getAll call.
        Collection<EgaisAbstractInternalDocument> documents =
                indexBySenderRarIdTypeAutomaticNew.getAll(InternalKey.enumerate(
                        senderRarId, EGAIS_SHOP_WRITEOFF, egaisRegister == null ? null : Collections.singleton(egaisRegister), documentStatuses
                ));
        //noinspection unchecked
        return new ArrayList<EgaisShopWriteoff>((Collection) documents);
    }

    /**
     * Finds only TO_SEND shop incomings keyed with a null register, that is, documents that are
     * not WithEgaisRegister or report no register.
     */
    @NotNull
    public List<EgaisShopIncoming> getEgaisShopIncomingsToSend(@NotNull String senderRarId) {
        // Copying into a new ArrayList means the caller can change the list without touching the
        // view.
        Collection<EgaisAbstractInternalDocument> documents =
                indexBySenderRarIdTypeStatusPartial.getAll(new InternalKey(senderRarId, EGAIS_SHOP_INCOMING, null, TO_SEND));
        //noinspection unchecked
        return new ArrayList<EgaisShopIncoming>((Collection) documents);
    }

    @NotNull
    public List<EgaisShopTransfer> getEgaisShopTransfersToSend(@NotNull String senderRarId, @NotNull EgaisShopTransferDirection direction) {
        // direction.toRegister() turns the transfer direction into the register value stored in
        // the key, so each call returns one direction only.
        Collection<EgaisAbstractInternalDocument> documents =
                indexBySenderRarIdTypeStatusPartial.getAll(new InternalKey(senderRarId, EGAIS_SHOP_TRANSFER, direction.toRegister(), TO_SEND));
        //noinspection unchecked
        return new ArrayList<EgaisShopTransfer>((Collection) documents);
    }

    @NotNull
    public List<EgaisShopWriteoff> getEgaisShopWriteoffsToSend(@NotNull String senderRarId, @NotNull EgaisRegister egaisRegister) {
        // The register must match exactly; registers are not enumerated here as in the automatic
        // lookup.
        Collection<EgaisAbstractInternalDocument> documents =
                indexBySenderRarIdTypeStatusPartial.getAll(new InternalKey(senderRarId, EGAIS_SHOP_WRITEOFF, egaisRegister, TO_SEND));
        //noinspection unchecked
        return new ArrayList<EgaisShopWriteoff>((Collection) documents);
    }

    /**
     * Returns the sender's TO_SEND repeal requests that repeal documents of the given type.
     */
    @NotNull
    public List<EgaisRequestRepeal> getEgaisRequestRepealsToSend(@NotNull String senderRarId, @NotNull EgaisDocumentTypes repealDocumentType) {
        Collection<EgaisAbstractInternalDocument> documents =
                indexBySenderRarIdTypeStatusPartial.getAll(new InternalKey(senderRarId, EGAIS_REQUEST_REPEAL, null,TO_SEND));

        List<EgaisRequestRepeal> repeals = new ArrayList<EgaisRequestRepeal>((Collection) documents);
        // The repealed type is compared by reference with !=, and non-matching requests are
        // removed from the copied list, never from the view.
        repeals.removeIf(d->d.getRepealedDocumentType()!=repealDocumentType);
        return repeals;
    }

    @NotNull
    public List<EgaisMarkBalanceQuery> getEgaisMarkBalanceQueriesToSend(@NotNull String senderRarId) {
        // Keyed with a null register, like the other mark and query documents below.
        Collection<EgaisAbstractInternalDocument> documents =
                indexBySenderRarIdTypeStatusPartial.getAll(new InternalKey(senderRarId, EGAIS_MARK_BALANCE_QUERY, null,TO_SEND));
        //noinspection unchecked
        return new ArrayList<EgaisMarkBalanceQuery>((Collection) documents);
    }

    /**
     * Reads the pending view, not the TO_SEND one, so this list and
     * getEgaisMarkBalanceQueriesToSend never share a document.
     */
    @NotNull
    public List<EgaisMarkBalanceQuery> getEgaisMarkBalanceQueriesPending(@NotNull String senderRarId) {
        Collection<EgaisAbstractInternalDocument> documents =
                indexBySenderRarIdTypePending.getAll(new InternalKey(senderRarId, EGAIS_MARK_BALANCE_QUERY, null,
                        PENDING_TO_SEND));
        //noinspection unchecked
        return new ArrayList<EgaisMarkBalanceQuery>((Collection) documents);
    }

    @NotNull
    public List<EgaisMarkFix> getEgaisMarkFixToSend(@NotNull String senderRarId) {
        Collection<EgaisAbstractInternalDocument> documents =
                indexBySenderRarIdTypeStatusPartial.getAll(new InternalKey(senderRarId, EGAIS_MARK_FIX, null,TO_SEND));
        //noinspection unchecked
        return new ArrayList<EgaisMarkFix>((Collection) documents);
    }

    @NotNull
    public List<EgaisMarkUnFix> getEgaisMarkUnfixToSend(@NotNull String senderRarId) {
        Collection<EgaisAbstractInternalDocument> documents =
                indexBySenderRarIdTypeStatusPartial.getAll(new InternalKey(senderRarId, EGAIS_MARK_UNFIX, null,TO_SEND));
        //noinspection unchecked
        return new ArrayList<EgaisMarkUnFix>((Collection) documents);
    }

    /**
     * Picks the TO_SEND client organization query of this API version whose parameter map equals
     * queryParams, taking the first by PROCESSING_ORDER; returns null when none matches.
     */
    @Nullable
    public EgaisQueryOrganization getEgaisQueryOrganizationToSendFirst(@NotNull String senderRarId,
                                                                       @NotNull EgaisApiVersion egaisApiVersion,
                                                                       @NotNull SortedMap<String, String> queryParams) {
        // Map equality compares entries only, so a SortedMap with a different comparator but the
        // same entries still matches.
        return getEgaisQueryOrganizationsToSend(senderRarId, egaisApiVersion)
                .stream()
                .filter(d -> d.getParameters().equals(queryParams))
                .sorted(PROCESSING_ORDER)
                .findFirst().orElse(null);
    }

    /**
     * Compares the version by reference and keeps only QUERY_CLIENT queries; SET_TTN_VERSION ones
     * are served by getEgaisQuerySetTtnVersionToSend instead.
     */
    @NotNull
    public List<EgaisQueryOrganization> getEgaisQueryOrganizationsToSend(@NotNull String senderRarId, @NotNull EgaisApiVersion egaisApiVersion) {
        Collection<EgaisAbstractInternalDocument> allDocuments =
                indexBySenderRarIdTypeStatusPartial.getAll(new InternalKey(senderRarId, EGAIS_QUERY_ORGANIZATION, null,TO_SEND));

        // The double cast through raw Collection is unchecked; it relies on the
        // EGAIS_QUERY_ORGANIZATION type in the key to select only organization queries.
        List<EgaisQueryOrganization> documents = ((Collection<EgaisQueryOrganization>) (Collection) allDocuments).stream()
                .filter(d -> egaisApiVersion == d.getVersionQuery() && d.getQueryOrganizationType() == EgaisQueryOrganizationType.QUERY_CLIENT)
                .collect(Collectors.toList());
        return documents;
    }

    /**
     * Returns the sender's TO_SEND organization queries of the SET_TTN_VERSION kind, with no
     * filter on API version.
     */
    @NotNull
    public List<EgaisQueryOrganization> getEgaisQuerySetTtnVersionToSend(@NotNull String senderRarId) {
        Collection<EgaisAbstractInternalDocument> allDocuments =
                indexBySenderRarIdTypeStatusPartial.getAll(new InternalKey(senderRarId, EGAIS_QUERY_ORGANIZATION, null,TO_SEND));
        List<EgaisQueryOrganization> documents = ((Collection<EgaisQueryOrganization>) (Collection) allDocuments).stream()
                .filter(d -> d.getQueryOrganizationType() == EgaisQueryOrganizationType.SET_TTN_VERSION)
                .collect(Collectors.toList());
        return documents;    }

    /**
     * Same selection as the organization variant: matching version, equal parameter map, earliest
     * by PROCESSING_ORDER, or null.
     */
    @Nullable
    public EgaisQueryProduct getEgaisQueryProductToSendFirst(@NotNull String senderRarId, @NotNull EgaisApiVersion egaisApiVersion,
                                                             @NotNull SortedMap<String, String> queryParams) {
        return getEgaisQueryProductsToSend(senderRarId, egaisApiVersion)
                .stream()
                .filter(d -> d.getParameters().equals(queryParams))
                .sorted(PROCESSING_ORDER)
                .findFirst().orElse(null);
    }

    /**
     * Product queries have no kind to filter on; only the API version is checked.
     */
    @NotNull
    public List<EgaisQueryProduct> getEgaisQueryProductsToSend(@NotNull String senderRarId, @NotNull EgaisApiVersion egaisApiVersion) {
        Collection<EgaisAbstractInternalDocument> allDocuments =
                indexBySenderRarIdTypeStatusPartial.getAll(new InternalKey(senderRarId, EGAIS_QUERY_PRODUCT, null,TO_SEND));
        List<EgaisQueryProduct> documents = ((Collection<EgaisQueryProduct>) (Collection) allDocuments).stream()
                .filter(d -> egaisApiVersion == d.getVersionQuery())
                .collect(Collectors.toList());
        return documents;
    }

    /**
     * Objects.equals lets a document with a null form A registration id be compared without
     * failing; it just does not match a non-null aRegId.
     */
    @Nullable
    public EgaisQueryFormA getEgaisQueryFormAToSendFirst(@NotNull String senderRarId, @NotNull EgaisApiVersion egaisApiVersion,
                                                         @NotNull String aRegId) {
        return getEgaisQueryFormAToSend(senderRarId, egaisApiVersion).stream()
                .filter(d->Objects.equals(d.getaRegId(), aRegId))
                .sorted(PROCESSING_ORDER)
                .findFirst().orElse(null);
    }

    /**
     * Returns every TO_SEND form A query of the sender for this API version.
     */
    @NotNull
    public List<EgaisQueryFormA> getEgaisQueryFormAToSend(@NotNull String senderRarId, @NotNull EgaisApiVersion egaisApiVersion) {
        Collection<EgaisAbstractInternalDocument> allDocuments =
                indexBySenderRarIdTypeStatusPartial.getAll(new InternalKey(senderRarId, EGAIS_QUERY_FORM_A, null,TO_SEND));
        List<EgaisQueryFormA> documents = ((Collection<EgaisQueryFormA>) (Collection) allDocuments).stream()
                .filter(d -> egaisApiVersion == d.getVersionQuery())
                .collect(Collectors.toList());
        return documents;
    }

    /**
     * Returns every TO_SEND not-answered-invoices query for the sender, without further filtering.
     */
    @NotNull
    public List<EgaisQueryNotAnsweredInvoices> getEgaisQueryNotAnsweredInvoicesToSend(@NotNull String senderRarId) {
        Collection<EgaisAbstractInternalDocument> allDocuments =
                indexBySenderRarIdTypeStatusPartial.getAll(new InternalKey(senderRarId, EGAIS_QUERY_NOT_ANSWERED_INVOICES, null,TO_SEND));
        // The raw Collection lets the diamond take the declared return type, so no element is
        // checked on the way.
        return new ArrayList<>((Collection) allDocuments);
    }

    /**
     * Returns the earliest TO_SEND resend request for the given waybill registration id, by
     * PROCESSING_ORDER, or null.
     */
    @Nullable
    public EgaisQueryResendInvoice getEgaisQueryResendInvoiceToSendFirst(@NotNull String senderRarId, @NotNull String wbRegId) {
        return getEgaisQueryResendInvoiceToSend(senderRarId).stream()
                .filter(d->d.getWbRegId().equals(wbRegId))
                .sorted(PROCESSING_ORDER)
                .findFirst().orElse(null);
    }

    /**
     * Returns every TO_SEND resend-invoice query for the sender, unfiltered.
     */
    @NotNull
    public List<EgaisQueryResendInvoice> getEgaisQueryResendInvoiceToSend(@NotNull String senderRarId) {
        Collection<EgaisAbstractInternalDocument> allDocuments =
                indexBySenderRarIdTypeStatusPartial.getAll(new InternalKey(senderRarId, EGAIS_QUERY_RESEND_INVOICE, null,TO_SEND));
        return new ArrayList<>((Collection) allDocuments);
    }

    /**
     * Returns the sender's accountable, non-deleted documents whose FIFO date is at or after
     * dateFrom.
     */
    @NotNull
    public List<EgaisAbstractInternalDocument<EgaisAbstractDocumentItem>> getEgaisNotEditableDocuments(@NotNull String senderRarId, @NotNull Date dateFrom) {
        // The range applies to the view's sort value, getDateEffectiveForFifo, not to the incoming
        // date.
        Collection<EgaisAbstractInternalDocument> allDocuments =
                indexBySenderRarAccountable.searchRange(senderRarId, IntervalCriteria.greaterOrEqualsThan(dateFrom));
        return new ArrayList<EgaisAbstractInternalDocument<EgaisAbstractDocumentItem>>((Collection) allDocuments);
    }

    /**
     * Returns the one document carrying this reply id, or null; documents without a reply id never
     * enter the view.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public <TDoc extends EgaisAbstractInternalDocument<?>> TDoc getEgaisDocumentByReplyId(@NotNull String replyId) {
        return (TDoc) indexByReplyId.getUniqueElement(replyId);
    }

    /**
     * Returns the sender's documents with this registration id that are instances of cls or its
     * subclasses, deleted ones included.
     */
    @NotNull
    public <TDoc extends EgaisAbstractInternalDocument<?>> List<TDoc> getEgaisDocume3ntsByRegId(@NotNull Class<TDoc> cls, @NotNull String sourceRarId,
                                                                                                @NotNull String documentRegId) {
        Collection<EgaisAbstractInternalDocument> allDocuments =
                indexBySourceRarIdDocumentRegId.getAll(Pair.create(sourceRarId, documentRegId));
        List<EgaisAbstractInternalDocument> documents = new ArrayList<>(allDocuments);
        // isAssignableFrom on the runtime class keeps subclasses; passing
        // EgaisAbstractInternalDocument.class, for example, keeps every document.
        documents.removeIf(d -> !cls.isAssignableFrom(d.getClass()));
        //noinspection unchecked
        return (List) documents;
    }

    /**
     * Returns all of the sender's repeal requests aimed at the document with this registration id,
     * in a new list.
     */
    @NotNull
    public List<EgaisRequestRepeal> getEgaisRequestRepealsByRegId(@NotNull String sourceRarId, @NotNull String documentRegId) {
        Collection<EgaisRequestRepeal> allDocuments =
                indexBySourceRarIdRepealedDocumentRegId.getAll(Pair.create(sourceRarId, documentRegId));
        return new ArrayList<>(allDocuments);
    }

    /**
     * Looks up the single incoming repeal request described by info, or null when there is none.
     */
    @Nullable
    public EgaisRequestRepeal getIncomingEgaisRequestRepeal(@NotNull EgaisRequestRepealInfo info) {
        return indexIncomingRequestRepeals.getUniqueElement(info);
    }

    /**
     * Key for the three status views: two keys are equal when sender RAR id, type, register and
     * status all match, with a null register counting as a value of its own.
     */
    private static final class InternalKey {

        @NotNull
        private final String fsRarId;

        @NotNull
        private final EgaisDocumentTypes type;

        /**
         * Null for documents that carry no register; a null here equals only another null.
         */
        @Nullable
        private final EgaisRegister direction;

        @NotNull
        private final EgaisInternalDocumentStatus status;

        public InternalKey(@NotNull String fsRarId, @NotNull EgaisDocumentTypes type, @Nullable EgaisRegister direction,
                           @NotNull EgaisInternalDocumentStatus status) {
            this.fsRarId = fsRarId;
            this.type = type;
            this.direction = direction;
            this.status = status;
        }

        /**
         * Expands one sender and type into a key for each status crossed with each register. Empty
         * statuses yield no keys, a non-null but empty directions collection also yields none, and
         * duplicate statuses give duplicate keys.
         */
        @NotNull
        public static Collection<InternalKey> enumerate(@NotNull String fsRarId, @NotNull EgaisDocumentTypes type,
                                                        @Nullable Collection<EgaisRegister> directions, @NotNull Collection<EgaisInternalDocumentStatus> statuses) {
            List<InternalKey> keys = new ArrayList<>();
            for (EgaisInternalDocumentStatus status : statuses) {
                // Rebuilt for every status, though its contents are the same each time.
                Collection<EgaisRegister> iterDirections = new ArrayList<>();
                // no directions given: match documents without a register as well as every register
                if (directions == null) {
                    iterDirections.add(null);
                    // Example: with two EgaisRegister values, a null directions argument gives
                    // three keys per status.
                    iterDirections.addAll(Arrays.asList(EgaisRegister.values()));
                } else {
                    iterDirections.addAll(directions);
                }
                for (EgaisRegister direction : iterDirections) {
                    keys.add(new InternalKey(fsRarId, type, direction, status));
                }
            }
            return keys;
        }

        /**
         * Uses getClass rather than instanceof, which matches the class being final.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;

            InternalKey that = (InternalKey) o;

            // Objects.equals compares the nullable direction without a separate null check.
            return Objects.equals(fsRarId, that.fsRarId)
                    && Objects.equals(type, that.type)
                    && Objects.equals(direction, that.direction)
                    && Objects.equals(status, that.status);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, so equal keys hash equally, as the
            // views' equality hashing depends on.
            return Objects.hash(fsRarId, type, direction, status);
        }

        @Override
        public String toString() {
            // Prints as InternalKey{fsRarId=..., type=..., direction=..., status=...}, with null
            // shown for a missing register.
            return MoreObjects.toStringHelper(this)
                    .add("fsRarId", fsRarId)
                    .add("type", type)
                    .add("direction", direction)
                    .add("status", status)
                    .toString();
        }

    }

}
