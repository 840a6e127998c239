/*
 * Applies the outcome of sending an EGAIS document to that document's stored state. Each public
 * method takes one document kind and its EgaisSendResult. It runs the executor check, then, inside
 * one transaction, maps the result status to that kind's own status and fires the matching events.
 * It then fills the shared fields through handleCommonFields and copies the reply id when one came
 * back. All methods handle the same three outcomes: success, temporary error (the document goes
 * back to its to-send state) and permanent error (the document gets an error state). Callers pick
 * the method that matches the document kind.
 */
package resto.external.egais.transfer.handlers;

import org.jetbrains.annotations.NotNull;

import resto.caller.TerminalSessionImpl;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.external.egais.EgaisDocumentsEvents;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisAbstractInternalDocument;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.balance.EgaisBalanceDocumentStatus;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceConfirmStatus;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceStatus;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceStatus;
import resto.external.egais.transfer.EgaisSendResult;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.log4j.RestoLogger;

/**
 * Обработчик результатов отправки документов в ЕГАИС
 *
 * @see EgaisSendResult
 */
public class EgaisSendHandlers {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * обработка успешной/неуспешной отправки документа
     * должны использоваться только методы для конкретных документов из данного класаа
     */
    public static void onSendOutgoingInvoice(@NotNull final EgaisOutgoingInvoice invoice, @NotNull final EgaisSendResult egaisSendResult) {
        // The executor check comes first, so a caller it rejects fails before any transaction is
        // opened or any field of the invoice changes.
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        // Status change, events, common fields and reply id are all written in this one
        // transaction, so none of them is applied on its own.
        RestoServiceLocator.get(EntityManager.class).
                runTransacted(() -> {
                    String errorMessage = egaisSendResult.getErrorMessage();

                    // There is no default branch, so a status other than these three leaves the
                    // invoice status untouched and fires no event, but the common fields and reply
                    // id below are still written.
                    switch (egaisSendResult.getStatus()) {
                        case SENT_OK:
                            invoice.setStatus(EgaisOutgoingInvoiceStatus.SENT);
                            EgaisDocumentsEvents.fireEgaisInvoiceSentEvent(invoice);
                            break;
                        case ERROR_TEMPORARY:
                            // A temporary error puts the invoice back into TO_SEND, for example
                            // after a failed first send; the error event with the message is fired
                            // before the to-send event.
                            invoice.setStatus(EgaisOutgoingInvoiceStatus.TO_SEND);
                            EgaisDocumentsEvents.fireEgaisInvoiceErrorToSendEvent(invoice, errorMessage);
                            EgaisDocumentsEvents.fireEgaisInvoiceToSendEvent(invoice);
                            break;
                        case ERROR_PERMANENT:
                            // A permanent error fires only the error event, with no to-send event,
                            // so the invoice stays in ERROR_TO_SEND.
                            invoice.setStatus(EgaisOutgoingInvoiceStatus.ERROR_TO_SEND);
                            EgaisDocumentsEvents.fireEgaisInvoiceErrorToSendEvent(invoice, errorMessage);
                            break;
                    }
                    // Runs after the switch so that every outcome, including success, overwrites
                    // the sent file name and error message from this result.
                    handleCommonFields(invoice, egaisSendResult);
                    // The reply id is replaced only when the result carries one; a null keeps the
                    // value from an earlier exchange.
                    if (egaisSendResult.getReplyId() != null) {
                        invoice.setReplyId(egaisSendResult.getReplyId());
                    }
                });

    }

