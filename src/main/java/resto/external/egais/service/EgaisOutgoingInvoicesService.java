/*
 * Lets the back office create, save, send and answer outgoing EGAIS invoices, most notably a
 * return-to-supplier invoice built from an incoming one. Every public operation first checks the
 * edit permission and then loads the invoice strictly by id. Status changes happen only here, in
 * send and answer. Save rejects any change to status or confirm status. Save runs inside a
 * transaction and deliberately rolls it back when document number validation fails, but the
 * validation result still reaches the caller. Event firing, identity id assignment and status
 * assignment follow a fixed order in each path.
 */
package resto.external.egais.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.DocumentValidationResult;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.external.egais.EgaisDocumentsEvents;
import resto.external.egais.dao.LoadedEgaisOrganizationEntitiesDao;
import resto.external.egais.dao.LoadedEgaisOutgoingDocumentsDao;
import resto.external.egais.dao.LoadedEgaisProductEntitiesDao;
import resto.external.egais.dto.generated.WbChangeOwnershipType;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisOrganizationInfo;
import resto.external.egais.model.EgaisProductInfo;
import resto.external.egais.model.EgaisTransportInfo;
import resto.external.egais.model.entities.EgaisAbstractQuery;
import resto.external.egais.model.entities.EgaisOrganizationEntity;
import resto.external.egais.model.entities.EgaisProductEntity;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceItem;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.external.egais.model.markinfo.EgaisMarkBox;
import resto.external.egais.model.numbers.EgaisDocumentNumberHelper;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceConfirmStatus;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceItem;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceStatus;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.rpc.RemoteService;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис управления исходящими накладными через Back Office
 */
