/*
 * Turns incoming version 3 waybill, registration-ticket and act messages into stored invoices. A
 * waybill creates or refreshes an incoming invoice: it rebuilds the header and items, links
 * products and applies any registration ticket that arrived earlier. A registration ticket
 * replaces any older ticket for the same waybill key and is then applied to whichever incoming or
 * outgoing invoice already exists. An act from the recipient moves a previously sent outgoing
 * invoice to its confirmed, rejected or changed state. Each public entry point opens its own
 * transaction and delegates to a private method that does the work inside it.
 */
package resto.external.egais.transfer.handlers;

import static java.lang.String.format;
import static resto.core.RestoServiceLocator.get;
import static resto.external.egais.EgaisDocumentsEvents.fireEgaisInvoiceBTicketUnlinkedEvent;
import static resto.external.egais.EgaisDocumentsEvents.fireEgaisInvoiceConfirmedEvent;
import static resto.external.egais.EgaisDocumentsEvents.fireEgaisInvoiceConfirmedWithChangesEvent;
import static resto.external.egais.EgaisDocumentsEvents.fireEgaisInvoiceRejectedEvent;
import static resto.external.egais.EgaisDocumentsEvents.fireEgaisInvoiceUpdatedBySupplierEvent;
import static resto.external.egais.EgaisHelper.calcAmountInPrimaryUnit;
import static resto.external.egais.EgaisHelper.tryResolveSingleDepartment;
import static resto.external.egais.EgaisHelper.tryResolveUser;
import static resto.external.egais.transfer.handlers.EgaisEntityHandlers.toOrganizationInfo;
import static resto.external.egais.transfer.handlers.EgaisEntityHandlers.toProductInfo;
import static resto.external.egais.transfer.handlers.EgaisEntityHandlers.toTransportInfo;
import static resto.external.egais.transfer.handlers.EgaisInvoicesV1ProcessorHandlers.fillEgaisInvoiceWbRegIdAndBRegIds;
import static resto.external.egais.transfer.handlers.EgaisInvoicesV1ProcessorHandlers.processWayBillInformBRegForIncomingInvoiceInternal;
import static resto.external.egais.transfer.handlers.EgaisQueryProcessorHandlers.updateOrganizationIfApplicable;
import static resto.utils.Util.requireNonNull;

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
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.external.egais.dao.LoadedEgaisIncomingDocumentsDao;
import resto.external.egais.dao.LoadedEgaisOutgoingDocumentsDao;
import resto.external.egais.dao.LoadedEgaisProductEntitiesDao;
import resto.external.egais.dto.generated.AcceptTypeV3;
import resto.external.egais.dto.generated.BoxamcType;
import resto.external.egais.dto.generated.InformF2PositionType;
import resto.external.egais.dto.generated.PositionTypeActV3;
import resto.external.egais.dto.generated.PositionTypeTtnV3;
import resto.external.egais.dto.generated.ProductInfoV2;
import resto.external.egais.dto.generated.WayBillActTypeV3;
import resto.external.egais.dto.generated.WayBillInformF2RegType;
import resto.external.egais.dto.generated.WayBillTypeV3;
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
import resto.utils.log4j.RestoLogger;

/**
 * Stateless holder of static handlers; the only shared state is the logger, and everything else
 * comes from the service locator.
 */
public class EgaisInvoicesV3ProcessorHandlers {
    private static final RestoLogger LOG = RestoLogger.getLogger(EgaisInvoicesV3ProcessorHandlers.class);

