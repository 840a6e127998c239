/*
 * Remote service that the UI calls to list, load, edit, send, delete and restore EGAIS documents,
 * and to create outgoing query documents. The class keeps no shared state apart from its logger:
 * every call fetches entities through RestoServiceLocator and changes them in place. Internal
 * documents move through statuses in a set order. startDocumentUpdates puts NO_ACK into UPDATING,
 * and stopDocumentUpdates and saveOrUpdateDocument return it to NO_ACK. sendDocument then queues
 * it as TO_SEND. The query-creation methods first ask a DAO for an existing matching query and
 * return that if one is found. Otherwise they build a new TO_SEND query and pass it through
 * prepareAndSaveDocument, which binds the department, stamps it, saves it and numbers it.
 */
package resto.external.egais.service;

import static java.util.Collections.singletonMap;
import static resto.external.egais.EgaisDocumentTypes.EGAIS_SALES_DOCUMENT;
import static resto.external.egais.EgaisDocumentTypes.EGAIS_SHOP_WRITEOFF;
import static resto.external.egais.model.EgaisAbstractDocument.PROCESSING_ORDER;
import static resto.external.egais.model.EgaisApiVersion.V2;
import static resto.external.egais.model.EgaisInternalDocumentStatus.PENDING_TO_SEND;
import static resto.external.egais.model.EgaisInternalDocumentStatus.PROCESSED_BY_EGAIS;
import static resto.external.egais.model.EgaisInternalDocumentStatus.TO_SEND;
import static resto.external.egais.model.entities.EgaisQueryParameter.BY_CODE;
import static resto.external.egais.model.entities.EgaisQueryParameter.BY_FSRAR_ID;
import static resto.localization.generated.RestoServerErrors.EgaisCannotSendAlreadySentDocument;
import static resto.localization.generated.RestoServerErrors.EgaisDocumentIsNotEditable;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.documents.DocumentValidationResult;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.EgaisDocumentsEvents;
import resto.external.egais.EgaisHelper;
import resto.external.egais.dao.EgaisDocumentsCriteria;
import resto.external.egais.dao.EgaisInvoicesCriteria;
import resto.external.egais.dao.LoadedEgaisIncomingDocumentsDao;
import resto.external.egais.dao.LoadedEgaisInternalDocumentsDao;
import resto.external.egais.dao.LoadedEgaisOrganizationEntitiesDao;
import resto.external.egais.dao.LoadedEgaisProductEntitiesDao;
import resto.external.egais.dao.LoadedEgaisReplyFormsDao;
import resto.external.egais.marktable.EgaisMarkTableItemKey;
import resto.external.egais.marktable.LoadedEgaisMarkTableItemsDao;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisAbstractInternalDocument;
import resto.external.egais.model.EgaisAbstractInvoice;
import resto.external.egais.model.EgaisAbstractInvoiceItem;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.balance.EgaisBalanceDocumentItem;
import resto.external.egais.model.entities.EgaisAbstractQuery;
import resto.external.egais.model.entities.EgaisOrganizationEntity;
import resto.external.egais.model.entities.EgaisProductEntity;
import resto.external.egais.model.entities.EgaisQueryFormA;
import resto.external.egais.model.entities.EgaisQueryNotAnsweredInvoices;
import resto.external.egais.model.entities.EgaisQueryNotAnsweredInvoicesItem;
import resto.external.egais.model.entities.EgaisQueryOrganization;
import resto.external.egais.model.entities.EgaisQueryOrganizationType;
import resto.external.egais.model.entities.EgaisQueryParameter;
import resto.external.egais.model.entities.EgaisQueryProduct;
import resto.external.egais.model.entities.EgaisQueryResendInvoice;
import resto.external.egais.model.entities.EgaisReplyFormA;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.markinfo.EgaisMarkBalanceQuery;
import resto.external.egais.model.markinfo.EgaisMarkConfirm;
import resto.external.egais.model.markinfo.EgaisMarkConfirmStatus;
import resto.external.egais.model.numbers.EgaisDocumentNumberHelper;
import resto.external.egais.transfer.EgaisConnectionSettings;
import resto.localization.LocalizationUtil;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис взаимодействия с UI по документам ЕГАИС
 */