@RemoteService(name = "egaisOutgoingInvoices")
public class EgaisOutgoingInvoicesService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Создать исходящую накладную на возврат поставщику из входящей
     *
     * @param egaisIncomingInvoiceId уникальный идентификатор входящей накладной
     * @return исходящая накладная на возврат поставщику, созданные запросы (при апгрейде с Wb v1 на Wb v2)
     */
    @Op
    @NotNull
    public EgaisInvoiceCreateResult createReturnedOutgoingInvoice(@Arg("egaisInvoiceId") @NotNull Guid egaisIncomingInvoiceId) {
        // The permission check comes before any lookup, so a caller without the edit right learns
        // nothing about whether the incoming invoice exists.
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);
        EgaisIncomingInvoice egaisIncomingInvoice = RestoServiceLocator.get(EntityManager.class).getStrict(EgaisIncomingInvoice.class, egaisIncomingInvoiceId);
        // The invoice in the pair is null when upgrade queries were sent instead of building an
        // invoice. The result then carries only those queries.
        Pair<EgaisOutgoingInvoice, List<EgaisAbstractQuery<?>>> pair = createReturnedOutgoingInvoiceInternal(egaisIncomingInvoice);
        return new EgaisInvoiceCreateResult(pair.getFirst(), pair.getSecondStrict());
    }

    /**
     * Сохранить исходящую накладную
     *
     * @param invoice исходящая накладная
     * @return результат сохранения
     */
    @Op(waitFlush = true)
    public EgaisInvoiceSaveResult saveEgaisOutgoingInvoice(@Arg("egaisInvoice") @NotNull final EgaisOutgoingInvoice invoice) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);
        // A lambda cannot assign a local variable, so the reference carries the result out of the
        // transacted block, including the rollback path.
        final AtomicReference<EgaisInvoiceSaveResult> resultRef = new AtomicReference<>();
        try {
            RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                resultRef.set(saveEgaisOutgoingInvoiceImpl(invoice));
                // Throwing here aborts the transaction, so nothing persisted by the save survives
                // a failed number validation.
                if (!resultRef.get().isInvoiceSaved()) {
                    throw new EgaisRollbackException();
                }
            });
            return resultRef.get();
        } catch (EgaisRollbackException ignored) {
            return resultRef.get();
        }
    }

    /**
     * Enforces number uniqueness first, then either creates the invoice (no stored copy) or
     * updates it (stored copy with the same statuses). Any other case throws.
     */
    private EgaisInvoiceSaveResult saveEgaisOutgoingInvoiceImpl(@NotNull EgaisOutgoingInvoice invoice) {
        LoadedEgaisOutgoingDocumentsDao egaisDocumentsDao = RestoServiceLocator.get(LoadedEgaisOutgoingDocumentsDao.class);
        EgaisOutgoingInvoice invoiceWithSuchNumber =
                egaisDocumentsDao.getEgaisInvoiceBySenderRarIdWbNumberWbDate(invoice.getSenderRarId(), invoice.getWbNumber(), invoice.getWbDate());

        // The same sender RAR id, number and date belonging to a different id is a duplicate. A
        // match with the same id is just the invoice being saved again.
        if(invoiceWithSuchNumber != null && !Objects.equals(invoiceWithSuchNumber.getId(), invoice.getId())) {
            throw DisplayableException.error(RestoServerErrors.EgaisReturnedInvoiceAlreadyExists,
                    invoice.getWbNumber(),
                    DateUtils.DATE_FORMAT.format(invoice.getWbDate()));
        }

        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // A null result is what tells a new invoice apart from an existing one.
        EgaisOutgoingInvoice oldInvoice = entityManager.get(EgaisOutgoingInvoice.class, invoice.getId());

        if (oldInvoice == null) {
            // The identity id is assigned only on creation. Later saves keep it, and sending may
            // replace it.
            invoice.setIdentityId(EgaisOutgoingInvoice.newIdentityId(invoice));
            LOG.info(String.format("Invoice created: %s, new identityId: %s", invoice, invoice.getIdentityId()));
            // генерим путевое событие о создании исходящей накладной
            EgaisDocumentsEvents.fireEgaisInvoiceCreatedEvent(invoice);
            // Creation info must be set before the merge so it is persisted with the first save.
            invoice.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
            invoice.mergeSaveOrUpdate();
            invoice.reprocessLocal();
            // Валидация номера документа
            final DocumentValidationResult validationResult = EgaisDocumentNumberHelper.saveDocumentNumberWithValidation(invoice, null);
            return new EgaisInvoiceSaveResult(validationResult);
        } else if (Objects.equals(oldInvoice.getStatus(), invoice.getStatus())
                && Objects.equals(oldInvoice.getConfirmStatus(), invoice.getConfirmStatus())) {
            updateEgaisOutgoingInvoiceInternal(oldInvoice, invoice);
            // Валидация номера документа
            final DocumentValidationResult validationResult = EgaisDocumentNumberHelper.saveDocumentNumberWithValidation(invoice, oldInvoice);
            return new EgaisInvoiceSaveResult(validationResult);
        } else {
            // Status changes are reachable only through send and answer, so a client that sends
            // altered statuses through save is refused.
            throw RestoException.format("Changing invoice status from BackOffice is not allowed: %s -> %s, %s -> %s",
                    oldInvoice.getStatus(), invoice.getStatus(), oldInvoice.getConfirmStatus(), invoice.getConfirmStatus());
        }
    }

    /**
     * Отправить исходящую накладную в EGAIS (отправка запроса терминалу)
     *
     * @param egaisOutgoingInvoiceId уникальный идентификатор исходящей накладной
     * @throws DisplayableException при ошибке отправки
     */
    @Op(waitFlush = true)
    public void sendEgaisOutgoingInvoice(@Arg("egaisInvoiceId") @NotNull Guid egaisOutgoingInvoiceId) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        EgaisOutgoingInvoice invoice = RestoServiceLocator.get(EntityManager.class)
                .getStrict(EgaisOutgoingInvoice.class, egaisOutgoingInvoiceId);

        // Validation runs before any state change, so an invoice with no positive amounts stays
        // untouched.
        validateOutgoingInvoiceToSend(invoice);
        sendEgaisOutgoingInvoiceInternal(invoice);
    }

    /**
     * Подтвердить акт разногласий
     *
     * @param egaisOutgoingInvoiceId уникальный идентификатор исходящей накладной (акт разногласий)
     */
    @Op(waitFlush = true)
    public void confirmRecipientActWithChanges(@Arg("egaisInvoiceId") @NotNull Guid egaisOutgoingInvoiceId) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        EgaisOutgoingInvoice invoice = RestoServiceLocator.get(EntityManager.class)
                .getStrict(EgaisOutgoingInvoice.class, egaisOutgoingInvoiceId);
        // False selects confirmation of the recipient's act of changes.
        answerRecipientActWithChangesInternal(invoice, false);
    }

    /**
     * Отклонить акт разногласий
     *
     * @param egaisOutgoingInvoiceId уникальный идентификатор исходящей накладной (акт разногласий)
     */
    @Op(waitFlush = true)
    public void rejectRecipientActWithChanges(@Arg("egaisInvoiceId") @NotNull Guid egaisOutgoingInvoiceId) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_EGAIS_DOCUMENTS);

        EgaisOutgoingInvoice invoice = RestoServiceLocator.get(EntityManager.class)
                .getStrict(EgaisOutgoingInvoice.class, egaisOutgoingInvoiceId);
        // True selects rejection of the recipient's act of changes.
        answerRecipientActWithChangesInternal(invoice, true);
    }

    @NotNull
    private Pair<EgaisOutgoingInvoice, List<EgaisAbstractQuery<?>>> createReturnedOutgoingInvoiceInternal(@NotNull EgaisIncomingInvoice egaisIncomingInvoice) {
        final LoadedEgaisOrganizationEntitiesDao entitiesDao = RestoServiceLocator.get(LoadedEgaisOrganizationEntitiesDao.class);
        final LoadedEgaisProductEntitiesDao productEntitiesDao = RestoServiceLocator.get(LoadedEgaisProductEntitiesDao.class);

        // The operation date, truncated to the start of the day, becomes both the waybill date and
        // the shipping date.
        final Date today = DateUtils.toStartOfTheDay(TerminalSessionImpl.getOpDate());

        //Входящая накладная в старом формате и включен автоматический апдейт - создаем исходящую в v2
        boolean shouldUpgradeToV2 = RestoServiceLocator.get(RestoProperties.class).isEgaisExchangeUpgradeInvoices()
                && egaisIncomingInvoice.getVersionInvoice() == EgaisApiVersion.V1;

        final String sourceRarId = egaisIncomingInvoice.getSourceRarId();
        final EgaisApiVersion versionInvoice;
        final EgaisOrganizationInfo incomingShipperInfo;
        final EgaisOrganizationInfo incomingRecipientInfo;
        if (shouldUpgradeToV2) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Creating outgoing invoice V2 for incoming V1: %s", egaisIncomingInvoice));
            }
            // If any V2 queries had to be sent, the V2 data is not available yet. The method then
            // returns no invoice, only the queries.
            final List<EgaisAbstractQuery<?>> queries = EgaisDocumentsService.sendNewQueriesV2(egaisIncomingInvoice);
            if (!queries.isEmpty()) {
                return Pair.create(null, queries);
            }
            versionInvoice = EgaisApiVersion.V2;
            // Each party's V2 info is looked up by its client registration id. A missing entity or
            // missing V2 info aborts creation instead of producing a half-filled invoice.
            String shipperRarId = egaisIncomingInvoice.getShipperInfo().getClientRegId();
            EgaisOrganizationEntity shipperEntity = entitiesDao.getByClientRegId(shipperRarId);
            if (shipperEntity == null || shipperEntity.getOrgInfoV2() == null) {
                throw RestoException.format("Missing organization info: %s", egaisIncomingInvoice);
            }
            incomingShipperInfo = shipperEntity.getOrgInfoV2();
            String recipientRarId = egaisIncomingInvoice.getRecipientInfo().getClientRegId();
            EgaisOrganizationEntity recipientEntity = entitiesDao.getByClientRegId(recipientRarId);
            if (recipientEntity == null || recipientEntity.getOrgInfoV2() == null) {
                throw RestoException.format("Missing organization info: %s", egaisIncomingInvoice);
            }
            incomingRecipientInfo = recipientEntity.getOrgInfoV2();
        } else {
            // Without an upgrade, the version and party info are copied from the incoming invoice
            // as they are.
            versionInvoice = egaisIncomingInvoice.getVersionInvoice();
            incomingShipperInfo = egaisIncomingInvoice.getShipperInfo();
            incomingRecipientInfo = egaisIncomingInvoice.getRecipientInfo();
        }

        // The department is optional. When an id is present it must exist, because getStrict is
        // used.
        final DepartmentEntity department = egaisIncomingInvoice.getDepartmentId() == null ? null :
                RestoServiceLocator.get(EntityManager.class).getStrict(DepartmentEntity.class, egaisIncomingInvoice.getDepartmentId());

        // The incoming recipient info is passed before the incoming shipper info, the reverse of
        // their order on the incoming invoice.
        final EgaisOutgoingInvoice egaisOutgoingInvoice = new EgaisOutgoingInvoice(
                EgaisOutgoingInvoiceType.WB_RETURN_FROM_ME,
                versionInvoice,
                false,
                department,
                null,
                sourceRarId,
                egaisIncomingInvoice.getSenderRarId(),
                "", // номер вбр возвращаем пустым, чтобы сформировать самостоятельно
                today,
                incomingRecipientInfo,
                incomingShipperInfo
        );

        egaisOutgoingInvoice.setSupplier(egaisIncomingInvoice.getSupplier());
        egaisOutgoingInvoice.setSupplierInfo(incomingRecipientInfo);
        egaisOutgoingInvoice.setPacked(egaisIncomingInvoice.isPacked());
        egaisOutgoingInvoice.setShippingDate(today);

        egaisOutgoingInvoice.setTransportInfo(new EgaisTransportInfo());
        // The return is marked as a change of ownership in its transport info.
        egaisOutgoingInvoice.getTransportInfo().setChangeOwnership(WbChangeOwnershipType.IS_CHANGE.value());

        // The number is generated only after the invoice fields are filled, because the helper
        // receives the whole invoice.
        final String documentNumber = EgaisDocumentNumberHelper.generateNewDocumentNumber(egaisOutgoingInvoice);
        egaisOutgoingInvoice.setWbNumber(documentNumber);
        // The identity id is derived after the number is set, so it is computed from the completed
        // header.
        egaisOutgoingInvoice.setIdentityId(EgaisOutgoingInvoice.newIdentityId(egaisOutgoingInvoice));

        // Each incoming item becomes one outgoing item. It keeps its line number and gets a fresh
        // Guid string as its identifier.
        for (EgaisIncomingInvoiceItem incomingInvoiceItem : egaisIncomingInvoice.getItems()) {
            final EgaisProductInfo egaisProductInfo;
            if (shouldUpgradeToV2) {
                // In the upgrade path the alcohol code is the key for the V2 product info, so a
                // null code fails fast with the item in the message.
                String alcCode = Objects.requireNonNull(incomingInvoiceItem.getProductInfo().getAlcCode(),
                        () -> "alcCode must not be null: " + incomingInvoiceItem);
                EgaisProductEntity egaisProductEntity = productEntitiesDao.getByAlcCode(alcCode);
                if (egaisProductEntity == null || egaisProductEntity.getProductInfoV2() == null) {
                    throw RestoException.format("Missing product info for item: %s", incomingInvoiceItem);
                }
                egaisProductInfo = egaisProductEntity.getProductInfoV2();
            } else {
                egaisProductInfo = incomingInvoiceItem.getProductInfo();
            }

            final EgaisOutgoingInvoiceItem outgoingInvoiceItem = new EgaisOutgoingInvoiceItem(
                    incomingInvoiceItem.getNum(),
                    Guid.next().toString(),
                    egaisProductInfo,
                    incomingInvoiceItem.getARegId(),
                    // apply checkNotNull for B-regID
                    Objects.requireNonNull(incomingInvoiceItem.getBRegId(),
                            String.format("bRegId must be specified for %s, invoice %s", incomingInvoiceItem, egaisIncomingInvoice)
                    ),
                    incomingInvoiceItem.getProduct()
            );
            outgoingInvoiceItem.setProduct(incomingInvoiceItem.getProduct());
            outgoingInvoiceItem.setSupplierProduct(incomingInvoiceItem.getSupplierProduct());
            outgoingInvoiceItem.setAmountUnit(incomingInvoiceItem.getAmountUnit());
            outgoingInvoiceItem.setContainerId(incomingInvoiceItem.getContainerId());
            // The outgoing incoming amount is the actual amount received on the incoming item, not
            // the amount that was declared.
            outgoingInvoiceItem.setIncomingAmount(incomingInvoiceItem.getActualAmount());
            outgoingInvoiceItem.setPrice(incomingInvoiceItem.getPrice());

            // Null marks leave the outgoing item's marks as the constructor set them.
            List<EgaisMarkBox> marks = incomingInvoiceItem.getMarksByBox();
            if (marks != null) {
                List<EgaisMark> marksNotConfirmed = incomingInvoiceItem.getMarksNotConfirmed();
                // Не подтверждённые марки исключаются при перенесении в создаваемую накладную
                List<EgaisMarkBox> marksClones = XMLConverter.INSTANCE.deepClone(marks, false);
                if (marksNotConfirmed != null && !marksNotConfirmed.isEmpty()) {
                    // For example, boxes A{m1,m2} and B{m3} with m3 unconfirmed become A{m1,m2}
                    // and an empty B. Removal relies on EgaisMark equality.
                    marksClones.forEach(egaisMarkBox -> egaisMarkBox.getMarks().removeAll(marksNotConfirmed));
                }
                // Boxes left empty after removal are dropped, so the example keeps only box A.
                marksClones = marksClones.stream().filter(egaisMarkBox -> !egaisMarkBox.getMarks().isEmpty()).collect(Collectors.toList());
                outgoingInvoiceItem.setMarksByBox(marksClones);
            }

            egaisOutgoingInvoice.getItems().add(outgoingInvoiceItem);
        }

        egaisOutgoingInvoice.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
        // A new invoice starts with identical created and modified info.
        egaisOutgoingInvoice.setModifiedInfo(egaisOutgoingInvoice.getCreatedInfo());
        // An empty query list means no upgrade queries were needed and the invoice is complete.
        return Pair.create(egaisOutgoingInvoice, new ArrayList<>());
    }

    private void updateEgaisOutgoingInvoiceInternal(@NotNull EgaisOutgoingInvoice oldInvoice,
                                                    @NotNull EgaisOutgoingInvoice newInvoice) {
        // Editability is decided by the stored status, not the incoming copy. The saved event is
        // fired before the merge.
        if (oldInvoice.getStatus().isEditable()) {
            newInvoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            // генерим путевое событие о сохранении исходящей накладной
            EgaisDocumentsEvents.fireEgaisInvoiceSavedEvent(newInvoice);
            newInvoice.mergeSaveOrUpdate();
            newInvoice.reprocessLocal();
        } else {
            // The message names the current status, and the technical text lists the editable
            // statuses.
            throw DisplayableException.message(RestoServerErrors.EgaisDocumentIsNotEditable,
                    LocalizationUtil.getEnumName(oldInvoice.getStatus()))
                    .format("Bad invoice status: %s. Must be one of: %s", oldInvoice.getStatus(), EgaisOutgoingInvoiceStatus.getEditableStatuses());
        }
    }

    /**
     * Returns at the first item with a positive amount. Null and zero amounts are skipped, and an
     * empty item list always fails.
     */
    private void validateOutgoingInvoiceToSend(@NotNull EgaisOutgoingInvoice invoice) {
        for (EgaisOutgoingInvoiceItem item : invoice.getItems()) {
            if (item.getAmount() != null && item.getAmount().compareTo(BigDecimal.ZERO) > 0) {
                return;
            }
        }

        throw DisplayableException.error(RestoServerErrors.Document_has_no_positive_items_unable_to_process);
    }

    private void sendEgaisOutgoingInvoiceInternal(@NotNull EgaisOutgoingInvoice invoice) {
        if (invoice.getStatus().isEditable()) {
            // A fresh identity id is needed after an EGAIS rejection or when none exists.
            // Otherwise a resend keeps the earlier id.
            if (invoice.getStatus() == EgaisOutgoingInvoiceStatus.REJECTED_BY_EGAIS
                    || StringUtils.isEmpty(invoice.getIdentityId())) {
                String newIdentityId = EgaisOutgoingInvoice.newIdentityId(invoice);
                invoice.setIdentityId(newIdentityId);
                LOG.info(String.format("Invoice updated with new identityId %s: %s", newIdentityId, invoice));
            } else {
                LOG.info(String.format("Invoice updated retaining it's identityId %s: %s", invoice.getIdentityId(), invoice));
            }

            // генерим путевое событие об отправке исходящей накладной
            EgaisDocumentsEvents.fireEgaisInvoiceToSendEvent(invoice);

            // TO_SEND is not an editable status here, so a second send or save of this invoice is
            // refused until its status changes elsewhere.
            invoice.setStatus(EgaisOutgoingInvoiceStatus.TO_SEND);
            invoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        } else {
            // Sending is refused for any non-editable status, including already sent documents.
            throw DisplayableException.message(RestoServerErrors.EgaisCannotSendAlreadySentDocument,
                    LocalizationUtil.getEnumName(invoice.getStatus()))
                    .format("Bad invoice status: %s. Must be one of: %s", invoice.getStatus(), EgaisOutgoingInvoiceStatus.getEditableStatuses());
        }
    }

    private void answerRecipientActWithChangesInternal(@NotNull EgaisOutgoingInvoice invoice, boolean isRejected) {
        // Only an invoice whose recipient returned an act of changes can be answered. Every other
        // confirm status throws before the status is inspected.
        if (invoice.getConfirmStatus() != EgaisOutgoingInvoiceConfirmStatus.CHANGED_BY_RECIPIENT) {
            throw RestoException.format("Confirming/rejecting recipient act with changes allows only for invoices with confirmStatus: %s. Invoice: %s",
                    EgaisOutgoingInvoiceConfirmStatus.CHANGED_BY_RECIPIENT, invoice);
        }

        // Besides the first answer, ERROR_TO_SEND_ANSWER is accepted, so an answer can be given
        // again after that error status.
        switch (invoice.getStatus()) {
            case CONFIRMED_WITH_CHANGES_BY_RECIPIENT:
            case ERROR_TO_SEND_ANSWER:
                LOG.info(String.format("Invoice recipient act with changes is '%s': %s", isRejected ? "rejected" : "confirmed", invoice));
                // ANSWER_TO_SEND queues the answer, and the confirm status records which answer
                // was chosen.
                invoice.setStatus(EgaisOutgoingInvoiceStatus.ANSWER_TO_SEND);

                invoice.setConfirmStatus(isRejected ?
                        EgaisOutgoingInvoiceConfirmStatus.DISCARDED_CHANGES_ACT
                        : EgaisOutgoingInvoiceConfirmStatus.CONFIRMED_CHANGES_ACT);
                // The confirmed comment stores a fixed word matching the choice, either rejected
                // or confirmed.
                invoice.setConfirmedComment(isRejected ? "Отменена" : "Подтверждена");

                // генерим путевое событие об отправке ответа на акт разногласий
                EgaisDocumentsEvents.fireEgaisInvoiceChangesToSendEvent(invoice);

                invoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
                break;
            // Any other status, such as one where an answer is already queued, throws, listing the
            // two accepted statuses.
            default:
                throw RestoException.format("Confirming/rejecting recipient act with changes allows only for invoices in statuses: %s. Invoice: %s",
                        Lists.newArrayList(EgaisOutgoingInvoiceStatus.CONFIRMED_WITH_CHANGES_BY_RECIPIENT, EgaisOutgoingInvoiceStatus.ERROR_TO_SEND_ANSWER),
                        invoice);
        }
    }
}