    /**
     * обработка успешной/неуспешной отправки квитка
     * должны использоваться только методы для конкретных документов из данного класаа
     */
    public static void onSendConfirmTicket(@NotNull final EgaisOutgoingInvoice invoice, @NotNull final EgaisSendResult egaisSendResult) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        RestoServiceLocator.get(EntityManager.class)
                .runTransacted(() -> {
                    String errorMessage = egaisSendResult.getErrorMessage();

                    switch (egaisSendResult.getStatus()) {
                        case SENT_OK:
                            // The confirm ticket uses the answer statuses (ANSWER_SENT,
                            // ANSWER_TO_SEND, ERROR_TO_SEND_ANSWER), so the invoice's send status
                            // and its answer status are tracked with separate values.
                            invoice.setStatus(EgaisOutgoingInvoiceStatus.ANSWER_SENT);
                            EgaisDocumentsEvents.fireEgaisInvoiceConfirmTicketSentEvent(invoice);
                            break;
                        case ERROR_TEMPORARY:
                            invoice.setStatus(EgaisOutgoingInvoiceStatus.ANSWER_TO_SEND);
                            EgaisDocumentsEvents.fireEgaisInvoiceErrorToSendEvent(invoice, errorMessage);
                            EgaisDocumentsEvents.fireEgaisInvoiceToSendEvent(invoice);
                            break;
                        case ERROR_PERMANENT:
                            invoice.setStatus(EgaisOutgoingInvoiceStatus.ERROR_TO_SEND_ANSWER);
                            EgaisDocumentsEvents.fireEgaisInvoiceErrorToSendEvent(invoice, errorMessage);
                            break;
                    }
                    handleCommonFields(invoice, egaisSendResult);

                    if (egaisSendResult.getReplyId() != null) {
                        // The ticket's reply id goes to replyIdAct, not replyId, so the reply id
                        // stored when the invoice itself was sent is kept.
                        invoice.setReplyIdAct(egaisSendResult.getReplyId());
                    }

                });
    }

    /**
     * обработка успешной/неуспешной отправки акта
     * должны использоваться только методы для конкретных документов из текущего класса
     */
    public static void onSendEgaisIncomingInvoiceAct(@NotNull final EgaisIncomingInvoice invoice, @NotNull final EgaisSendResult egaisSendResult) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        RestoServiceLocator.get(EntityManager.class)
                .runTransacted(() -> {
                    String errorMessage = egaisSendResult.getErrorMessage();
                    switch (egaisSendResult.getStatus()) {
                        case SENT_OK:
                            invoice.setStatus(EgaisIncomingInvoiceStatus.SENT);
                            // Success here fires the answer-sent event rather than the
                            // invoice-sent event used for outgoing invoices.
                            EgaisDocumentsEvents.fireEgaisInvoiceAnswerSentEvent(invoice);
                            break;
                        case ERROR_TEMPORARY:
                            invoice.setStatus(EgaisIncomingInvoiceStatus.TO_SEND);
                            EgaisDocumentsEvents.fireEgaisInvoiceErrorToSendEvent(invoice, errorMessage);
                            EgaisDocumentsEvents.fireEgaisInvoiceToSendEvent(invoice);
                            break;
                        case ERROR_PERMANENT:
                            invoice.setStatus(EgaisIncomingInvoiceStatus.ERROR_TO_SEND);
                            // Only this permanent-error branch also changes the confirm status,
                            // setting it to RECEIVED alongside ERROR_TO_SEND; the other branches
                            // leave the confirm status as it was.
                            invoice.setConfirmStatus(EgaisIncomingInvoiceConfirmStatus.RECEIVED);
                            EgaisDocumentsEvents.fireEgaisInvoiceErrorToSendEvent(invoice, errorMessage);
                            break;
                    }

                    handleCommonFields(invoice, egaisSendResult);
                    // Same rule as for outgoing invoices: a null reply id in the result leaves the
                    // stored one unchanged.
                    if (egaisSendResult.getReplyId() != null) {
                        invoice.setReplyId(egaisSendResult.getReplyId());
                    }

                });
    }

    /**
     * обработка успешной/неуспешной отправки запроса на баланс
     * должны использоваться только методы для конкретных документов из текущего класса
     */
    public static void onSendBalanceRequest(@NotNull final EgaisBalanceDocument document, @NotNull final EgaisSendResult egaisSendResult) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        RestoServiceLocator.get(EntityManager.class)
                .runTransacted(() -> {
                    String errorMessage = egaisSendResult.getErrorMessage();
                    switch (egaisSendResult.getStatus()) {
                        case SENT_OK:
                            // Balance documents use setBalanceStatus and the generic document
                            // events instead of the invoice events.
                            document.setBalanceStatus(EgaisBalanceDocumentStatus.SENT);
                            EgaisDocumentsEvents.fireEgaisDocumentSent(document);
                            break;
                        case ERROR_TEMPORARY:
                            document.setBalanceStatus(EgaisBalanceDocumentStatus.TO_SEND);
                            EgaisDocumentsEvents.fireEgaisDocumentErrorToSend(document, errorMessage);
                            // Generic documents take a reason with the to-send event; a temporary
                            // error passes the localized retry reason, fired after the error
                            // event.
                            EgaisDocumentsEvents.fireEgaisDocumentToSend(document, LocalizationUtil.getMessage(RestoServerResources.EgaisActionReason_Retry));
                            break;
                        case ERROR_PERMANENT:
                            document.setBalanceStatus(EgaisBalanceDocumentStatus.ERROR_TO_SEND);
                            EgaisDocumentsEvents.fireEgaisDocumentErrorToSend(document, errorMessage);
                            break;
                    }
                    // The balance document passes through the same common-field update as the
                    // invoices, so its file name and error message come from this result as well.
                    handleCommonFields(document, egaisSendResult);

                    if (egaisSendResult.getReplyId() != null) {
                        document.setReplyId(egaisSendResult.getReplyId());
                    }
                });
    }

    /**
     * обработка успешной/неуспешной отправки внутреннего документа
     * должны использоваться только методы для конкретных документов из данного класаа
     */
    public static void onSendInternalDocument(@NotNull final EgaisAbstractInternalDocument document, @NotNull final EgaisSendResult egaisSendResult) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        RestoServiceLocator.get(EntityManager.class)
                .runTransacted(() -> {
                    String errorMessage = egaisSendResult.getErrorMessage();

                    switch (egaisSendResult.getStatus()) {
                        case SENT_OK:
                            // Internal documents follow the same three-way mapping as balance
                            // requests, with EgaisInternalDocumentStatus values.
                            document.setStatus(EgaisInternalDocumentStatus.SENT);
                            EgaisDocumentsEvents.fireEgaisDocumentSent(document);
                            break;
                        case ERROR_TEMPORARY:
                            document.setStatus(EgaisInternalDocumentStatus.TO_SEND);
                            EgaisDocumentsEvents.fireEgaisDocumentErrorToSend(document, errorMessage);
                            // As with balance requests, a temporary error is followed by a to-send
                            // event with the localized retry reason.
                            EgaisDocumentsEvents.fireEgaisDocumentToSend(document, LocalizationUtil.getMessage(RestoServerResources.EgaisActionReason_Retry));
                            break;
                        case ERROR_PERMANENT:
                            document.setStatus(EgaisInternalDocumentStatus.ERROR_TO_SEND);
                            EgaisDocumentsEvents.fireEgaisDocumentErrorToSend(document, errorMessage);
                            break;
                    }
                    handleCommonFields(document, egaisSendResult);

                    if (egaisSendResult.getReplyId() != null) {
                        document.setReplyId(egaisSendResult.getReplyId());
                    }
                });
    }

    /**
     * Заполнение полей, общих для всех документов
     *
     * @param document       документ для заполнения
     * @param egaisSendResult результат обмена
     */
    @Transactional
    private static void handleCommonFields(@NotNull final EgaisAbstractDocument document, @NotNull final EgaisSendResult egaisSendResult) {
        // Every send outcome marks the document as not deleted, whatever its earlier flag was.
        document.setDeleted(false);
        // Both values are copied as given, so a null file name or error message in the result
        // clears the previous value on the document.
        document.setSentFileName(egaisSendResult.getFileName());
        document.setSentErrorMessage(egaisSendResult.getErrorMessage());
        // The modification info comes from the current terminal session's operation info, taken at
        // the time the result is applied.
        document.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
    }
}
