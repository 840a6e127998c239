/*
 * Scheduled job that feeds inbound Kontur EDI messages already stored on disk into order and
 * invoice processing. It runs only when the runtime is started and loading from the filesystem is
 * enabled. It then asks KonturMessageFileService for the parsed messages and handles each one in
 * its own new transaction, choosing the processing by the document type in the interchange header.
 * A processing failure that names a document is recorded on that document and reported through
 * events, and the exception is then passed back to the service. All of this runs inside the
 * service's runSynchronized call, which the FTP transport job also wraps its work in.
 */
package resto.edi.transfer;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentsDao;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntityManager;
import resto.edi.documents.EdiDocumentEventsHelper;
import resto.edi.documents.processing.EdiDocumentException;
import resto.edi.documents.processing.KonturInvoiceProcessing;
import resto.edi.documents.processing.KonturOrderProcessing;
import resto.edi.transfer.parser.KonturHelper;
import resto.edi.transfer.parser.dto.DespatchAdviceDTO;
import resto.edi.transfer.parser.dto.EDIMessage;
import resto.edi.transfer.parser.dto.InvoiceDTO;
import resto.edi.transfer.parser.dto.OrderResponseDTO;
import resto.util.schedule.TrackedScheduledJob;
import resto.utils.log4j.RestoLogger;

public class KonturFilesProcessorJob extends TrackedScheduledJob {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Protected, so instances come from this package or subclasses; the tracker goes straight to
     * TrackedScheduledJob.
     */
    protected KonturFilesProcessorJob(@NotNull BackgroundTaskTracker tracker) {
        super(tracker);
    }

    /**
     * Выполняет цикл обмена: читает из папки, обрабатывает.
     *
     * Каждое сообщение обрабатывается в новой транзакции
     */
    @Override
    public void execute() {

        // Returns without any work until the runtime reports it has started, so no message is read
        // during startup.
        final RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
        if (!runtimeManager.isStarted()) {
            return;
        }

        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        // Loading from the filesystem is its own switch; while it is off the files stay in the
        // directory for a later run.
        if (!properties.isKonturExchangeLoadDocumentsFromFilesystem()) {
            return;
        }

        RestoServiceLocator.get(KonturMessageFileService.class).runSynchronized(() -> {

            LOG.trace("Reading kontur documents...");

            final EntityManager em = RestoServiceLocator.get(EntityManager.class);

            // Each message gets a new outer transaction, and the processing below runs in a
            // further new transaction, keeping it apart from the outer one in which the error
            // state is saved.
            RestoServiceLocator.get(KonturMessageFileService.class).loadMessages((m) ->
                em.runWithNewTransaction(() -> {
                    try {
                        em.runWithNewTransaction(() -> {
                            // DESADV goes to order processing first and then to invoice
                            // processing, both in the same inner transaction; any other type is
                            // only logged.
                            switch (m.getInterchangeHeader().getDocumentType()) {
                                case ORDRSP:
                                    OrderResponseDTO responseDTO = m.getOrderResponse();
                                    KonturOrderProcessing.processOrderResponse(responseDTO);
                                    break;
                                case DESADV:
                                    DespatchAdviceDTO despatchDTO = m.getDespatchAdvice();
                                    KonturOrderProcessing.processDespatchAdvice(despatchDTO);
                                    KonturInvoiceProcessing.processDespatchAdvice(despatchDTO);
                                    break;
                                case INVOIC:
                                    InvoiceDTO invoiceDTO = m.getInvoice();
                                    KonturInvoiceProcessing.processInvoice(invoiceDTO);
                                    break;
                                default:
                                    LOG.info("Get unsupported document " + KonturHelper.getEDIMessageDescription(m));
                                    break;
                            }
                        });
                    } catch (EdiDocumentException e) {
                        // A document carried by the exception is reloaded by class and id, so only
                        // a document that is still stored gets the error state; without a stored
                        // document a generic processing error with the message description is
                        // fired instead.
                        AbstractDocument errorDocument = e.getDocument();
                        if (errorDocument != null) {
                            DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
                            AbstractDocument savedDocument = documentsDao.getDocument(errorDocument.getClass(), errorDocument.getId());
                            if (savedDocument != null) {
                                EdiDocumentEventsHelper.fireEdiDocumentError(e.getDocument(), e.getMessage());
                                // Stamping operation info and bumping the revision before the
                                // merge records the error update as a new change of the stored
                                // document.
                                savedDocument.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
                                savedDocument.bumpRevision();
                                savedDocument.mergeSaveOrUpdate();
                            } else {
                                EdiDocumentEventsHelper.fireEdiProcessingError(e.getMessage(), KonturHelper.getEDIMessageDescription(m));
                            }
                        } else {
                            EdiDocumentEventsHelper.fireEdiProcessingError(e.getMessage(), KonturHelper.getEDIMessageDescription(m));
                        }
                        // The outer transaction is committed before the rethrow so the error-state
                        // save is kept while the failure still reaches the caller of the handler.
                        em.commitCurrentTransaction();
                        throw e;
                    }
                }));
            LOG.trace("Kontur documents processed");
        });
    }

}
