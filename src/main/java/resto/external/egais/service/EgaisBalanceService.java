/*
 * Remote operations for EGAIS balance request documents, both requiring the EGAIS edit permission.
 * Saving validates the document number and checks that an existing document is still editable. It
 * then fires a created or updated event, resets the status to NO_ACK and persists the document.
 * Sending moves a stored document from NO_ACK or ERROR_TO_SEND to TO_SEND and fires the to-send
 * event, so a request is saved first and sent afterwards.
 */
package resto.external.egais.service;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.documents.DocumentValidationResult;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.external.egais.EgaisDocumentsEvents;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.balance.EgaisBalanceDocumentStatus;
import resto.external.egais.model.numbers.EgaisDocumentNumberHelper;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.RemoteService;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "egaisBalances")
public class EgaisBalanceService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op(waitFlush = true)
    public static DocumentValidationResult saveNewBalanceRequest(@Arg("newDocument") @NotNull EgaisBalanceDocument newDocument) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // A null result means the incoming document is new; otherwise this is an edit of the
        // stored one.
        EgaisBalanceDocument oldDocument = em.get(EgaisBalanceDocument.class, newDocument.getId());
        DocumentValidationResult result = EgaisDocumentNumberHelper.saveDocumentNumberWithValidation(newDocument, oldDocument);
        // An invalid number is reported through the returned result rather than thrown: nothing is
        // persisted and no event is fired.
        if (!result.isValid()) {
            LOG.info(String.format("Document not valid: %s, returning %s", newDocument, result));
            return result;
        }

        if (oldDocument != null) {
            // редактирование
            if (!oldDocument.getBalanceStatus().isEditable()) {
                // The error carries the localized name of the current status.
                throw DisplayableException.message(RestoServerErrors.EgaisDocumentIsNotEditable, LocalizationUtil.getEnumName(oldDocument.getBalanceStatus()))
                        .format("Document is not editable: %s", oldDocument);
            }
            newDocument.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            EgaisDocumentsEvents.fireEgaisDocumentUpdatedEvent(newDocument);
        } else {
            // новый документ
            if (newDocument.getCreatedInfo() == null) {
                newDocument.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
            }
            EgaisDocumentsEvents.fireEgaisDocumentCreatedEvent(newDocument);
        }
        // Every save resets the status to NO_ACK, edits included, so a saved request must be sent
        // again. The events above fire before this status change and before persistence.
        newDocument.setBalanceStatus(EgaisBalanceDocumentStatus.NO_ACK);
        newDocument.mergeSaveOrUpdate();
        return result;
    }

    @Op(waitFlush = true)
    public static void sendBalanceRequest(@Arg("documentId") @NotNull Guid documentId) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        EgaisBalanceDocument oldDocument = em.get(EgaisBalanceDocument.class, documentId);
        // An unknown id fails here with a NullPointerException carrying the id.
        Objects.requireNonNull(oldDocument, "Document not found: " + documentId);

        EgaisBalanceDocumentStatus oldStatus = oldDocument.getBalanceStatus();
        // Only NO_ACK and ERROR_TO_SEND may be queued; statuses already in flight or answered
        // raise a user-facing error.
        switch (oldStatus) {
            case NO_ACK:
            case ERROR_TO_SEND:
                // разрешаем отправку
                if (LOG.isDebugEnabled()) LOG.debug(String.format("Setting balance request status to '%s' for %s", EgaisBalanceDocumentStatus.TO_SEND, oldDocument));
                oldDocument.setBalanceStatus(EgaisBalanceDocumentStatus.TO_SEND);
                oldDocument.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
                EgaisDocumentsEvents.fireEgaisDocumentToSend(oldDocument, null);
                break;
            case TO_SEND:
            case SENT:
            case REPLY_RECEIVED:
                throw DisplayableException.message(RestoServerErrors.EgaisCannotSendAlreadySentDocument, LocalizationUtil.getEnumName(oldStatus))
                        .format("Sending request is not allowed from status '%s': %s", oldStatus, oldDocument);
            default:
                // Statuses not listed above fail with a non-displayable RestoException.
                throw RestoException.format("Sending request is not implemented for status '%s': %s", oldStatus, oldDocument);
        }
    }

}
