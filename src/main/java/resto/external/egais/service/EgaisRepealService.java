/*
 * Handles EGAIS repeal requests as remote operations named egaisRepeals: it creates an outgoing
 * request to repeal a document, and answers an incoming request by confirming or rejecting it.
 * Each change puts a document into TO_SEND status and fires EgaisDocumentsEvents. Creating,
 * confirming or rejecting a repeal is also announced as its own event. Confirm and reject share
 * sendConfirmRepeal, which checks the permission and the request's state before changing anything.
 * Only afterwards do they fire the confirmed or rejected event for the repealed document, and only
 * when its id is set.
 */
package resto.external.egais.service;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.external.egais.EgaisDocumentsEvents;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceConfirmStatus;
import resto.external.egais.model.numbers.EgaisDocumentNumberHelper;
import resto.external.egais.model.repeal.EgaisRequestRepeal;
import resto.external.egais.model.repeal.EgaisRequestRepealInfo;
import resto.external.egais.model.repeal.EgaisRequestRepealStatus;
import resto.external.egais.model.repeal.WithRequestRepealOutgoing;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.RemoteService;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис запросов на отзыв документов ЕГАИС.
 */
@RemoteService(name = "egaisRepeals")
@SuppressWarnings("unchecked")
public class EgaisRepealService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Если документ можно отозвать, создает новый запрос на отзыв для него.
     * @param documentId документ для отзыва
     * @return новый запрос на отзыв
     */
    @Op(waitFlush = true)
    @Nullable
    public static EgaisRequestRepeal sendRequestRepeal(@Arg("documentId") @NotNull Guid documentId) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        // getStrict loads any EGAIS document type. Only documents that implement
        // WithRequestRepealOutgoing can build a repeal request; any other type is refused below.
        EgaisAbstractDocument<?> document = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisAbstractDocument.class,
                documentId);

        if (!(document instanceof WithRequestRepealOutgoing)) {
            throw DisplayableException.message(RestoServerErrors.EgaisDocumentRepealNotSupported)
                    .format("Request repeal is not implemented for: %s", document);
        }

        WithRequestRepealOutgoing withRepealOutgoing = (WithRequestRepealOutgoing) document;
        // The document builds the request itself, so what goes into it depends on the document
        // type.
        EgaisRequestRepeal repeal = withRepealOutgoing.newRequestRepealOutgoing();

        // Save new request repeal
        repeal.setStatus(EgaisInternalDocumentStatus.TO_SEND);
        // The request is saved with TO_SEND status first and then given a document number. If
        // number validation fails, the exception ends the operation before any event is fired.
        repeal.save();

        EgaisDocumentNumberHelper.saveDocumentNumberWithValidationThrowing(repeal, null);
        EgaisDocumentsEvents.fireEgaisRequestRepealCreated(document, EgaisRequestRepealInfo.ofOutgoing(repeal));
        // The to-send event is fired for the repeal, not for the original document.
        // sendConfirmRepeal also fires it for the repeal.
        EgaisDocumentsEvents.fireEgaisDocumentToSend(repeal, null);

        LOG.info.format("New repeal created and saved: %s", repeal);

        return repeal;
    }

    /**
     * Подтверждает отзыв документа.
     * @param repealId запрос для подтверждения
     * @return обработанный запрос
     */
    @Op(waitFlush = true)
    @NotNull
    public EgaisRequestRepeal confirmRequestRepeal(@Arg("repealId") @NotNull Guid repealId) {
        EgaisRequestRepeal repeal = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisRequestRepeal.class,
                repealId);

        // The status checks and changes happen first. If they throw, no confirmation event is
        // fired.
        sendConfirmRepeal(repeal, EgaisRequestRepealStatus.REPEALED);

        // A repeal without a repealed document id is still set to REPEALED and returned, just
        // without the event.
        if (repeal.getRepealedDocumentId() != null) {
            EgaisAbstractDocument document = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisAbstractDocument.class,
                    repeal.getRepealedDocumentId());

            EgaisDocumentsEvents.fireEgaisRequestRepealConfirmed(document, EgaisRequestRepealInfo.ofIncomingStrict(repeal));
        }

        return repeal;
    }

    /**
     * Отклоняет отзыв документа.
     * @param repealId запрос для отклонения
     * @return обработанный запрос
     */
    @Op(waitFlush = true)
    @NotNull
    public EgaisRequestRepeal rejectRequestRepeal(@Arg("repealId") @NotNull Guid repealId) {
        EgaisRequestRepeal repeal = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisRequestRepeal.class,
                repealId);

        // This follows the same flow as confirmRequestRepeal, but the answer is RETAINED and the
        // rejected event is fired.
        sendConfirmRepeal(repeal, EgaisRequestRepealStatus.RETAINED);

        if (repeal.getRepealedDocumentId() != null) {
            EgaisAbstractDocument document = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisAbstractDocument.class,
                    repeal.getRepealedDocumentId());

            EgaisDocumentsEvents.fireEgaisRequestRepealRejected(document, EgaisRequestRepealInfo.ofIncomingStrict(repeal), null);
        }

        return repeal;
    }

    @Transactional
    private static void sendConfirmRepeal(@NotNull EgaisRequestRepeal repeal, @NotNull EgaisRequestRepealStatus newStatus) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        // Both conditions must hold: the internal status must be editable and the repeal status
        // must be answerable. Otherwise nothing is changed, and the error names the current
        // statuses.
        if (!repeal.getStatus().isEditable() || !repeal.getRepealStatus().isAnswerable()) {
            throw DisplayableException.message(RestoServerErrors.EgaisCannotSendAlreadySentDocument,
                            LocalizationUtil.getEnumName(repeal.getStatus()))
                    .format("Cannot send confirmation for request in status %s/%s: must be %s/(%s): %s",
                            repeal.getStatus(), repeal.getRepealStatus(),
                            EgaisIncomingInvoiceConfirmStatus.RECEIVED,
                            EgaisInternalDocumentStatus.getEditableStatuses(),
                            repeal);
        }

        // The answer and the TO_SEND status are set together, and the current operation info is
        // recorded as the modification.
        repeal.setRepealStatus(newStatus);
        repeal.setStatus(EgaisInternalDocumentStatus.TO_SEND);
        repeal.setModifiedInfo(TerminalSessionImpl.getOperationInfo());

        EgaisDocumentsEvents.fireEgaisDocumentToSend(repeal, null);
    }
}