@RemoteService(name = "egaisDocuments")
public class EgaisDocumentsService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Документы ЕГАИС для UI
     */
    @Op
    @UsesDB(requiresSync = true)
    @NotNull
    public static List<EgaisAbstractDocument<?>> getEgaisDocuments(@Arg("dateFrom") @NotNull Date dateFrom,
                                                                   @Arg("dateTo") @NotNull Date dateTo,
                                                                   @Arg("includeDeleted") boolean includeDeleted,
                                                                   @Arg("departmentIds") @Nullable Collection<Guid> departmentIds,
                                                                   @Arg("connections") @Nullable Collection<EgaisConnectionSettings> egaisConnections) {

        // The permission check runs before any department or document is read, so a caller without
        // the right never reaches the loading code.
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        // The Impl variant performs no permission check of its own, so every permission rule for
        // this entry point lies in the line above.
        return getEgaisDocumentsImpl(dateFrom, dateTo, includeDeleted, departmentIds, egaisConnections);
    }

    /**
     * Документы ЕГАИС для UI по фильтрам
     */
    @UsesDB
    @NotNull
    public static List<EgaisAbstractDocument<?>> getEgaisDocumentsImpl(@NotNull Date dateFrom,
                                                                       @NotNull Date dateTo,
                                                                       boolean includeDeleted,
                                                                       @Nullable Collection<Guid> departmentIds,
                                                                       @Nullable Collection<EgaisConnectionSettings> egaisConnections) {

        // Подразделения
        Collection<DepartmentEntity> departments = departmentIds == null
                ? RestoServiceLocator.get(EntityManager.class).getAll(DepartmentEntity.class)
                : departmentIds.stream()
                .map(departmentId -> RestoServiceLocator.get(EntityManager.class).getStrict(DepartmentEntity.class, departmentId))
                .collect(Collectors.toSet());

        // Whether the departments are all of them (null ids) or the requested ones, this list is
        // narrowed to the departments the user is permitted to see. A requested id outside the
        // permission is therefore dropped silently rather than rejected.
        Collection<DepartmentEntity> permittedDepartments = PermissionHelper.filterDepartmentEntities(departments);
        // Коды ФСРАР подключений
        Collection<String> fsRarIds = egaisConnections == null
                ? null
                : egaisConnections.stream()
                .map(EgaisConnectionSettings::getFsRarId)
                .collect(Collectors.toSet());

        // fsRarIds stays null when no connections are given, and that null is handed unchanged to
        // every criteria below. A raw-typed list is used so that four collections of different
        // document classes can be appended before the single unchecked cast at the end.
        List<EgaisAbstractDocument> result = new ArrayList<>();

        // Загружаем отдельно все документы, с фильтрацией по полям
        Collection<EgaisAbstractInvoice> invoices
                = EgaisInvoicesCriteria.buildCriteria(EgaisAbstractInvoice.class,
                dateFrom, dateTo, includeDeleted, null, permittedDepartments, fsRarIds).loadDocuments();
        // Invoices use their own criteria builder, which takes includeDeleted in the fourth slot
        // and null in the fifth. The other three loads use EgaisDocumentsCriteria with a different
        // argument layout.
        result.addAll(invoices);

        Collection<EgaisMarkConfirm> confirms
                = EgaisDocumentsCriteria
                .buildCriteria(EgaisMarkConfirm.class, dateFrom, dateTo, false, includeDeleted, permittedDepartments, fsRarIds)
                .loadDocuments();
        result.addAll(confirms);

        // Balance documents are the only load that passes true as the boolean before
        // includeDeleted. Confirmations and internal documents pass false there.
        Collection<EgaisBalanceDocument> balances
                = EgaisDocumentsCriteria
                .buildCriteria(EgaisBalanceDocument.class, dateFrom, dateTo, true, includeDeleted, permittedDepartments, fsRarIds)
                .loadDocuments();

        result.addAll(balances);

        Collection<EgaisAbstractInternalDocument> transfers
                = EgaisDocumentsCriteria.buildCriteria(
                EgaisAbstractInternalDocument.class, dateFrom, dateTo, false, includeDeleted, permittedDepartments, fsRarIds)
                .loadDocuments();
        result.addAll(transfers);

        // The double cast through a raw List re-types the same list without copying it. The result
        // keeps load order: invoices, then confirmations, then balances, then internal documents,
        // with no sorting across the groups.
        return (List<EgaisAbstractDocument<?>>) (List) result;
    }

    /**
     * Загрузка всех необходимых документов для построение алкогольного журнала
     *
     * @param dateFrom  дата с
     * @param dateTo    дата по
     * @param fsRarIds  коды ритейлеров для фильтрации
     * @return  коллекция документов
     */
    @Op
    @UsesDB
    @NotNull
    public static List<EgaisAbstractInternalDocument> getEgaisDocumentsForAlcoholJournal(@Arg("dateFrom") @NotNull Date dateFrom,
                                                                                         @Arg("dateTo") @NotNull Date dateTo,
                                                                                         @Arg("fsRarIds") @Nullable Collection<String> fsRarIds) {

        // Подразделения
        Collection<DepartmentEntity> departments = RestoServiceLocator.get(EntityManager.class).getAll(DepartmentEntity.class);

        // This entry point has no CAN_EDIT_EGAIS_DOCUMENTS check. Access is limited only through
        // this department filter and the optional fsRarIds filter.
        Collection<DepartmentEntity> permittedDepartments = PermissionHelper.filterDepartmentEntities(departments);

        // The journal only uses these two write-off kinds. Every other internal document type
        // loaded below is discarded.
        List<EgaisDocumentTypes> writeoffDocumentTypes = Lists.newArrayList(EGAIS_SHOP_WRITEOFF, EGAIS_SALES_DOCUMENT);

        // Загружаем все внутренние документы, с фильтрацией по полям, и оставляем только списания
        Collection<EgaisAbstractInternalDocument> internalDocuments = EgaisDocumentsCriteria.buildCriteria(
                EgaisAbstractInternalDocument.class, dateFrom, dateTo, false, false, permittedDepartments, fsRarIds)
                .loadDocuments();

        // Three steps shape the result: deleted documents are excluded by the false includeDeleted
        // argument, only the two write-off types are kept, and only PROCESSED_BY_EGAIS status
        // passes. A shop write-off still in SENT is therefore left out until EGAIS has processed
        // it. The survivors are ordered by the PROCESSING_ORDER comparator, not by load order.
        return internalDocuments.stream()
                .filter(d -> writeoffDocumentTypes.contains(d.getType()))
                .filter(d -> d.getStatus() == PROCESSED_BY_EGAIS)
                .sorted(PROCESSING_ORDER::compare)
                .collect(Collectors.toList());
    }

    /**
     * Документ ЕГАИС
     */
    @Op
    @NotNull
    public static EgaisAbstractDocument<?> getEgaisDocument(@Arg("documentType") @NotNull EgaisDocumentTypes documentType,
                                                            @Arg("id") @NotNull Guid id) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        // Delegates to the unchecked loader only after the permission check has passed.
        return getEgaisDocumentImpl(documentType, id);
    }

    @NotNull
    public static EgaisAbstractDocument<?> getEgaisDocumentImpl(@NotNull EgaisDocumentTypes documentType, @NotNull Guid id) {
        Class<? extends EgaisAbstractDocument<?>> documentClass = documentType.getDocumentClass();
        return RestoServiceLocator.get(EntityManager.class).getStrict(documentClass, id);
    }

    /**
     * Документ ЕГАИС по его номеру РАР
     */
    @Op
    @Nullable
    public static EgaisAbstractDocument getEgaisDocumentByRegId(@Arg("documentType") @NotNull EgaisDocumentTypes documentType,
                                                                @Arg("id") @NotNull String documentRegId) {

        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        Class<? extends EgaisAbstractDocument<?>> documentClass = documentType.getDocumentClass();

        // Linear scan over every loaded document of the class, returning the first whose RAR
        // registration id equals the argument, or null when none match. Objects.equals means
        // documents with a null reg id never match the non-null argument.
        return RestoServiceLocator.get(EntityManager.class)
                .getAll(documentClass).stream()
                .filter(doc -> Objects.equals(doc.getDocumentRegId(), documentRegId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Документы подтверждения полученной накладной по идентификатору накладной
     */
    @Op
    @NotNull
    public static Collection<EgaisMarkConfirm> getEgaisMarkConfirmByInvoiceId(@Arg("id") @NotNull Guid id) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        // The DAO result is copied into a fresh ArrayList, so the caller gets its own list rather
        // than the DAO's collection.
        Collection<EgaisMarkConfirm> result = new ArrayList<>();

        result.addAll(RestoServiceLocator.get(LoadedEgaisIncomingDocumentsDao.class).getEgaisMarkConfirmsByInvoiceId(id));

        return result;
    }

    /**
     * Сохранить новый или обновить существующий внутренний документ ЕГАИС
     *
     * @param newDocument EgaisAbstractInternalDocument
     * @return результат проверки номера документа
     */
    @Op(waitFlush = true)
    public static DocumentValidationResult saveOrUpdateDocument(@Arg("newDocument") @NotNull EgaisAbstractInternalDocument newDocument) {

        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        // get, not getStrict, is used here: a null result means the id is new, and that selects
        // the create branch below instead of the update branch.
        EgaisAbstractInternalDocument oldDocument =
                RestoServiceLocator.get(EntityManager.class).get(EgaisAbstractInternalDocument.class, newDocument.getId());

        // Number validation runs first and compares against the stored version when one exists. An
        // invalid result is returned before the editability check, and nothing is saved, no status
        // changes and no event fires.
        DocumentValidationResult result = EgaisDocumentNumberHelper.saveDocumentNumberWithValidation(newDocument, oldDocument);
        if (!result.isValid()) {
            LOG.info(String.format("Document not valid: %s, returning %s", newDocument, result));
            return result;
        }

        if (oldDocument != null) {
            // Editability is judged by the stored document's status. The status the client sent in
            // newDocument is ignored here and overwritten below.
            if (!oldDocument.getStatus().isEditable()) {
                throw DisplayableException
                        .message(EgaisDocumentIsNotEditable, LocalizationUtil.getEnumName(oldDocument.getStatus()))
                        .format("Document is not editable: %s", oldDocument);
            }
            // The updated or created event fires before the merge-save below, so listeners see the
            // new document before it is persisted.
            newDocument.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            EgaisDocumentsEvents.fireEgaisDocumentUpdatedEvent(newDocument);
        } else {
            // A creation stamp the client already filled in is kept, and only a missing one is set
            // from the current operation.
            if (newDocument.getCreatedInfo() == null) {
                newDocument.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
            }
            EgaisDocumentsEvents.fireEgaisDocumentCreatedEvent(newDocument);
        }

        // Every successful save forces NO_ACK, whatever status came in. This also ends an UPDATING
        // session, but unlike stopDocumentUpdates it fires no stop-updating event.
        newDocument.setStatus(EgaisInternalDocumentStatus.NO_ACK);
        newDocument.mergeSaveOrUpdate();

        return result;
    }

    /**
     * Включить возможность редактирования документа
     */
    @Op(waitFlush = true)
    public static boolean startDocumentUpdates(@Arg("documentId") @NotNull Guid documentId, @Arg("breakLock") boolean breakLock) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        // A missing id gives null here. null matches neither instanceof test below, so it reaches
        // the final throw.
        EgaisAbstractDocument oldDocument =
                RestoServiceLocator.get(EntityManager.class).get(EgaisAbstractDocument.class, documentId);

        if (oldDocument instanceof EgaisAbstractInternalDocument) {
            EgaisAbstractInternalDocument internalDocument = (EgaisAbstractInternalDocument) oldDocument;

            // Both NO_ACK and UPDATING lead to UPDATING and true, so a second call on the same
            // document also succeeds. breakLock has no effect on internal documents. Statuses
            // already handed to EGAIS return false.
            switch (internalDocument.getStatus()) {
                case UPDATING:
                case NO_ACK:
                    internalDocument.setStatus(EgaisInternalDocumentStatus.UPDATING);
                    internalDocument.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
                    return true;
                case TO_SEND:
                case SENT:
                case ERROR_TO_SEND:
                case REJECTED_BY_EGAIS:
                case RECEIVED_BY_EGAIS:
                case PROCESSED_BY_EGAIS:
                case REPEALED_LATER:
                    return false;
            }
            // Reached for any status not listed in the switch above, such as PENDING_TO_SEND,
            // which this method does not handle.
            throw RestoException.format("Not implemented: %s", internalDocument.getStatus());
        }

        if (oldDocument instanceof EgaisMarkConfirm) {
            EgaisMarkConfirm egaisMarkConfirm = (EgaisMarkConfirm) oldDocument;

            // A confirmation's editability depends on its incoming invoice, loaded strictly by the
            // stored invoice id, not on the confirmation's own status.
            EgaisIncomingInvoice invoice = RestoServiceLocator.get(EntityManager.class)
                    .getStrict(EgaisIncomingInvoice.class, egaisMarkConfirm.getEgaisInvoiceId());

            if (!invoice.getStatus().isEditable()) {
                throw DisplayableException
                        .message(EgaisDocumentIsNotEditable, LocalizationUtil.getEnumName(invoice.getStatus()))
                        .format("Document is not editable: %s", oldDocument);
            }

            // Each of the three known mark statuses, COMPLETED included, is reset to PENDING and
            // returns true. The terminal lock is cleared only when breakLock is set. Unlike the
            // internal-document branch, no modification stamp is written.
            switch (egaisMarkConfirm.getMarkStatus()) {
                case PENDING:
                case UPDATING:
                case COMPLETED:
                    egaisMarkConfirm.setMarkStatus(EgaisMarkConfirmStatus.PENDING);
                    if (breakLock) {
                        egaisMarkConfirm.setLockedByTerminal(null);
                    }
                    return true;
            }
            throw RestoException.format("Not implemented: %s", egaisMarkConfirm.getMarkStatus());
        }

        // Any other document class, or a missing document, ends here.
        throw RestoException.format("Not implemented: %s", oldDocument);
    }

    /**
     * Остановить возможность редактирования документа
     */
    @Op(waitFlush = true)
    public static boolean stopDocumentUpdates(@Arg("documentId") @NotNull Guid documentId) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        // Unlike startDocumentUpdates, a missing or non-internal document returns false instead of
        // throwing.
        EgaisAbstractDocument oldDocument =
                RestoServiceLocator.get(EntityManager.class).get(EgaisAbstractDocument.class, documentId);

        // Обрабатываются только внутренние документы
        if (oldDocument != null && oldDocument instanceof EgaisAbstractInternalDocument) {
            EgaisAbstractInternalDocument internalDocument = (EgaisAbstractInternalDocument) oldDocument;

            // Only UPDATING changes the state: it returns to NO_ACK and fires the stop-updating
            // event. Every other listed status, including NO_ACK, is left as it is and returns
            // false.
            switch (internalDocument.getStatus()) {
                case UPDATING:
                    internalDocument.setStatus(EgaisInternalDocumentStatus.NO_ACK);
                    internalDocument.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
                    EgaisDocumentsEvents.fireEgaisDocumentStopUpdating(internalDocument, null);
                    return true;
                case NO_ACK:
                    return false;
                case TO_SEND:
                case SENT:
                case ERROR_TO_SEND:
                case REJECTED_BY_EGAIS:
                case RECEIVED_BY_EGAIS:
                case PROCESSED_BY_EGAIS:
                case REPEALED_LATER:
                    return false;
            }
            // Reached for any status not covered above, for example PENDING_TO_SEND.
            throw RestoException.format("Not implemented: %s", internalDocument.getStatus());
        }

        return false;
    }

    /**
     * Поставить документ в очередь на отправку в ЕГАИС
     */
    @Op(waitFlush = true)
    public static void sendDocument(@Arg("documentId") @NotNull Guid documentId) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        EgaisAbstractInternalDocument oldDocument =
                RestoServiceLocator.get(EntityManager.class).get(EgaisAbstractInternalDocument.class, documentId);

        // A missing document fails here with a NullPointerException that carries the id, before
        // any status logic runs.
        Objects.requireNonNull(oldDocument, "Document not found: " + documentId);

        EgaisInternalDocumentStatus oldStatus = oldDocument.getStatus();
        // Statuses still held locally and failed or rejected sends can all be queued again. For
        // example, a REJECTED_BY_EGAIS document goes back to TO_SEND. Statuses already queued or
        // accepted by EGAIS are refused with a user-visible message.
        switch (oldStatus) {
            case UPDATING:
            case NO_ACK:
            case ERROR_TO_SEND:
            case REJECTED_BY_EGAIS:
            case PENDING_TO_SEND:
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Setting request status to '%s' for %s", TO_SEND, oldDocument));
                }
                // The status is set before the event fires, so listeners observe TO_SEND.
                oldDocument.setStatus(TO_SEND);
                oldDocument.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
                EgaisDocumentsEvents.fireEgaisDocumentToSend(oldDocument, null);
                return;
            case TO_SEND:
            case SENT:
            case RECEIVED_BY_EGAIS:
            case PROCESSED_BY_EGAIS:
            case REPEALED_LATER:
                throw DisplayableException
                        .message(EgaisCannotSendAlreadySentDocument, LocalizationUtil.getEnumName(oldStatus))
                        .format("Sending request is not allowed from status '%s': %s", oldStatus, oldDocument);
        }
        // Reached only for a status value none of the cases list.
        throw RestoException.format("Sending request is not implemented for status '%s': %s", oldStatus, oldDocument);
    }

    /**
     * Удалить документ
     */
    @Op(waitFlush = true)
    public static boolean deleteDocument(@Arg("documentId") @NotNull Guid documentId) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        EgaisAbstractDocument oldDocument =
                RestoServiceLocator.get(EntityManager.class).get(EgaisAbstractDocument.class, documentId);

        // Если документ уже удаленный, ничего не делаем
        if (oldDocument != null && !oldDocument.isDeleted()) {
            // Deletion only sets a flag. A document that is missing or already deleted returns
            // false and fires no event, so repeated calls are harmless.
            oldDocument.setDeleted(true);
            oldDocument.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            EgaisDocumentsEvents.fireEgaisDocumentDeletedEvent(oldDocument);
            // Local reprocessing runs after the flag change and the event, so it sees the document
            // as deleted.
            oldDocument.reprocessLocal();
            return true;
        }
        return false;
    }

    /**
     * Восстановить удаленный документ
     */
    @Op(waitFlush = true)
    public static boolean unDeleteDocument(@Arg("documentId") @NotNull Guid documentId) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        EgaisAbstractDocument oldDocument =
                RestoServiceLocator.get(EntityManager.class).get(EgaisAbstractDocument.class, documentId);

        // Если документ не был отмечен на удаление, ничего не делаем
        if (oldDocument != null && oldDocument.isDeleted()) {
            // Mirror of deleteDocument: only a document currently flagged deleted is restored and
            // reprocessed, and any other case returns false.
            oldDocument.setDeleted(false);
            oldDocument.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            EgaisDocumentsEvents.fireEgaisDocumentUndeletedEvent(oldDocument);
            oldDocument.reprocessLocal();
            return true;
        }
        return false;
    }

    /**
     * Отправить запрос на повторную отправку накладной
     */
    @Op(waitFlush = true)
    @Nullable
    public static EgaisResendInvoiceSendResult sendQueryResendInvoiceDocument(@Arg("documentId") @NotNull Guid documentId,
                                                                              @Arg("skipValidation") boolean skipValidation) {
        // No permission check appears here, but each send path goes through sendDocument, which
        // performs the check and can throw on a status that may not be sent.
        EgaisQueryResendInvoice document =
                RestoServiceLocator.get(EntityManager.class).get(EgaisQueryResendInvoice.class, documentId);
        if (document == null) {
            return null;
        }

        int requestsCount = 0;
        List<EgaisIncomingInvoice> invoicesToConfirm = new ArrayList<>();

        // Skipping validation sends at once and reports one request with an empty confirmation
        // list.
        if (skipValidation) {
            sendDocument(documentId);
            return new EgaisResendInvoiceSendResult(invoicesToConfirm, 1);
        }

        // If EGAIS already delivered this waybill and the local invoice is no longer editable, the
        // query is held back. The invoice is returned so the caller can confirm first, and the
        // count stays 0.
        EgaisIncomingInvoice invoiceToConfirm = getInvoiceToConfirmBeforeResend(document.getSourceRarId(), document.getWbRegId());

        if (invoiceToConfirm == null) {
            sendDocument(documentId);
            requestsCount++;
        } else {
            invoicesToConfirm.add(invoiceToConfirm);
        }

        return new EgaisResendInvoiceSendResult(invoicesToConfirm, requestsCount);
    }

    /**
     * Создать и отправить запросы на повторную отправку накладных
     */
    @Op(waitFlush = true)
    public static EgaisResendInvoiceSendResult createAndSendQueryResendInvoices(@Arg("sourceRarId") @NotNull String sourceRarId,
                                                                                @Arg("wbRegIds") @NotNull Set<String> wbRegIds,
                                                                                @Arg("skipValidation") boolean skipValidation) {
        // requestsCount counts waybill ids that were not held back, including those where an
        // already queued query was reused. Example: ids A, B and C, where only B has a
        // non-editable invoice, give count 2 and the list [invoice B].
        List<EgaisIncomingInvoice> invoicesToConfirm = new ArrayList<>();
        int requestsCount = 0;

        for (String wbRegId : wbRegIds) {

            if (skipValidation) {
                // With skipValidation every id is sent, and no invoice lookup is made.
                sendNewQueryResendInvoiceRequest(sourceRarId, wbRegId);
                requestsCount++;
                continue;
            }

            EgaisIncomingInvoice invoiceToConfirm = getInvoiceToConfirmBeforeResend(sourceRarId, wbRegId);

            if (invoiceToConfirm == null) {
                sendNewQueryResendInvoiceRequest(sourceRarId, wbRegId);
                requestsCount++;
            } else {
                invoicesToConfirm.add(invoiceToConfirm);
            }
        }

        return new EgaisResendInvoiceSendResult(invoicesToConfirm, requestsCount);
    }

    /**
     * Накладная, которую нужно подтвердить перед повторным запросом: возвращается, если она уже не редактируется
     */
    @Nullable
    private static EgaisIncomingInvoice getInvoiceToConfirmBeforeResend(@Arg("sourceRarId") @NotNull String sourceRarId,
                                                                        @Arg("wbRegIds") @NotNull String wbRegId) {
        // Returns null both when no incoming invoice exists for this sender and waybill and when
        // the invoice is still editable. Only a non-editable invoice is returned.
        LoadedEgaisIncomingDocumentsDao invoiceDao = RestoServiceLocator.get(LoadedEgaisIncomingDocumentsDao.class);

        EgaisIncomingInvoice invoice = invoiceDao.getEgaisInvoiceByWbRegId(sourceRarId, wbRegId);
        if (invoice == null) {
            return null;
        }

        return invoice.getStatus().isEditable() ? null : invoice;
    }

    /**
     * Создать запрос на повторную отправку накладной, если такого ещё нет
     */
    private static EgaisQueryResendInvoice sendNewQueryResendInvoiceRequest(@NotNull String sourceRarId,
                                                                            @NotNull String wbRegId) {
        LoadedEgaisInternalDocumentsDao dao = RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class);

        // When the DAO finds a matching queued query, it is returned unchanged and no second
        // document is created.
        EgaisQueryResendInvoice existingDocument = dao.getEgaisQueryResendInvoiceToSendFirst(sourceRarId, wbRegId);

        if (existingDocument == null) {
            // The department is resolved here for the constructor. prepareAndSaveDocument resolves
            // it again from the same sourceRarId and sets the department id.
            DepartmentEntity department = EgaisHelper.tryResolveSingleDepartment(sourceRarId);

            // The new query starts directly in TO_SEND and goes through no sendDocument step, so
            // no to-send event is fired for it.
            EgaisQueryResendInvoice document = new EgaisQueryResendInvoice(Guid.next(), false, department, TO_SEND,
                    sourceRarId, wbRegId);

            prepareAndSaveDocument(sourceRarId, document);

            return document;
        }

        return existingDocument;
    }

    /**
     * Добавить новые справочные запросы со склада отправителя накладной.
     */
    @Transactional
    @NotNull
    public static List<EgaisAbstractQuery<?>> sendNewQueriesV2(@NotNull EgaisAbstractInvoice<?> invoice) {
        // All queries created by one call run under one transaction. The three DAOs are looked up
        // once and reused for the whole invoice.
        LoadedEgaisOrganizationEntitiesDao organizationDao = RestoServiceLocator.get(LoadedEgaisOrganizationEntitiesDao.class);
        LoadedEgaisProductEntitiesDao productDao = RestoServiceLocator.get(LoadedEgaisProductEntitiesDao.class);
        LoadedEgaisReplyFormsDao formsDao = RestoServiceLocator.get(LoadedEgaisReplyFormsDao.class);

        List<EgaisAbstractQuery<?>> queries = new ArrayList<>();

        // Склад отправителя
        String sourceRarId = invoice.getSourceRarId();

        // Запрос сведений об ЮЛ/ОП
        // По фсрар-ид для отправителя и получателя

        // Отправитель
        String shipperRarId = invoice.getShipperInfo().getClientRegId();
        EgaisOrganizationEntity shipperEntity = organizationDao.getByClientRegId(shipperRarId);
        // An organization is queried when it is unknown or when its stored record lacks V2 data.
        // Each query is flagged automatic and keyed by the FSRAR id.
        if (shipperEntity == null || shipperEntity.getOrgInfoV2() == null) {
            queries.add(sendNewQueryOrganizationRequestImpl(true, sourceRarId, V2,
                    singletonMap(BY_FSRAR_ID.getCode(), shipperRarId)));
        }

        // Получатель
        String recipientRarId = invoice.getRecipientInfo().getClientRegId();
        EgaisOrganizationEntity recipientEntity = organizationDao.getByClientRegId(recipientRarId);
        // Same rule as for the shipper. If shipper and recipient share a FSRAR id and neither is
        // stored, the second call may be answered by the query just created, through the DAO's
        // lookup for an existing query.
        if (recipientEntity == null || recipientEntity.getOrgInfoV2() == null) {
            queries.add(sendNewQueryOrganizationRequestImpl(true, sourceRarId, V2,
                    singletonMap(BY_FSRAR_ID.getCode(), recipientRarId)));
        }

        // По строкам
        for (EgaisAbstractInvoiceItem item : invoice.getItems()) {
            // Запрос сведений об алкогольной продукции
            String alcCode = Objects.requireNonNull(item.getProductInfo().getAlcCode(),
                    () -> "alcCode must not be null: " + item);
            // A line with a null alcohol code stops the whole method with a NullPointerException
            // naming the item. Queries created for earlier lines were already added by then.
            EgaisProductEntity egaisProductEntity = productDao.getByAlcCode(alcCode);
            if (egaisProductEntity == null ||
                    egaisProductEntity.getProductInfoV2() == null) {
                queries.add(sendNewQueryProductRequestAutomatic(sourceRarId, V2, singletonMap(BY_CODE.getCode(), alcCode)));
            }

            // Запрос формы 1
            EgaisReplyFormA replyFormA = formsDao.getByARegId(item.getARegId());
            // Form A is requested only when no reply form is stored for the line's registration
            // id. Unlike the product check, no API version is compared.
            if (replyFormA == null) {
                queries.add(sendNewQueryFormARequestAutomatic(sourceRarId, item.getARegId()));
            }
        }

        return queries;
    }

    /**
     * Запрос сведений об ЮЛ/ОП для отправителей неотвеченных накладных
     *
     * @param queryNotAnsweredInvoices запрос неотвеченных накладных
     */
    @Transactional
    @NotNull
    public static List<EgaisQueryOrganization> sendNewOrganizationQueriesV2(@NotNull EgaisQueryNotAnsweredInvoices queryNotAnsweredInvoices) {
        // Same organization rule as sendNewQueriesV2, applied to the sender of each unanswered
        // invoice listed in the query.
        LoadedEgaisOrganizationEntitiesDao organizationDao = RestoServiceLocator.get(LoadedEgaisOrganizationEntitiesDao.class);

        List<EgaisQueryOrganization> queries = new ArrayList<>();
        // Склад отправителя
        String sourceRarId = queryNotAnsweredInvoices.getSourceRarId();

        for (EgaisQueryNotAnsweredInvoicesItem item : queryNotAnsweredInvoices.getItems()) {
            // Отправитель
            String shipperRarId = item.getSenderRarId();
            EgaisOrganizationEntity shipperEntity = organizationDao.getByClientRegId(shipperRarId);
            if (shipperEntity == null || shipperEntity.getOrgInfoV2() == null) {
                queries.add(sendNewQueryOrganizationRequestImpl(true, sourceRarId, V2,
                        singletonMap(BY_FSRAR_ID.getCode(), shipperRarId)));
            }
        }

        return queries;
    }

    /**
     * Запрос сведений об алкогольной продукции по фильтру
     */
    public static EgaisQueryProduct sendNewQueryProductRequestAutomatic(@NotNull String sourceRarId,
                                                                        @NotNull EgaisApiVersion apiVersion,
                                                                        @NotNull Map<String, String> parameters) {
        LoadedEgaisInternalDocumentsDao dao = RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class);

        // The sorted copy serves both as the lookup key and as the parameters stored in a new
        // document, so stored queries always keep a key-ordered map whatever map type the caller
        // passed.
        SortedMap<String, String> parametersMap = new TreeMap<>(parameters);

        EgaisQueryProduct existingDocument = dao.getEgaisQueryProductToSendFirst(sourceRarId, apiVersion, parametersMap);

        if (existingDocument == null) {
            // Product queries built here are always flagged automatic.
            EgaisQueryProduct document = new EgaisQueryProduct(Guid.next(), TO_SEND, true, sourceRarId, null,
                    apiVersion, parametersMap);
            prepareAndSaveDocument(sourceRarId, document);

            return document;
        } else {
            return existingDocument;
        }
    }

    /**
     * Запрос сведений по форме 1
     */
    public static EgaisQueryFormA sendNewQueryFormARequestAutomatic(@NotNull String sourceRarId, @NotNull String aRegId) {
        LoadedEgaisInternalDocumentsDao dao = RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class);

        // Form A queries are always looked up and created with API version V2, regardless of any
        // caller setting.
        EgaisQueryFormA existingDocument = dao.getEgaisQueryFormAToSendFirst(sourceRarId, V2, aRegId);

        if (existingDocument == null) {
            EgaisQueryFormA document = new EgaisQueryFormA(Guid.next(), TO_SEND, true, sourceRarId, null,
                    V2, aRegId);
            prepareAndSaveDocument(sourceRarId, document);

            return document;
        } else {
            return existingDocument;
        }
    }

    /**
     * Запрос сведений об ЮЛ/ОП по фильтру
     */
    @Op(waitFlush = true)
    @NotNull
    public static EgaisQueryOrganization sendNewQueryOrganizationRequest(@Arg("sourceRarId") @NotNull String sourceRarId,
                                                                         @Arg("apiVersion") @NotNull EgaisApiVersion apiVersion,
                                                                         @Arg("parameters") @NotNull Map<String, String> parameters) {
        // The UI path marks the query as not automatic. The automatic flag is the only difference
        // from the calls made in sendNewQueriesV2.
        final EgaisQueryOrganization organization = sendNewQueryOrganizationRequestImpl(false, sourceRarId, apiVersion, parameters);
        return organization;
    }

    private static EgaisQueryOrganization sendNewQueryOrganizationRequestImpl(boolean automatic, @NotNull String sourceRarId,
                                                                              @NotNull EgaisApiVersion apiVersion,
                                                                              @NotNull Map<String, String> parameters) {

        LoadedEgaisInternalDocumentsDao dao = RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class);

        SortedMap<String, String> parametersMap = new TreeMap<>(parameters);

        EgaisQueryOrganization existingDocument = dao.getEgaisQueryOrganizationToSendFirst(sourceRarId, apiVersion, parametersMap);

        if (existingDocument == null) {
            EgaisQueryOrganization document = new EgaisQueryOrganization(Guid.next(), EgaisQueryOrganizationType.QUERY_CLIENT,
                    TO_SEND, automatic, sourceRarId, null, apiVersion, parametersMap);
            prepareAndSaveDocument(sourceRarId, document);

            return document;
        } else {
            return existingDocument;
        }
    }

    /**
     * Запрос на установку версии электронной накладной
     */
    @Op(waitFlush = true)
    public static EgaisQueryOrganization sendNewSetTtnVersionRequest(@Arg("sourceRarId") @NotNull String sourceRarId,
                                                                     @Arg("newWayBillVersion") @NotNull EgaisApiVersion newWayBillVersion) {
        // Unlike the other query builders, this one never looks for an existing queued request, so
        // each call creates a new document. The requested waybill version goes into the API
        // version slot, and the parameters are empty.
        EgaisQueryOrganization document = new EgaisQueryOrganization(Guid.next(), EgaisQueryOrganizationType.SET_TTN_VERSION,
                TO_SEND, false, sourceRarId, null, newWayBillVersion, Collections.emptySortedMap());

        prepareAndSaveDocument(sourceRarId, document);
        return document;
    }

    /**
     * Shared finishing step for new query documents. The department id is null when the sender's
     * FSRAR id cannot be resolved to a single department.
     */
    private static void prepareAndSaveDocument(@NotNull String sourceRarId, @NotNull EgaisAbstractDocument<?> document) {
        // Подразделение, к которому привязан этот документ
        DepartmentEntity department = EgaisHelper.tryResolveSingleDepartment(sourceRarId);
        document.setDepartmentId(department == null ? null : department.getId());

        document.setDateIncoming(TerminalSessionImpl.getOpDate());
        document.setCreatedInfo(TerminalSessionImpl.getOperationInfo());

        // The document is saved before its number is generated, and local reprocessing runs only
        // after both steps.
        document.save();
        EgaisDocumentNumberHelper.generateAndSaveNewDocumentNumber(document);

        document.reprocessLocal();

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("New document will be sent later: %s", document));
        }
    }

    /**
     * Количество марок на текущую дату по каждому номеру справки Б из документа остатков
     */
    @Op
    public static Map<String, Integer> getMarkCountByBRegId(@Arg("balanceDocument") @NotNull EgaisBalanceDocument balanceDocument) {
        // For example, with two items whose B reg ids are X and Y, where X has 3 matching marks at
        // today's operation date and Y has none, the result is {X=3, Y=0}. Items without a B reg
        // id are absent from the map.
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        Map<String, Integer> result = new HashMap<>();

        String sourceRarId = balanceDocument.getSourceRarId();
        Date date = TerminalSessionImpl.getOpDate();

        for (EgaisBalanceDocumentItem item : balanceDocument.getItems()) {
            String bRegId = item.getBRegId();
            if (bRegId == null) {
                continue;
            }

            // The key is built with a null third component and then reduced to a partial search
            // key, so all marks under this sender and B reg id are counted together.
            EgaisMarkTableItemKey searchKey = new EgaisMarkTableItemKey(sourceRarId, bRegId, null)
                    .getPartialBRRegSearchKey();

            // Only the size of the matching list is used. A repeated B reg id is counted again and
            // simply overwrites its earlier entry with the same value.
            int markCount = RestoServiceLocator.get(LoadedEgaisMarkTableItemsDao.class)
                    .getAllBySearchKey(date, searchKey, null, false)
                    .size();

            result.put(bRegId, markCount);
        }

        return result;
    }

    /**
     * Создать запросы остатков марок по номерам справок Б, для которых ещё нет ожидающих запросов
     */
    @Op
    public static int createMarkBalanceRequestsForBRegIds(@Arg("sourceRarId") @NotNull String sourceRarId,
                                                          @Arg("department") @NotNull DepartmentEntity department,
                                                          @Arg("bRegIds") @NotNull Set<String> bRegIds) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        // Pending mark-balance queries for this sender serve two purposes: they block duplicate
        // requests, and they set the date given to new ones.
        List<EgaisMarkBalanceQuery> existingPendingDocuments =
                RestoServiceLocator.get(LoadedEgaisInternalDocumentsDao.class)
                        .getEgaisMarkBalanceQueriesPending(sourceRarId);

        // A pending query is matched by its BY_FORM2 parameter, the same key this method writes
        // into new queries below.
        Set<String> existingDocumentsBRegIds = existingPendingDocuments.stream()
                .map(d -> d.getParameters().get(EgaisQueryParameter.BY_FORM2.getCode()))
                .collect(Collectors.toSet());

        // Дата последнего ожидающего запроса, а если таких нет - текущая
        Date dateToSend = existingPendingDocuments.stream()
                .map(EgaisMarkBalanceQuery::getDateIncoming)
                .filter(Objects::nonNull)
                .max(Date::compareTo)
                .orElseGet(TerminalSessionImpl::getOpDate);

        // dateToSend is the latest date among pending queries, or the operation date when there
        // are none or none carries a date. For example, pending queries dated 10:00 and 10:05 make
        // every new query 10:05.
        int docCounter = 0;
        for (String bRegId : bRegIds) {
            // Ids added in this loop are not put into the existing set, which is safe only because
            // bRegIds is a Set and holds no duplicates.
            if (existingDocumentsBRegIds.contains(bRegId)) {
                continue;
            }

            TreeMap<String, String> parameters = new TreeMap<>();
            parameters.put(EgaisQueryParameter.BY_FORM2.getCode(), bRegId);
            // Every query built here also carries the catering flag as the string true.
            parameters.put(EgaisQueryParameter.BY_CATERING.getCode(), Boolean.toString(true));

            // New queries start in PENDING_TO_SEND rather than TO_SEND, with the caller's
            // department passed in directly instead of resolved from sourceRarId.
            EgaisMarkBalanceQuery document = new EgaisMarkBalanceQuery(Guid.next(), PENDING_TO_SEND, true,
                    sourceRarId, department, parameters);
            document.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
            document.setDateIncoming(dateToSend);

            // The number is generated before the save, the reverse of the order in
            // prepareAndSaveDocument, and no local reprocessing follows.
            EgaisDocumentNumberHelper.generateAndSaveNewDocumentNumber(document);

            document.save();
            docCounter++;
        }

        // The result counts only newly created queries. Ids already covered by a pending query add
        // nothing.
        return docCounter;
    }
}
