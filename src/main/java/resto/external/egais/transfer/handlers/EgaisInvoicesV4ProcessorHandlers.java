/*
 * Turns three kinds of received document into stored records: a V4 waybill into an incoming
 * invoice with items, a registration notice (F2 reg) into a saved bTicket, and a V4 act into a
 * status change on an outgoing invoice. Each public handler first asserts that it runs outside any
 * executor context and opens its own transaction. It then reads and checks the header fields and
 * passes them to a @Transactional internal method. The waybill and the F2 reg may arrive in either
 * order. Whichever comes second finds the stored other half by identity, number, date and shipper
 * and recipient ids, and applies the ticket to the invoice. The act handler needs an outgoing
 * invoice that is already stored under the wbRegId that an earlier F2 reg filled in.
 */
package resto.external.egais.transfer.handlers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.external.egais.EgaisDocumentsEvents;
import resto.external.egais.EgaisHelper;
import resto.external.egais.dao.LoadedEgaisIncomingDocumentsDao;
import resto.external.egais.dao.LoadedEgaisOutgoingDocumentsDao;
import resto.external.egais.dao.LoadedEgaisProductEntitiesDao;
import resto.external.egais.dto.generated.AcceptTypeV4;
import resto.external.egais.dto.generated.BoxamcType;
import resto.external.egais.dto.generated.InformF2PositionType;
import resto.external.egais.dto.generated.PositionTypeActV4;
import resto.external.egais.dto.generated.PositionTypeTtnV4;
import resto.external.egais.dto.generated.ProductInfoV2;
import resto.external.egais.dto.generated.WayBillActTypeV4;
import resto.external.egais.dto.generated.WayBillInformF2RegType;
import resto.external.egais.dto.generated.WayBillTypeV4;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisBTicket;
import resto.external.egais.model.EgaisBTicketItem;
import resto.external.egais.model.EgaisOrganizationInfo;
import resto.external.egais.model.EgaisProductInfo;
import resto.external.egais.model.entities.EgaisProductEntity;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceConfirmStatus;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceItem;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceStatus;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.external.egais.model.markinfo.EgaisMarkBox;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceConfirmStatus;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceItem;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceStatus;
import resto.external.egais.model.ticketinfo.EgaisConfirmData;
import resto.external.egais.service.EgaisDocumentsService;
import resto.external.egais.transfer.EgaisInvoiceItemsLinker;
import resto.external.egais.transfer.EgaisReceivedData;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.NotTransacted;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

/**
 * Stateless holder of static handlers; the only shared state is the database, reached through the
 * DAOs that RestoServiceLocator returns.
 */
public class EgaisInvoicesV4ProcessorHandlers {
    private static final RestoLogger LOG = RestoLogger.getLogger(EgaisInvoicesV4ProcessorHandlers.class);

    /**
     * Entry point for a V4 waybill. It must not be called inside an existing context, because it
     * opens its own transaction and does all reading and writing inside it.
     */
    @NotTransacted
    public static void processWayBillV4(EgaisReceivedData query, WayBillTypeV4 wayBill) {
        RestoServiceLocator.get(RestoExecutor.class)
                .assertNotInsideContextAndReadonlyContext();

        RestoServiceLocator.get(EntityManager.class)
                .runTransacted(() -> {
                    String identity = wayBill.getIdentity();
                    String wbNumber = wayBill.getHeader().getNUMBER();
                    Date wbDate = wayBill.getHeader().getDate();

                    // Shipper and consignee must both be present and carry a client reg id; a
                    // missing one fails with the given message before anything is stored.
                    EgaisOrganizationInfo shipperInfo = EgaisEntityHandlers.toOrganizationInfo("shipper",
                            Util.requireNonNull(wayBill.getHeader().getShipper(), "shipper must be not null"));
                    String shipperRarId = Util.requireNonNull(shipperInfo.getClientRegId(), "shipper clientRegId must be not null");

                    EgaisOrganizationInfo recipientInfo = EgaisEntityHandlers.toOrganizationInfo("consignee",
                            Util.requireNonNull(wayBill.getHeader().getConsignee(), "consignee must be not null"));
                    String recipientRarId = Util.requireNonNull(recipientInfo.getClientRegId(), "consignee clientRegId must be not null");
                    // A waybill is only taken by the UTM of its consignee, so one addressed to
                    // another organization is rejected with a displayable error that shows both
                    // ids.
                    if (!Objects.equals(query.getSourceRarId(), recipientRarId))
                        throw DisplayableException.error(RestoServerErrors.EgaisDocumentRarIdAndSourceRarIdAreDifferent, recipientRarId, query.getSourceRarId());

                    String sourceRarId = Util.requireNonNull(query.getSourceRarId(), String.format("Null utmRarId in %s", query));
                    processWayBillV4Internal(identity, wbNumber, wbDate, shipperInfo, shipperRarId, recipientInfo, recipientRarId, sourceRarId, query.getSenderRarId(), wayBill);
                });
    }

