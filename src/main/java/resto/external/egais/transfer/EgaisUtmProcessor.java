/*
 * One exchange run with the UTM of one connection (FSRAR id) of a department. It first takes the
 * documents the UTM has for us (opt/out), hands each to its processor and removes it from the UTM,
 * keeping a UtmDocumentStatus per document, so that a document that failed is not taken again
 * unless asked to. Then it releases pending mark balance queries and sends every document waiting
 * to be sent, kind by kind, each in its own envelope, and reports each outcome to the document's
 * send handler. With egais-exchange-load-documents-from-filesystem the same run goes through the
 * exchange directory instead of the UTM.
 */
package resto.external.egais.transfer;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.xml.bind.JAXB;

import com.google.common.collect.Multimap;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.EgaisHelper;
import resto.external.egais.dao.LoadedEgaisBalanceDocumentsDao;
import resto.external.egais.dao.LoadedEgaisIncomingDocumentsDao;
import resto.external.egais.dao.LoadedEgaisInternalDocumentsDao;
import resto.external.egais.dao.LoadedEgaisOutgoingDocumentsDao;
import resto.external.egais.dao.LoadedUtmDocumentStatusDao;
import resto.external.egais.documentList.generated.A;
import resto.external.egais.dto.generated.DocBody;
import resto.external.egais.dto.generated.Documents;
import resto.external.egais.dto.generated.QueryParameters;
import resto.external.egais.files.EgaisMessageFileDescription;
import resto.external.egais.files.EgaisMessageFileHandler;
import resto.external.egais.files.EgaisMessageFileService;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisRegister;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.balance.EgaisBalanceDocumentType;
import resto.external.egais.model.entities.EgaisQueryFormA;
import resto.external.egais.model.shop.EgaisShopTransferDirection;
import resto.external.egais.service.EgaisLicensingHelper;
import resto.external.egais.service.EgaisPendingDocumentsProcessing;
import resto.external.egais.transfer.EgaisSendResult.EgaisSendStatus;
import resto.external.egais.transfer.UtmDocumentStatus.UtmDocumentPresence;
import resto.external.egais.transfer.UtmDocumentStatus.UtmDocumentState;
import resto.external.egais.transfer.UtmDocumentStatus.UtmDocumentType;
import resto.external.egais.transfer.handlers.EgaisInvoicesV1AssemblerHandlers;
import resto.external.egais.transfer.handlers.EgaisInvoicesV2AssemblerHandlers;
import resto.external.egais.transfer.handlers.EgaisInvoicesV3AssemblerHandlers;
import resto.external.egais.transfer.handlers.EgaisInvoicesV4AssemblerHandlers;
import resto.external.egais.transfer.handlers.EgaisMarkAssemblers;
import resto.external.egais.transfer.handlers.EgaisQueryAssemblers;
import resto.external.egais.transfer.handlers.EgaisRequestRepealAssemblers;
import resto.external.egais.transfer.handlers.EgaisSendHandlers;
import resto.external.egais.transfer.handlers.EgaisShopAssemblers;
import resto.utils.log4j.RestoLogger;

/**
 * One instance serves one department and one connection and keeps no state between runs apart from
 * its constructor arguments. Database changes are made in short transactions of the EntityManager,
 * not in one transaction over the whole run, so a failure part-way keeps what was already saved.
 */