    /**
     * Must be called outside any executor context, which the assertion checks. All reads and
     * writes for one waybill run in a single transaction, so any exception below rolls back the
     * whole message.
     */
    @NotTransacted
    public static void processWayBillV3(
            EgaisReceivedData query,
            WayBillTypeV3 wayBill) {
        get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        EntityManager em = get(EntityManager.class);
        // Header values are extracted inside the transaction so that a missing shipper or
        // consignee aborts before any lookup or write.
        em.runTransacted(() -> {
            String identity = wayBill.getIdentity();
            String wbNumber = wayBill.getHeader().getNUMBER();
            Date wbDate = wayBill.getHeader().getDate();
            // Both parties are mandatory: a null organization or a null client registration id
            // throws here, and the waybill is not stored.
            EgaisOrganizationInfo shipperInfo = toOrganizationInfo("shipper", requireNonNull(wayBill.getHeader().getShipper(), "shipper must be not null"));
            String shipperRarId = requireNonNull(shipperInfo.getClientRegId(), "shipper clientRegId must be not null");
            EgaisOrganizationInfo recipientInfo = toOrganizationInfo("consignee", requireNonNull(wayBill.getHeader().getConsignee(), "consignee must be not null"));
            String recipientRarId = requireNonNull(recipientInfo.getClientRegId(), "consignee clientRegId must be not null");
            // The waybill must be addressed to the UTM it came through. If the consignee id
            // differs from the source id, a displayable error is raised and nothing is saved.
            if(!Objects.equals(query.getSourceRarId(), recipientRarId)){
                throw DisplayableException.error(RestoServerErrors.EgaisDocumentRarIdAndSourceRarIdAreDifferent, recipientRarId, query.getSourceRarId());
            }
            String sourceRarId = requireNonNull(query.getSourceRarId(), format("Null utmRarId in %s", query));
            processWayBillV3Internal(identity, wbNumber, wbDate, shipperInfo, shipperRarId, recipientInfo, recipientRarId, sourceRarId, query.getSenderRarId(), wayBill);
        });
    }

    /**
     * Runs in the caller's transaction. It finds or creates the incoming invoice, then overwrites
     * its header and appends items built from the positions. It then links products, applies a
     * stored registration ticket if one exists, fires events and queues follow-up queries.
     */
    @Transactional
    private static void processWayBillV3Internal(
            @Nullable String identity,
            @NotNull String wbNumber,
            @NotNull Date wbDate,
            @NotNull EgaisOrganizationInfo shipperInfo,
            @NotNull String shipperRarId,
            @NotNull EgaisOrganizationInfo recipientInfo,
            @NotNull String recipientRarId,
            @NotNull String sourceRarId,
            @NotNull String senderRarId,
            @NotNull WayBillTypeV3 wayBill) {
        // The invoice key is the identity, both party ids, the number and the date. A waybill with
        // the same key is treated as a new version of an existing invoice rather than as a new
        // invoice.
        @Nullable EgaisIncomingInvoice invoice = get(LoadedEgaisIncomingDocumentsDao.class)
                .getEgaisInvoice(identity, shipperRarId, recipientRarId, wbNumber, wbDate);
        // Only a re-sent version fires the "updated by supplier" event further down; a new invoice
        // does not.
        boolean invoiceCreated = false;
        if (invoice != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(format("The next version of waybill received. Rolling back invoice statuses to %s, %s: %s", EgaisIncomingInvoiceStatus.NO_ACK, EgaisIncomingInvoiceConfirmStatus.RECEIVED, invoice));
            }
            // Per the debug message above, statuses return to NO_ACK and RECEIVED. Any link to the
            // previous registration ticket is announced as dropped, because that ticket belonged
            // to the old version.
            EgaisInvoicesV1ProcessorHandlers.resetInvoiceStatuses(invoice);
            fireEgaisInvoiceBTicketUnlinkedEvent(invoice);
        } else {
            // The department is chosen from the UTM id the message came through, not from the
            // consignee data.
            final DepartmentEntity department = tryResolveSingleDepartment(sourceRarId);
            invoice = new EgaisIncomingInvoice(EgaisApiVersion.V3, true,
                    department,
                    identity,
                    sourceRarId,
                    senderRarId,
                    wbNumber,
                    wbDate,
                    shipperInfo,
                    recipientInfo);
            invoice.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
            if (LOG.isDebugEnabled()) {
                LOG.debug(format("Created %s", invoice));
            }
            // A new invoice is saved before it is filled, so the header and item updates below
            // apply to a persisted entity in both branches.
            invoice.save();
            invoiceCreated = true;
        }