    /**
     * Creates or refreshes the incoming invoice for the waybill, rebuilds its items, and then
     * applies any bTicket that arrived earlier. The five values identity, shipper id, recipient
     * id, number and date are the lookup key, and the F2 reg handler uses the same key.
     */
    @Transactional
    private static void processWayBillV4Internal(@Nullable String identity,
                                                 @NotNull String wbNumber,
                                                 @NotNull Date wbDate,
                                                 @NotNull EgaisOrganizationInfo shipperInfo,
                                                 @NotNull String shipperRarId,
                                                 @NotNull EgaisOrganizationInfo recipientInfo,
                                                 @NotNull String recipientRarId,
                                                 @NotNull String sourceRarId,
                                                 @NotNull String senderRarId,
                                                 @NotNull WayBillTypeV4 wayBill) {

        // A hit here means the supplier has resent the waybill. Statuses are reset and the bTicket
        // link is dropped, so the new version must be registered again.
        EgaisIncomingInvoice invoice = RestoServiceLocator.get(LoadedEgaisIncomingDocumentsDao.class)
                .getEgaisInvoice(identity, shipperRarId, recipientRarId, wbNumber, wbDate);
        boolean invoiceCreated = false;
        if (invoice != null) {
            if (LOG.isDebugEnabled())
                LOG.debug(String.format("The next version of waybill received. Rolling back invoice statuses to %s, %s: %s", EgaisIncomingInvoiceStatus.NO_ACK, EgaisIncomingInvoiceConfirmStatus.RECEIVED, invoice));
            EgaisInvoicesV1ProcessorHandlers.resetInvoiceStatuses(invoice);
            EgaisDocumentsEvents.fireEgaisInvoiceBTicketUnlinkedEvent(invoice);
        } else {
            // Only new invoices get a department, resolved from the UTM reg id; a resent waybill
            // keeps the department it already has.
            DepartmentEntity department = EgaisHelper.tryResolveSingleDepartment(sourceRarId);

            invoice = new EgaisIncomingInvoice(EgaisApiVersion.V4,
                    true,
                    department,
                    identity,
                    sourceRarId,
                    senderRarId,
                    wbNumber,
                    wbDate,
                    shipperInfo,
                    recipientInfo);
            invoice.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
            if (LOG.isDebugEnabled())
                LOG.debug(String.format("Created %s", invoice));
            // The invoice is saved before any item is added, so the item loop and the bTicket
            // lookup below always work on a stored invoice.
            invoice.save();
            invoiceCreated = true;
        }

        // isPacked is never set to anything but null here, so the packed flag is cleared and
        // calcAmountInPrimaryUnit always gets null for it.
        Boolean isPacked = null;

        invoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        invoice.setPacked(isPacked);
        invoice.setShippingDate(wayBill.getHeader().getShippingDate());
        invoice.setTransportInfo(EgaisEntityHandlers.toTransportInfo(wayBill.getHeader().getTransport()));
        invoice.setShipper(EgaisHelper.tryResolveUser(invoice.getShipperInfo()));
        // The shipper becomes the supplier only when no supplier info is stored, so a supplier set
        // earlier on a resent waybill is kept.
        if (invoice.getSupplierInfo() == null && invoice.getShipper() != null) {
            invoice.setSupplier(invoice.getShipper());
        }
        invoice.setInvoiceBase(wayBill.getHeader().getBase());
        invoice.setConfirmedComment(wayBill.getHeader().getNote());

        // updating() and the update() call after the loop bracket the item changes, so all
        // positions are written together.
        invoice.updating();

        if (wayBill.getContent() != null && wayBill.getContent().getPosition() != null) {
            for (PositionTypeTtnV4 p : wayBill.getContent().getPosition()) {
                // Numbers continue from the current item count: with 2 items already in the list,
                // the next position gets 3. The same number appears in the null-check messages.
                int itemNum = invoice.getItems().size() + 1;

                String identityId = Util.requireNonNull(p.getIdentity(),
                        String.format("Null identityId, item: %d, invoice: %s", itemNum, invoice));

                String aRegId = Util.requireNonNull(p.getFARegId(),
                        String.format("Null FARegId, item: %d, invoice: %s", itemNum, invoice));
                ProductInfoV2 product = Util.requireNonNull(p.getProduct(), "product must be not null");
                EgaisProductInfo egaisProductInfo = EgaisEntityHandlers.toProductInfo(product);
                // A stored product entity found by alcohol code takes precedence over the product
                // info in the waybill, so items share the stored description of the product.
                EgaisProductEntity egaisProductEntity = RestoServiceLocator.get(LoadedEgaisProductEntitiesDao.class)
                        .getByAlcCode(product.getAlcCode());

                if (egaisProductEntity != null && egaisProductEntity.getProductInfoV2() != null) {
                    egaisProductInfo = egaisProductEntity.getProductInfoV2();
                    // a product referenced by a received waybill is no longer considered deleted
                    egaisProductEntity.setDeleted(false);
                }
                EgaisIncomingInvoiceItem item = new EgaisIncomingInvoiceItem(itemNum,
                        identityId,
                        egaisProductInfo,
                        aRegId);
                item.setPackId(p.getPackID());
                // When the quantity is null, amount and amount in primary unit stay unset, and the
                // copy into actual amount below copies that unset value.
                if (p.getQuantity() != null) {
                    item.setAmount(p.getQuantity());
                    item.setAmountInPrimaryUnit(EgaisHelper.calcAmountInPrimaryUnit(p.getQuantity(), egaisProductInfo, isPacked));
                }
                // Actual amount starts equal to the shipped amount. It only differs after the
                // recipient's own act changes it.
                item.setActualAmount(item.getAmount());
                item.setPrice(p.getPrice());
                item.setParty(p.getParty());

                // Marks are grouped by box. A box without an AMC list is skipped entirely, so the
                // number of boxes stored can be less than the number received.
                List<EgaisMarkBox> markBoxes = new ArrayList<>();
                if (p.getInformF2().getMarkInfo() != null) {
                    for (BoxamcType box : p.getInformF2().getMarkInfo().getBoxpos()) {
                        if (box.getAmclist() != null) {
                            markBoxes.add(new EgaisMarkBox(
                                    box.getBoxnumber(),
                                    box.getAmclist().getAmc().stream()
                                            .map(EgaisMark::new)
                                            .collect(Collectors.toList())));
                        }
                    }
                }
                item.setMarksByBox(markBoxes);

                item.setExciseNumber(p.getEXCISENUMBER());
                item.setExciseDate(p.getEXCISEDATE());
                item.setExciseSum(p.getEXCISESUM());
                item.setExciseBs(p.getEXCISEBS());

                // Items are appended to the invoice's own list, which update() then writes.
                invoice.getItems().add(item);
            }
        }

        invoice.update();

        // Price-list linking needs a supplier, which may have come from the shipper fallback
        // above; the waybill date picks which price list applies.
        if (invoice.getSupplier() != null) {
            // Link invoice products with products from the supplier price list
            EgaisInvoiceItemsLinker.linkProductsBySupplierPriceList(invoice, invoice.getWbDate());
        }

        // if the wayBill arrives after informF2 - find the saved informF2 and apply it to the invoice
        EgaisBTicket bTicket = RestoServiceLocator.get(LoadedEgaisIncomingDocumentsDao.class)
                .getEgaisBTicket(identity, wbNumber, wbDate, shipperRarId, recipientRarId);

        // The F2 reg for this waybill arrived first and was stored. It is applied now with its own
        // wbRegId, so the invoice receives its registration ids without waiting for another
        // message.
        if (bTicket != null) {
            LOG.info(String.format("EgaisBTicket found in saved tickets for invoice: %s, ticket: %s", invoice, bTicket));
            EgaisInvoicesV1ProcessorHandlers.processWayBillInformBRegForIncomingInvoiceInternal(invoice, bTicket,
                    bTicket.getWbRegId(), wbNumber, wbDate,
                    sourceRarId, recipientRarId, shipperRarId);
        }

        // The updated-by-supplier event is only fired for a resent waybill; a newly created
        // invoice gets no event from this method.
        if (!invoiceCreated)
            EgaisDocumentsEvents.fireEgaisInvoiceUpdatedBySupplierEvent(invoice);

        invoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        EgaisQueryProcessorHandlers.updateOrganizationIfApplicable(invoice);
        // This runs last, after items, statuses and the bTicket have been applied, so any
        // follow-up queries are built from the final state of the invoice.
        EgaisDocumentsService.sendNewQueriesV2(invoice);
    }

