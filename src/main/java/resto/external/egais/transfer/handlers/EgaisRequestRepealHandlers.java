/*
 * Handles the EGAIS messages about repealing a document. A RequestRepealWB from the other side
 * creates a received repeal request for our outgoing invoice, which then waits for our answer. A
 * ConfirmRepealWB answers the repeal request we sent for an incoming invoice. The tickets on a
 * repeal request finish it: a request without another side (write-off or charge-on acts) is
 * decided by the processing result of EGAIS, and an accepted repeal marks the repealed document
 * as repealed.
 */
package resto.external.egais.transfer.handlers;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.EgaisDocumentsEvents;
import resto.external.egais.dao.LoadedEgaisInternalDocumentsDao;
import resto.external.egais.dao.LoadedEgaisOutgoingDocumentsDao;
import resto.external.egais.dto.generated.ConclusionType;
import resto.external.egais.dto.generated.ConclusionType3;
import resto.external.egais.dto.generated.ConfirmRepealWB;
import resto.external.egais.dto.generated.RequestRepealWB;
import resto.external.egais.dto.generated.TicketType;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisAbstractInternalDocument;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceConfirmStatus;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceStatus;
import resto.external.egais.model.numbers.EgaisDocumentNumberHelper;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceConfirmStatus;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceStatus;
import resto.external.egais.model.repeal.EgaisRequestRepeal;
import resto.external.egais.model.repeal.EgaisRequestRepealInfo;
import resto.external.egais.model.repeal.EgaisRequestRepealStatus;
import resto.external.egais.model.ticketinfo.EgaisConfirmData;
import resto.external.egais.model.ticketinfo.EgaisOperationName;
import resto.external.egais.transfer.EgaisReceivedData;
import resto.rpc.NotTransacted;
import resto.utils.log4j.RestoLogger;

/**
 * The handlers are static and share no state beyond the logger. The two message handlers open
 * their own transaction, while the ticket postprocessor opens none and works on the repeal it is
 * given.
 */
public class EgaisRequestRepealHandlers {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Контрагент просит отменить нашу накладную: создается входящий запрос на отмену, ожидающий ответа.
     */
    @NotTransacted
    public static void processInvoiceRequestRepeal(@NotNull EgaisReceivedData query, @NotNull RequestRepealWB request) {
        // Checks that the caller is neither inside an existing context nor in a read-only one
        // before the transaction below is opened.
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        // The duplicate check, invoice lookup, save, number save and event all run inside this one
        // transacted body.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            final String sourceRarId = query.getSourceRarId();
            final EgaisRequestRepealInfo info = EgaisRequestRepealInfo.ofIncoming(sourceRarId, request);

            // запрос уже получен ранее
            final EgaisRequestRepeal existingRepeal = RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class)
                    .getIncomingEgaisRequestRepeal(info);
            // A redelivered request with the same info is only logged, so a repeated message never
            // creates a second repeal request.
            if (existingRepeal != null) {
                LOG.info.format("Repeal request already received, ignoring: %s, %s", info, existingRepeal);
                return;
            }

            // The invoice is found by the sender's RAR id together with the WBRegId named in the
            // request.
            final EgaisOutgoingInvoice invoice = RestoServiceLocator.get(LoadedEgaisOutgoingDocumentsDao.class)
                    .getEgaisInvoiceByWbRegId(sourceRarId, request.getWBRegId());
            // Throwing here happens before anything is saved, so an unknown invoice leaves no
            // repeal request behind.
            if (invoice == null) {
                throw RestoException.format("Repeal requested for unknown outgoing invoice wbRegId = %s: %s", request.getWBRegId(), query);
            }

            // The repeal is created from the invoice it targets, then filled with the other side's
            // request number and date.
            final EgaisRequestRepeal repeal = invoice.newRequestRepealIncoming();
            repeal.setRepealedIncomingRequestNumber(request.getRequestNumber());
            repeal.setDateIncoming(request.getRequestDate());
            repeal.save();
            // The document number is stored only after the repeal itself has been saved.
            EgaisDocumentNumberHelper.saveDocumentNumberWithValidation(repeal, null);