        // V3 ticket не содержит информации об УКТ/УКТЗТ, поэтому она уже сохранена в базе, если
        // в спарвочнике продукции уже найден такой продукт, либо она будет сохранена позднее.

        Boolean isPacked = null;
        invoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        // The packed flag is always reset to null here. The same null value is passed to the
        // primary-unit calculation for every item.
        invoice.setPacked(isPacked);
        invoice.setShippingDate(wayBill.getHeader().getShippingDate());
        invoice.setTransportInfo(toTransportInfo(wayBill.getHeader().getTransport()));

        // The shipper is looked up again on every version. The supplier falls back to that shipper
        // only when no supplier info is set and the lookup found someone.
        invoice.setShipper(tryResolveUser(invoice.getShipperInfo()));
        if (invoice.getSupplierInfo() == null && invoice.getShipper() != null) {
            invoice.setSupplier(invoice.getShipper());
        }

        invoice.setInvoiceBase(wayBill.getHeader().getBase());
        // The waybill note is stored as the confirmation comment.
        invoice.setConfirmedComment(wayBill.getHeader().getNote());
        // Paired with update() after the item loop; the item list is changed between these two
        // calls.
        invoice.updating();

        // A waybill without content or positions still updates the header and continues to linking
        // and ticket processing.
        if (wayBill.getContent() != null && wayBill.getContent().getPosition() != null) {
            for (PositionTypeTtnV3 p : wayBill.getContent().getPosition()) {
                // The item number is the list size before the add. With an empty list, three
                // positions get numbers 1, 2 and 3.
                final int itemNum = invoice.getItems().size() + 1;
                // A position without an identity or FARegId aborts the whole waybill. The message
                // names the item number so the faulty position can be found.
                String identityId = requireNonNull(p.getIdentity(), format("Null identityId, item: %d, invoice: %s", itemNum, invoice));
                String aRegId = requireNonNull(p.getFARegId(), format("Null FARegId, item: %d, invoice: %s", itemNum, invoice));
                ProductInfoV2 product = requireNonNull(p.getProduct(), "product must be not null");
                EgaisProductInfo egaisProductInfo = toProductInfo(product);
                // The product is looked up by its alcohol code in the local product directory.
                EgaisProductEntity egaisProductEntity = get(LoadedEgaisProductEntitiesDao.class).getByAlcCode(product.getAlcCode());
                // A stored entity with V2 info replaces the data parsed from the waybill. The
                // entity is also marked as not deleted, so a product that appears again becomes
                // active.
                if (egaisProductEntity != null && egaisProductEntity.getProductInfoV2() != null) {
                    // Более подробную информацию с УКТ и даными производителя используем в случае,
                    // если продукт с таким кодом алкоголя уже был сохранен в базе.
                    egaisProductInfo = egaisProductEntity.getProductInfoV2();
                    egaisProductEntity.setDeleted(false);
                }
                EgaisIncomingInvoiceItem item = new EgaisIncomingInvoiceItem(itemNum,
                        identityId,
                        egaisProductInfo,
                        aRegId);
                item.setPackId(p.getPackID());
                // With no quantity, both amounts stay unset and the actual amount copied below is
                // whatever the item already holds.
                if (p.getQuantity() != null) {
                    item.setAmount(p.getQuantity());
                    item.setAmountInPrimaryUnit(calcAmountInPrimaryUnit(p.getQuantity(), egaisProductInfo, isPacked));
                }

                // The actual amount starts equal to the declared amount, so accepting without
                // changes reports the full quantity.
                item.setActualAmount(item.getAmount());
                item.setPrice(p.getPrice());
                item.setParty(p.getParty());

                // An empty list is set when the position has no mark info, so an item never
                // carries marks from elsewhere.
                final List<EgaisMarkBox> markBoxes = new ArrayList<>();
                if (p.getInformF2().getMarkInfo() != null) {
                    for (BoxamcType box : p.getInformF2().getMarkInfo().getBoxpos()) {
                        // Boxes without an AMC list are skipped, not stored as empty boxes.
                        if (box.getAmclist() != null) {
                            markBoxes.add(new EgaisMarkBox(box.getBoxnumber(),
                                    box.getAmclist().getAmc().stream()
                                            .map(EgaisMark::new)
                                            .collect(Collectors.toList())));
                        }
                    }
                }
                item.setMarksByBox(markBoxes);
                // Excise fields are copied as they are, including nulls.
                item.setExciseNumber(p.getEXCISENUMBER());
                item.setExciseDate(p.getEXCISEDATE());
                item.setExciseSum(p.getEXCISESUM());
                item.setExciseBs(p.getEXCISEBS());
                invoice.getItems().add(item);
            }
        }
        // Closes the update started before the item loop.
        invoice.update();