    /**
     * Entry point for an F2 reg. Unlike the waybill handler it does not require the source to be
     * the consignee, because the same notice arrives for waybills this side sent and for ones it
     * received; the internal method does that check.
     */
    @NotTransacted
    public static void processWayBillInformF2Reg(EgaisReceivedData query, WayBillInformF2RegType wayBillBReg) {
        RestoServiceLocator.get(RestoExecutor.class)
                .assertNotInsideContextAndReadonlyContext();

        RestoServiceLocator.get(EntityManager.class)
                .runTransacted(() -> {
                    String identity = wayBillBReg.getHeader().getIdentity();
                    String wbNumber = wayBillBReg.getHeader().getWBNUMBER();
                    Date wbDate = wayBillBReg.getHeader().getWBDate();
                    EgaisOrganizationInfo shipperInfo = EgaisEntityHandlers.toOrganizationInfo("shipper",
                            Util.requireNonNull(wayBillBReg.getHeader().getShipper(), "shipper must be not null"));
                    String shipperRarId = Util.requireNonNull(shipperInfo.getClientRegId(), "shipper clientRegId must be not null");
                    EgaisOrganizationInfo recipientInfo = EgaisEntityHandlers.toOrganizationInfo("consignee",
                            Util.requireNonNull(wayBillBReg.getHeader().getConsignee(), "consignee must be not null"));
                    String recipientRarId = Util.requireNonNull(recipientInfo.getClientRegId(), "consignee clientRegId must be not null");
                    String sourceRarId = Util.requireNonNull(query.getSourceRarId(), String.format("Null sourceRarId in %s", query));

                    processWayBillInformF2RegInternal(identity, wbNumber, wbDate, shipperInfo, shipperRarId, recipientInfo, recipientRarId,
                            sourceRarId, query.getSenderRarId(), wayBillBReg);
                });
    }

