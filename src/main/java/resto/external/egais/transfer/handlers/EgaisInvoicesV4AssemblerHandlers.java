/*
 * Builds the version-4 outgoing waybill and the act answering an incoming waybill from the
 * application's invoice models, and wraps an FSRAR id in sender info. Every method is static and
 * keeps no state: it creates a fresh generated object, fills the header from the invoice while
 * demanding its required fields, then walks the invoice items to build positions. The outgoing
 * path drops items with a zero or null amount and refuses an invoice left with no positions. The
 * act path picks the acceptance result from the confirm status, and that result decides whether
 * any positions are written.
 */
package resto.external.egais.transfer.handlers;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.external.egais.dto.generated.AMCforDocType;
import resto.external.egais.dto.generated.AcceptTypeV4;
import resto.external.egais.dto.generated.BoxamcType;
import resto.external.egais.dto.generated.InformF2TypeItemBC;
import resto.external.egais.dto.generated.MarkInfoTypeBC;
import resto.external.egais.dto.generated.PositionTypeActV4;
import resto.external.egais.dto.generated.PositionTypeTtnV4;
import resto.external.egais.dto.generated.SenderInfo;
import resto.external.egais.dto.generated.TransportActType;
import resto.external.egais.dto.generated.WayBillActTypeV4;
import resto.external.egais.dto.generated.WayBillTypeV4;
import resto.external.egais.dto.generated.WbTypeV4;
import resto.external.egais.model.EgaisTransportOwnership;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceConfirmStatus;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceItem;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.external.egais.model.markinfo.EgaisMarkBox;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceItem;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceType;
import resto.utils.DecimalUtils;
import resto.utils.Util;

public class EgaisInvoicesV4AssemblerHandlers {

