/*
 * Applies a ticket returned by EGAIS to a stored document: it turns the ticket's result and
 * operation-result conclusions into a new status, stores the receive and process data parsed from
 * the ticket, and fires the matching EgaisDocumentsEvents notification. There is one entry point
 * per document family: balance documents, internal documents (with a wrapper for version queries),
 * incoming invoices, and outgoing invoices before and after the recipient's answer. Each handler
 * first works out the target status from the ticket, then switches on the document's current
 * status to throw for unsent documents, apply the update, or leave later statuses untouched. Every
 * applied path clears the deleted flag and stamps modification info from TerminalSessionImpl, and
 * the outgoing invoice handlers share fillEgaisInvoiceWbRegId to record the registration id once.
 */
package resto.external.egais.transfer.handlers;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.external.egais.EgaisDocumentsEvents;
import resto.external.egais.dao.LoadedEgaisOrganizationEntitiesDao;
import resto.external.egais.dto.generated.ConclusionType;
import resto.external.egais.dto.generated.TicketType;
import resto.external.egais.model.EgaisAbstractInternalDocument;
import resto.external.egais.model.EgaisAbstractInvoice;
import resto.external.egais.model.EgaisAbstractInvoiceItem;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.balance.EgaisBalanceDocumentStatus;
import resto.external.egais.model.entities.EgaisOrganizationEntity;
import resto.external.egais.model.entities.EgaisQueryOrganization;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceConfirmStatus;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceStatus;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceStatus;
import resto.external.egais.model.ticketinfo.EgaisDocType;
import resto.external.egais.model.ticketinfo.EgaisOperationName;
import resto.external.egais.model.ticketinfo.EgaisResultData;
import resto.utils.log4j.RestoLogger;

@SuppressWarnings("AccessStaticViaInstance")
public class EgaisTicketHandlers {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Treats any ticket for a sent balance document as a rejection: the ticket's conclusion is
     * never read, so a SENT document always moves to ERROR_TO_SEND.
     */
    public static void processTicketForBalanceInternal(
            @NotNull TicketType ticket,
            @NotNull EgaisBalanceDocument document) {
        EgaisBalanceDocumentStatus oldStatus = document.getBalanceStatus();
        EgaisBalanceDocumentStatus newStatus = EgaisBalanceDocumentStatus.ERROR_TO_SEND;
        // Built from the whole ticket rather than from its receive or process part; it is stored
        // as the reject data, and its comment is passed to the rejection event.
        EgaisResultData errorData = EgaisResultData.newTicketAnyData(ticket);
        // Unsent statuses throw so the caller skips the ticket; any status not listed here throws
        // as not implemented, so a new enum value needs its own case.
        switch (oldStatus) {
            case NO_ACK:
            case TO_SEND:
            case ERROR_TO_SEND:
                throw RestoException.format("Ticket received for non-sent document in status '%s'. Skipping processing this Ticket for document: %s",
                        oldStatus,
                        document);
            case SENT:
                LOG.info(String.format("Ticket received for document in status '%s'. Setting new status '%s' and message: %s, %s",
                        oldStatus,
                        newStatus,
                        errorData,
                        document));
                document.setBalanceStatus(newStatus);
                // Resets the deleted flag, as every applying path in this class does, so a deleted
                // document is undeleted when its ticket is applied.
                document.setDeleted(false);
                document.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
                document.setTicketRejectData(errorData);
                EgaisDocumentsEvents.fireEgaisDocumentRejectedByEgais(document, errorData.getComment());
                return;
            default:
                throw RestoException.format("Processing Tickets for document in status '%s' is not implemented: %s",
                        oldStatus,
                        document);
        }
    }