    /**
     * Replaces any stored bTicket for the waybill key, saves the new one, and applies it to a
     * matching incoming invoice, outgoing invoice or both. If neither exists yet, the saved ticket
     * waits for processWayBillV4Internal to find it.
     */
    @Transactional
    private static void processWayBillInformF2RegInternal(@Nullable String identity,
                                                          @NotNull String wbNumber,
                                                          @NotNull Date wbDate,
                                                          @NotNull EgaisOrganizationInfo shipperInfo,
                                                          @NotNull String shipperRarId,
                                                          @NotNull EgaisOrganizationInfo recipientInfo,
                                                          @NotNull String recipientRarId,
                                                          @NotNull String sourceRarId,
                                                          @NotNull String senderRarId,
                                                          @NotNull WayBillInformF2RegType wayBillBReg) {
        // bticket points to waybill with shipper/recipient
        // source can be either the recipient or the shipper
        if (!Objects.equals(sourceRarId, recipientRarId) && !Objects.equals(sourceRarId, shipperRarId))
            throw DisplayableException.error(RestoServerErrors.EgaisDocumentRarIdAndSourceRarIdAreDifferent, shipperRarId + "->" + recipientRarId, sourceRarId);

        // wbRegId is taken from the notice header, not from the query, and is what the act handler
        // later uses to find the outgoing invoice.
        String wbRegId = wayBillBReg.getHeader().getWBRegId();

        EgaisBTicket oldBTicket = RestoServiceLocator.get(LoadedEgaisIncomingDocumentsDao.class)
                .getEgaisBTicket(identity, wbNumber, wbDate, shipperRarId, recipientRarId);

        // Only one bTicket per waybill key is kept; a newer notice deletes the previous one rather
        // than merging into it.
        if (oldBTicket != null) {
            LOG.info(String.format("The next version of wayBillBReg was got when previous version was not deleted. Deleting previous wayBillBReg: %s", oldBTicket));
            oldBTicket.delete();
        }

        EgaisBTicket bTicket = new EgaisBTicket(sourceRarId,
                senderRarId,
                wbRegId,
                wbNumber,
                wbDate,
                shipperInfo,
                recipientInfo);

        if (LOG.isDebugEnabled())
            LOG.debug(String.format("BTicket received: %s", bTicket));

        bTicket.setIdentity(wayBillBReg.getHeader().getIdentity());
        bTicket.setEgaisFixNumber(wayBillBReg.getHeader().getEGAISFixNumber());
        bTicket.setEgaisFixDate(wayBillBReg.getHeader().getEGAISFixDate());
        // A position is kept only when both its identity and its F2 reg id are present. Positions
        // missing either are dropped without an error, so the ticket can have fewer items than the
        // notice.
        if (wayBillBReg.getContent() != null && wayBillBReg.getContent().getPosition() != null) {
            for (InformF2PositionType p : wayBillBReg.getContent().getPosition()) {
                String identityId = p.getIdentity();
                String bRegId = p.getInformF2RegId();
                if (identityId != null && bRegId != null) {
                    EgaisBTicketItem item = new EgaisBTicketItem(identityId, bRegId);
                    bTicket.getItems().add(item);
                }
            }
        }

        if (LOG.isDebugEnabled())
            LOG.debug(String.format("Saving BTicket: %s", bTicket));

        // The ticket is saved before the invoice lookups, so it is already stored when they apply
        // it.
        bTicket.save();

        // Both directions are looked up with the same key. The invoices are told apart only by
        // which DAO holds them.
        EgaisIncomingInvoice incomingInvoice = RestoServiceLocator.get(LoadedEgaisIncomingDocumentsDao.class)
                .getEgaisInvoice(identity, shipperRarId, recipientRarId, wbNumber, wbDate);
        EgaisOutgoingInvoice outgoingInvoice = RestoServiceLocator.get(LoadedEgaisOutgoingDocumentsDao.class)
                .getEgaisInvoice(identity, shipperRarId, recipientRarId, wbNumber, wbDate);

        if (incomingInvoice != null) {
            EgaisInvoicesV1ProcessorHandlers.processWayBillInformBRegForIncomingInvoiceInternal(incomingInvoice,
                    bTicket, wbRegId,
                    wbNumber, wbDate,
                    sourceRarId, recipientRarId, shipperRarId);
        }
        if (outgoingInvoice != null) {
            // For an outgoing invoice only the registration ids are copied. Status handling for it
            // comes with the recipient's act.
            EgaisInvoicesV1ProcessorHandlers.fillEgaisInvoiceWbRegIdAndBRegIds(outgoingInvoice, bTicket);
        }
    }