    @NotNull
    public static WayBillTypeV4 assembleEgaisOutgoingInvoiceV4(@NotNull EgaisOutgoingInvoice invoice) {
        final WayBillTypeV4 wayBill = new WayBillTypeV4();
        if (invoice.getIdentityId() != null) {
            wayBill.setIdentity(invoice.getIdentityId());
        }

        final WayBillTypeV4.Header header = new WayBillTypeV4.Header();
        // A null invoice type makes the enum switch in assembleWbTypeV4 throw before any other
        // header field is checked.
        header.setType(assembleWbTypeV4(invoice.getOutgoingInvoiceType()));
        final String wbNumber = Util.requireNonNull(invoice.getWbNumber(),
                String.format("wbNumber must be not null for invoice %s", invoice));
        header.setNUMBER(wbNumber);
        final Date wbDate = Util.requireNonNull(invoice.getWbDate(),
                String.format("wbDate must be not null for invoice %s", invoice));
        header.setDate(wbDate);
        final Date shippingDate = Util.requireNonNull(invoice.getShippingDate(),
                String.format("shippingDate must be not null for invoice %s", invoice));
        header.setShippingDate(shippingDate);
        if (invoice.getTransportInfo() != null) {
            header.setTransport(EgaisEntityAssemblers.assembleTransportInfoV4(invoice.getTransportInfo()));
        }
        header.setShipper(EgaisEntityAssemblers.assembleOrganizationInfoRusV2(invoice.getShipperInfo()));
        header.setConsignee(EgaisEntityAssemblers.assembleOrganizationInfoV2(invoice.getRecipientInfo()));

        if (invoice.getComment() != null) {
            header.setNote(invoice.getComment());
        }

        if (invoice.getInvoiceBase() != null) {
            header.setBase(invoice.getInvoiceBase());
        }

        wayBill.setHeader(header);

        final WayBillTypeV4.Content content = new WayBillTypeV4.Content();
        for (EgaisOutgoingInvoiceItem item : invoice.getItems()) {
            final PositionTypeTtnV4 position = new PositionTypeTtnV4();

            position.setProduct(EgaisEntityAssemblers.assembleProductInfoV2(item.getProductInfo()));
            if (item.getPackId() != null) {
                position.setPackID(item.getPackId());
            }
            final BigDecimal amount = item.getAmount();
            // The skip comes after product and pack are put on the position but before price and
            // bRegId are demanded, so an item with no amount and no price is dropped instead of
            // failing; amounts 0 and 5 give one position.
            if (DecimalUtils.isNullOrZero(amount)) {
                continue;
            }

            position.setQuantity(amount);
            final BigDecimal price = Util.requireNonNull(item.getPrice(),
                    String.format("price must be not null, item %s, invoice %s", item, invoice));
            position.setPrice(price);
            if (item.getParty() != null) {
                position.setParty(item.getParty());
            }

            // Unlike pack and party, identity and FARegId are set even when the item value is
            // null.
            position.setIdentity(item.getIdentityId());

            position.setFARegId(item.getARegId());

            final String bRegId = Util.requireNonNull(item.getPrevBRegId(),
                    String.format("bRegId must be not null, item %s, invoice %s", item, invoice));
            final InformF2TypeItemBC bTypeItem = new InformF2TypeItemBC();
            bTypeItem.setF2RegId(bRegId);
            // Marks are grouped per box: each EgaisMarkBox becomes one boxpos entry holding its
            // box number and its mark strings in list order, and with no boxes MarkInfo stays
            // unset.
            if (item.getMarksByBox() != null && !item.getMarksByBox().isEmpty()) {
                final MarkInfoTypeBC markInfoTypeBC = new MarkInfoTypeBC();
                for (EgaisMarkBox markBox : item.getMarksByBox()) {
                    BoxamcType boxamcType = new BoxamcType();
                    boxamcType.setBoxnumber(markBox.getBoxNumber());
                    boxamcType.setAmclist(new AMCforDocType());
                    boxamcType.getAmclist().getAmc().addAll(markBox.getMarks().stream()
                            .map(EgaisMark::getMark)
                            .collect(Collectors.toList()));
                    markInfoTypeBC.getBoxpos().add(boxamcType);
                }
                bTypeItem.setMarkInfo(markInfoTypeBC);
            }
            position.setInformF2(bTypeItem);

            if (item.getExciseNumber() != null) {
                position.setEXCISENUMBER(item.getExciseNumber());
            }
            if (item.getExciseDate() != null) {
                position.setEXCISEDATE(item.getExciseDate());
            }
            if (item.getExciseSum() != null) {
                position.setEXCISESUM(item.getExciseSum());
            }
            if (item.getExciseBs() != null) {
                position.setEXCISEBS(item.getExciseBs());
            }
            content.getPosition().add(position);
        }

        // The list is empty either when the invoice has no items or when every item was skipped
        // for its amount, so a waybill is never returned without positions.
        if (content.getPosition().isEmpty()) {
            throw RestoException.format("There are no positions with non-zero amount in invoice %s", invoice);
        }

        wayBill.setContent(content);
        return wayBill;
    }

    /**
     * Maps each model constant to the generated constant of the same name. The throw after the
     * switch is reached only by a constant with no case here, so a new model constant without a
     * case fails at runtime.
     */
    private static WbTypeV4 assembleWbTypeV4(EgaisOutgoingInvoiceType outgoingInvoiceType) {
        switch(outgoingInvoiceType) {
            case WB_INVOICE_FROM_ME:
                return WbTypeV4.WB_INVOICE_FROM_ME;
            case WB_RETURN_TO_ME:
                return WbTypeV4.WB_RETURN_TO_ME;
            case WB_INVOICE_TO_ME:
                return WbTypeV4.WB_INVOICE_TO_ME;
            case WB_RETURN_FROM_ME:
                return WbTypeV4.WB_RETURN_FROM_ME;
            case WB_INTERNAL:
                return WbTypeV4.WB_INTERNAL;
        }
        throw RestoException.format("Bad outgoingInvoiceType: %s. Must be one of %s", outgoingInvoiceType,
                Lists.newArrayList(EgaisOutgoingInvoiceType.values()));
    }

