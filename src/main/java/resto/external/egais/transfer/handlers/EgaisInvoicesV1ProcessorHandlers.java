/*
 * Handles version 1 EGAIS messages about waybills. A received WayBill creates or refreshes an
 * incoming invoice. A WayBillAct records the recipient's answer to an outgoing invoice. A
 * WayBillInformBReg registration ticket supplies the wbRegId and the per-item InformB reg ids. A
 * Ticket reports the result of a document that was sent, and a ConfirmTicket carries the
 * supplier's answer to a changed act. Each public entry point first asserts that it is not inside
 * an executor context or a read-only context, then opens its own transaction through
 * EntityManager.runTransacted, validates the message, and delegates to a @Transactional private
 * method. Invoices and registration tickets are matched on identity, shipper and recipient RAR
 * ids, number and date, so a WayBill and its InformBReg can arrive in either order.
 */
package resto.external.egais.transfer.handlers;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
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
import resto.external.egais.EgaisDocumentTypes;
import resto.external.egais.EgaisDocumentsEvents;
import resto.external.egais.EgaisHelper;
import resto.external.egais.dao.LoadedEgaisBalanceDocumentsDao;
import resto.external.egais.dao.LoadedEgaisIncomingDocumentsDao;
import resto.external.egais.dao.LoadedEgaisInternalDocumentsDao;
import resto.external.egais.dao.LoadedEgaisOutgoingDocumentsDao;
import resto.external.egais.dto.generated.AcceptTypeV1;
import resto.external.egais.dto.generated.ConclusionType;
import resto.external.egais.dto.generated.ConclusionType2;
import resto.external.egais.dto.generated.ConfirmTicketType;
import resto.external.egais.dto.generated.InformAType;
import resto.external.egais.dto.generated.InformBPositionType;
import resto.external.egais.dto.generated.PositionTypeActV1;
import resto.external.egais.dto.generated.PositionTypeTtnV1;
import resto.external.egais.dto.generated.ProductInfo;
import resto.external.egais.dto.generated.TicketType;
import resto.external.egais.dto.generated.WayBillActType;
import resto.external.egais.dto.generated.WayBillInformBRegType;
import resto.external.egais.dto.generated.WayBillType;
import resto.external.egais.dto.generated.WbUnitTypeV1;
import resto.external.egais.model.EgaisAbstractDocument;
import resto.external.egais.model.EgaisAbstractInternalDocument;
import resto.external.egais.model.EgaisAbstractInvoice;
import resto.external.egais.model.EgaisAbstractInvoiceItem;
import resto.external.egais.model.EgaisApiVersion;
import resto.external.egais.model.EgaisBTicket;
import resto.external.egais.model.EgaisBTicketItem;
import resto.external.egais.model.EgaisOrganizationInfo;
import resto.external.egais.model.EgaisProductInfo;
import resto.external.egais.model.balance.EgaisBalanceDocument;
import resto.external.egais.model.entities.EgaisQueryOrganization;
import resto.external.egais.model.entities.EgaisQueryOrganizationType;
import resto.external.egais.model.entities.EgaisQueryResendInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceConfirmStatus;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceItem;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceStatus;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceConfirmStatus;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceItem;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceStatus;
import resto.external.egais.model.repeal.EgaisRequestRepeal;
import resto.external.egais.model.ticketinfo.EgaisConfirmData;
import resto.external.egais.model.ticketinfo.EgaisConfirmTicketData;
import resto.external.egais.model.ticketinfo.EgaisDocType;
import resto.external.egais.model.ticketinfo.EgaisOperationName;
import resto.external.egais.model.ticketinfo.EgaisResultStatus;
import resto.external.egais.service.EgaisDocumentsService;
import resto.external.egais.transfer.EgaisInvoiceItemsLinker;
import resto.external.egais.transfer.EgaisReceivedData;
import resto.external.egais.transfer.EgaisUnknownReplyIdException;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.NotTransacted;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

/**
 * Stateless holder of static handlers; all state lives in persisted invoice, ticket and document
 * entities, which are fetched through DAOs obtained from RestoServiceLocator.
 */
public class EgaisInvoicesV1ProcessorHandlers {

    private static final RestoLogger LOG = RestoLogger.getLogger(EgaisInvoicesV1ProcessorHandlers.class);