    /**
     * Delegates with canHaveSecondTicket=true and ignoreOperationResult=false, then, only on the
     * first move into an accepted state, forces the final status and copies the queried version
     * onto the matching organization entity.
     */
    public static void processTicketForSetTtnVersion(
            @NotNull TicketType ticket,
            @NotNull EgaisQueryOrganization document) {

        // Read before the delegate call, because the delegate overwrites the document status and
        // the check below compares the old and new values.
        final EgaisInternalDocumentStatus oldStatus = document.getStatus();
        // If the delegate throws for an unsent or terminal document, the organization is not
        // touched.
        processTicketForInternalDocument(true, false, ticket, document);

        final EgaisInternalDocumentStatus newStatus = document.getStatus();
        // Example: SENT to RECEIVED_BY_EGAIS passes and updates the organization;
        // RECEIVED_BY_EGAIS to PROCESSED_BY_EGAIS does not, because the old status was already
        // accepted, so the version is written once. A status of REJECTED_BY_EGAIS never passes.
        if (oldStatus != EgaisInternalDocumentStatus.RECEIVED_BY_EGAIS
                && oldStatus != EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS
                && (newStatus == EgaisInternalDocumentStatus.RECEIVED_BY_EGAIS
                || newStatus == EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS)) {

            // Replaces the RECEIVED_BY_EGAIS that the delegate sets for an accepted result, so
            // this document does not stay waiting for a second ticket.
            document.setStatus(EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS); // Set final status

            String sourceRarId = document.getSourceRarId();
            // The organization is found by the document's source RAR id; if none is found, only a
            // debug message is written and the status change above still stands.
            EgaisOrganizationEntity organizationEntity = RestoServiceLocator
                    .get(LoadedEgaisOrganizationEntitiesDao.class)
                    .getByClientRegId(sourceRarId);
            if (organizationEntity == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Not updating versionWb to '%s': organization id not found: %s",
                            document.getVersionQuery().getEgaisCode(),
                            sourceRarId));
                }
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Updating versionWb of organization to '%s': %s",
                            document.getVersionQuery().getEgaisCode(),
                            organizationEntity));
                }
                // Stamps the operation date from the terminal session, then stores the EGAIS code
                // of the queried version as the organization's versionWb.
                organizationEntity.setDateUpdatedVersionWb(TerminalSessionImpl.getOpDate());
                organizationEntity.setVersionWb(document.getVersionQuery().getEgaisCode());
            }
        }
    }

    /**
     * canHaveSecondTicket makes an accepted result give RECEIVED_BY_EGAIS, leaving
     * PROCESSED_BY_EGAIS for a later operation-result ticket. ignoreOperationResult makes any
     * operation result count as accepted.
     */
    public static void processTicketForInternalDocument(
            boolean canHaveSecondTicket,
            boolean ignoreOperationResult,
            @NotNull TicketType ticket,
            @NotNull EgaisAbstractInternalDocument document) {

        final EgaisInternalDocumentStatus oldStatus = document.getStatus();
        EgaisInternalDocumentStatus newStatus = null;
        // With canHaveSecondTicket false, one accepted result ticket takes the document straight
        // to PROCESSED_BY_EGAIS.
        if (ticket.getResult() != null) {
            final EgaisInternalDocumentStatus acceptedStatus = canHaveSecondTicket
                    ? EgaisInternalDocumentStatus.RECEIVED_BY_EGAIS
                    : EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS;
            newStatus = ticket.getResult().getConclusion() == ConclusionType.ACCEPTED
                    ? acceptedStatus
                    : EgaisInternalDocumentStatus.REJECTED_BY_EGAIS;
        }
        // Evaluated after the result section, so when a ticket carries both parts the operation
        // result wins. Example: result ACCEPTED and operationResult REJECTED gives
        // RECEIVED_BY_EGAIS first, then REJECTED_BY_EGAIS.
        if (ticket.getOperationResult() != null) {
            newStatus = ignoreOperationResult || ticket.getOperationResult().getOperationResult() == ConclusionType.ACCEPTED
                    ? EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS
                    : EgaisInternalDocumentStatus.REJECTED_BY_EGAIS;
        }
        // A ticket with neither part ends with a NullPointerException before any document field is
        // changed.
        Objects.requireNonNull(newStatus, "Cannot parse Ticket: both result and operationResult are null");

        // Either value may be null; each non-null one is stored below and fires its own event, so
        // a ticket that yields both fires two events.
        final EgaisResultData receiveData = EgaisResultData.newTicketReceiveDataNullable(ticket);
        final EgaisResultData processData = EgaisResultData.newTicketProcessDataNullable(ticket);
        switch (oldStatus) {
            case UPDATING: // fallback
            case NO_ACK: // fallback
            case TO_SEND: // fallback
            case ERROR_TO_SEND:
                throw RestoException.format("Ticket received for non-sent document in status '%s'. Skipping processing this Ticket for document: %s",
                        oldStatus,
                        document);
            case SENT: // fallback
            case RECEIVED_BY_EGAIS: // fallback
            case REJECTED_BY_EGAIS:
                // A late receipt ticket does not turn REJECTED_BY_EGAIS back into
                // RECEIVED_BY_EGAIS; the registration id, flags and receive data are still applied
                // below.
                if (newStatus == EgaisInternalDocumentStatus.RECEIVED_BY_EGAIS
                        && oldStatus == EgaisInternalDocumentStatus.REJECTED_BY_EGAIS) {
                    LOG.info(String.format("Ticket received for document in status '%s'. Not setting new status '%s': %s",
                            EgaisInternalDocumentStatus.REJECTED_BY_EGAIS,
                            EgaisInternalDocumentStatus.RECEIVED_BY_EGAIS,
                            document));
                } else {
                    LOG.info(String.format("Ticket received for document in status '%s'. Setting new status '%s' and message: %s, %s, %s",
                            oldStatus,
                            newStatus,
                            receiveData,
                            processData,
                            document));
                    document.setStatus(newStatus);
                }
                // Overwritten only when the ticket carries a registration id, so a ticket without
                // one keeps the id from an earlier ticket.
                if (ticket.getRegID() != null) {
                    document.setDocumentRegId(ticket.getRegID());
                }
                document.setDeleted(false);
                document.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
                // The event follows newStatus, not the stored status. In the skipped
                // REJECTED-to-RECEIVED case newStatus is RECEIVED_BY_EGAIS, so the received event
                // fires while the document stays rejected.
                if (newStatus == EgaisInternalDocumentStatus.REJECTED_BY_EGAIS) {
                    if (receiveData != null) {
                        document.setTicketReceiveData(receiveData);
                        EgaisDocumentsEvents.fireEgaisDocumentRejectedByEgais(document, receiveData.getComment());
                    }
                    if (processData != null) {
                        document.setTicketProcessData(processData);
                        EgaisDocumentsEvents.fireEgaisDocumentRejectedByEgais(document, processData.getComment());
                    }
                } else {
                    if (receiveData != null) {
                        document.setTicketReceiveData(receiveData);
                        EgaisDocumentsEvents.fireEgaisDocumentReceivedByEgais(document);
                    }
                    if (processData != null) {
                        // The processed date is copied only on acceptance; a rejection stores the
                        // process data but leaves the date as it was.
                        document.setDateProcessedByEgais(processData.getDate());
                        document.setTicketProcessData(processData);
                        EgaisDocumentsEvents.fireEgaisDocumentProcessedByEgais(document);
                    }
                }
                return;
            // From these terminal statuses only a receipt-level ticket is applied, and only as
            // data, not as a status change; any other outcome, including a rejection, throws.
            case PROCESSED_BY_EGAIS: // fallback
            case REPEALED_LATER:
                if (newStatus == EgaisInternalDocumentStatus.RECEIVED_BY_EGAIS) {
                    LOG.info(String.format("Ticket received for document in terminal status '%s'. Not setting new status '%s': %s",
                            oldStatus,
                            EgaisInternalDocumentStatus.RECEIVED_BY_EGAIS,
                            document));
                    document.setDeleted(false);
                    document.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
                    if (ticket.getRegID() != null) {
                        document.setDocumentRegId(ticket.getRegID());
                    }
                    // Process data is not stored on this path even if the ticket has some; only
                    // receive data is stored and announced.
                    if (receiveData != null) {
                        document.setTicketReceiveData(receiveData);
                        EgaisDocumentsEvents.fireEgaisDocumentReceivedByEgais(document);
                    }
                } else {
                    throw RestoException.format("Processing Tickets for document in terminal status '%s' is not allowed: %s",
                            oldStatus,
                            document);
                }
                return;
            default:
                throw RestoException.format("Processing Tickets for document in status '%s' is not implemented: %s",
                        oldStatus,
                        document);
        }
    }

    /**
     * Handles tickets for the answer act sent for an incoming invoice. An accepted result gives
     * REJECTED when the act discarded the invoice and CHANGED_ACT_CONFIRMED_BY_EGAIS otherwise; an
     * accepted operation result gives REJECTED for UNCONFIRM and CONFIRMED otherwise. Any
     * rejection gives CHANGED_ACT_REJECTED_BY_EGAIS.
     */
    protected static void processTicketForIncomingInvoiceInternal(
            @NotNull TicketType ticket,
            @NotNull EgaisIncomingInvoice document) {
        EgaisIncomingInvoiceStatus oldStatus = document.getStatus();
        EgaisIncomingInvoiceStatus newStatus = null;
        // A Boolean, not a boolean, so that a ticket with neither part is caught; the newStatus
        // check below throws first in that case.
        Boolean rejected = null;
        if (ticket.getResult() != null) {
            rejected = ticket.getResult().getConclusion() == ConclusionType.REJECTED;
            if (rejected) {
                newStatus = EgaisIncomingInvoiceStatus.CHANGED_ACT_REJECTED_BY_EGAIS;
            } else {
                // The confirm status is read from the document, not from the ticket, because a
                // successful receipt of a discard act means the invoice ends up REJECTED.
                if (document.getConfirmStatus() == EgaisIncomingInvoiceConfirmStatus.DISCARDED) {
                    newStatus = EgaisIncomingInvoiceStatus.REJECTED;
                } else {
                    newStatus = EgaisIncomingInvoiceStatus.CHANGED_ACT_CONFIRMED_BY_EGAIS;
                }
            }
        }
        if (ticket.getOperationResult() != null) {
            rejected = ticket.getOperationResult().getOperationResult() == ConclusionType.REJECTED;
            if (rejected) {
                newStatus = EgaisIncomingInvoiceStatus.CHANGED_ACT_REJECTED_BY_EGAIS;
            } else {
                if (EgaisOperationName.UNCONFIRM.matches(ticket.getOperationResult().getOperationName())) {
                    newStatus = EgaisIncomingInvoiceStatus.REJECTED;
                } else {
                    newStatus = EgaisIncomingInvoiceStatus.CONFIRMED;
                }
            }
        }
        Objects.requireNonNull(newStatus, "Cannot parse Ticket: both result and operationResult are null");
        Objects.requireNonNull(rejected);

        final EgaisResultData receiveData = EgaisResultData.newTicketReceiveDataNullable(ticket);
        final EgaisResultData processData = EgaisResultData.newTicketProcessDataNullable(ticket);

        // Unlike the other handlers, unsent statuses do not throw: there is no break after the
        // warning, so control falls into the SENT branch and the new status is set.
        switch (oldStatus) {
            case NO_ACK: // fallback
            case TO_SEND: // fallback
            case ERROR_TO_SEND:
                // Это нарушение, но случается. Пишем предупреждение, но вводим новые поле.
                LOG.warn.format("Ticket received for non-sent document in status '%s': %s",
                        oldStatus,
                        document);
            case SENT:
                // Обрабатываем 1 билет.
            case CHANGED_ACT_CONFIRMED_BY_EGAIS: // fallback
            case CHANGED_ACT_REJECTED_BY_EGAIS:
                // Обрабатываем 2 билет.
                LOG.info(String.format("Ticket received for document in status '%s'. Setting new status '%s' and message: %s, %s, %s",
                        oldStatus,
                        newStatus,
                        receiveData,
                        processData,
                        document));
                document.setStatus(newStatus);
                break;
            // For these statuses the switch leaves the status alone, but the code after the switch
            // still stores data and fires events, and sets newStatus if process data is present.
            case CHANGED_ACT_CONFIRMED_BY_SUPPLIER: // fallback
            case CHANGED_ACT_REJECTED_BY_SUPPLIER:
            case CONFIRMED:
            case REJECTED:
                // Эти статусы пока никак не обрабатываем.
                break;
            // Any status not listed throws before flags, data or events are touched.
            default:
                throw RestoException.format("Processing Tickets for document in status '%s' is not implemented: %s",
                        oldStatus,
                        document);
        }

        document.setDeleted(false);
        document.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        // Branches on the ticket's own conclusion, not on newStatus, so an accepted UNCONFIRM or
        // discard takes the confirmed branch.
        if (rejected) {
            if (receiveData != null) {
                document.setTicketActReceiveData(receiveData);
                // Receipt events depend on whether the actual amounts were changed: changed
                // amounts fire the changed-answer event, otherwise the plain answer event.
                if (document.isActualAmountsChanged()) {
                    EgaisDocumentsEvents.fireEgaisInvoiceChangedAnswerRejectedByEgaisEvent(document, receiveData.getComment());
                } else {
                    EgaisDocumentsEvents.fireEgaisInvoiceAnswerRejectedByEgaisEvent(document, receiveData.getComment());
                }
            }
            // Process data sets the status again, which also covers the statuses the switch
            // skipped; the event is always the changed-answer rejection, whatever
            // isActualAmountsChanged returns.
            if (processData != null) {
                document.setStatus(newStatus);
                document.setTicketActProcessData(processData);
                EgaisDocumentsEvents.fireEgaisInvoiceChangedAnswerRejectedByEgaisEvent(document, processData.getComment());
            }

        } else {
            if (receiveData != null) {
                document.setTicketActReceiveData(receiveData);
                if (document.isActualAmountsChanged()) {
                    EgaisDocumentsEvents.fireEgaisInvoiceChangedAnswerConfirmedByEgaisEvent(document);
                } else {
                    EgaisDocumentsEvents.fireEgaisInvoiceAnswerConfirmedByEgaisEvent(document);
                }
            }
            if (processData != null) {
                document.setStatus(newStatus);
                document.setTicketActProcessData(processData);
                // Only CONFIRMED records the processed date and fires the processed event;
                // REJECTED fires the unprocessed event with the process comment.
                if (newStatus == EgaisIncomingInvoiceStatus.CONFIRMED) {
                    document.setDateProcessedByEgais(processData.getDate());
                    EgaisDocumentsEvents.fireEgaisDocumentProcessedByEgais(document);
                } else {
                    EgaisDocumentsEvents.fireEgaisDocumentUnProcessedByEgais(document, processData.getComment());
                }
            }
        }
    }

    /**
     * Handles tickets for an outgoing invoice before the recipient answers. A rejection or an
     * accepted UNCONFIRM operation gives REJECTED_BY_EGAIS; any other accepted part gives
     * CONFIRMED_BY_EGAIS.
     */
    protected static void processTicketForOutgoingInvoiceNotConfirmedInternal(
            @NotNull TicketType ticket,
            @NotNull EgaisOutgoingInvoice document) {
        EgaisOutgoingInvoiceStatus oldStatus = document.getStatus();
        EgaisOutgoingInvoiceStatus newStatus = null;
        Boolean rejected = null;
        if (ticket.getResult() != null) {
            rejected = ticket.getResult().getConclusion() == ConclusionType.REJECTED;
            newStatus = rejected
                    ? EgaisOutgoingInvoiceStatus.REJECTED_BY_EGAIS
                    : EgaisOutgoingInvoiceStatus.CONFIRMED_BY_EGAIS;
        }
        if (ticket.getOperationResult() != null) {
            rejected = ticket.getOperationResult().getOperationResult() == ConclusionType.REJECTED;
            newStatus = rejected
                    ? EgaisOutgoingInvoiceStatus.REJECTED_BY_EGAIS
                    : EgaisOperationName.UNCONFIRM.matches(ticket.getOperationResult().getOperationName())
                    ? EgaisOutgoingInvoiceStatus.REJECTED_BY_EGAIS
                    : EgaisOutgoingInvoiceStatus.CONFIRMED_BY_EGAIS;
        }
        Objects.requireNonNull(newStatus, "Cannot parse Ticket: both result and operationResult are null");
        Objects.requireNonNull(rejected);

        final EgaisResultData receiveData = EgaisResultData.newTicketReceiveDataNullable(ticket);
        final EgaisResultData processData = EgaisResultData.newTicketProcessDataNullable(ticket);

        // Only SENT and CONFIRMED_BY_EGAIS take the new status; later statuses keep theirs, but
        // the data, registration id and events below are still applied to them.
        switch (oldStatus) {
            case NO_ACK: // fallback
            case TO_SEND: // fallback
            case ERROR_TO_SEND:
                throw RestoException.format("Ticket received for non-sent document in status '%s'. Skipping processing this Ticket for document: %s",
                        oldStatus,
                        document);
            case SENT: // fallback
            case CONFIRMED_BY_EGAIS:
                // Обрабатываем 1 билет.
                document.setStatus(newStatus);
                break;
            case REJECTED_BY_EGAIS: // fallback
            case CONFIRMED_WITH_CHANGES_BY_RECIPIENT: // fallback
            case ANSWER_TO_SEND: // fallback
            case ANSWER_SENT: // fallback
            case ERROR_TO_SEND_ANSWER: // fallback
            case ANSWER_CONFIRMED_BY_EGAIS: // fallback
            case ANSWER_REJECTED_BY_EGAIS: // fallback
            case CONFIRMED_BY_RECIPIENT: // fallback
            case REJECTED_BY_RECIPIENT: // fallback
            case CONFIRMED: // fallback
            case REJECTED:
                // Эти статусы пока никак не обрабатываем.
                break;
            default:
                throw RestoException.format("Processing Tickets for document in status '%s' is not implemented: %s",
                        oldStatus,
                        document);
        }
        // Logs the computed newStatus even when the switch kept the old status.
        LOG.info(String.format("Ticket received for document in status '%s'. Setting new status '%s' and message: %s, %s for %s",
                oldStatus,
                newStatus,
                receiveData,
                processData,
                document));

        document.setDeleted(false);
        document.setModifiedInfo(TerminalSessionImpl.getOperationInfo());

        // The registration id is filled in before any event fires, so listeners get the document
        // with the id already set.
        fillEgaisInvoiceWbRegId(document, ticket);

        // The event choice follows the ticket's conclusion flag; the receive and process parts
        // each fire their own event, so a ticket yielding both fires two events.
        if (rejected) {
            if (receiveData != null) {
                document.setTicketSentReceiveData(receiveData);
                EgaisDocumentsEvents.fireEgaisInvoiceRejectedByEgaisEvent(document, receiveData.getComment());
            }
            if (processData != null) {
                document.setTicketSentProcessData(processData);
                EgaisDocumentsEvents.fireEgaisInvoiceRejectedByEgaisEvent(document, processData.getComment());
            }
        } else {
            if (receiveData != null) {
                document.setTicketSentReceiveData(receiveData);
                EgaisDocumentsEvents.fireEgaisInvoiceConfirmedByEgaisEvent(document);
            }
            if (processData != null) {
                // The processed date is set only for an accepted process part; a rejection leaves
                // it unchanged.
                document.setDateProcessedByEgais(processData.getDate());
                document.setTicketSentProcessData(processData);
                EgaisDocumentsEvents.fireEgaisInvoiceConfirmedByEgaisEvent(document);
            }
        }
    }

    /**
     * Handles tickets after the recipient's answer. A rejected result gives
     * ANSWER_REJECTED_BY_EGAIS; an accepted result gives CONFIRMED for a WAYBILLTICKET doc type
     * and ANSWER_CONFIRMED_BY_EGAIS otherwise. An operation result gives REJECTED when rejected or
     * UNCONFIRM, and CONFIRMED otherwise.
     */
    protected static void processTicketForOutgoingInvoiceConfirmedInternal(
            @NotNull TicketType ticket,
            @NotNull EgaisOutgoingInvoice document) {
        EgaisOutgoingInvoiceStatus oldStatus = document.getStatus();
        EgaisOutgoingInvoiceStatus newStatus = null;
        Boolean rejected = null;
        if (ticket.getResult() != null) {
            rejected = ticket.getResult().getConclusion() == ConclusionType.REJECTED;
            newStatus = rejected
                    ? EgaisOutgoingInvoiceStatus.ANSWER_REJECTED_BY_EGAIS
                    : EgaisDocType.WAYBILLTICKET.matches(ticket.getDocType())
                    ? EgaisOutgoingInvoiceStatus.CONFIRMED
                    : EgaisOutgoingInvoiceStatus.ANSWER_CONFIRMED_BY_EGAIS;
        }
        // Checked after the result section, so an operation result overrides it. Example: result
        // ACCEPTED on another doc type gives ANSWER_CONFIRMED_BY_EGAIS, then an accepted operation
        // gives CONFIRMED.
        if (ticket.getOperationResult() != null) {
            rejected = ticket.getOperationResult().getOperationResult() == ConclusionType.REJECTED;
            newStatus = rejected
                    ? EgaisOutgoingInvoiceStatus.REJECTED
                    : EgaisOperationName.UNCONFIRM.matches(ticket.getOperationResult().getOperationName())
                    ? EgaisOutgoingInvoiceStatus.REJECTED
                    : EgaisOutgoingInvoiceStatus.CONFIRMED;
        }
        Objects.requireNonNull(newStatus, "Cannot parse Ticket: both result and operationResult are null");
        Objects.requireNonNull(rejected);

        final EgaisResultData receiveData = EgaisResultData.newTicketReceiveDataNullable(ticket);
        final EgaisResultData processData = EgaisResultData.newTicketProcessDataNullable(ticket);

        // Every sent status is overwritten here, including CONFIRMED, REJECTED and REPEALED_LATER,
        // unlike the pre-answer handler, which leaves later statuses alone.
        switch (oldStatus) {
            case NO_ACK: // fallback
            case TO_SEND: // fallback
            case ERROR_TO_SEND:
                throw RestoException.format("Ticket received for non-sent document in status '%s'. Skipping processing this Ticket for document: %s",
                        oldStatus,
                        document);
            case SENT: // fallback
            case CONFIRMED_BY_EGAIS: // fallback
            case REJECTED_BY_EGAIS: // fallback
            case CONFIRMED_BY_RECIPIENT: // fallback
            case REJECTED_BY_RECIPIENT: // fallback
            case CONFIRMED_WITH_CHANGES_BY_RECIPIENT: // fallback
            case ANSWER_TO_SEND: // fallback
            case ANSWER_SENT: // fallback
            case ERROR_TO_SEND_ANSWER: // fallback
            case ANSWER_CONFIRMED_BY_EGAIS: // fallback
            case ANSWER_REJECTED_BY_EGAIS: // fallback
            case CONFIRMED: // fallback
            case REJECTED: // fallback
            case REPEALED_LATER:
            {
                // Обрабатываем ответный 2 билет.
                LOG.info(String.format("Ticket received for document in status '%s'. Setting new status '%s' and message: %s, %s, %s",
                        oldStatus,
                        newStatus,
                        receiveData,
                        processData,
                        document));

                document.setStatus(newStatus);
                document.setDeleted(false);
                document.setModifiedInfo(TerminalSessionImpl.getOperationInfo());

                fillEgaisInvoiceWbRegId(document, ticket);

                // Receipt-level parts fire answer events; process-level parts fire the processed
                // or unprocessed events that end the invoice flow.
                if (rejected) {
                    if (receiveData != null) {
                        document.setTicketChangedReceiveData(receiveData);
                        EgaisDocumentsEvents.fireEgaisInvoiceAnswerRejectedByEgaisEvent(document, receiveData.getComment());
                    }
                    if (processData != null) {
                        document.setStatus(newStatus);
                        document.setTicketChangedProcessData(processData);
                        EgaisDocumentsEvents.fireEgaisDocumentUnProcessedByEgais(document, processData.getComment());
                    }
                } else {
                    if (receiveData != null) {
                        document.setTicketChangedReceiveData(receiveData);
                        EgaisDocumentsEvents.fireEgaisInvoiceAnswerConfirmedByEgaisEvent(document);
                    }
                    if (processData != null) {
                        document.setStatus(newStatus);
                        document.setTicketChangedProcessData(processData);
                        // Only CONFIRMED records the processed date; REJECTED from an UNCONFIRM
                        // operation fires the unprocessed event with the process comment.
                        if (newStatus == EgaisOutgoingInvoiceStatus.CONFIRMED) {
                            document.setDateProcessedByEgais(processData.getDate());
                            EgaisDocumentsEvents.fireEgaisDocumentProcessedByEgais(document);
                        } else {
                            EgaisDocumentsEvents.fireEgaisDocumentUnProcessedByEgais(document, processData.getComment());
                        }
                    }
                }
                return;
            }
            default:
                // Any status not listed throws before the document is changed.
                throw RestoException.format("Processing Tickets for document in status '%s' is not implemented: %s",
                        oldStatus,
                        document);
        }
    }

    /**
     * Generic over any EgaisAbstractInvoice subtype. It sets wbRegId only when the invoice has
     * none and the ticket's id is non-empty, so the first id received wins. Example: an empty
     * invoice id and ticket " X " store "X", while an invoice already holding "A" keeps "A".
     */
    protected static <TInvoiceItem extends EgaisAbstractInvoiceItem, TInvoice extends EgaisAbstractInvoice<TInvoiceItem>>
    void fillEgaisInvoiceWbRegId(
            @NotNull TInvoice invoice,
            @NotNull TicketType ticket) {
        if (LOG.isDebugEnabled()) {
            // Logged before the check, so the message appears even when the invoice already has an
            // id and nothing is set.
            LOG.debug(String.format("Set wbRegId=%s to %s", ticket.getRegID(), invoice));
        }
        final String newWbRegId = ticket.getRegID();
        if (StringUtils.isEmpty(invoice.getWbRegId()) && StringUtils.isNotEmpty(newWbRegId)) {
            invoice.setWbRegId(StringUtils.trimToNull(newWbRegId));
        }
    }
}