            // The event fires only after the repeal and its number are stored, and carries the
            // info built from the sender and the request.
            EgaisDocumentsEvents.fireEgaisRequestRepealIncoming(invoice, info);
            LOG.info.format("Incoming repeal request saved: %s", repeal);
        });
    }

    /**
     * Ответ контрагента на наш запрос отмены приходной накладной.
     */
    @NotTransacted
    public static void processInvoiceConfirmRepeal(@NotNull EgaisReceivedData query, @NotNull ConfirmRepealWB confirm) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            // Only the header's WBRegId is used to find the matching request.
            final String wbRegId = confirm.getHeader().getWBRegId();
            // из нескольких запросов по одной накладной отвечают на последний
            final EgaisRequestRepeal repeal = RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class)
                    .getEgaisRequestRepealsByRegId(query.getSourceRarId(), wbRegId).stream()
                    .filter(r -> r.getRepealedDocumentType() == EgaisDocumentTypes.EGAIS_INCOMING_INVOICE)
                    .filter(r -> r.getRepealStatus() == EgaisRequestRepealStatus.REQUESTED)
                    .max(toComparator())
                    .orElse(null);
            // Once a request has been answered, its status is no longer REQUESTED. A second
            // ConfirmRepealWB for the same waybill therefore finds nothing and throws here.
            if (repeal == null) {
                throw RestoException.format("No repeal request waits for confirmation of wbRegId = %s: %s", wbRegId, query);
            }

            // The counteragent's confirm data is stored before the answer is applied, so it is
            // kept whether the repeal is accepted or rejected.
            repeal.setCounteragentConfirmData(EgaisConfirmData.of(confirm));
            // ACCEPTED leads to REPEALED; any other conclusion leads to RETAINED. The header note
            // travels as the comment for the rejection event.
            applyAnswer(repeal, confirm.getHeader().getIsConfirm() == ConclusionType3.ACCEPTED, confirm.getHeader().getNote());
        });
    }

    /**
     * Доработка запроса на отмену после квитанции о его обработке в ЕГАИС.
     */
    public static void postrocessTicketForDocumentRepeal(@NotNull TicketType ticket, @NotNull EgaisRequestRepeal repeal) {
        final TicketType.OperationResult operationResult = ticket.getOperationResult();
        // A ticket without an operation result leaves the repeal untouched.
        if (operationResult == null) {
            return;
        }
        final boolean accepted = operationResult.getOperationResult() == ConclusionType.ACCEPTED;
        // Only the REQUESTED and REPEALED states react to a ticket; RETAINED and any other status
        // are ignored.
        switch (repeal.getRepealStatus()) {
            case REQUESTED:
                // отмену накладной подтверждает поставщик (ConfirmRepealWB или операция UnConfirm),
                // остальные документы отменяет сама ЕГАИС
                if (repeal.getRepealedDocumentType() == EgaisDocumentTypes.EGAIS_INCOMING_INVOICE
                        && !EgaisOperationName.UNCONFIRM.matches(operationResult.getOperationName())) {
                    LOG.info.format("Repeal request processed by EGAIS, waiting for the supplier's answer: %s", repeal);
                    return;
                }
                // The operation comment becomes the reason in the rejection event when the result
                // is not ACCEPTED.
                applyAnswer(repeal, accepted, operationResult.getOperationComment());
                break;
            case REPEALED:
                // наше подтверждение отмены принято ЕГАИС
                if (accepted) {
                    // A rejected ticket leaves the status as REPEALED and the repealed document
                    // unchanged.
                    markDocumentRepealed(repeal);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the counteragent's answer and the EGAIS ticket. It first records the outcome on
     * the repeal itself, then updates the repealed document and fires the event.
     */
    private static void applyAnswer(@NotNull EgaisRequestRepeal repeal, boolean accepted, @Nullable String comment) {
        repeal.setRepealStatus(accepted ? EgaisRequestRepealStatus.REPEALED : EgaisRequestRepealStatus.RETAINED);
        repeal.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        // статус отмены меняет учет самого запроса
        repeal.reprocessLocal();
        repeal.reprocessMarks();
        LOG.info.format("Repeal request %s: %s", accepted ? "confirmed" : "rejected", repeal);

        // When the repeal has no document id, or no document is found, processing stops here. The
        // status is then changed, but no event is fired.
        final EgaisAbstractDocument<?> document = getRepealedDocument(repeal);
        if (document == null) {
            return;
        }
        // The event info is built for the outgoing direction from the repeal itself.
        final EgaisRequestRepealInfo info = EgaisRequestRepealInfo.ofOutgoing(repeal);
        if (accepted) {
            markDocumentRepealed(repeal);
            EgaisDocumentsEvents.fireEgaisRequestRepealConfirmed(document, info);
        } else {
            EgaisDocumentsEvents.fireEgaisRequestRepealRejected(document, info, comment);
        }
    }

    /**
     * Called from applyAnswer and from an accepted ticket on an already REPEALED request. It looks
     * the document up again by the repeal's stored id.
     */
    private static void markDocumentRepealed(@NotNull EgaisRequestRepeal repeal) {
        final EgaisAbstractDocument<?> document = getRepealedDocument(repeal);
        if (document == null) {
            LOG.warn.format("Repealed document not found: %s", repeal);
            return;
        }
        // Invoices get both a REPEALED confirm status and the REPEALED_LATER status. Internal
        // documents only have a status, so they get REPEALED_LATER alone.
        if (document instanceof EgaisIncomingInvoice) {
            final EgaisIncomingInvoice invoice = (EgaisIncomingInvoice) document;
            invoice.setConfirmStatus(EgaisIncomingInvoiceConfirmStatus.REPEALED);
            invoice.setStatus(EgaisIncomingInvoiceStatus.REPEALED_LATER);
        } else if (document instanceof EgaisOutgoingInvoice) {
            final EgaisOutgoingInvoice invoice = (EgaisOutgoingInvoice) document;
            invoice.setConfirmStatus(EgaisOutgoingInvoiceConfirmStatus.REPEALED);
            invoice.setStatus(EgaisOutgoingInvoiceStatus.REPEALED_LATER);
        } else if (document instanceof EgaisAbstractInternalDocument) {
            ((EgaisAbstractInternalDocument<?>) document).setStatus(EgaisInternalDocumentStatus.REPEALED_LATER);
        } else {
            // Any other document type throws before the modified info is set.
            throw RestoException.format("Request repeal is not implemented for %s: %s", document, repeal);
        }
        document.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
    }

    @Nullable
    private static EgaisAbstractDocument<?> getRepealedDocument(@NotNull EgaisRequestRepeal repeal) {
        // A null id returns null without querying the entity manager.
        return repeal.getRepealedDocumentId() == null ? null
                : RestoServiceLocator.get(EntityManager.class).get(EgaisAbstractDocument.class, repeal.getRepealedDocumentId());
    }

    @NotNull
    private static Comparator<EgaisRequestRepeal> toComparator() {
        // Adapts the shared document processing order to repeal requests. Taking the max with it
        // picks the request that comes last in that order.
        return EgaisAbstractDocument.PROCESSING_ORDER::compare;
    }
}
