/*
 * Turns the program's invoice models into generated DTOs for EGAIS messages. It builds a confirm
 * ticket that answers a changes act on an outgoing invoice, a waybill for an outgoing invoice, an
 * acceptance act for an incoming invoice, and a sender block. Each static method reads one model
 * and checks required fields with Util.requireNonNull. It throws RestoException when a status or
 * type has no mapping, so a caller gets either a filled DTO or an exception. The methods share no
 * state and can be called in any order; the waybill delegates nested parts to
 * EgaisEntityAssemblers.
 */
package resto.external.egais.transfer.handlers;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.Guid;
import resto.external.egais.dto.generated.AcceptTypeV1;
import resto.external.egais.dto.generated.ConclusionType2;
import resto.external.egais.dto.generated.ConfirmTicketType;
import resto.external.egais.dto.generated.InformAType;
import resto.external.egais.dto.generated.InformBType;
import resto.external.egais.dto.generated.InformBTypeItem;
import resto.external.egais.dto.generated.PositionTypeActV1;
import resto.external.egais.dto.generated.PositionTypeTtnV1;
import resto.external.egais.dto.generated.SenderInfo;
import resto.external.egais.dto.generated.TransportTypeV1;
import resto.external.egais.dto.generated.WayBillActType;
import resto.external.egais.dto.generated.WayBillType;
import resto.external.egais.dto.generated.WbTypeV1;
import resto.external.egais.dto.generated.WbUnitTypeV1;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceConfirmStatus;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceItem;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceConfirmStatus;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceItem;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceType;
import resto.external.egais.model.ticketinfo.EgaisConfirmData;
import resto.utils.DecimalUtils;
import resto.utils.Util;

public class EgaisInvoicesV1AssemblerHandlers {

    @NotNull
    public static ConfirmTicketType assembleConfirmTicket(@NotNull EgaisOutgoingInvoice invoice) {
        ConfirmTicketType result = new ConfirmTicketType();
        // A new Guid is drawn on every call, so two tickets built from the same invoice carry
        // different identities.
        result.setIdentity(Guid.next().toString());

        ConfirmTicketType.Header header = new ConfirmTicketType.Header();
        // The ticket number and date come from the recipient's confirm data, not from the invoice
        // itself, so this data must be present before any header field is filled.
        EgaisConfirmData confirmData = Util.requireNonNull(
                invoice.getRecipientConfirmData(),
                String.format("recipientConfirmData must be specified for invoice %s to assemble confirm ticket", invoice)
        );
        header.setTicketNumber(confirmData.getActNumber());
        header.setTicketDate(confirmData.getActDate());
        header.setWBRegId(invoice.getWbRegId());
        header.setNote(invoice.getConfirmedComment());
        // Only the two changes-act outcomes map to a conclusion. Any other status throws instead
        // of producing a ticket with no decision.
        if (invoice.getConfirmStatus() == EgaisOutgoingInvoiceConfirmStatus.CONFIRMED_CHANGES_ACT) {
            header.setIsConfirm(ConclusionType2.ACCEPTED);
        } else if (invoice.getConfirmStatus() == EgaisOutgoingInvoiceConfirmStatus.DISCARDED_CHANGES_ACT) {
            header.setIsConfirm(ConclusionType2.REJECTED);
        } else {
            throw RestoException.format(
                    "Failed to assemble confirm ticket for outgoing invoice %s from confirm status %s",
                    invoice, invoice.getConfirmStatus()
            );
        }
        result.setHeader(header);

        return result;
    }