    /**
     * Entry point for a received WayBill: reads the header keys, converts and requires the shipper
     * and consignee organizations with their client reg ids, and checks that the consignee is the
     * UTM that delivered the message before delegating.
     */
    @NotTransacted
    public static void processWayBillV1(EgaisReceivedData query, WayBillType wayBill) {
        // Runs before runTransacted, so this method always starts its own top-level transaction; a
        // call made from inside an executor context or a read-only context fails here before
        // anything is read.
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            String identity = wayBill.getIdentity();
            String wbNumber = wayBill.getHeader().getNUMBER();
            Date wbDate = wayBill.getHeader().getDate();

            // The role label passed with the header block is "shipper"; a missing shipper block or
            // a missing client reg id aborts the whole waybill with the given message.
            EgaisOrganizationInfo shipperInfo = EgaisEntityHandlers
                    .toOrganizationInfo("shipper",
                            Util.requireNonNull(wayBill.getHeader().getShipper(), "shipper must be not null"));
            String shipperRarId = Util.requireNonNull(shipperInfo.getClientRegId(), "shipper clientRegId must be not null");

            EgaisOrganizationInfo recipientInfo = EgaisEntityHandlers
                    .toOrganizationInfo("consignee",
                            Util.requireNonNull(wayBill.getHeader().getConsignee(), "consignee must be not null"));
            String recipientRarId = Util.requireNonNull(recipientInfo.getClientRegId(), "consignee clientRegId must be not null");

            // The waybill must be addressed to the UTM that delivered it. Because recipientRarId
            // was already required non-null, passing this check also guarantees that the source
            // RAR id is non-null.
            if (!Objects.equals(query.getSourceRarId(), recipientRarId)) {
                throw DisplayableException.error(RestoServerErrors.EgaisDocumentRarIdAndSourceRarIdAreDifferent, recipientRarId, query.getSourceRarId());
            }
            String sourceRarId = Util.requireNonNull(query.getSourceRarId(), String.format("Null utmRarId in %s", query));


            processWayBillV1Internal(identity, wbNumber, wbDate,
                    shipperInfo, shipperRarId, recipientInfo, recipientRarId,
                    sourceRarId, query.getSenderRarId(), wayBill);
        });
    }

    /**
     * Looks up an incoming invoice with the same identity, shipper, recipient, number and date. If
     * one is found, the waybill is treated as a new version: statuses are reset, the items are
     * cleared and an unlinked event is fired. Otherwise a new V1 invoice is created and saved.
     * Either way the header fields and items are then rebuilt from the waybill, products are
     * linked, any registration ticket stored earlier is attached, and follow-up queries are sent.
     */
    @Transactional
    private static void processWayBillV1Internal(@Nullable String identity, @NotNull String wbNumber, @NotNull Date wbDate,
                                                 @NotNull EgaisOrganizationInfo shipperInfo, @NotNull String shipperRarId,
                                                 @NotNull EgaisOrganizationInfo recipientInfo, @NotNull String recipientRarId,
                                                 @NotNull String sourceRarId, @NotNull String senderRarId,
                                                 @NotNull WayBillType wayBill) {

        EgaisIncomingInvoice invoice = RestoServiceLocator
                .get(LoadedEgaisIncomingDocumentsDao.class)
                .getEgaisInvoice(identity, shipperRarId, recipientRarId, wbNumber, wbDate);

        // Stays false for a re-received version, so the updated-by-supplier event near the end
        // fires only when an existing invoice was overwritten, never for a freshly created one.
        boolean invoiceCreated = false;
        if (invoice != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("The next version of waybill received. Rolling back invoice statuses to %s, %s: %s",
                        EgaisIncomingInvoiceStatus.NO_ACK, EgaisIncomingInvoiceConfirmStatus.RECEIVED, invoice));
            }

            // Must run before the item loop below: the reset clears the items, and item numbers
            // are taken from the current list size, so the new version again starts numbering at
            // 1.
            resetInvoiceStatuses(invoice);
            EgaisDocumentsEvents.fireEgaisInvoiceBTicketUnlinkedEvent(invoice);
        } else {
            // The department is resolved from the RAR id of the receiving UTM, not from the
            // consignee block.
            DepartmentEntity department = EgaisHelper.tryResolveSingleDepartment(sourceRarId);

            invoice = new EgaisIncomingInvoice(EgaisApiVersion.V1, true, department,
                    identity, sourceRarId, senderRarId,
                    wbNumber, wbDate, shipperInfo, recipientInfo);

            invoice.setCreatedInfo(TerminalSessionImpl.getOperationInfo());

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Created %s", invoice));
            }
            // The new invoice is persisted before its remaining fields are filled; all further
            // changes are made on the saved entity, in the same way as for an existing one.
            invoice.save();
            invoiceCreated = true;
        }

        // The fields below are overwritten on every version, so a value the previous version had
        // but the new one omits ends up null. For an existing invoice resetInvoiceStatuses has
        // already cleared them.
        invoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        // Only the PACKED unit type counts as packed; the flag is also passed into the
        // primary-unit amount calculation for every item.
        boolean isPacked = wayBill.getHeader().getUnitType() == WbUnitTypeV1.PACKED;
        invoice.setPacked(isPacked);
        invoice.setShippingDate(wayBill.getHeader().getShippingDate());
        invoice.setTransportInfo(EgaisEntityHandlers.toTransportInfo(wayBill.getHeader().getTransport()));

        // Supplier info is taken only when the header has a supplier block, and a supplier user is
        // looked up only if the conversion produced non-null info.
        if (wayBill.getHeader().getSupplier() != null) {
            invoice.setSupplierInfo(EgaisEntityHandlers.toOrganizationInfo("supplier", wayBill.getHeader().getSupplier()));
            if (invoice.getSupplierInfo() != null) {
                invoice.setSupplier(EgaisHelper.tryResolveUser(invoice.getSupplierInfo()));
            }
        }

        invoice.setShipper(EgaisHelper.tryResolveUser(invoice.getShipperInfo()));
        // The shipper stands in as supplier only when there is no supplier info at all. Supplier
        // info that is present but resolves to no user does not trigger this fallback.
        if ((invoice.getSupplierInfo() == null) && (invoice.getShipper() != null)) {
            invoice.setSupplier(invoice.getShipper());
        }

        invoice.setInvoiceBase(wayBill.getHeader().getBase());
        invoice.setConfirmedComment(wayBill.getHeader().getNote());

        // Opens the item modification that the update() after the loop closes;
        // resetInvoiceStatuses and fillEgaisInvoiceWbRegIdAndBRegIds bracket their item changes in
        // the same way.
        invoice.updating();

        //Mapping Items
        if (wayBill.getContent() != null && wayBill.getContent().getPosition() != null) {
            for (PositionTypeTtnV1 p : wayBill.getContent().getPosition()) {

                // One-based position taken from the list as it grows: while two items are already
                // added, the next position gets number 3. The number is also used in the error
                // messages below.
                int itemNum = invoice.getItems().size() + 1;

                // A missing identity, informA block or informA reg id in any position aborts the
                // whole waybill transaction, including any invoice created above.
                String identityId = Util.requireNonNull(p.getIdentity(), String
                        .format("Null identityId, item: %d, invoice: %s", itemNum, invoice));

                InformAType informAType = Util.requireNonNull(p.getInformA(), String
                        .format("Null informA, item: %d, invoice: %s", itemNum, invoice));

                String aRegId = Util.requireNonNull(informAType.getRegId(), String
                        .format("Null informA.regId, item: %d, invoice: %s", itemNum, invoice));

                ProductInfo product = Util.requireNonNull(p.getProduct(), "product must be not null");
                EgaisProductInfo egaisProductInfo = EgaisEntityHandlers.toProductInfo(product);
                EgaisIncomingInvoiceItem item = new EgaisIncomingInvoiceItem(itemNum, identityId, egaisProductInfo, aRegId);


                item.setPackId(p.getPackID());

                // Quantity is optional. When it is absent, neither amount is set and actualAmount
                // copies whatever getAmount already returns.
                if (p.getQuantity() != null) {
                    item.setAmount(p.getQuantity());
                    item.setAmountInPrimaryUnit(EgaisHelper.calcAmountInPrimaryUnit(p.getQuantity(), egaisProductInfo, isPacked));
                }
                // The actual amount starts equal to the declared amount; it is the value that
                // later acceptance with changes adjusts.
                item.setActualAmount(item.getAmount());

                item.setPrice(p.getPrice());

                item.setParty(p.getParty());

                invoice.getItems().add(item);
            }
        }

        invoice.update();

        // Price-list linking needs a known supplier user and uses the waybill date to pick the
        // prices.
        if (invoice.getSupplier() != null) {
            EgaisInvoiceItemsLinker.linkProductsBySupplierPriceList(invoice, invoice.getWbDate());
        }

        // A registration ticket for this waybill may have arrived and been stored before the
        // waybill itself. If so, it is linked now using the wbRegId that the ticket carries.
        EgaisBTicket bTicket = RestoServiceLocator
                .get(LoadedEgaisIncomingDocumentsDao.class)
                .getEgaisBTicket(identity, wbNumber, wbDate, shipperRarId, recipientRarId);
        if (bTicket != null) {
            LOG.info(String.format("EgaisBTicket found in saved tickets for invoice: %s, ticket: %s", invoice, bTicket));
            processWayBillInformBRegForIncomingInvoiceInternal(invoice, bTicket, bTicket.getWbRegId(),
                    wbNumber, wbDate, sourceRarId, recipientRarId, shipperRarId);
        }


        if (!invoiceCreated) {
            EgaisDocumentsEvents.fireEgaisInvoiceUpdatedBySupplierEvent(invoice);
        }

        invoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());


        // call updateOrganizationIfApplicable before sending next queries
        EgaisQueryProcessorHandlers.updateOrganizationIfApplicable(invoice);

        EgaisDocumentsService.sendNewQueriesV2(invoice);
    }

    /**
     * Returns the invoice to NO_ACK / RECEIVED and clears every field derived from the previous
     * version, including replyId, store, wbRegId and all items, so the next version is rebuilt
     * from scratch. Clearing wbRegId detaches any registration ticket; the caller fires the
     * matching unlinked event.
     */
    protected static void resetInvoiceStatuses(@NotNull EgaisIncomingInvoice invoice) {
        invoice.setStatus(EgaisIncomingInvoiceStatus.NO_ACK);
        invoice.setConfirmStatus(EgaisIncomingInvoiceConfirmStatus.RECEIVED);

        invoice.setPacked(null);
        invoice.setTransportInfo(null);
        invoice.setShipper(null);
        invoice.setSupplier(null);
        invoice.setSupplierInfo(null);
        invoice.setInvoiceBase(null);

        invoice.setReplyId(null);
        invoice.setStore(null);

        invoice.setConfirmedComment(null);

        invoice.setWbRegId(null);

        // Items are cleared inside the same updating()/update() pair that the other item changes
        // use.
        invoice.updating();
        invoice.getItems().clear();
        invoice.update();
    }

    /**
     * Entry point for the recipient's act on one of our outgoing invoices. The invoice is found by
     * source RAR id and wbRegId. It must have been sent from that same UTM, must not be confirmed
     * or rejected yet, and must be in one of five statuses; any other state raises an error and
     * nothing changes.
     */
    @NotTransacted
    public static void processWayBillAct(@NotNull EgaisReceivedData query, @NotNull WayBillActType wayBillAct) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            String wbRegId = wayBillAct.getHeader().getWBRegId();
            String actNumber = wayBillAct.getHeader().getACTNUMBER();
            Date actDate = wayBillAct.getHeader().getActDate();

            String sourceRarId = Util.requireNonNull(query.getSourceRarId(), String.format("Null sourceRarId in %s", query));
            EgaisOutgoingInvoice outgoingInvoice = RestoServiceLocator
                    .get(LoadedEgaisOutgoingDocumentsDao.class)
                    .getEgaisInvoiceByWbRegId(sourceRarId, wbRegId);

            if (outgoingInvoice == null) {
                throw RestoException.format("Failed to find outgoing invoice sent with utm: %s, wbRegId: %s. " +
                                "Unable to process wayBillAct number: %s, date: %tF",
                        sourceRarId, wbRegId, actNumber, actDate);
            }

            // The lookup already filters by sourceRarId; this check also requires the invoice's
            // own sender to be the UTM that received the act.
            if (!Objects.equals(outgoingInvoice.getSenderRarId(), sourceRarId)) {
                throw DisplayableException.error(RestoServerErrors.EgaisDocumentRarIdAndSourceRarIdAreDifferent,
                        outgoingInvoice.getSenderRarId(), sourceRarId);
            }

            // A second act for an invoice that has already been answered is an error and never
            // overwrites the earlier decision.
            if (outgoingInvoice.getConfirmStatus() != EgaisOutgoingInvoiceConfirmStatus.NOT_CONFIRMED) {
                throw RestoException.format("Invoice already confirmed/rejected by recipient: %s", outgoingInvoice);
            }

            switch (outgoingInvoice.getStatus()) {
                case TO_SEND:
                case SENT:
                case ERROR_TO_SEND:
                case CONFIRMED_BY_EGAIS:
                case REJECTED_BY_EGAIS: {
                    // An act arriving before the EGAIS ticket was handled, for example while the
                    // invoice is still TO_SEND, is still applied; only a warning is logged about
                    // tickets that may have been skipped.
                    if (outgoingInvoice.getStatus() != EgaisOutgoingInvoiceStatus.CONFIRMED_BY_EGAIS) {
                        LOG.warn.format(
                                "WayBillAct received for outgoing invoice in status %s. There may be skipped, non-processed (or processed with errors) tickets for this invoice: %s",
                                outgoingInvoice.getStatus(), outgoingInvoice
                        );
                    }

                    processWayBillActInternal(outgoingInvoice, wayBillAct);
                    LOG.info(String.format("WayBillAct changed status of outgoing invoice to %s/%s: %s",
                            outgoingInvoice.getStatus(), outgoingInvoice.getConfirmStatus(), outgoingInvoice));
                    // Returns from the transaction lambda, so the default branch's error is only
                    // reached for unlisted statuses.
                    return;
                }
                default:
                    throw RestoException.format(
                            "Failed to process wayBillAct for outgoing invoice. Bad invoice status: %s. Invoice: %s",
                            outgoingInvoice.getStatus(), outgoingInvoice
                    );
            }
        });
    }

    /**
     * Maps the act to one of three outcomes. Rejected gives DISCARDED / REJECTED_BY_RECIPIENT.
     * Accepted with no positions gives CONFIRMED / CONFIRMED. Accepted with positions gives
     * CHANGED_BY_RECIPIENT / CONFIRMED_WITH_CHANGES_BY_RECIPIENT, and each listed position's real
     * quantity is written to its item. Rejection is checked first, so any positions in a rejected
     * act are ignored.
     */
    @Transactional
    private static void processWayBillActInternal(@NotNull EgaisOutgoingInvoice outgoingInvoice,
                                                  @NotNull WayBillActType wayBillAct) {
        outgoingInvoice.setRecipientConfirmData(EgaisConfirmData.of(wayBillAct));
        // The acceptance flag is mandatory; a null value throws NullPointerException and rolls
        // back the act's transaction.
        AcceptTypeV1 acceptType = Objects.requireNonNull(wayBillAct.getHeader().getIsAccept());
        boolean isRejected = (acceptType == AcceptTypeV1.REJECTED);
        // A null content block, a null position list and an empty position list all mean the
        // invoice was accepted exactly as sent.
        boolean isAcceptedWithoutChanges = wayBillAct.getContent() == null
                || wayBillAct.getContent().getPosition() == null
                || wayBillAct.getContent().getPosition().isEmpty();

        if (isRejected) {
            outgoingInvoice.setConfirmStatus(EgaisOutgoingInvoiceConfirmStatus.DISCARDED);
            outgoingInvoice.setStatus(EgaisOutgoingInvoiceStatus.REJECTED_BY_RECIPIENT);

            EgaisDocumentsEvents.fireEgaisInvoiceRejectedEvent(outgoingInvoice);
        } else if (isAcceptedWithoutChanges) {
            outgoingInvoice.setConfirmStatus(EgaisOutgoingInvoiceConfirmStatus.CONFIRMED);
            outgoingInvoice.setStatus(EgaisOutgoingInvoiceStatus.CONFIRMED);

            EgaisDocumentsEvents.fireEgaisInvoiceConfirmedEvent(outgoingInvoice);
        } else { // accepted with changes
            outgoingInvoice.setConfirmStatus(EgaisOutgoingInvoiceConfirmStatus.CHANGED_BY_RECIPIENT);
            outgoingInvoice.setStatus(EgaisOutgoingInvoiceStatus.CONFIRMED_WITH_CHANGES_BY_RECIPIENT);
            outgoingInvoice.updating();

            // Positions are matched to items by InformB reg id. Items that no position mentions
            // keep their current actual amount.
            for (PositionTypeActV1 position : wayBillAct.getContent().getPosition()) {
                String informBRegId = position.getInformBRegId();
                // An unknown reg id throws, which rolls back the whole act including the status
                // changes already set above.
                EgaisOutgoingInvoiceItem item = getOutgoingInvoiceItemByRegId(outgoingInvoice, informBRegId);
                item.setActualAmount(position.getRealQuantity());
            }
            outgoingInvoice.update();

            EgaisDocumentsEvents.fireEgaisInvoiceConfirmedWithChangesEvent(outgoingInvoice);
        }

        outgoingInvoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
    }

    /**
     * Linear search returning the first item whose bRegId equals the given id; a miss throws
     * RestoException. It only finds items whose bRegId was filled earlier by
     * fillEgaisInvoiceWbRegIdAndBRegIds.
     */
    @NotNull
    protected static EgaisOutgoingInvoiceItem getOutgoingInvoiceItemByRegId(@NotNull EgaisOutgoingInvoice outgoingInvoice, @NotNull String informBRegId) {
        for (EgaisOutgoingInvoiceItem item : outgoingInvoice.getItems()) {
            if (Objects.equals(item.getBRegId(), informBRegId)) {
                return item;
            }
        }
        throw RestoException.format("Failed to link WayBillAct confirmed with changes item with informBRegId=%s to invoice item", informBRegId);
    }

    /**
     * Entry point for a registration ticket. Unlike the WayBill entry, it does not compare the
     * consignee with the source here; the internal method checks the source against the recipient
     * or the shipper, depending on which invoice it finds.
     */
    @NotTransacted
    public static void processWayBillInformBReg(EgaisReceivedData query, WayBillInformBRegType wayBillBReg) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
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

            processWayBillInformBRegInternal(identity, wbNumber, wbDate,
                    shipperInfo, shipperRarId, recipientInfo, recipientRarId, sourceRarId,
                    query.getSenderRarId(), wayBillBReg);
        });
    }

    /**
     * Replaces any stored registration ticket that has the same key with a freshly built one and
     * saves it. It then links the ticket to the incoming and/or the outgoing invoice with that
     * key; both can exist at once, and each link is made only if the source UTM is that invoice's
     * recipient or shipper respectively.
     */
    @Transactional
    private static void processWayBillInformBRegInternal(@Nullable String identity, @NotNull String wbNumber, @NotNull Date wbDate,
                                                         @NotNull EgaisOrganizationInfo shipperInfo, @NotNull String shipperRarId,
                                                         @NotNull EgaisOrganizationInfo recipientInfo, @NotNull String recipientRarId,
                                                         @NotNull String sourceRarId, @NotNull String senderRarId,
                                                         @NotNull WayBillInformBRegType wayBillBReg) {
        String wbRegId = wayBillBReg.getHeader().getWBRegId();

        EgaisBTicket oldBTicket = RestoServiceLocator
                            .get(LoadedEgaisIncomingDocumentsDao.class)
                            .getEgaisBTicket(identity, wbNumber, wbDate, shipperRarId, recipientRarId);
        // Deleting the earlier version keeps at most one stored ticket per key, so the lookup in
        // processWayBillV1Internal finds a single ticket.
        if (oldBTicket != null) {
            LOG.info(String.format("The next version of wayBillBReg was got when previous version was not deleted." +
                            " Deleting previous wayBillBReg: %s", oldBTicket
            ));

            oldBTicket.delete();
        }

        EgaisBTicket bTicket = new EgaisBTicket(
                sourceRarId, senderRarId,
                wbRegId, wbNumber, wbDate,
                shipperInfo, recipientInfo
        );

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("BTicket received: %s", bTicket));
        }

        bTicket.setIdentity(wayBillBReg.getHeader().getIdentity());
        bTicket.setEgaisFixNumber(wayBillBReg.getHeader().getEGAISFixNumber());
        bTicket.setEgaisFixDate(wayBillBReg.getHeader().getEGAISFixDate());

        if (wayBillBReg.getHeader().getSupplier() != null) {
            bTicket.setSupplierInfo(EgaisEntityHandlers.toOrganizationInfo("supplier", wayBillBReg.getHeader().getSupplier()));
        }

        if (wayBillBReg.getContent() != null && wayBillBReg.getContent().getPosition() != null) {
            for (InformBPositionType p : wayBillBReg.getContent().getPosition()) {
                String identityId = p.getIdentity();
                String bRegId = p.getInformBRegId();
                // Positions missing an identity or an InformB reg id are skipped without error;
                // the invoice item with that identity then receives no bRegId from this ticket.
                if (identityId != null && bRegId != null) {
                    EgaisBTicketItem item = new EgaisBTicketItem(identityId, bRegId);
                    bTicket.getItems().add(item);
                }
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Saving BTicket: %s", bTicket));
        }
        // Saved before any invoice is looked up, so the ticket stays stored even when no invoice
        // exists yet, and processWayBillV1Internal links it once the waybill arrives.
        bTicket.save();

        EgaisIncomingInvoice incomingInvoice = RestoServiceLocator
                .get(LoadedEgaisIncomingDocumentsDao.class)
                .getEgaisInvoice(identity, shipperRarId, recipientRarId, wbNumber, wbDate);
        EgaisOutgoingInvoice outgoingInvoice = RestoServiceLocator
                .get(LoadedEgaisOutgoingDocumentsDao.class)
                .getEgaisInvoice(identity, shipperRarId, recipientRarId, wbNumber, wbDate);

        // For an incoming invoice the receiving UTM must be the consignee; a mismatch throws a
        // displayable error before any linking.
        if (incomingInvoice != null) {
            if (!Objects.equals(sourceRarId, recipientRarId)) {
                throw DisplayableException.error(RestoServerErrors.EgaisDocumentRarIdAndSourceRarIdAreDifferent,
                        recipientRarId, sourceRarId);
            }

            processWayBillInformBRegForIncomingInvoiceInternal(incomingInvoice, bTicket, wbRegId,
                    wbNumber, wbDate, sourceRarId, recipientRarId, shipperRarId);
        }

        // For an outgoing invoice the receiving UTM must be the shipper. This runs after the
        // incoming branch, so a failure here also rolls back the incoming link.
        if (outgoingInvoice != null) {
            if (!Objects.equals(sourceRarId, shipperRarId)) {
                throw DisplayableException.error(RestoServerErrors.EgaisDocumentRarIdAndSourceRarIdAreDifferent,
                        shipperRarId, sourceRarId);
            }

            fillEgaisInvoiceWbRegIdAndBRegIds(outgoingInvoice, bTicket);
        }
    }

    /**
     * Keeps each wbRegId on at most one incoming invoice per source RAR id. If a different invoice
     * already holds the id and has the same shipper, recipient, number and date, it is taken as an
     * earlier version: its wbRegId is cleared and an unlinked event is fired. Any other holder
     * makes the link fail. The ticket is then linked, and for an invoice that already has a
     * registration a mismatch of items is tolerated.
     */
    protected static void processWayBillInformBRegForIncomingInvoiceInternal(@NotNull EgaisIncomingInvoice incomingInvoice,
                                                                             @NotNull EgaisBTicket bTicket, @NotNull String wbRegId,
                                                                             @NotNull String wbNumber, @NotNull Date wbDate,
                                                                             @NotNull String sourceRarId,
                                                                             @NotNull String recipientRarId,
                                                                             @NotNull String shipperRarId) {
        EgaisIncomingInvoice oldInvoiceWithSuchRegId = RestoServiceLocator
                .get(LoadedEgaisIncomingDocumentsDao.class)
                .getEgaisInvoiceByWbRegId(sourceRarId, wbRegId);

        // Comparison uses the entities' equals, so an invoice that already holds this wbRegId
        // itself is not treated as a conflict.
        if (oldInvoiceWithSuchRegId != null && !Objects.equals(incomingInvoice, oldInvoiceWithSuchRegId)) {
            LOG.warn.format("TTNInformBReg received for invoice %s with wbRegId %s when exists invoice %s with the same wbRegId",
                    incomingInvoice, wbRegId, oldInvoiceWithSuchRegId);

            if (Objects.equals(shipperRarId, oldInvoiceWithSuchRegId.getShipperInfo().getClientRegId())
                    && Objects.equals(recipientRarId, oldInvoiceWithSuchRegId.getRecipientInfo().getClientRegId())
                    && (Objects.equals(wbNumber, oldInvoiceWithSuchRegId.getWbNumber())
                    && Objects.equals(wbDate, oldInvoiceWithSuchRegId.getWbDate()))) {
                // Seems that it is next version of invoice. Clear wbRegId.

                LOG.info(String.format("Clear wbRegId for invoice %s", oldInvoiceWithSuchRegId));

                oldInvoiceWithSuchRegId.setWbRegId(null);

                EgaisDocumentsEvents.fireEgaisInvoiceBTicketUnlinkedEvent(oldInvoiceWithSuchRegId);

                oldInvoiceWithSuchRegId.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
            } else {
                throw RestoException.format(
                        "Unable to link TTNInformBReg to invoice %s. Found invoice %s with the same wbRegId %s",
                        incomingInvoice, oldInvoiceWithSuchRegId, wbRegId);
            }
        }

        // Applies when the invoice is already linked to an earlier registration ticket. The new
        // ticket may describe a newer waybill version whose items differ from the stored ones.
        if (incomingInvoice.isBRegReceived()) {
            LOG.info(String.format("The next version of wayBillBReg received when exists invoice linked to it's previous version." +
                            " Saving wayBillBReg for possible future use. wayBillBReg: %s, invoice: %s",
                    bTicket, incomingInvoice
            ));

            // Linking runs in its own runTransacted call so that an EgaisIdentityMatchException
            // from item matching is caught and logged instead of aborting the caller. The ticket
            // is already saved, so it is still linked when the newer waybill version arrives.
            try {
                RestoServiceLocator.get(EntityManager.class).runTransacted(() ->
                            fillEgaisInvoiceWbRegIdAndBRegIds(incomingInvoice, bTicket)
                );
            } catch (EgaisIdentityMatchException e) {
                LOG.info(String.format("Failed to link wayBillBReg to old version of invoice. Expecting new version of" +
                                " invoice. wayBillBReg %s, invoice: %s", bTicket, incomingInvoice), e
                );
            }
        } else {
            // A first link is strict: an item mismatch propagates and rolls back the ticket
            // processing.
            fillEgaisInvoiceWbRegIdAndBRegIds(incomingInvoice, bTicket);
        }

    }

    /**
     * Entry point for a Ticket. The result and operationResult fields are extracted only for the
     * debug log; routing and validation happen in processTicketInternal.
     */
    public static void processTicket(@NotNull EgaisReceivedData egaisReceivedData, @NotNull TicketType ticket) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                // trimToNull turns a blank regId such as "  " into null, so blank and missing reg
                // ids are handled the same way in routing.
                String regId = StringUtils.trimToNull(ticket.getRegID());

                ConclusionType resultStatus = ticket.getResult() == null ? null : ticket.getResult().getConclusion();
                Date resultConclusionDate = ticket.getResult() == null ? null : ticket.getResult().getConclusionDate();
                String resultComments = ticket.getResult() == null ? null : ticket.getResult().getComments();

                ConclusionType operationResultStatus = ticket.getOperationResult() == null ? null : ticket.getOperationResult().getOperationResult();
                Date operationResultDate = ticket.getOperationResult() == null ? null : ticket.getOperationResult().getOperationDate();
                String operationResultName = ticket.getOperationResult() == null ? null : ticket.getOperationResult().getOperationName();
                String operationResultComments = ticket.getOperationResult() == null ? null : ticket.getOperationResult().getOperationComment();

                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format(
                            "Processing Ticket %s: regId=%s, result: [%s, %tF, %s]; operationResult: [%s, %tF, %s, %s]",
                            egaisReceivedData, regId, resultStatus, resultConclusionDate, resultComments,
                            operationResultStatus, operationResultDate, operationResultName, operationResultComments
                    ));
                }

                processTicketInternal(egaisReceivedData, ticket, regId);
        });
    }

    /**
     * Routes a ticket by replyId when one is present, trying in order a balance document, an
     * internal document, and then exactly one incoming or outgoing invoice. Without a replyId, the
     * regId is used as a wbRegId for the invoice lookup. Invoice tickets must carry a result or an
     * operationResult and are then dispatched to the incoming, not-confirmed outgoing or confirmed
     * outgoing handler.
     */
    @Transactional
    private static void processTicketInternal(@NotNull EgaisReceivedData egaisReceivedData, @NotNull TicketType ticket, @Nullable String regId) {
        EgaisIncomingInvoice incomingInvoice;
        EgaisOutgoingInvoice outgoingInvoice;

        if (egaisReceivedData.getReplyId() != null) {
            String replyId = egaisReceivedData.getReplyId();

            EgaisBalanceDocument balanceDocument = RestoServiceLocator
                    .get(LoadedEgaisBalanceDocumentsDao.class)
                    .getEgaisBalanceByReplyId(replyId);
            if (balanceDocument != null) {
                EgaisTicketHandlers.processTicketForBalanceInternal(ticket, balanceDocument);
                return;
            }

            EgaisAbstractInternalDocument internalDocument = RestoServiceLocator
                    .get(LoadedEgaisInternalDocumentsDao.class)
                    .getEgaisDocumentByReplyId(replyId);
            if (internalDocument != null) {
                // Organization queries of type SET_TTN_VERSION have their own ticket handler; all
                // other organization query types go to the generic handler with the first flag set
                // to true.
                if (internalDocument instanceof EgaisQueryOrganization) {
                    EgaisQueryOrganization queryOrganization = (EgaisQueryOrganization) internalDocument;
                    if (queryOrganization.getQueryOrganizationType() == EgaisQueryOrganizationType.SET_TTN_VERSION) {
                        EgaisTicketHandlers.processTicketForSetTtnVersion(ticket, queryOrganization);
                    } else {
                        EgaisTicketHandlers.processTicketForInternalDocument(true, false, ticket, internalDocument);
                    }
                } else if (internalDocument instanceof EgaisRequestRepeal) {
                    // Repeal requests go through the generic handler with both flags set to true,
                    // followed by the repeal-specific post-processing.
                    EgaisRequestRepeal repeal = (EgaisRequestRepeal) internalDocument;
                    EgaisTicketHandlers.processTicketForInternalDocument(true, true, ticket, repeal);
                    EgaisRequestRepealHandlers.postrocessTicketForDocumentRepeal(ticket, repeal);
                } else {
                    // Resend-invoice queries are the only internal documents handled with
                    // haveSecondTicket false.
                    boolean haveSecondTicket = !(internalDocument instanceof EgaisQueryResendInvoice);
                    EgaisTicketHandlers.processTicketForInternalDocument(haveSecondTicket, false, ticket, internalDocument);
                }
                return;
            }

            incomingInvoice = RestoServiceLocator
                    .get(LoadedEgaisIncomingDocumentsDao.class)
                    .getEgaisInvoiceByReplyId(replyId);
            outgoingInvoice = RestoServiceLocator
                    .get(LoadedEgaisOutgoingDocumentsDao.class)
                    .getEgaisInvoiceByReplyId(replyId);

            // A replyId that matches no document raises the dedicated unknown-reply exception
            // carrying the source RAR id, instead of a generic error.
            if (incomingInvoice == null && outgoingInvoice == null) {
                throw new EgaisUnknownReplyIdException(egaisReceivedData.getSourceRarId(), replyId, null);
            } else if (incomingInvoice != null && outgoingInvoice != null) {
                throw RestoException.format("Ticket received with replyId = %s containing in incoming %s and outgoing %s" +
                        " invoices both. Unable to process this Ticket", egaisReceivedData.getReplyId(), incomingInvoice, outgoingInvoice);
            }

            // A ticket whose replyId matched an incoming invoice but whose operation is UNCONFIRM
            // is redirected to a repeal request found by the same regId. Only repeals of incoming
            // invoices with no repealed incoming request number qualify, and the reversed
            // PROCESSING_ORDER makes findFirst pick the latest one: with repeals A then B in
            // processing order, B is chosen. If none qualifies, processing falls through to the
            // invoice handling below.
            if (incomingInvoice != null && regId != null
                    && ticket.getOperationResult() != null && EgaisOperationName.UNCONFIRM.matches(ticket.getOperationResult().getOperationName())) {
                EgaisRequestRepeal repeal = RestoServiceLocator
                        .get(LoadedEgaisInternalDocumentsDao.class)
                        .getEgaisRequestRepealsByRegId(egaisReceivedData.getSourceRarId(), regId).stream()
                        .filter(r -> r.getRepealedDocumentType() == EgaisDocumentTypes.EGAIS_INCOMING_INVOICE)
                        .filter(r -> r.getRepealedIncomingRequestNumber() == null)
                        .sorted(EgaisAbstractDocument.PROCESSING_ORDER.reversed())
                        .findFirst().orElse(null);

                if (repeal != null) {
                    LOG.info.format("Repeal confirmation received with stray replyId, mapped using wbRegId %s: %s", regId, repeal);
                    EgaisTicketHandlers.processTicketForInternalDocument(true, true, ticket, repeal);
                    EgaisRequestRepealHandlers.postrocessTicketForDocumentRepeal(ticket, repeal);
                    return;
                }
            }

        } else {
            // Without a replyId the regId is the only key, so a missing or blank regId cannot be
            // routed.
            if (regId == null) {
                throw RestoException.format("Unable to link Ticket to any existing Egais*Invoice documents. " +
                        "Unable to process this Ticket");
            }

            incomingInvoice = RestoServiceLocator
                    .get(LoadedEgaisIncomingDocumentsDao.class)
                    .getEgaisInvoiceByWbRegId(egaisReceivedData.getSourceRarId(), regId);
            outgoingInvoice = RestoServiceLocator
                    .get(LoadedEgaisOutgoingDocumentsDao.class)
                    .getEgaisInvoiceByWbRegId(egaisReceivedData.getSourceRarId(), regId);

            if (incomingInvoice == null && outgoingInvoice == null) {
                throw RestoException.format("Ticket received with regId = %s missing in existing Egais*Invoice documents." +
                        " Unable to process this Ticket", regId);
            } else if (incomingInvoice != null && outgoingInvoice != null) {
                throw RestoException.format("Ticket received with replyId = %s containing in incoming %s and outgoing %s" +
                        " invoices both. Unable to process this Ticket", egaisReceivedData.getReplyId(), incomingInvoice, outgoingInvoice);
            }
        }

        // Reached only for invoice tickets, since balance, internal-document and repeal tickets
        // returned earlier. firstNonNull is safe here because the both-null case was already
        // rejected.
        if (ticket.getResult() == null && ticket.getOperationResult() == null) {
            throw RestoException.format("Ticket without result and operationResult fields" +
                    " received for invoice %s. Unable to process this Ticket", MoreObjects.firstNonNull(incomingInvoice, outgoingInvoice));
        }

        if (incomingInvoice != null) {
            EgaisTicketHandlers.processTicketForIncomingInvoiceInternal(ticket, incomingInvoice);
        } else {
            // The not-confirmed handler is used only while the recipient has not answered, the
            // ticket is not a WAYBILLTICKET, and it is not the case that an ACCEPTED sent-ticket
            // is now followed by an operationResult of ACCEPTED. Example: confirm status
            // NOT_CONFIRMED, another doc type, stored sent status ACCEPTED and operationResult
            // ACCEPTED make the last clause false, so the confirmed handler runs.
            if (outgoingInvoice.getConfirmStatus() == EgaisOutgoingInvoiceConfirmStatus.NOT_CONFIRMED
                    && !EgaisDocType.WAYBILLTICKET.matches(ticket.getDocType())
                    // if ticket was already accepted, then check maybe the next one contains operationResult=Accepted
                    && (outgoingInvoice.getTicketSentProcessData() == null
                        || outgoingInvoice.getTicketSentProcessData().getStatus() != EgaisResultStatus.ACCEPTED
                        || ticket.getOperationResult() == null
                        || ticket.getOperationResult().getOperationResult() != ConclusionType.ACCEPTED)) {
                EgaisTicketHandlers.processTicketForOutgoingInvoiceNotConfirmedInternal(ticket, outgoingInvoice);
            } else {
                EgaisTicketHandlers.processTicketForOutgoingInvoiceConfirmedInternal(ticket, outgoingInvoice);
            }
        }
    }

    /**
     * Entry point for the supplier's answer to our changed act. The wbRegId is required before the
     * context assertion, so a missing id fails without opening a transaction. The incoming invoice
     * is found by source RAR id and wbRegId and is processed for confirm statuses RECEIVED,
     * CONFIRMED and DISCARDED; any other status raises "Not implemented".
     */
    public static void processConfirmTicket(@NotNull EgaisReceivedData egaisReceivedData, @NotNull ConfirmTicketType confirmTicket) {
        String wbRegId = Util.requireNonNull(confirmTicket.getHeader().getWBRegId(), "wbRegId must be not null");

        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            EgaisIncomingInvoice invoice = RestoServiceLocator
                        .get(LoadedEgaisIncomingDocumentsDao.class)
                        .getEgaisInvoiceByWbRegId(egaisReceivedData.getSourceRarId(), wbRegId);

                    if (invoice == null) {
                        throw RestoException.format("Failed to process ConfirmTicket. No EgaisIncomingInvoice with wbRegId=%s", wbRegId);
                    }

                    switch (invoice.getConfirmStatus()) {
                        case RECEIVED: {
                            // RECEIVED means our act was apparently never sent; the ticket is
                            // still applied after this warning.
                            LOG.warn.format("Ticket received for non-sent document in status '%s': %s", invoice.getConfirmStatus(), invoice);
                        }
                        // проходит дальше
                        case CONFIRMED:
                        case DISCARDED: {
                            /* действует последнее решение от поставщика */
                            processConfirmTicketForIncomingInvoiceInternal(confirmTicket, invoice);
                            return;
                        }
                        default:
                            throw RestoException.format("Not implemented: %s", invoice.getConfirmStatus());
                    }
        });
    }

    /**
     * Records the supplier's decision. Only ConclusionType2.REJECTED counts as a rejection; any
     * other value, including null, is treated as acceptance. Depending on the old status, the
     * invoice status moves to CHANGED_ACT_REJECTED_BY_SUPPLIER or
     * CHANGED_ACT_CONFIRMED_BY_SUPPLIER or stays unchanged. The answered or rejected event fires
     * in every handled case, and the confirm data is stored.
     */
    @Transactional
    private static void processConfirmTicketForIncomingInvoiceInternal(@NotNull ConfirmTicketType confirmTicket, @NotNull EgaisIncomingInvoice invoice) {
        boolean rejected = confirmTicket.getHeader().getIsConfirm() == ConclusionType2.REJECTED;

        EgaisConfirmTicketData egaisConfirmTicketData = new EgaisConfirmTicketData(confirmTicket.getHeader().getTicketNumber(),
                confirmTicket.getHeader().getTicketDate(), confirmTicket.getHeader().getNote());

        EgaisIncomingInvoiceStatus oldStatus = invoice.getStatus();

        LOG.info(String.format("Supplier %s confirmed with changes invoice %s", rejected ? "rejected" : "accepted", invoice));

        switch (oldStatus) {
            case NO_ACK:
            case TO_SEND:
            case ERROR_TO_SEND:
            case CHANGED_ACT_REJECTED_BY_EGAIS:
            case CHANGED_ACT_CONFIRMED_BY_SUPPLIER:
            case CHANGED_ACT_REJECTED_BY_SUPPLIER: {
                // There is no break here, so these statuses also take the new status from the SENT
                // branch. Example: CHANGED_ACT_CONFIRMED_BY_SUPPLIER followed by a rejecting
                // ticket becomes CHANGED_ACT_REJECTED_BY_SUPPLIER.
                LOG.warn.format("Ticket received for non-sent or already confirmed document in status '%s': %s", oldStatus, invoice);
            }
            case SENT:
            case CHANGED_ACT_CONFIRMED_BY_EGAIS: {
                EgaisIncomingInvoiceStatus newStatus = rejected ?
                        EgaisIncomingInvoiceStatus.CHANGED_ACT_REJECTED_BY_SUPPLIER :
                        EgaisIncomingInvoiceStatus.CHANGED_ACT_CONFIRMED_BY_SUPPLIER;
                LOG.info(String.format("Setting new status to confirmed with changes invoice: %s to %s", newStatus, invoice));
                invoice.setStatus(newStatus);
                break;
            }
            // Final CONFIRMED or REJECTED statuses are left as they are, but the supplier event
            // below still fires and the confirm data is still overwritten.
            case CONFIRMED:
            case REJECTED: {
                LOG.info(String.format("Not changing status of confirmed with changes invoice, it is already " +
                        "processed: %s", invoice));
                break;
            }
            default:
                throw RestoException.format("Not implemented: %s", oldStatus);
        }

        if (rejected) {
            EgaisDocumentsEvents.fireEgaisInvoiceAnswerRejectedBySupplierEvent(invoice, egaisConfirmTicketData.getNotes());
        } else {
            EgaisDocumentsEvents.fireEgaisInvoiceAnswerConfirmedBySupplierEvent(invoice);
        }

        // A supplier answer restores an invoice that was marked deleted.
        invoice.setDeleted(false);

        invoice.setSupplierConfirmData(egaisConfirmTicketData);
        invoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
    }

    /**
     * Shared by incoming and outgoing invoices through the generic bounds. It copies the ticket's
     * wbRegId, assigns item bRegIds inside an updating()/update() pair, fires the linked event and
     * restores a deleted invoice. The wbRegId is set before matching, so when matching throws, the
     * caller's transaction handling decides whether that change survives.
     */
    protected static <TInvoiceItem extends EgaisAbstractInvoiceItem, TInvoice extends EgaisAbstractInvoice<TInvoiceItem>>
    void fillEgaisInvoiceWbRegIdAndBRegIds(@NotNull TInvoice invoice, @NotNull EgaisBTicket bTicket) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Set wbRegId=%s to %s", bTicket.getWbRegId(), invoice));
        }

        invoice.setWbRegId(bTicket.getWbRegId());

        invoice.updating();
        fillEgaisInvoiceItemsRegIds(invoice, bTicket);
        invoice.update();

        EgaisDocumentsEvents.fireEgaisInvoiceBTicketLinkedEvent(invoice);

        invoice.setDeleted(false);

        invoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
    }

    /**
     * Gives each invoice item the bRegId of the ticket item with the same identity id. Invoice
     * items without a ticket counterpart are tolerated; a ticket item left unmatched throws
     * EgaisIdentityMatchException. Example: invoice identities {1,2,3} and ticket {1,2} succeed
     * with item 3 untouched, while ticket {1,2,4} fails and reports 3 as non-matched and 4 as
     * unmatched. Duplicate identity ids in the ticket make Collectors.toMap throw
     * IllegalStateException.
     */
    private static <TInvoiceItem extends  EgaisAbstractInvoiceItem, TInvoice extends EgaisAbstractInvoice<TInvoiceItem>>
    void fillEgaisInvoiceItemsRegIds(@NotNull TInvoice invoice, @NotNull EgaisBTicket bTicket) {
        Map<String, String> bRegIdByIdentityItemsMap = bTicket.getItems().stream()
                .collect(Collectors.toMap(
                        EgaisBTicketItem::getIdentityId,
                        EgaisBTicketItem::getBRegId
                ));

        List<TInvoiceItem> nonMatchedItems = Lists.newArrayList();
        for (TInvoiceItem item : invoice.getItems()) {
            if (bRegIdByIdentityItemsMap.containsKey(item.getIdentityId())) {
                item.setBRegId(bRegIdByIdentityItemsMap.get(item.getIdentityId()));
                // Removing each matched entry leaves only the unmatched ticket items in the map.
                // It also means that a second invoice item with the same identity finds no entry
                // and lands in nonMatchedItems.
                bRegIdByIdentityItemsMap.remove(item.getIdentityId());
            } else {
                nonMatchedItems.add(item);
            }
        }

        if (!bRegIdByIdentityItemsMap.isEmpty()) {
            throw new EgaisIdentityMatchException(String.format(
                    "Failed to match WayBill and InformB items. Non-matched WayBill items: %s." +
                            " Non-matched InformB items: %s. %s, %s", nonMatchedItems, bRegIdByIdentityItemsMap, invoice, bTicket));
        }
    }

}
