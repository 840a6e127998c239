/*
 * Processes three kinds of version-2 EGAIS messages: waybills, which create or refresh incoming
 * invoices; F2 registration forms, which are stored as B tickets and attached to matching
 * invoices; and waybill acts, which record the recipient's answer on an outgoing invoice. Each
 * public entry point first asserts it is not running inside an executor or read-only context. It
 * then opens its own transaction, pulls and null-checks the header fields, and hands off to a
 * private transactional worker. Waybills and B tickets share the key identity, shipper, consignee,
 * number and date, so they can arrive in either order. A B ticket that arrives first is stored and
 * replayed when its waybill is processed.
 */
package resto.external.egais.transfer.handlers;

import java.util.Date;
import java.util.Objects;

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
import resto.external.egais.dto.generated.AcceptTypeV2;
import resto.external.egais.dto.generated.InformF1Type;
import resto.external.egais.dto.generated.InformF2PositionType;
import resto.external.egais.dto.generated.OrgInfoRusV2;
import resto.external.egais.dto.generated.OrgInfoV2;
import resto.external.egais.dto.generated.PositionTypeActV2;
import resto.external.egais.dto.generated.PositionTypeTtnV2;
import resto.external.egais.dto.generated.ProductInfoV2;
import resto.external.egais.dto.generated.WayBillActTypeV2;
import resto.external.egais.dto.generated.WayBillInformF2RegType;
import resto.external.egais.dto.generated.WayBillTypeV2;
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

public class EgaisInvoicesV2ProcessorHandlers {
    private static final RestoLogger LOG = RestoLogger.getLogger(EgaisInvoicesV2ProcessorHandlers.class);

    /**
     * Entry point for an incoming V2 waybill; it must be called outside any executor context,
     * because it runs all of its work in a transaction it opens itself.
     */
    @NotTransacted
    public static void processWayBillV2(final EgaisReceivedData query, final WayBillTypeV2 wayBill) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            final String identity = wayBill.getIdentity();
            final String wbNumber = wayBill.getHeader().getNUMBER();
            final Date wbDate = wayBill.getHeader().getDate();

            // Shipper and consignee are mandatory, and so are their registration ids, because
            // those ids are part of the key used to find an existing invoice and its B ticket.
            final EgaisOrganizationInfo shipperInfo = EgaisEntityHandlers.toOrganizationInfo("shipper", Util.requireNonNull(wayBill.getHeader().getShipper(), "shipper must be not null"));
            final String shipperRarId = Util.requireNonNull(shipperInfo.getClientRegId(), "shipper clientRegId must be not null");
            final EgaisOrganizationInfo recipientInfo = EgaisEntityHandlers.toOrganizationInfo("consignee", Util.requireNonNull(wayBill.getHeader().getConsignee(), "consignee must be not null"));
            final String recipientRarId = Util.requireNonNull(recipientInfo.getClientRegId(), "consignee clientRegId must be not null");

            // A waybill is only accepted by the UTM it is addressed to: the consignee id must
            // equal the message's source id, otherwise a displayable error names both ids.
            if(!Objects.equals(query.getSourceRarId(), recipientRarId)) {
                throw DisplayableException.error(RestoServerErrors.EgaisDocumentRarIdAndSourceRarIdAreDifferent, recipientRarId, query.getSourceRarId());
            }

