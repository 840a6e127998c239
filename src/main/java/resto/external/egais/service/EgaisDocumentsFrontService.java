/*
 * Serves the front terminal with EGAIS incoming invoices and their mark confirmations. It lists
 * what is still open, loads a single document together with its linked counterpart, and saves
 * edited or new mark confirmations. Every operation first checks CAN_EDIT_EGAIS_DOCUMENTS. The
 * list and the save paths both read the terminal session's operation date or operation info. An
 * invoice and its confirmations are linked through the confirmation's egaisInvoiceId, which the
 * listing, loading and saving logic all rely on.
 */
package resto.external.egais.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.documents.DocumentValidationResult;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporatedHierarchy;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.devices.Terminal;
import resto.external.egais.EgaisConstants;
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.EgaisDocumentsEvents;
import resto.external.egais.dao.EgaisDocumentsCriteria;
import resto.external.egais.dao.EgaisInvoicesCriteria;
import resto.external.egais.dao.LoadedEgaisIncomingDocumentsDao;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceStatus;
import resto.external.egais.model.markinfo.EgaisMarkConfirm;
import resto.external.egais.model.markinfo.EgaisMarkConfirmStatus;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "egaisDocumentsFront")
public class EgaisDocumentsFrontService {
  static private final RestoLogger LOG = RestoLogger.getLogger();