    @NotNull
    public static WayBillActTypeV4 assembleEgaisIncomingInvoiceActV4(@NotNull EgaisIncomingInvoice invoice) {
        final WayBillActTypeV4 wayBillAct = new WayBillActTypeV4();
        wayBillAct.setIdentity(invoice.getId().format());

        wayBillAct.setHeader(new WayBillActTypeV4.Header());
        wayBillAct.getHeader().setWBRegId(Util.requireNonNull(invoice.getWbRegId(),
                String.format("Invoice %s wbRegId must be not null to assemble WayBillActType", invoice)));
        wayBillAct.getHeader().setACTNUMBER(Util.requireNonNull(invoice.getDocumentNumber(),
                String.format("Invoice %s documentNumber must be not null to assemble WayBillActType", invoice)));
        wayBillAct.getHeader().setActDate(Util.requireNonNull(invoice.getDateIncoming(),
                String.format("Invoice %s dateIncoming must be not null to assemble WayBillActType", invoice)));
        if (invoice.getComment() != null) {
            wayBillAct.getHeader().setNote(invoice.getComment());
        }

        final TransportActType transportActType = new TransportActType();
        final boolean amountsChanged = invoice.isActualAmountsChanged();
        // Only CONFIRMED and DISCARDED can be answered and any other status throws. CONFIRMED
        // becomes DIFFERENCES when actual amounts changed and ACCEPTED otherwise, both with
        // IS_CHANGE ownership. DISCARDED becomes REJECTED with NOT_CHANGE.
        switch (invoice.getConfirmStatus()) {
            case CONFIRMED:
                wayBillAct.getHeader().setIsAccept(amountsChanged ? AcceptTypeV4.DIFFERENCES : AcceptTypeV4.ACCEPTED);
                transportActType.setChangeOwnership(EgaisTransportOwnership.IS_CHANGE.getValueAct());
                break;
            case DISCARDED:
                wayBillAct.getHeader().setIsAccept(AcceptTypeV4.REJECTED);
                transportActType.setChangeOwnership(EgaisTransportOwnership.NOT_CHANGE.getValueAct());
                break;
            default:
                throw RestoException.format("Invoice %s egaisStatus must be one of: %s, actual egaisStatus %s",
                        invoice, Lists.newArrayList(EgaisIncomingInvoiceConfirmStatus.CONFIRMED,
                                EgaisIncomingInvoiceConfirmStatus.DISCARDED), invoice.getConfirmStatus());
        }
        wayBillAct.setTransport(transportActType);

        final WayBillActTypeV4.Content content = new WayBillActTypeV4.Content();
        // Positions are written only for DIFFERENCES. An ACCEPTED or REJECTED act still gets a
        // content element, left empty, and its items are not checked.
        if (wayBillAct.getHeader().getIsAccept() == AcceptTypeV4.DIFFERENCES) {
            for (EgaisIncomingInvoiceItem item : invoice.getItems()) {
                final String bRegId = Util.requireNonNull(item.getBRegId(),
                        String.format("Null bRegId on item %s, %s", item, invoice));
                final BigDecimal amount = Util.requireNonNull(item.getAmount(),
                        String.format("Null amount, item=%s, invoice=%s", item, invoice)),
                        actualAmount = Util.requireNonNull(item.getActualAmount(),
                                String.format("Null actualAmount, item=%s, invoice=%s", item, invoice));

                // The received quantity may equal but not exceed the invoiced one: amount 10 with
                // actual 8 gives RealQuantity 8, while actual 12 makes the act fail.
                if (amount.compareTo(actualAmount) < 0) {
                    throw RestoException.format("actualAmount(%s) must be less or equal to amount(%s), item: %s, invoice: %s",
                            actualAmount, amount, item, invoice);
                }

                final PositionTypeActV4 position = new PositionTypeActV4();
                position.setIdentity(item.getIdentityId());
                position.setInformF2RegId(bRegId);
                position.setRealQuantity(actualAmount);
                // Marks not confirmed on receipt go into the position as one flat list with no box
                // grouping, and the element is left unset when there are none.
                if (item.getMarksNotConfirmed() != null && !item.getMarksNotConfirmed().isEmpty()) {
                    final AMCforDocType markCodeInfoType = new AMCforDocType();
                    markCodeInfoType.getAmc().addAll(item.getMarksNotConfirmed().stream()
                            .map(EgaisMark::getMark)
                            .collect(Collectors.toList()));
                    position.setMarkInfo(markCodeInfoType);
                }
                content.getPosition().add(position);
            }
        }
        wayBillAct.setContent(content);
        return wayBillAct;
    }

    @NotNull
    public static SenderInfo createSenderInfo(@NotNull String fsRarId) {
        SenderInfo senderInfo = new SenderInfo();
        senderInfo.setFSRARID(fsRarId);
        return senderInfo;
    }
}