    /**
     * Entry point for the recipient's V4 act on a waybill this side sent. The act names the
     * waybill only by wbRegId, so the outgoing invoice must already hold that id from an earlier
     * F2 reg.
     */
    @NotTransacted
    public static void processWayBillActV4(@NotNull EgaisReceivedData query, @NotNull WayBillActTypeV4 wayBillAct) {
        RestoServiceLocator.get(RestoExecutor.class)
                .assertNotInsideContextAndReadonlyContext();

        RestoServiceLocator.get(EntityManager.class)
                .runTransacted(() -> {
                    String wbRegId = wayBillAct.getHeader().getWBRegId();
                    String actNumber = wayBillAct.getHeader().getACTNUMBER();
                    Date actDate = wayBillAct.getHeader().getActDate();
                    String sourceRarId = Util.requireNonNull(query.getSourceRarId(), String.format("Null sourceRarId in %s", query));
                    EgaisOutgoingInvoice outgoingInvoice = RestoServiceLocator.get(LoadedEgaisOutgoingDocumentsDao.class)
                            .getEgaisInvoiceByWbRegId(sourceRarId, wbRegId);

                    // A missing invoice is an internal error rather than a displayable one. The
                    // message includes the act number and date, with the date formatted by %tF.
                    if (outgoingInvoice == null)
                        throw RestoException.format("Failed to find outgoing invoice sent with utm: %s, wbRegId: %s. Unable to process wayBillAct number: %s, date: %tF",
                                sourceRarId, wbRegId, actNumber, actDate);

                    // The act must come through the same UTM that sent the invoice; otherwise it
                    // is rejected with both ids shown.
                    if (!Objects.equals(outgoingInvoice.getSenderRarId(), sourceRarId))
                        throw DisplayableException.error(RestoServerErrors.EgaisDocumentRarIdAndSourceRarIdAreDifferent, outgoingInvoice.getSenderRarId(), sourceRarId);

                    // Only invoices still awaiting the recipient (NOT_CONFIRMED) or previously
                    // repealed can take an act; an invoice that is already confirmed, discarded or
                    // changed is refused.
                    if (outgoingInvoice.getConfirmStatus() != EgaisOutgoingInvoiceConfirmStatus.NOT_CONFIRMED && outgoingInvoice.getConfirmStatus() != EgaisOutgoingInvoiceConfirmStatus.REPEALED)
                        throw RestoException.format("Invoice already confirmed/rejected by recipient: %s", outgoingInvoice);

                    // The listed statuses are processed and all others throw. Of the listed ones,
                    // only CONFIRMED_BY_EGAIS is the expected state; the rest are processed too,
                    // with a warning logged first.
                    switch (outgoingInvoice.getStatus()) {
                        case TO_SEND:
                        case SENT:
                        case ERROR_TO_SEND:
                        case CONFIRMED_BY_EGAIS:
                        case REJECTED_BY_EGAIS:
                        case CONFIRMED:
                        case REJECTED:
                        case REPEALED_LATER:
                            if (outgoingInvoice.getStatus() != EgaisOutgoingInvoiceStatus.CONFIRMED_BY_EGAIS)
                                LOG.warn.format("WayBillAct received for outgoing invoice in status %s. There may be skipped, non-processed (or processed with errors) tickets for this invoice: %s", outgoingInvoice.getStatus(), outgoingInvoice);
                            processWayBillActV4Internal(outgoingInvoice, wayBillAct);
                            LOG.info(String.format("WayBillAct changed status of outgoing invoice to %s/%s: %s",
                                    outgoingInvoice.getStatus(), outgoingInvoice.getConfirmStatus(), outgoingInvoice));
                            break;
                        default:
                            throw RestoException.format("Failed to process wayBillAct for outgoing invoice. Bad invoice status: %s. Invoice: %s", outgoingInvoice.getStatus(), outgoingInvoice);
                    }
                });
    }