  /**
   * Загрузка редактируемых закупочных накладных ЕГАИС и незавершённых подтверждений марок для отображения на фронте
   */
  @Op
  @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
  @UsesDB(requiresSync = true)
  @NotNull
  static public List<EgaisAbstractDocument<?>> getEgaisDocumentsForFront(
          @Arg("connections") @Nullable Collection<String> fsRarIds
  ) {
    // The list is scoped to the single department of the current server's hierarchy, so a chain
    // edition has no department to query and fails here.
    if (EditionManager.INSTANCE.current().isChain()) {
      throw RestoException.format("Cannot get document list for current department in iikoChain");
    }

    PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);
    // The window starts MAX_UNCONFIRMED_INVOICE_LIFETIME days before the operation date and is
    // open-ended. For example, with a lifetime of 10 and an operation date of the 20th, documents
    // from the 10th onward are loaded.
    Date dateFrom = DateUtils.toDate(
            DateUtils.toLocalDate(
            TerminalSessionImpl.getOpDate()).plusDays(-EgaisConstants.MAX_UNCONFIRMED_INVOICE_LIFETIME));
    CorporatedHierarchy hierarchy = CorporationService.getRMSCorporatedHierarchy();
    // The department set is a singleton; after permission filtering it may be empty.
    Collection<DepartmentEntity> departments = Collections.singleton(hierarchy.getDepartment());
    Collection<DepartmentEntity> permittedDepartments = PermissionHelper.filterDepartmentEntities(departments);
    // Only editable invoices whose BReg has been received are kept, keyed by id so that
    // confirmations can remove them below. The nullable fsRarIds collection is passed through
    // unchanged to both criteria.
    Map<Guid, EgaisIncomingInvoice> invoices = EgaisInvoicesCriteria.buildCriteria(
            EgaisIncomingInvoice.class, dateFrom, DateUtils.MAX_DATE, false, EgaisIncomingInvoiceStatus.Editable.EDITABLE, permittedDepartments, fsRarIds
    ).loadDocuments().stream()
            .filter(d -> d.isBRegReceived())
            .collect(Collectors.toMap(Entity::getId, i -> i));
    Collection<EgaisMarkConfirm> confirms = EgaisDocumentsCriteria.buildCriteria(
            EgaisMarkConfirm.class, dateFrom, DateUtils.MAX_DATE, false, false, permittedDepartments, fsRarIds
    ).loadDocuments();
    List<EgaisAbstractDocument<?>> result = new ArrayList<>();
    // A completed confirmation hides its invoice from the list and is itself dropped. Any other
    // confirmation is listed while its invoice stays in the map.
    for (EgaisMarkConfirm confirm : confirms) {
      if (confirm.getMarkStatus() == EgaisMarkConfirmStatus.COMPLETED) {
        invoices.remove(confirm.getEgaisInvoiceId());
      } else {
        result.add(confirm);
      }
    }
    // Remaining invoices follow all unfinished confirmations, so the result is confirmations
    // first, then invoices in map order.
    result.addAll(invoices.values());
    return result;
  }

  /**
   * Загрузка отдельного (одного) документа
   */
  @Op
  @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
  @NotNull
  static public Collection<EgaisAbstractDocument> getEgaisDocumentForFront(
          @Arg("documentType") @NotNull EgaisDocumentTypes documentType,
          @Arg("id") @NotNull Guid id) {
    PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

    Collection<EgaisAbstractDocument> result = new ArrayList<>();
    // Either entry point returns the pair: an invoice plus all its confirmations, or a
    // confirmation plus its invoice. The requested document is always first.
    switch (documentType) {
      case EGAIS_INCOMING_INVOICE:
        result.add(RestoServiceLocator.get(EntityManager.class).getStrict(EgaisIncomingInvoice.class, id));
        LoadedEgaisIncomingDocumentsDao loadedEgaisIncomingDocumentsDao = RestoServiceLocator.get(LoadedEgaisIncomingDocumentsDao.class);
        result.addAll(loadedEgaisIncomingDocumentsDao.getEgaisMarkConfirmsByInvoiceId(id));
        break;
      case EGAIS_MARK_CONFIRM:
        EgaisMarkConfirm egaisDocument = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisMarkConfirm.class, id);
        result.add(egaisDocument);
        result.add(RestoServiceLocator.get(EntityManager.class).getStrict(EgaisIncomingInvoice.class, egaisDocument.getEgaisInvoiceId()));
        break;
      default:
        // Only invoices and mark confirmations can be opened here.
        throw RestoException.format("Not allowed: %s", documentType);
    }
    return result;
  }

  /**
   * Сохранить или отредактировать подтверждение марок
   */
  @Op(waitFlush = true)
  @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.REQUIRED)
  static public DocumentValidationResult saveOrUpdateEgaisMarkConfirmFromFront(@Arg("newDocument") @NotNull EgaisMarkConfirm newDocument) {
    PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);
    EntityManager em = RestoServiceLocator.get(EntityManager.class);
    // A null result means the confirmation is new and takes the create branch below.
    EgaisMarkConfirm oldDocument = em.get(EgaisMarkConfirm.class, newDocument.getId());

    // The linked invoice must exist even for a new confirmation, since its number and status
    // govern the save.
    EgaisIncomingInvoice invoice = em.getStrict(EgaisIncomingInvoice.class, newDocument.getEgaisInvoiceId());
    // A number mismatch is reported, not thrown. The result carries an error message and the
    // invoice's wbNumber as the suggested number, and nothing is saved or fired.
    if (!Objects.equals(newDocument.getDocumentNumber(), invoice.getWbNumber())) {
      DocumentValidationResult result = new DocumentValidationResult(newDocument.getDocumentNumber(),
              LocalizationUtil.getMessage(RestoServerErrors.Document_number_specific_information_changed));
      result.setOtherSuggestedNumber(invoice.getWbNumber());
      return result;
    }

    // The invoice's status is checked before the confirmation's own status, so a non-editable
    // invoice blocks both creation and editing.
    if (!invoice.getStatus().isEditable()) {
      throw DisplayableException.message(RestoServerErrors.EgaisDocumentIsNotEditable, LocalizationUtil.getEnumName(invoice.getStatus()))
              .format("Document is not editable: %s", oldDocument);
    }

    DocumentValidationResult result = new DocumentValidationResult(newDocument.getDocumentNumber(), true);
    if (oldDocument != null) {
      // редактировать можно только документы в статусах PENDING и UPDATING
      if (!(oldDocument.getMarkStatus() == EgaisMarkConfirmStatus.PENDING || oldDocument.getMarkStatus() == EgaisMarkConfirmStatus.UPDATING)) {
        throw DisplayableException.message(RestoServerErrors.EgaisDocumentIsNotEditable, LocalizationUtil.getEnumName(oldDocument.getMarkStatus()))
                .format("Document is not editable: %s", oldDocument);
      }
      // проверка на блокировку
      Terminal lockedByTerminal = oldDocument.getLockedByTerminal();
      TerminalSession terminalSession = TerminalSessionImpl.tryGet();
      // A lock is enforced only when both a locking terminal and a current session exist. Calls
      // without a terminal session skip the lock check. A confirmation locked by the calling
      // terminal itself may be edited.
      if (lockedByTerminal != null && terminalSession != null && !lockedByTerminal.equals(terminalSession.getTerminal())) {
        throw DisplayableException.message(RestoServerErrors.EgaisDocumentIsLocked, lockedByTerminal.getName())
                .format("Document is locked by %s: %s", lockedByTerminal, oldDocument);
      } else {
        // сохраняем юзера последнего редактировавшего документ
        newDocument.setModifiedInfo(TerminalSessionImpl.getOperationInfo());

        // The updated or created event is fired with the incoming document before it is merged and
        // saved.
        EgaisDocumentsEvents.fireEgaisDocumentUpdatedEvent(newDocument);
      }
    } else {
      // сохраняем юзера который создал документ
      if (newDocument.getCreatedInfo() == null) {
        // A creation info supplied by the caller is kept; the session's operation info fills it
        // only when it is absent.
        newDocument.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
      }

      EgaisDocumentsEvents.fireEgaisDocumentCreatedEvent(newDocument);
    }

    // The incoming document is saved in every path that reaches here, and the result always
    // reports the submitted number as valid.
    newDocument.mergeSaveOrUpdate();
    return result;
  }
}