            final String sourceRarId = Util.requireNonNull(query.getSourceRarId(), String.format("Null utmRarId in %s", query));
            processWayBillV2Internal(identity, wbNumber, wbDate, shipperInfo, shipperRarId, recipientInfo, recipientRarId, sourceRarId, query.getSenderRarId(), wayBill);
        });
    }

    /**
     * Creates the incoming invoice, or refreshes it when a waybill with the same key was seen
     * before, then rebuilds its positions and replays a stored B ticket if one exists.
     */
    @Transactional
    private static void processWayBillV2Internal(
            @Nullable String identity, @NotNull String wbNumber, @NotNull Date wbDate,
            @NotNull EgaisOrganizationInfo shipperInfo, @NotNull String shipperRarId,
            @NotNull EgaisOrganizationInfo recipientInfo, @NotNull String recipientRarId,
            @NotNull String sourceRarId, @NotNull String senderRarId, @NotNull WayBillTypeV2 wayBill) {
        // A non-null result means this waybill is a newer version of one already processed, not a
        // new document.
        EgaisIncomingInvoice invoice = RestoServiceLocator.get(LoadedEgaisIncomingDocumentsDao.class).getEgaisInvoice(identity, shipperRarId, recipientRarId, wbNumber, wbDate);
        boolean invoiceCreated = false;
        if (invoice != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("The next version of waybill received. Rolling back invoice statuses to %s, %s: %s",
                        EgaisIncomingInvoiceStatus.NO_ACK, EgaisIncomingInvoiceConfirmStatus.RECEIVED, invoice));
            }

            // The earlier acknowledgement state no longer applies to the new version, so statuses
            // are reset and listeners are told the B ticket link is dropped before anything is
            // re-applied.
            EgaisInvoicesV1ProcessorHandlers.resetInvoiceStatuses(invoice);

            EgaisDocumentsEvents.fireEgaisInvoiceBTicketUnlinkedEvent(invoice);

        } else {
            // A new invoice gets the department resolved from the receiving UTM id and is saved at
            // once; invoiceCreated then keeps the "updated by supplier" event at the end from
            // firing for a first version.
            final DepartmentEntity department = EgaisHelper.tryResolveSingleDepartment(sourceRarId);
            invoice = new EgaisIncomingInvoice(EgaisApiVersion.V2, true, department, identity, sourceRarId, senderRarId, wbNumber, wbDate, shipperInfo, recipientInfo);
            invoice.setCreatedInfo(TerminalSessionImpl.getOperationInfo());

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Created %s", invoice));
            }

            invoice.save();
            invoiceCreated = true;
        }

        final Boolean isPacked = null; //признак упаковки здесь не заполняется
        invoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        invoice.setPacked(isPacked);
        invoice.setShippingDate(wayBill.getHeader().getShippingDate());
        invoice.setTransportInfo(EgaisEntityHandlers.toTransportInfo(wayBill.getHeader().getTransport()));
        // The shipper user is resolved again on every version; it becomes the supplier only when
        // no supplier info is set yet, so a supplier chosen earlier is kept.
        invoice.setShipper(EgaisHelper.tryResolveUser(invoice.getShipperInfo()));

        if (invoice.getSupplierInfo() == null && invoice.getShipper() != null) {
            invoice.setSupplier(invoice.getShipper());
        }

        invoice.setInvoiceBase(wayBill.getHeader().getBase());
        invoice.setConfirmedComment(wayBill.getHeader().getNote());

        // Item changes are bracketed by updating() and update(), so the whole position loop is
        // applied as one modification of the invoice.
        invoice.updating();
        if (wayBill.getContent() != null && wayBill.getContent().getPosition() != null) {
            for (final PositionTypeTtnV2 p : wayBill.getContent().getPosition()) {
                // Item numbers are 1-based and taken from the list's current size: with an empty
                // list, three positions get numbers 1, 2 and 3 in message order.
                final int itemNum = invoice.getItems().size() + 1;
                final String identityId = Util.requireNonNull(p.getIdentity(), String.format("Null identityId, item: %d, invoice: %s", itemNum, invoice));

                // Form A and its reg id are required for every position; a missing one aborts the
                // whole waybill with a message naming the item number.
                final InformF1Type informAType = Util.requireNonNull(p.getInformF1(), String.format("Null informA, item: %d, invoice: %s", itemNum, invoice));
                final String aRegId = Util.requireNonNull(informAType.getRegId(), String.format("Null informA.regId, item: %d, invoice: %s", itemNum, invoice));

                final ProductInfoV2 product = Util.requireNonNull(p.getProduct(), "product must be not null");
                EgaisProductInfo egaisProductInfo = EgaisEntityHandlers.toProductInfo(product);
                // When a product entity with this alcohol code already holds V2 info, that stored
                // info replaces the one parsed from the message, and the entity is marked as not
                // deleted because it is in use again.
                EgaisProductEntity egaisProductEntity = RestoServiceLocator.get(LoadedEgaisProductEntitiesDao.class).getByAlcCode(product.getAlcCode());
                if (egaisProductEntity != null && egaisProductEntity.getProductInfoV2() != null) {
                    egaisProductInfo = egaisProductEntity.getProductInfoV2();
                    egaisProductEntity.setDeleted(false);
                }

                final EgaisIncomingInvoiceItem item = new EgaisIncomingInvoiceItem(itemNum, identityId, egaisProductInfo, aRegId);
                item.setPackId(p.getPackID());
                // Quantity is optional. When present, it also gives the amount in the primary
                // unit, computed from the chosen product info and the null packing flag above.
                if (p.getQuantity() != null) {
                    item.setAmount(p.getQuantity());
                    item.setAmountInPrimaryUnit(EgaisHelper.calcAmountInPrimaryUnit(p.getQuantity(), egaisProductInfo, isPacked));
                }
                // Actual amount starts equal to the shipped amount; it only diverges later, when
                // the receiver records differences.
                item.setActualAmount(item.getAmount());
                item.setPrice(p.getPrice());
                item.setParty(p.getParty());
                invoice.getItems().add(item);
            }
        }
        invoice.update();

        // Price-list linking needs a supplier, so invoices with neither supplier info nor a
        // resolvable shipper keep their items unlinked.
        if (invoice.getSupplier() != null) {
            EgaisInvoiceItemsLinker.linkProductsBySupplierPriceList(invoice, invoice.getWbDate());
        }

        // Covers the case where the F2 registration arrived before the waybill: the stored ticket
        // is found by the same five-part key and applied to the invoice now.
        final EgaisBTicket bTicket = RestoServiceLocator.get(LoadedEgaisIncomingDocumentsDao.class).getEgaisBTicket(identity, wbNumber, wbDate, shipperRarId, recipientRarId);
        if (bTicket != null) {
            LOG.info(String.format("EgaisBTicket found in saved tickets for invoice: %s, ticket: %s", invoice, bTicket));
            EgaisInvoicesV1ProcessorHandlers.processWayBillInformBRegForIncomingInvoiceInternal(invoice, bTicket, bTicket.getWbRegId(), wbNumber, wbDate, sourceRarId, recipientRarId, shipperRarId);
        }

        // Only a repeated waybill counts as a change by the supplier; a newly created invoice
        // fires no update event.
        if (!invoiceCreated) {
            EgaisDocumentsEvents.fireEgaisInvoiceUpdatedBySupplierEvent(invoice);
        }

        // Modified info is stamped again after the ticket replay and event, so it reflects the
        // last change made in this transaction.
        invoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());

        //заодно подумаем об организации
        EgaisQueryProcessorHandlers.updateOrganizationIfApplicable(invoice);
        // Runs last, after the invoice and its items are final, so any follow-up queries are built
        // from the finished invoice.
        EgaisDocumentsService.sendNewQueriesV2(invoice);
    }


    /**
     * Entry point for an F2 registration form (B ticket). Unlike the waybill handler, it does not
     * require the source to be the consignee here; the worker checks the source against both
     * parties.
     */
    @NotTransacted
    public static void processWayBillInformF2Reg(final EgaisReceivedData query, final WayBillInformF2RegType wayBillBReg) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            final String identity = wayBillBReg.getHeader().getIdentity();
            final String wbNumber = wayBillBReg.getHeader().getWBNUMBER();
            final Date wbDate = wayBillBReg.getHeader().getWBDate();
            final EgaisOrganizationInfo shipperInfo = EgaisEntityHandlers.toOrganizationInfo("shipper", Util.requireNonNull(wayBillBReg.getHeader().getShipper(), "shipper must be not null"));
            final String shipperRarId = Util.requireNonNull(shipperInfo.getClientRegId(), "shipper clientRegId must be not null");
            final EgaisOrganizationInfo recipientInfo = EgaisEntityHandlers.toOrganizationInfo("consignee", Util.requireNonNull(wayBillBReg.getHeader().getConsignee(), "consignee must be not null"));
            final String recipientRarId = Util.requireNonNull(recipientInfo.getClientRegId(), "consignee clientRegId must be not null");
            final String sourceRarId = Util.requireNonNull(query.getSourceRarId(), String.format("Null sourceRarId in %s", query));
            processWayBillInformF2RegInternal(identity, wbNumber, wbDate, shipperInfo, shipperRarId, recipientInfo, recipientRarId, sourceRarId, query.getSenderRarId(), wayBillBReg);
        });
    }

    /**
     * Stores the B ticket, replacing any earlier one with the same key, then attaches it to
     * whichever incoming or outgoing invoice already matches that key.
     */
    @Transactional
    private static void processWayBillInformF2RegInternal(
            @Nullable String identity, @NotNull String wbNumber, @NotNull Date wbDate,
            @NotNull EgaisOrganizationInfo shipperInfo, @NotNull String shipperRarId,
            @NotNull EgaisOrganizationInfo recipientInfo, @NotNull String recipientRarId,
            @NotNull String sourceRarId, @NotNull String senderRarId, @NotNull WayBillInformF2RegType wayBillBReg) {
        // The form is accepted from either side of the shipment. For example, shipper A and
        // consignee B pass with source A or source B, but a third id fails with the error text
        // "A->B".
        if(!Objects.equals(sourceRarId, recipientRarId) && !Objects.equals(sourceRarId, shipperRarId)) {
            throw DisplayableException.error(RestoServerErrors.EgaisDocumentRarIdAndSourceRarIdAreDifferent, String.format("%s->%s", shipperRarId, recipientRarId), sourceRarId);
        }

        final String wbRegId = wayBillBReg.getHeader().getWBRegId();
        // Only one ticket is kept per waybill key: a leftover older version is deleted before the
        // new one is built.
        EgaisBTicket oldBTicket = RestoServiceLocator.get(LoadedEgaisIncomingDocumentsDao.class).getEgaisBTicket(identity, wbNumber, wbDate, shipperRarId, recipientRarId);
        if (oldBTicket != null) {
            LOG.info(String.format("The next version of wayBillBReg was got when previous version was not deleted. Deleting previous wayBillBReg: %s", oldBTicket));
            oldBTicket.delete();
        }

        final EgaisBTicket bTicket = new EgaisBTicket(sourceRarId, senderRarId, wbRegId, wbNumber, wbDate, shipperInfo, recipientInfo);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("BTicket received: %s", bTicket));
        }
        bTicket.setIdentity(wayBillBReg.getHeader().getIdentity());
        bTicket.setEgaisFixNumber(wayBillBReg.getHeader().getEGAISFixNumber());
        bTicket.setEgaisFixDate(wayBillBReg.getHeader().getEGAISFixDate());
        if (wayBillBReg.getContent() != null && wayBillBReg.getContent().getPosition() != null) {
            for (final InformF2PositionType p : wayBillBReg.getContent().getPosition()) {
                String identityId = p.getIdentity();
                String bRegId = p.getInformF2RegId();
                // Positions that lack either the identity or the F2 reg id are dropped without an
                // error, so the ticket may hold fewer items than the form.
                if (identityId != null && bRegId != null) {
                    final EgaisBTicketItem item = new EgaisBTicketItem(identityId, bRegId);
                    bTicket.getItems().add(item);
                }
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Saving BTicket: %s", bTicket));
        }
        // The ticket is saved even when no invoice matches yet, so the waybill handler can find it
        // later by the same key and apply it.
        bTicket.save();

        // Both directions are looked up with the same key, so a single ticket can update an
        // incoming invoice, an outgoing invoice, both, or neither.
        EgaisIncomingInvoice incomingInvoice = RestoServiceLocator.get(LoadedEgaisIncomingDocumentsDao.class).getEgaisInvoice(identity, shipperRarId, recipientRarId, wbNumber, wbDate);
        EgaisOutgoingInvoice outgoingInvoice = RestoServiceLocator.get(LoadedEgaisOutgoingDocumentsDao.class).getEgaisInvoice(identity, shipperRarId, recipientRarId, wbNumber, wbDate);
        if (incomingInvoice != null) {
            EgaisInvoicesV1ProcessorHandlers.processWayBillInformBRegForIncomingInvoiceInternal(incomingInvoice, bTicket, wbRegId, wbNumber, wbDate, sourceRarId, recipientRarId, shipperRarId);
        }
        if (outgoingInvoice != null) {
            // For an outgoing invoice, only the registration ids are copied from the ticket; a
            // later waybill act finds its items by those F2 reg ids.
            EgaisInvoicesV1ProcessorHandlers.fillEgaisInvoiceWbRegIdAndBRegIds(outgoingInvoice, bTicket);
        }
    }


    /**
     * Entry point for the recipient's act on a waybill this side sent; the act refers to the
     * outgoing invoice only through the waybill registration id.
     */
    @NotTransacted
    public static void processWayBillActV2(@NotNull final EgaisReceivedData query, @NotNull final WayBillActTypeV2 wayBillAct) {
        RestoServiceLocator.get(RestoExecutor.class).assertNotInsideContextAndReadonlyContext();

        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            final String wbRegId = wayBillAct.getHeader().getWBRegId();
            final String actNumber = wayBillAct.getHeader().getACTNUMBER();
            final Date actDate = wayBillAct.getHeader().getActDate();
            final String sourceRarId = Util.requireNonNull(query.getSourceRarId(), String.format("Null sourceRarId in %s", query));

            // The invoice is looked up by the sending UTM id and the registration id; an act
            // without a match is rejected with the act number and date in the message.
            final EgaisOutgoingInvoice outgoingInvoice = RestoServiceLocator.get(LoadedEgaisOutgoingDocumentsDao.class).getEgaisInvoiceByWbRegId(sourceRarId, wbRegId);

            if (outgoingInvoice == null) {
                throw RestoException.format("Failed to find outgoing invoice sent with utm: %s, wbRegId: %s. Unable to process wayBillAct number: %s, date: %tF",
                        sourceRarId, wbRegId, actNumber, actDate);
            }
            if (!Objects.equals(outgoingInvoice.getSenderRarId(), sourceRarId)) {
                throw DisplayableException.error(RestoServerErrors.EgaisDocumentRarIdAndSourceRarIdAreDifferent,
                        outgoingInvoice.getSenderRarId(), sourceRarId);
            }
            // Only an invoice that is still unconfirmed or repealed can take an act. A second act
            // after a confirmation or rejection throws instead of overwriting the first answer.
            if (outgoingInvoice.getConfirmStatus() != EgaisOutgoingInvoiceConfirmStatus.NOT_CONFIRMED && outgoingInvoice.getConfirmStatus() != EgaisOutgoingInvoiceConfirmStatus.REPEALED) {
                throw RestoException.format("Invoice already confirmed/rejected by recipient: %s", outgoingInvoice);
            }

            // The statuses listed below are processed and every other status throws.
            switch (outgoingInvoice.getStatus()) {
                case TO_SEND:
                case SENT:
                case ERROR_TO_SEND:
                case CONFIRMED_BY_EGAIS:
                case REJECTED_BY_EGAIS:
                case CONFIRMED:
                case REJECTED:
                case REPEALED_LATER:
                    // CONFIRMED_BY_EGAIS is the expected state before an act. Any other listed
                    // status is still processed, but a warning is logged because earlier tickets
                    // may have been skipped or failed.
                    if (outgoingInvoice.getStatus() != EgaisOutgoingInvoiceStatus.CONFIRMED_BY_EGAIS) {
                        LOG.warn.format("WayBillAct received for outgoing invoice in status %s. There may be skipped, non-processed (or processed with errors) tickets for this invoice: %s", outgoingInvoice.getStatus(), outgoingInvoice);
                    }
                    processWayBillActV2Internal(outgoingInvoice, wayBillAct);
                    LOG.info(String.format("WayBillAct changed status of outgoing invoice to %s/%s: %s", outgoingInvoice.getStatus(), outgoingInvoice.getConfirmStatus(), outgoingInvoice));
                    break;
                default:
                    throw RestoException.format("Failed to process wayBillAct for outgoing invoice. Bad invoice status: %s. Invoice: %s", outgoingInvoice.getStatus(), outgoingInvoice);
            }
        });
    }

    /**
     * Applies the recipient's answer, ACCEPTED, REJECTED or DIFFERENCES, to the invoice's confirm
     * status and status, and fires the matching event.
     */
    @Transactional
    private static void processWayBillActV2Internal(@NotNull final EgaisOutgoingInvoice outgoingInvoice, @NotNull final WayBillActTypeV2 wayBillAct) {
        // The status is captured before any change, because REJECTED and CONFIRMED, if already
        // set, are kept rather than replaced by the recipient-specific statuses.
        final EgaisOutgoingInvoiceStatus oldStatus = outgoingInvoice.getStatus();
        outgoingInvoice.setRecipientConfirmData(EgaisConfirmData.of(wayBillAct));

        // The accept flag is required; a missing flag ends processing with a NullPointerException
        // after the confirm data has been set.
        final AcceptTypeV2 acceptType = Objects.requireNonNull(wayBillAct.getHeader().getIsAccept());
        switch (acceptType) {
            case ACCEPTED:
                outgoingInvoice.setConfirmStatus(EgaisOutgoingInvoiceConfirmStatus.CONFIRMED);
                outgoingInvoice.setStatus(EgaisOutgoingInvoiceStatus.CONFIRMED);
                EgaisDocumentsEvents.fireEgaisInvoiceConfirmedEvent(outgoingInvoice);
                break;
            case REJECTED:
                outgoingInvoice.setConfirmStatus(EgaisOutgoingInvoiceConfirmStatus.DISCARDED);
                // For example, an invoice already REJECTED stays REJECTED, while one that was
                // CONFIRMED_BY_EGAIS becomes REJECTED_BY_RECIPIENT.
                outgoingInvoice.setStatus(oldStatus == EgaisOutgoingInvoiceStatus.REJECTED ? EgaisOutgoingInvoiceStatus.REJECTED : EgaisOutgoingInvoiceStatus.REJECTED_BY_RECIPIENT);
                EgaisDocumentsEvents.fireEgaisInvoiceRejectedEvent(outgoingInvoice);
                break;
            case DIFFERENCES:
                outgoingInvoice.setConfirmStatus(EgaisOutgoingInvoiceConfirmStatus.CHANGED_BY_RECIPIENT);
                // Likewise, an invoice already CONFIRMED stays CONFIRMED, and any other status
                // becomes CONFIRMED_WITH_CHANGES_BY_RECIPIENT.
                outgoingInvoice.setStatus(oldStatus == EgaisOutgoingInvoiceStatus.CONFIRMED ? EgaisOutgoingInvoiceStatus.CONFIRMED : EgaisOutgoingInvoiceStatus.CONFIRMED_WITH_CHANGES_BY_RECIPIENT);

                outgoingInvoice.updating();
                // Unlike the waybill loop, content and positions are read here without null
                // checks, so an act with differences must list its positions.
                for (final PositionTypeActV2 position : wayBillAct.getContent().getPosition()) {
                    String informBRegId = position.getInformF2RegId();

                    // Items are matched by the F2 reg id copied earlier from the B ticket. Items
                    // the act does not mention keep their current actual amount.
                    EgaisOutgoingInvoiceItem item = EgaisInvoicesV1ProcessorHandlers.getOutgoingInvoiceItemByRegId(outgoingInvoice, informBRegId);
                    item.setActualAmount(position.getRealQuantity());
                }
                outgoingInvoice.update();
                EgaisDocumentsEvents.fireEgaisInvoiceConfirmedWithChangesEvent(outgoingInvoice);
                break;
        }
        // Runs for every answer, so an invoice marked as deleted becomes visible again once any
        // act has been applied.
        outgoingInvoice.setDeleted(false);
        outgoingInvoice.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
    }
}