    /**
     * Applies the recipient's decision to the outgoing invoice. The status before the change is
     * read first, because the rejected and differences branches keep an earlier REJECTED or
     * CONFIRMED instead of overwriting it.
     */
    @Transactional
    private static void processWayBillActV4Internal(@NotNull EgaisOutgoingInvoice outgoingInvoice,
                                                    @NotNull WayBillActTypeV4 wayBillAct) {
        EgaisOutgoingInvoiceStatus oldStatus = outgoingInvoice.getStatus();

        // Заполняем данные ответа подтверждения
        outgoingInvoice.setRecipientConfirmData(EgaisConfirmData.of(wayBillAct));

        // A missing accept type fails here with a NullPointerException, before any status is
        // changed.
        AcceptTypeV4 acceptType = Objects.requireNonNull(wayBillAct.getHeader().getIsAccept());
        switch (acceptType) {
            case ACCEPTED:
                outgoingInvoice.setConfirmStatus(EgaisOutgoingInvoiceConfirmStatus.CONFIRMED);
                outgoingInvoice.setStatus(EgaisOutgoingInvoiceStatus.CONFIRMED);

                EgaisDocumentsEvents.fireEgaisInvoiceConfirmedEvent(outgoingInvoice);
                break;
            case REJECTED:
                outgoingInvoice.setConfirmStatus(EgaisOutgoingInvoiceConfirmStatus.DISCARDED);
                // An invoice already REJECTED stays REJECTED; any other old status becomes
                // REJECTED_BY_RECIPIENT.
                outgoingInvoice.setStatus(oldStatus == EgaisOutgoingInvoiceStatus.REJECTED ?
                        EgaisOutgoingInvoiceStatus.REJECTED :
                        EgaisOutgoingInvoiceStatus.REJECTED_BY_RECIPIENT);

                EgaisDocumentsEvents.fireEgaisInvoiceRejectedEvent(outgoingInvoice);
                break;
            case DIFFERENCES:
                outgoingInvoice.setConfirmStatus(EgaisOutgoingInvoiceConfirmStatus.CHANGED_BY_RECIPIENT);
                // An invoice already CONFIRMED keeps that status; any other becomes
                // CONFIRMED_WITH_CHANGES_BY_RECIPIENT, while the confirm status always becomes
                // CHANGED_BY_RECIPIENT.
                outgoingInvoice.setStatus(oldStatus == EgaisOutgoingInvoiceStatus.CONFIRMED ?
                        EgaisOutgoingInvoiceStatus.CONFIRMED :
                        EgaisOutgoingInvoiceStatus.CONFIRMED_WITH_CHANGES_BY_RECIPIENT);

                outgoingInvoice.updating();

                // Each position is matched to an invoice item by its F2 reg id, which the F2 reg
                // filled in. Only the items named in the act get a new actual amount; all others
                // keep theirs.
                for (PositionTypeActV4 position : wayBillAct.getContent().getPosition()) {
                    String informBRegId = position.getInformF2RegId();
                    EgaisOutgoingInvoiceItem item = EgaisInvoicesV1ProcessorHandlers.getOutgoingInvoiceItemByRegId(outgoingInvoice, informBRegId);
                    item.setActualAmount(position.getRealQuantity());
                    // Marks are replaced only when the position carries mark info; otherwise the
                    // item's unconfirmed marks stay as they were.
                    if(position.getMarkInfo() != null) {
                        item.setMarksNotConfirmed(position.getMarkInfo().getAmc().stream().map(EgaisMark::new).collect(Collectors.toList()));
                    }
                }

                outgoingInvoice.update();

                EgaisDocumentsEvents.fireEgaisInvoiceConfirmedWithChangesEvent(outgoingInvoice);
                break;
            // Any accept type other than ACCEPTED, REJECTED and DIFFERENCES throws, so the invoice
            // status and confirm status are left unchanged.
            default:
                throw RestoException.format("Accept type not implemented: %s", acceptType);
        }

        // Runs for every accepted outcome, so an invoice flagged deleted becomes visible again
        // once the recipient answers.
        outgoingInvoice.setDeleted(false);
        outgoingInvoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
    }
}