    @NotNull
    public static WayBillType assembleEgaisOutgoingInvoiceV1(@NotNull EgaisOutgoingInvoice invoice) {
        WayBillType wayBill = new WayBillType();
        // The identity is copied only when the invoice has one; otherwise the DTO's identity stays
        // unset.
        if (invoice.getIdentityId() != null) {
            wayBill.setIdentity(invoice.getIdentityId());
        }

        WayBillType.Header header = new WayBillType.Header();
        header.setType(assembleWbTypeV1(invoice.getOutgoingInvoiceType()));

        // The wrapper value is checked before it is unboxed into the primitive, so a missing flag
        // fails with a message rather than on unboxing.
        boolean isPacked = Util.requireNonNull(
                invoice.isPacked(),
                String.format("packed flag must be not null, invoice %s", invoice)
        );
        header.setUnitType(isPacked ? WbUnitTypeV1.PACKED : WbUnitTypeV1.UNPACKED);

        String wbNumber = Util.requireNonNull(
                invoice.getWbNumber(),
                String.format("wbNumber must be not null for invoice %s", invoice)
        );
        header.setNUMBER(wbNumber);

        Date wbDate = Util.requireNonNull(
                invoice.getWbDate(),
                String.format("wbDate must be not null for invoice %s", invoice)
        );
        header.setDate(wbDate);

        Date shippingDate = Util.requireNonNull(
                invoice.getShippingDate(),
                String.format("shippingDate must be not null for invoice %s", invoice)
        );
        header.setShippingDate(shippingDate);

        // Without transport info an empty TransportTypeV1 is still set, so the header always
        // carries a transport element.
        if (invoice.getTransportInfo() != null) {
            header.setTransport(
                    EgaisEntityAssemblers.assembleTransportInfoV1(invoice.getTransportInfo())
            );
        } else {
            header.setTransport(new TransportTypeV1());
        }

        // Shipper and consignee are always assembled, while supplier, note and base below are set
        // only when present.
        header.setShipper(
                EgaisEntityAssemblers.assembleOrganizationInfoV1(invoice.getShipperInfo())
        );

        header.setConsignee(
                EgaisEntityAssemblers.assembleOrganizationInfoV1(invoice.getRecipientInfo())
        );

        if (invoice.getSupplierInfo() != null) {
            header.setSupplier(
                    EgaisEntityAssemblers.assembleOrganizationInfoV1(invoice.getSupplierInfo())
            );
        }

        if (invoice.getComment() != null) {
            header.setNote(invoice.getComment());
        }

        if (invoice.getInvoiceBase() != null) {
            header.setBase(invoice.getInvoiceBase());
        }

        wayBill.setHeader(header);

        WayBillType.Content content = new WayBillType.Content();
        for (EgaisOutgoingInvoiceItem item : invoice.getItems()) {
            PositionTypeTtnV1 position = new PositionTypeTtnV1();
            position.setProduct(
                    EgaisEntityAssemblers.assembleProductInfoV1(item.getProductInfo())
            );
            // The pack id is set before the amount check, so a position built for a skipped item
            // is simply dropped.
            if (item.getPackId() != null) {
                position.setPackID(item.getPackId());
            }

            // items without an amount are left out of the waybill
            BigDecimal amount = item.getAmount();
            // Price and the other required fields are checked only after this skip, so zero-amount
            // items need no price. For example, items with amounts 0, null and 5 give one position
            // with quantity 5.
            if (DecimalUtils.isNullOrZero(amount)) {
                continue;
            }
            position.setQuantity(amount);

            BigDecimal price = Util.requireNonNull(
                    item.getPrice(),
                    String.format("price must be not null, item %s, invoice %s", item, invoice)
            );
            position.setPrice(price);

            if (item.getParty() != null) {
                position.setParty(item.getParty());
            }

            position.setIdentity(item.getIdentityId());

            InformAType informA = new InformAType();
            // The A registration id is copied as is, with no null check, unlike the B id below.
            informA.setRegId(item.getARegId());
            position.setInformA(informA);

            // The previous B registration id of the item becomes the single entry of the
            // position's InformB block.
            String bRegId = Util.requireNonNull(
                    item.getPrevBRegId(),
                    String.format("bRegId must be not null, item %s, invoice %s", item, invoice)
            );
            InformBType bType = new InformBType();
            InformBTypeItem bTypeItem = new InformBTypeItem();
            bTypeItem.setBRegId(bRegId);
            bType.setInformBItem(bTypeItem);
            position.setInformB(bType);

            content.getPosition().add(position);
        }

        // If the item list is empty or every item was skipped, this throws, so a waybill with no
        // positions is never returned.
        if (content.getPosition().isEmpty()) {
            throw RestoException.format("There are no positions with non-zero amount in invoice %s", invoice);
        }
        wayBill.setContent(content);

        return wayBill;
    }