        // Price-list linking needs a supplier. Without one, items stay unlinked, and the waybill
        // date selects which prices apply.
        if (invoice.getSupplier() != null) {
            EgaisInvoiceItemsLinker.linkProductsBySupplierPriceList(invoice, invoice.getWbDate());
        }
        // The registration ticket may have arrived before the waybill and been stored alone. It is
        // found by the same key and applied now that the invoice exists.
        EgaisBTicket bTicket = get(LoadedEgaisIncomingDocumentsDao.class)
                .getEgaisBTicket(identity, wbNumber, wbDate, shipperRarId, recipientRarId);
        if (bTicket != null) {
            LOG.info(format("EgaisBTicket found in saved tickets for invoice: %s, ticket: %s", invoice, bTicket));
            processWayBillInformBRegForIncomingInvoiceInternal(invoice, bTicket, bTicket.getWbRegId(), wbNumber, wbDate, sourceRarId, recipientRarId, shipperRarId);
        }
        // Only an existing invoice that received a new version is reported as updated by the
        // supplier.
        if (!invoiceCreated) {
            fireEgaisInvoiceUpdatedBySupplierEvent(invoice);
        }
        // Modified info is set again after linking and ticket handling, so it reflects the end of
        // processing.
        invoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());

        updateOrganizationIfApplicable(invoice);

        // Follow-up queries for the invoice are queued last, after all of its fields and links are
        // in place.
        EgaisDocumentsService.sendNewQueriesV2(invoice);
    }

    /**
     * Entry point for a registration ticket. Unlike the waybill handler, it does not check the
     * consignee here; the internal method accepts either party.
     */
    @NotTransacted
    public static void processWayBillInformF2Reg(
            EgaisReceivedData query,
            WayBillInformF2RegType wayBillBReg) {
        get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        EntityManager em = get(EntityManager.class);
        em.runTransacted(() -> {
            String identity = wayBillBReg.getHeader().getIdentity();
            String wbNumber = wayBillBReg.getHeader().getWBNUMBER();
            Date wbDate = wayBillBReg.getHeader().getWBDate();
            EgaisOrganizationInfo shipperInfo = toOrganizationInfo("shipper", requireNonNull(wayBillBReg.getHeader().getShipper(), "shipper must be not null"));
            String shipperRarId = requireNonNull(shipperInfo.getClientRegId(), "shipper clientRegId must be not null");
            EgaisOrganizationInfo recipientInfo = toOrganizationInfo("consignee", requireNonNull(wayBillBReg.getHeader().getConsignee(), "consignee must be not null"));
            String recipientRarId = requireNonNull(recipientInfo.getClientRegId(), "consignee clientRegId must be not null");
            // A null source id throws before any database work.
            String sourceRarId = requireNonNull(query.getSourceRarId(), format("Null sourceRarId in %s", query));
            processWayBillInformF2RegInternal(identity, wbNumber, wbDate, shipperInfo, shipperRarId, recipientInfo, recipientRarId, sourceRarId, query.getSenderRarId(), wayBillBReg);
        });
    }

    /**
     * Replaces the stored ticket for the waybill key, saves the new one and then applies it to a
     * matching incoming invoice, a matching outgoing invoice, both, or neither.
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
        // The source UTM must be either the shipper or the consignee. The error reports the pair
        // as "shipper->consignee" together with the source id.
        if (!(Objects.equals(sourceRarId, recipientRarId) || Objects.equals(sourceRarId, shipperRarId))) {
            // V3. С ИС "Маркировка" в тикете F2Reg_V4  <informF2Reg>
            // приходит либо RarId отправителя (shipper), либо RarId получателя (consignee).
            throw DisplayableException.error(RestoServerErrors.EgaisDocumentRarIdAndSourceRarIdAreDifferent, format("%s->%s", shipperRarId, recipientRarId), sourceRarId);
        }

        String wbRegId = wayBillBReg.getHeader().getWBRegId();
        // Only one ticket per waybill key is kept. A newer ticket deletes the old one instead of
        // adding a second one.
        EgaisBTicket oldBTicket = get(LoadedEgaisIncomingDocumentsDao.class)
                .getEgaisBTicket(identity, wbNumber, wbDate, shipperRarId, recipientRarId);
        if (oldBTicket != null) {
            LOG.info(format("The next version of wayBillBReg was got when previous version was not deleted. Deleting previous wayBillBReg: %s", oldBTicket));
            oldBTicket.delete();
        }
        EgaisBTicket bTicket = new EgaisBTicket(sourceRarId,
                senderRarId,
                wbRegId, wbNumber, wbDate, shipperInfo, recipientInfo);
        if (LOG.isDebugEnabled()) {
            LOG.debug(format("BTicket received: %s", bTicket));
        }

        // The identity, fix number and fix date are not constructor arguments, so they are set
        // after construction.
        bTicket.setIdentity(wayBillBReg.getHeader().getIdentity());
        bTicket.setEgaisFixNumber(wayBillBReg.getHeader().getEGAISFixNumber());
        bTicket.setEgaisFixDate(wayBillBReg.getHeader().getEGAISFixDate());

        // Positions that lack an identity or a registration id are skipped silently rather than
        // failing the ticket.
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

        if (LOG.isDebugEnabled()) {
            LOG.debug(format("Saving BTicket: %s", bTicket));
        }
        // The ticket is saved before linking. If no invoice exists yet, the waybill handler finds
        // the ticket later by the same key.
        bTicket.save();

        // find invoices and connect them with ticket
        EgaisIncomingInvoice incomingInvoice = get(LoadedEgaisIncomingDocumentsDao.class)
                .getEgaisInvoice(identity, shipperRarId, recipientRarId, wbNumber, wbDate);
        // Outgoing invoices are searched with the same five-value key, and each side is handled
        // independently of the other.
        EgaisOutgoingInvoice outgoingInvoice = get(LoadedEgaisOutgoingDocumentsDao.class)
                .getEgaisInvoice(identity, shipperRarId, recipientRarId, wbNumber, wbDate);

        // The same routine as the waybill handler's stored-ticket path, so the order in which the
        // two messages arrive does not matter for incoming invoices.
        if (incomingInvoice != null) {
            processWayBillInformBRegForIncomingInvoiceInternal(incomingInvoice, bTicket, wbRegId, wbNumber, wbDate, sourceRarId, recipientRarId, shipperRarId);
        }
        if (outgoingInvoice != null) {
            // For outgoing invoices, only the waybill and position registration ids are copied
            // from the ticket.
            fillEgaisInvoiceWbRegIdAndBRegIds(outgoingInvoice, bTicket);
        }
    }

    /**
     * Handles the recipient's act on an invoice this side sent. The invoice is found by its
     * registration id within the source UTM, and the act is applied only while the invoice is
     * still waiting for an answer.
     */
    @NotTransacted
    public static void processWayBillActV3(
            @NotNull EgaisReceivedData query,
            @NotNull WayBillActTypeV3 wayBillAct) {
        get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        EntityManager em = get(EntityManager.class);
        em.runTransacted(() -> {
            String wbRegId = wayBillAct.getHeader().getWBRegId();
            String actNumber = wayBillAct.getHeader().getACTNUMBER();
            Date actDate = wayBillAct.getHeader().getActDate();
            String sourceRarId = requireNonNull(query.getSourceRarId(), format("Null sourceRarId in %s", query));
            // The lookup uses the registration id assigned by the ticket, so an act that arrives
            // before that id is stored finds nothing.
            EgaisOutgoingInvoice outgoingInvoice = get(LoadedEgaisOutgoingDocumentsDao.class)
                    .getEgaisInvoiceByWbRegId(sourceRarId, wbRegId);
            // A missing invoice throws and rolls back, so the act is not recorded anywhere.
            if (outgoingInvoice == null) {
                throw RestoException.format("Failed to find outgoing invoice sent with utm: %s, wbRegId: %s. Unable to process wayBillAct number: %s, date: %tF", sourceRarId, wbRegId, actNumber, actDate);
            }
            // The act must come through the UTM that sent the invoice; otherwise a displayable
            // mismatch error is raised.
            if (!Objects.equals(outgoingInvoice.getSenderRarId(), sourceRarId)) {
                throw DisplayableException.error(RestoServerErrors.EgaisDocumentRarIdAndSourceRarIdAreDifferent, outgoingInvoice.getSenderRarId(), sourceRarId);
            }
            // Only NOT_CONFIRMED and REPEALED count as still open. Any other confirm status means
            // the recipient already answered, which is reported as an error.
            if (outgoingInvoice.getConfirmStatus() == EgaisOutgoingInvoiceConfirmStatus.NOT_CONFIRMED ||
                    outgoingInvoice.getConfirmStatus() == EgaisOutgoingInvoiceConfirmStatus.REPEALED) {
                // The listed statuses are processed and any other status throws.
                // CONFIRMED_BY_EGAIS is the expected one; the rest are processed with a warning.
                switch (outgoingInvoice.getStatus()) {
                    case TO_SEND:
                    case SENT:
                    case ERROR_TO_SEND:
                    case CONFIRMED_BY_EGAIS:
                    case REJECTED_BY_EGAIS:
                    case CONFIRMED:
                    case REJECTED:
                    case REPEALED_LATER:
                        if (outgoingInvoice.getStatus() != EgaisOutgoingInvoiceStatus.CONFIRMED_BY_EGAIS) {
                            LOG.warn.format("WayBillAct received for outgoing invoice in status %s. There may be skipped, non-processed (or processed with errors) tickets for this invoice: %s",
                                    outgoingInvoice.getStatus(), outgoingInvoice);
                        }
                        // The status and confirm status are changed in place, and the log line
                        // below reads the new values.
                        processWayBillActV3Internal(outgoingInvoice, wayBillAct);
                        LOG.info(format("WayBillAct changed status of outgoing invoice to %s/%s: %s", outgoingInvoice.getStatus(), outgoingInvoice.getConfirmStatus(), outgoingInvoice));
                        break;
                    default:
                        throw RestoException.format("Failed to process wayBillAct for outgoing invoice. Bad invoice status: %s. Invoice: %s", outgoingInvoice.getStatus(), outgoingInvoice);
                }
            } else {
                throw RestoException.format("Invoice already confirmed/rejected by recipient: %s", outgoingInvoice);
            }
        });

    }

    /**
     * Records the recipient's decision on the outgoing invoice, sets the confirm status and
     * status, updates items for a partial acceptance and fires the matching event.
     */
    @Transactional
    private static void processWayBillActV3Internal(@NotNull EgaisOutgoingInvoice outgoingInvoice, @NotNull WayBillActTypeV3 wayBillAct) {
        // The old status is captured before any change, because the rejection and
        // partial-acceptance branches keep some prior statuses.
        EgaisOutgoingInvoiceStatus oldStatus = outgoingInvoice.getStatus();
        outgoingInvoice.setRecipientConfirmData(EgaisConfirmData.of(wayBillAct));
        // An act without an accept flag throws, rolling back the whole act.
        AcceptTypeV3 acceptType = Objects.requireNonNull(wayBillAct.getHeader().getIsAccept());
        switch (acceptType) {
            case ACCEPTED:
                // Full acceptance always sets both statuses to CONFIRMED, whatever the previous
                // status was.
                outgoingInvoice.setConfirmStatus(EgaisOutgoingInvoiceConfirmStatus.CONFIRMED);
                outgoingInvoice.setStatus(EgaisOutgoingInvoiceStatus.CONFIRMED);
                fireEgaisInvoiceConfirmedEvent(outgoingInvoice);
                break;
            case REJECTED:
                outgoingInvoice.setConfirmStatus(EgaisOutgoingInvoiceConfirmStatus.DISCARDED);
                // For example, an old status of REJECTED stays REJECTED, while SENT or
                // CONFIRMED_BY_EGAIS becomes REJECTED_BY_RECIPIENT.
                outgoingInvoice.setStatus(oldStatus == EgaisOutgoingInvoiceStatus.REJECTED ? EgaisOutgoingInvoiceStatus.REJECTED : EgaisOutgoingInvoiceStatus.REJECTED_BY_RECIPIENT);
                fireEgaisInvoiceRejectedEvent(outgoingInvoice);
                break;
            case DIFFERENCES:
                outgoingInvoice.setConfirmStatus(EgaisOutgoingInvoiceConfirmStatus.CHANGED_BY_RECIPIENT);
                // For example, an old status of CONFIRMED stays CONFIRMED, while SENT becomes
                // CONFIRMED_WITH_CHANGES_BY_RECIPIENT. The confirm status always becomes
                // CHANGED_BY_RECIPIENT.
                outgoingInvoice.setStatus(oldStatus == EgaisOutgoingInvoiceStatus.CONFIRMED ?
                        EgaisOutgoingInvoiceStatus.CONFIRMED :
                        EgaisOutgoingInvoiceStatus.CONFIRMED_WITH_CHANGES_BY_RECIPIENT);
                // Paired with update() after the loop, which changes the item amounts and marks.
                outgoingInvoice.updating();
                // Each act position is matched to an invoice item by its registration id. The real
                // quantity becomes the actual amount, and listed marks are stored as not
                // confirmed.
                for (PositionTypeActV3 position : wayBillAct.getContent().getPosition()) {
                    String informBRegId = position.getInformF2RegId();
                    EgaisOutgoingInvoiceItem item = EgaisInvoicesV1ProcessorHandlers.getOutgoingInvoiceItemByRegId(outgoingInvoice, informBRegId);
                    item.setActualAmount(position.getRealQuantity());
                    // Marks are replaced only when the position lists them; otherwise the item
                    // keeps the not-confirmed marks it already had.
                    if (position.getMarkInfo() != null) {
                        item.setMarksNotConfirmed(position.getMarkInfo().getAmc().stream().map(EgaisMark::new).collect(Collectors.toList()));
                    }
                }
                outgoingInvoice.update();
                fireEgaisInvoiceConfirmedWithChangesEvent(outgoingInvoice);
                break;
            default:
                // Any accept value other than the three handled above aborts the act.
                throw RestoException.format("Accept type not implemented: %s", acceptType);
        }
        // An answered invoice is always restored as not deleted, whatever its previous deleted
        // flag was.
        outgoingInvoice.setDeleted(false);
        outgoingInvoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
    }

}