public class EgaisUtmProcessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Через сколько минут отправляется следующий отложенный запрос остатков по маркам.
     */
    private static final int PENDING_DOCUMENTS_INTERVAL_MINUTES = 10;

    @NotNull
    private final DepartmentEntity department;
    @NotNull
    private final EgaisConnectionSettings connectionSettings;
    /**
     * Read once from the connection settings; every DAO query, file name and status record of this
     * run is keyed by this id.
     */
    @NotNull
    private final String fsRarId;

    public EgaisUtmProcessor(@NotNull DepartmentEntity department, @NotNull EgaisConnectionSettings connectionSettings) {
        this.department = department;
        this.connectionSettings = connectionSettings;
        this.fsRarId = connectionSettings.getFsRarId();
    }

    /**
     * Runs three stages in a fixed order: receive, pending mark balance queries, send. Any
     * exception from a stage, such as a ProcessingException when the UTM cannot be reached or the
     * RestoException thrown on a temporary send failure, leaves execute without running the later
     * stages or logging the finish line.
     */
    public void execute() {
        LOG.info.format("Exchange with UTM %s of department %s started", connectionSettings, department);
        // сначала ответы на отправленное ранее, затем новые документы
        if (isLoadFromFileSystem()) {
            // In file-system mode the incoming messages come from the exchange directory, and this
            // class writes no UtmDocumentStatus for them.
            RestoServiceLocator.get(EgaisMessageFileService.class).loadAllMessages();
        } else {
            // The receiving client is built here from the settings; sendDocument builds a separate
            // client for each document it sends.
            receiveDocuments(new EgaisUtmClient(connectionSettings));
        }
        // Runs in its own transaction, after receiving and before any sending, with
        // PENDING_DOCUMENTS_INTERVAL_MINUTES as the interval.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() ->
                new EgaisPendingDocumentsProcessing(RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class))
                        .processPendingDocuments(fsRarId, PENDING_DOCUMENTS_INTERVAL_MINUTES));
        // Assemblers are visited in list order, so the order built in createAssemblers is the send
        // order; a temporary failure in one kind also stops every later kind.
        for (EgaisDocumentAssembler<?, ?> assembler : createAssemblers()) {
            sendDocuments(assembler);
        }
        LOG.info.format("Exchange with UTM %s of department %s finished", connectionSettings, department);
    }

    // ------------------------------------------------------------------------
    // Получение документов
    // ------------------------------------------------------------------------

    private void receiveDocuments(@NotNull EgaisUtmClient utmClient) {
        // Lists every document the UTM offers, loads the OUT statuses stored for this FSRAR id
        // grouped by query, and handles each listed document against its stored status; a
        // ProcessingException from the list call or from any document ends the whole run.
        final A documentList = utmClient.getAllOutDocuments();
        final Multimap<String, UtmDocumentStatus> statusesByQuery = RestoServiceLocator.get(LoadedUtmDocumentStatusDao.class)
                .getDocumentStatusesMapByQuery(fsRarId, UtmDocumentType.OUT);

        // Queries seen in this listing; a stored status whose query is not among them is marked
        // EXPIRED afterwards.
        final Set<String> presentQueries = new HashSet<>();
        for (A.Url url : documentList.getUrl()) {
            // An entry with a blank address is skipped and so is not counted as present.
            if (StringUtils.isBlank(url.getValue())) {
                continue;
            }
            final String query = toQuery(url.getValue());
            presentQueries.add(query);
            final Collection<UtmDocumentStatus> statuses = statusesByQuery.get(query);
            // Only the first status the multimap returns for a query is used; other statuses
            // stored for the same query are neither read nor updated here.
            final UtmDocumentStatus status = statuses.isEmpty() ? null : statuses.iterator().next();
            receiveDocument(utmClient, query, url.getReplyId(), status);
        }

        // документы, которых больше нет в УТМ
        for (UtmDocumentStatus status : statusesByQuery.values()) {
            if (!presentQueries.contains(status.getQuery())) {
                // Each expiry is saved in a transaction of its own.
                RestoServiceLocator.get(EntityManager.class).runTransacted(() -> status.setPresence(UtmDocumentPresence.EXPIRED));
            }
        }
    }

    private void receiveDocument(@NotNull EgaisUtmClient utmClient, @NotNull String query, @Nullable String replyId,
                                 @Nullable UtmDocumentStatus oldStatus) {
        // A stored status with no reprocess request means the document was already handled in an
        // earlier run, so it is not read again; only its removal from the UTM may be retried.
        if (oldStatus != null && !oldStatus.isToProcessRequest()) {
            // документ уже обработан, осталось удалить его из УТМ
            if (oldStatus.getStatus() != UtmDocumentState.ERROR || oldStatus.isToDeleteRequest()) {
                // Removal is retried for every state except ERROR, and for ERROR only when a
                // delete was requested: a PROCESSED document whose earlier delete failed is
                // deleted again, while an ERROR document with no request stays in the UTM.
                deleteFromUtm(utmClient, oldStatus);
            }
            return;
        }

        // state is set on both paths below; errorMessage and fileName stay null where their step
        // did not run, e.g. fileName is null when reading or parsing fails before the name is
        // built.
        UtmDocumentState state;
        String errorMessage = null;
        String fileName = null;
        // try-with-resources closes the document stream on every path; the rethrown
        // ProcessingException skips saveStatus, so nothing is recorded and the document is read
        // again on the next run.
        try (InputStream stream = utmClient.getDocumentStream(query)) {
            final Documents documents = JAXB.unmarshal(stream, Documents.class);
            // A missing owner gives an empty sender id, not null.
            final String senderRarId = documents.getOwner() == null ? null : documents.getOwner().getFSRARID();
            final EgaisReceivedData receivedData = new EgaisReceivedData(fsRarId, StringUtils.defaultString(senderRarId), documents);
            receivedData.setReplyId(replyId);
            // The file name combines the FSRAR id, the first document type in the body, a fresh
            // Guid and the reply id; it is built before the handler runs, so it is still recorded
            // when the handler fails.
            fileName = EgaisMessageFileDescription.generateFileName(fsRarId, getDocumentName(documents), Guid.next(), replyId);
            new EgaisMessageFileHandler(replyId).handle(receivedData);
            state = UtmDocumentState.PROCESSED;
        } catch (ProcessingException e) {
            // нет связи с УТМ: прерываем обмен
            throw e;
        } catch (Exception e) {
            LOG.warn.format(e, "Failed to process document %s from UTM %s", query, connectionSettings);
            errorMessage = e.toString();
            // Any other failure, such as unreadable XML or a handler exception, is recorded
            // instead of ending the run: when EgaisLicensingHelper allows deletion the state is
            // ERROR_TO_DELETE and the document is removed from the UTM at once, otherwise it is
            // ERROR and stays there.
            state = EgaisLicensingHelper.isDocumentDeletionAllowed(fsRarId) ? UtmDocumentState.ERROR_TO_DELETE : UtmDocumentState.ERROR;
        }

        // The status is saved before the delete, so a document taken off the UTM always has a
        // stored outcome; if the delete fails, presence is left as it was and a later run retries
        // the removal.
        final UtmDocumentStatus status = saveStatus(oldStatus, query, replyId, fileName, state, errorMessage);
        if (state != UtmDocumentState.ERROR) {
            deleteFromUtm(utmClient, status);
        }
    }

    @NotNull
    private UtmDocumentStatus saveStatus(@Nullable UtmDocumentStatus oldStatus, @NotNull String query, @Nullable String replyId,
                                         @Nullable String fileName, @NotNull UtmDocumentState state, @Nullable String errorMessage) {
        // The operation date of the terminal session serves both as the creation date of a new
        // status and as the processing date.
        final Date now = TerminalSessionImpl.getOpDate();
        // An existing status is reused and overwritten, so it holds only the latest outcome; a new
        // one is created with the OUT type and PRESENT.
        final UtmDocumentStatus status = oldStatus != null ? oldStatus
                : new UtmDocumentStatus(fsRarId, UtmDocumentType.OUT, query, replyId, fileName, state, UtmDocumentPresence.PRESENT, now);
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            status.setStatus(state);
            status.setFileName(fileName);
            status.setProcessingDate(now);
            status.setErrorMessage(errorMessage);
            // Clearing the reprocess request is what makes later runs skip reading this document
            // again.
            status.setToProcessRequest(false);
            if (state != UtmDocumentState.PROCESSED) {
                // Counts failures across runs: each ERROR or ERROR_TO_DELETE outcome adds one and
                // PROCESSED leaves the count alone, e.g. two failed runs followed by a success
                // leave it at 2.
                status.setBadAttemptsToProcessRequest(status.getBadAttemptsToProcessRequest() + 1);
            }
            status.save();
        });
        return status;
    }

    private void deleteFromUtm(@NotNull EgaisUtmClient utmClient, @NotNull UtmDocumentStatus status) {
        // Only an HTTP error response is caught and logged, leaving the status unchanged for a
        // later retry; a ProcessingException is not caught here and ends the run.
        try {
            utmClient.utmDelete(status.getQuery());
        } catch (WebApplicationException e) {
            LOG.warn.format(e, "Failed to delete document %s from UTM %s", status.getQuery(), connectionSettings);
            return;
        }
        // Once the UTM has dropped the document, presence becomes EXPIRED and any pending delete
        // request is cleared, in one transaction.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            status.setPresence(UtmDocumentPresence.EXPIRED);
            status.setToDeleteRequest(false);
        });
    }

    /**
     * Адрес документа в списке УТМ абсолютный, а клиент УТМ принимает путь относительно адреса УТМ.
     */
    @NotNull
    private String toQuery(@NotNull String documentUrl) {
        // Keeps only the path of the trimmed address, so a query string or fragment is dropped.
        // The path of the connection URL is cut from its front when it matches, then a leading
        // slash is removed: a connection path /utm and an entry path /utm/opt/out/WayBill/5 give
        // opt/out/WayBill/5; a connection URL with no path gives an empty base, so only the slash
        // goes.
        final String path = URI.create(documentUrl.trim()).getPath();
        final String basePath = StringUtils.defaultString(URI.create(connectionSettings.getUrl()).getPath());
        final String relative = path.startsWith(basePath) ? path.substring(basePath.length()) : path;
        return StringUtils.removeStart(relative, "/");
    }

    @NotNull
    private static String getDocumentName(@NotNull Documents documents) {
        // Returns the first doc type parsed from the body, or Unknown when there is no body or no
        // type; the result becomes part of the saved message file name.
        final DocBody body = documents.getDocument();
        final Collection<String> docTypes = body == null ? null : EgaisHelper.parseDocTypes(body);
        return docTypes == null || docTypes.isEmpty() ? "Unknown" : docTypes.iterator().next();
    }

    // ------------------------------------------------------------------------
    // Отправка документов
    // ------------------------------------------------------------------------

    private <TInput, TDocument> void sendDocuments(@NotNull EgaisDocumentAssembler<TInput, TDocument> assembler) {
        // Sends each waiting document of one kind in the order the DAO returns them, and passes
        // every result, good or bad, to the kind's send handler before checking it. A permanent
        // error is only recorded and the loop goes on; a temporary one is recorded and then
        // thrown, which stops this kind and every later kind until the next run.
        for (TInput input : assembler.getDocumentsToAssembleGetter().apply(fsRarId)) {
            final EgaisSendResult result = sendDocument(assembler, input);
            assembler.getOnSaveConsumer().accept(input, result);
            if (result.getStatus() == EgaisSendStatus.ERROR_TEMPORARY) {
                // УТМ недоступен: остальное отправим в следующий раз
                throw RestoException.format("Failed to send %s to UTM %s: %s", assembler.getDocumentName(), connectionSettings,
                        result.getErrorMessage());
            }
        }
    }

    @NotNull
    private <TInput> EgaisSendResult sendDocument(@NotNull EgaisDocumentAssembler<TInput, ?> assembler, @NotNull TInput input) {
        // The name is made before trying, so every result, failed ones included, carries it; it is
        // also the file name sent with the document to the UTM.
        final String fileName = EgaisMessageFileDescription.generateFileName(fsRarId, assembler.getDocumentName(), Guid.next(), null);
        try {
            // In file-system mode EgaisMessageFileService writes the assembled document, and the
            // result is SENT_OK with the saved file name and no reply id; nothing goes to the UTM.
            if (isLoadFromFileSystem()) {
                final String savedName = RestoServiceLocator.get(EgaisMessageFileService.class)
                        .assembleAndSave(fsRarId, assembler, input).getFileName().toString();
                return new EgaisSendResult(EgaisSendStatus.SENT_OK, savedName, null, null);
            }
            final Documents documents = assembler.assemble(fsRarId, input);
            final StringWriter writer = new StringWriter();
            JAXB.marshal(documents, writer);
            final Function<String, String> postMarshaller = assembler.getPostMarshaller();
            // When the assembler has a post-marshaller, it receives the whole marshalled XML and
            // its output is what gets sent.
            final String xml = postMarshaller == null ? writer.toString() : postMarshaller.apply(writer.toString());

            final A answer;
            // Each document gets its own client and its own POST to the assembler's query; the
            // response stream is closed once the answer is parsed.
            try (InputStream response = new EgaisUtmClient(connectionSettings).sendDocument(fileName, assembler.getPostQuery(), xml)) {
                answer = JAXB.unmarshal(response, A.class);
            }
            // The reply id is the trimmed value of the first url in the answer; an empty list or a
            // blank value gives null, and the result is still SENT_OK.
            final String replyId = answer.getUrl().isEmpty() ? null : StringUtils.trimToNull(answer.getUrl().get(0).getValue());
            LOG.info.format("Document %s sent to UTM %s, replyId = %s: %s", assembler.getDocumentName(), fsRarId, replyId, input);
            return new EgaisSendResult(EgaisSendStatus.SENT_OK, fileName, replyId, null);
        } catch (ProcessingException e) {
            LOG.warn.format(e, "UTM %s is not available, document %s not sent: %s", connectionSettings, assembler.getDocumentName(), input);
            // No HTTP exchange took place, so this is always temporary and stops sending for the
            // rest of the run.
            return new EgaisSendResult(EgaisSendStatus.ERROR_TEMPORARY, fileName, null, e.getMessage());
        } catch (WebApplicationException e) {
            // 5xx - сбой УТМ, 4xx - УТМ не принял документ
            final boolean temporary = e.getResponse() == null || e.getResponse().getStatus() >= 500;
            // The body the UTM returned becomes the error message.
            final String message = readErrorMessage(e);
            LOG.warn.format(e, "UTM %s rejected document %s: %s, %s", connectionSettings, assembler.getDocumentName(), message, input);
            // A missing response or a status of 500 or more counts as temporary, anything lower as
            // permanent: a 503 stops the run, while a 400 marks only this document as failed.
            return new EgaisSendResult(temporary ? EgaisSendStatus.ERROR_TEMPORARY : EgaisSendStatus.ERROR_PERMANENT, fileName, null, message);
        } catch (Exception e) {
            // Any other failure, e.g. while assembling or marshalling, is permanent for this
            // document and does not stop the others.
            LOG.warn.format(e, "Failed to send document %s to UTM %s: %s", assembler.getDocumentName(), connectionSettings, input);
            return new EgaisSendResult(EgaisSendStatus.ERROR_PERMANENT, fileName, null, e.getMessage());
        }
    }

    @Nullable
    private static String readErrorMessage(@NotNull WebApplicationException e) {
        try {
            // Reads the response body as text when there is one, and otherwise the exception's own
            // message; if reading throws, that message is used too, so this error path does not
            // throw a RuntimeException itself.
            return e.getResponse() != null && e.getResponse().hasEntity() ? e.getResponse().readEntity(String.class) : e.getMessage();
        } catch (RuntimeException readFailure) {
            return e.getMessage();
        }
    }

    private static boolean isLoadFromFileSystem() {
        // Read again on every call; execute checks it when receiving and sendDocument checks it
        // for each document sent.
        return RestoServiceLocator.get(RestoProperties.class).isEgaisExchangeLoadDocumentsFromFileSystem();
    }

    /**
     * Версия формата ТТН, с которой работает соединение; если она не известна - первая версия.
     */
    private boolean isVersion4() {
        // True only when the connection's TTN version equals the V4 code exactly; null or any
        // other value gives false, which selects ActWriteOff_v3 in createAssemblers.
        return EgaisApiVersion.V4.getEgaisCode().equals(connectionSettings.getVersionTtn());
    }

    /**
     * The post query is ALL_IN_DOCUMENTS_QUERY, a slash and the document name, e.g. WayBill_v4
     * gives ALL_IN_DOCUMENTS_QUERY/WayBill_v4, with no post-marshaller; the same name also appears
     * in file names and log lines.
     */
    @NotNull
    private static <TInput, TDocument> EgaisDocumentAssembler<TInput, TDocument> assembler(
            @NotNull String documentName,
            @NotNull Function<String, List<TInput>> documentsGetter,
            @NotNull Function<TInput, TDocument> documentAssembler,
            @NotNull BiConsumer<TDocument, DocBody> bodySetter,
            @NotNull BiConsumer<TInput, EgaisSendResult> onSend) {
        return new EgaisDocumentAssembler<>(EgaisUtmClient.ALL_IN_DOCUMENTS_QUERY + "/" + documentName, documentName,
                documentsGetter, documentAssembler, bodySetter, null, onSend);
    }

    /**
     * Все виды отправляемых документов, в порядке отправки.
     */
    @NotNull
    private List<EgaisDocumentAssembler<?, ?>> createAssemblers() {
        // Builds a new list on each call; each entry links a document name to the DAO query that
        // finds what is due for the FSRAR id, the assembler of its body, the DocBody setter and
        // the send handler that records the result.
        final LoadedEgaisOutgoingDocumentsDao outgoingDao = RestoServiceLocator.get(LoadedEgaisOutgoingDocumentsDao.class);
        final LoadedEgaisIncomingDocumentsDao incomingDao = RestoServiceLocator.get(LoadedEgaisIncomingDocumentsDao.class);
        final LoadedEgaisBalanceDocumentsDao balanceDao = RestoServiceLocator.get(LoadedEgaisBalanceDocumentsDao.class);
        final LoadedEgaisInternalDocumentsDao internalDao = RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class);
        // Both balance kinds send an empty QueryParameters whatever the balance document holds;
        // they differ only in the register type asked of the DAO and in the DocBody setter.
        final Function<EgaisBalanceDocument, QueryParameters> balanceQuery = document -> new QueryParameters();

        final List<EgaisDocumentAssembler<?, ?>> assemblers = new ArrayList<>();
        // Запросы справочников и настроек
        assemblers.add(assembler("InfoVersionTTN", internalDao::getEgaisQuerySetTtnVersionToSend,
                EgaisQueryAssemblers::assembleInfoVersionTtn, (d, b) -> b.setInfoVersionTTN(d), EgaisSendHandlers::onSendInternalDocument));
        // V1 and V2 organization queries are separate kinds with separate DocBody fields, and the
        // product queries below are split the same way.
        assemblers.add(assembler("QueryPartner", rarId -> internalDao.getEgaisQueryOrganizationsToSend(rarId, EgaisApiVersion.V1),
                EgaisQueryAssemblers::assembleQuery, (d, b) -> b.setQueryClients(d), EgaisSendHandlers::onSendInternalDocument));
        assemblers.add(assembler("QueryClients_v2", rarId -> internalDao.getEgaisQueryOrganizationsToSend(rarId, EgaisApiVersion.V2),
                EgaisQueryAssemblers::assembleQuery, (d, b) -> b.setQueryClientsV2(d), EgaisSendHandlers::onSendInternalDocument));
        assemblers.add(assembler("QueryAP", rarId -> internalDao.getEgaisQueryProductsToSend(rarId, EgaisApiVersion.V1),
                EgaisQueryAssemblers::assembleQuery, (d, b) -> b.setQueryAP(d), EgaisSendHandlers::onSendInternalDocument));
        assemblers.add(assembler("QueryAP_v2", rarId -> internalDao.getEgaisQueryProductsToSend(rarId, EgaisApiVersion.V2),
                EgaisQueryAssemblers::assembleQuery, (d, b) -> b.setQueryAPV2(d), EgaisSendHandlers::onSendInternalDocument));
        // V1 and V2 form A queries share one kind: the V1 ones come first, then the V2 ones, in a
        // single list.
        assemblers.add(assembler("QueryFormF1", rarId -> {
                    final List<EgaisQueryFormA> queries = new ArrayList<>(internalDao.getEgaisQueryFormAToSend(rarId, EgaisApiVersion.V1));
                    queries.addAll(internalDao.getEgaisQueryFormAToSend(rarId, EgaisApiVersion.V2));
                    return queries;
                },
                EgaisQueryAssemblers::assembleQueryForm1, (d, b) -> b.setQueryFormF1(d), EgaisSendHandlers::onSendInternalDocument));
        assemblers.add(assembler("QueryNATTN", internalDao::getEgaisQueryNotAnsweredInvoicesToSend,
                EgaisQueryAssemblers::assembleNotAnsweredInvoicesQuery, (d, b) -> b.setQueryNATTN(d), EgaisSendHandlers::onSendInternalDocument));
        assemblers.add(assembler("QueryResendDoc", internalDao::getEgaisQueryResendInvoiceToSend,
                EgaisQueryAssemblers::assembleResendInvoiceQuery, (d, b) -> b.setQueryResendDoc(d), EgaisSendHandlers::onSendInternalDocument));
        // Запросы остатков
        assemblers.add(assembler("QueryRests_v2", rarId -> balanceDao.getEgaisBalancesToSend(rarId, EgaisBalanceDocumentType.STORE),
                balanceQuery, (d, b) -> b.setQueryRestsV2(d), EgaisSendHandlers::onSendBalanceRequest));
        assemblers.add(assembler("QueryRestsShop_v2", rarId -> balanceDao.getEgaisBalancesToSend(rarId, EgaisBalanceDocumentType.SHOP),
                balanceQuery, (d, b) -> b.setQueryRestsShopV2(d), EgaisSendHandlers::onSendBalanceRequest));
        assemblers.add(assembler("QueryRestBCode", internalDao::getEgaisMarkBalanceQueriesToSend,
                EgaisQueryAssemblers::assembleMarkQuery, (d, b) -> b.setQueryRestBCode(d), EgaisSendHandlers::onSendInternalDocument));
        // Исходящие накладные и ответы на акты расхождений
        assemblers.add(assembler("WayBill", rarId -> outgoingDao.getEgaisOutgoingInvoicesToSend(rarId, EgaisApiVersion.V1),
                EgaisInvoicesV1AssemblerHandlers::assembleEgaisOutgoingInvoiceV1, (d, b) -> b.setWayBill(d), EgaisSendHandlers::onSendOutgoingInvoice));
        assemblers.add(assembler("WayBill_v2", rarId -> outgoingDao.getEgaisOutgoingInvoicesToSend(rarId, EgaisApiVersion.V2),
                EgaisInvoicesV2AssemblerHandlers::assembleEgaisOutgoingInvoiceV2, (d, b) -> b.setWayBillV2(d), EgaisSendHandlers::onSendOutgoingInvoice));
        assemblers.add(assembler("WayBill_v3", rarId -> outgoingDao.getEgaisOutgoingInvoicesToSend(rarId, EgaisApiVersion.V3),
                EgaisInvoicesV3AssemblerHandlers::assembleEgaisOutgoingInvoiceV3, (d, b) -> b.setWayBillV3(d), EgaisSendHandlers::onSendOutgoingInvoice));
        assemblers.add(assembler("WayBill_v4", rarId -> outgoingDao.getEgaisOutgoingInvoicesToSend(rarId, EgaisApiVersion.V4),
                EgaisInvoicesV4AssemblerHandlers::assembleEgaisOutgoingInvoiceV4, (d, b) -> b.setWayBillV4(d), EgaisSendHandlers::onSendOutgoingInvoice));
        // Answers to acts of differences come after all outgoing waybills and use the V1
        // confirm-ticket assembler whatever the version.
        assemblers.add(assembler("WayBillTicket", outgoingDao::getEgaisOutgoingInvoicesToSendConfirmTicket,
                EgaisInvoicesV1AssemblerHandlers::assembleConfirmTicket, (d, b) -> b.setConfirmTicket(d), EgaisSendHandlers::onSendConfirmTicket));
        // Акты приемки входящих накладных
        assemblers.add(assembler("WayBillAct", rarId -> incomingDao.getEgaisInvoicesToSend(rarId, EgaisApiVersion.V1),
                EgaisInvoicesV1AssemblerHandlers::assembleEgaisIncomingInvoiceAct, (d, b) -> b.setWayBillAct(d), EgaisSendHandlers::onSendEgaisIncomingInvoiceAct));
        assemblers.add(assembler("WayBillAct_v2", rarId -> incomingDao.getEgaisInvoicesToSend(rarId, EgaisApiVersion.V2),
                EgaisInvoicesV2AssemblerHandlers::assembleEgaisIncomingInvoiceActV2, (d, b) -> b.setWayBillActV2(d), EgaisSendHandlers::onSendEgaisIncomingInvoiceAct));
        assemblers.add(assembler("WayBillAct_v3", rarId -> incomingDao.getEgaisInvoicesToSend(rarId, EgaisApiVersion.V3),
                EgaisInvoicesV3AssemblerHandlers::assembleEgaisIncomingInvoiceActV3, (d, b) -> b.setWayBillActV3(d), EgaisSendHandlers::onSendEgaisIncomingInvoiceAct));
        assemblers.add(assembler("WayBillAct_v4", rarId -> incomingDao.getEgaisInvoicesToSend(rarId, EgaisApiVersion.V4),
                EgaisInvoicesV4AssemblerHandlers::assembleEgaisIncomingInvoiceActV4, (d, b) -> b.setWayBillActV4(d), EgaisSendHandlers::onSendEgaisIncomingInvoiceAct));
        // Документы торгового зала и списания
        assemblers.add(assembler("ActChargeOnShop_v2", internalDao::getEgaisShopIncomingsToSend,
                EgaisShopAssemblers::assembleIncomingShopV2, (d, b) -> b.setActChargeOnShopV2(d), EgaisSendHandlers::onSendInternalDocument));
        assemblers.add(assembler("TransferToShop", rarId -> internalDao.getEgaisShopTransfersToSend(rarId, EgaisShopTransferDirection.TO_SHOP),
                EgaisShopAssemblers::assembleTransferToShop, (d, b) -> b.setTransferToShop(d), EgaisSendHandlers::onSendInternalDocument));
        assemblers.add(assembler("TransferFromShop", rarId -> internalDao.getEgaisShopTransfersToSend(rarId, EgaisShopTransferDirection.FROM_SHOP),
                EgaisShopAssemblers::assembleTransferFromShop, (d, b) -> b.setTransferFromShop(d), EgaisSendHandlers::onSendInternalDocument));
        // Exactly one store write-off kind is added per run, chosen by the connection's TTN
        // version; both read the STORE write-offs.
        if (isVersion4()) {
            assemblers.add(assembler("ActWriteOff_v4", rarId -> internalDao.getEgaisShopWriteoffsToSend(rarId, EgaisRegister.STORE),
                    EgaisShopAssemblers::assembleWriteOffV4, (d, b) -> b.setActWriteOffV4(d), EgaisSendHandlers::onSendInternalDocument));
        } else {
            assemblers.add(assembler("ActWriteOff_v3", rarId -> internalDao.getEgaisShopWriteoffsToSend(rarId, EgaisRegister.STORE),
                    EgaisShopAssemblers::assembleWriteOffV3, (d, b) -> b.setActWriteOffV3(d), EgaisSendHandlers::onSendInternalDocument));
        }
        // Shop-register write-offs use the v2 format regardless of the TTN version.
        assemblers.add(assembler("ActWriteOffShop_v2", rarId -> internalDao.getEgaisShopWriteoffsToSend(rarId, EgaisRegister.SHOP),
                EgaisShopAssemblers::assembleWriteOffShopV2, (d, b) -> b.setActWriteOffShopV2(d), EgaisSendHandlers::onSendInternalDocument));
        assemblers.add(assembler("ActFixBarCode", internalDao::getEgaisMarkFixToSend,
                EgaisMarkAssemblers::assembleFixBarCode, (d, b) -> b.setActFixBarCode(d), EgaisSendHandlers::onSendInternalDocument));
        assemblers.add(assembler("ActUnFixBarCode", internalDao::getEgaisMarkUnfixToSend,
                EgaisMarkAssemblers::assembleUnFixBarCode, (d, b) -> b.setActUnFixBarCode(d), EgaisSendHandlers::onSendInternalDocument));
        // Запросы на отмену и ответы на них
        assemblers.add(assembler("RequestRepealACO", rarId -> internalDao.getEgaisRequestRepealsToSend(rarId, EgaisDocumentTypes.EGAIS_SHOP_INCOMING),
                EgaisRequestRepealAssemblers::assembleRepealShopIncoming, (d, b) -> b.setRequestRepealACO(d), EgaisSendHandlers::onSendInternalDocument));
        assemblers.add(assembler("RequestRepealAWO", rarId -> internalDao.getEgaisRequestRepealsToSend(rarId, EgaisDocumentTypes.EGAIS_SHOP_WRITEOFF),
                EgaisRequestRepealAssemblers::assembleRepealShopWriteoff, (d, b) -> b.setRequestRepealAWO(d), EgaisSendHandlers::onSendInternalDocument));
        assemblers.add(assembler("RequestRepealWB", rarId -> internalDao.getEgaisRequestRepealsToSend(rarId, EgaisDocumentTypes.EGAIS_INCOMING_INVOICE),
                EgaisRequestRepealAssemblers::assembleRepealIncomingInvoiceAct, (d, b) -> b.setRequestRepealWB(d), EgaisSendHandlers::onSendInternalDocument));
        assemblers.add(assembler("ConfirmRepealWB", rarId -> internalDao.getEgaisRequestRepealsToSend(rarId, EgaisDocumentTypes.EGAIS_OUTGOING_INVOICE),
                EgaisRequestRepealAssemblers::assembleConfirmRepealOutgoingInvoiceAct, (d, b) -> b.setConfirmRepealWB(d), EgaisSendHandlers::onSendInternalDocument));
        return assemblers;
    }
}