    /**
     * Maps each outgoing invoice type to the waybill type of the same name. The default branch
     * lists all model constants in its message, and a null argument fails in the switch itself.
     */
    private static WbTypeV1 assembleWbTypeV1(EgaisOutgoingInvoiceType outgoingInvoiceType) {
        switch (outgoingInvoiceType) {
            case WB_INVOICE_FROM_ME:
                return WbTypeV1.WB_INVOICE_FROM_ME;
            case WB_RETURN_TO_ME:
                return WbTypeV1.WB_RETURN_TO_ME;
            case WB_INVOICE_TO_ME:
                return WbTypeV1.WB_INVOICE_TO_ME;
            case WB_RETURN_FROM_ME:
                return WbTypeV1.WB_RETURN_FROM_ME;
            default:
                throw RestoException.format(
                        "Bad outgoingInvoiceType: %s. Must be one of %s",
                        outgoingInvoiceType, Lists.newArrayList(EgaisOutgoingInvoiceType.values())
                );
        }
    }

    @NotNull
    public static WayBillActType assembleEgaisIncomingInvoiceAct(@NotNull EgaisIncomingInvoice invoice) {
        WayBillActType act = new WayBillActType();
        // The identity comes from the invoice id, so repeated calls on one invoice give the same
        // identity, unlike the confirm ticket.
        act.setIdentity(invoice.getId().format());

        act.setHeader(new WayBillActType.Header());
        act.getHeader().setWBRegId(
                Util.requireNonNull(
                        invoice.getWbRegId(),
                        String.format("Invoice %s wbRegId must be not null to assemble WayBillActType", invoice)
                )
        );
        // The act number is the invoice's document number, and the act date is its incoming date.
        act.getHeader().setACTNUMBER(
                Util.requireNonNull(
                        invoice.getDocumentNumber(),
                        String.format("Invoice %s documentNumber must be not null to assemble WayBillActType", invoice)
                )
        );
        act.getHeader().setActDate(
                Util.requireNonNull(
                        invoice.getDateIncoming(),
                        String.format("Invoice %s dateIncoming must be not null to assemble WayBillActType", invoice)
                )
        );
        if (invoice.getComment() != null) {
            act.getHeader().setNote(invoice.getComment());
        }

        // Only CONFIRMED and DISCARDED can be sent; any other status throws before the content is
        // built.
        switch (invoice.getConfirmStatus()) {
            case CONFIRMED:
                act.getHeader().setIsAccept(AcceptTypeV1.ACCEPTED);
                break;
            case DISCARDED:
                act.getHeader().setIsAccept(AcceptTypeV1.REJECTED);
                break;
            default:
                throw RestoException.format(
                        "Invoice %s egaisStatus must be one of: %s, actual egaisStatus %s",
                        invoice,
                        Lists.newArrayList(EgaisIncomingInvoiceConfirmStatus.CONFIRMED,
                                EgaisIncomingInvoiceConfirmStatus.DISCARDED),
                        invoice.getConfirmStatus()
                );
        }

        WayBillActType.Content content = new WayBillActType.Content();
        // Positions are listed only when actual amounts were changed; otherwise the act carries an
        // empty content that is still set below.
        if (invoice.isActualAmountsChanged()) {
            for (EgaisIncomingInvoiceItem item : invoice.getItems()) {
                String bRegId = Util.requireNonNull(
                        item.getBRegId(),
                        String.format("Null bRegId on item %s, %s", item, invoice)
                );
                BigDecimal amount = Util.requireNonNull(
                        item.getAmount(),
                        String.format("Null amount, item=%s, invoice=%s", item, invoice)
                );
                BigDecimal actualAmount = Util.requireNonNull(
                        item.getActualAmount(),
                        String.format("Null actualAmount, item=%s, invoice=%s", item, invoice)
                );

                // The actual amount may not exceed the stated amount, though it may equal it. For
                // amount 10, an actual amount of 12 throws, while 8 yields a position with real
                // quantity 8.
                if (amount.compareTo(actualAmount) < 0) {
                    throw RestoException.format(
                            "actualAmount(%s) must be less or equal to amount(%s), item: %s, invoice: %s",
                            actualAmount, amount, item, invoice
                    );
                }

                PositionTypeActV1 position = new PositionTypeActV1();
                position.setIdentity(item.getIdentityId());
                position.setInformBRegId(bRegId);
                position.setRealQuantity(actualAmount);
                content.getPosition().add(position);
            }
        }
        // Content is set even when it has no positions, so the act always has a content element.
        act.setContent(content);

        return act;
    }

    @NotNull
    public static SenderInfo createSenderInfo(@NotNull String fsRarId) {
        SenderInfo senderInfo = new SenderInfo();
        senderInfo.setFSRARID(fsRarId);
        return senderInfo;
    }
}
