/*
 * Builds EGAIS version-3 transfer objects from the application's invoice model. It produces an
 * outgoing waybill from an outgoing invoice, an acceptance act from a confirmed or discarded
 * incoming invoice, and a sender record from an id. Organisation, transport and product
 * sub-objects are delegated to EgaisEntityAssemblers. Required fields are checked with
 * Util.requireNonNull and invalid states throw RestoException, so a failure aborts the whole
 * assembly instead of returning a partly filled document. All methods are static and share no
 * state.
 */
package resto.external.egais.transfer.handlers;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.external.egais.dto.generated.AMCforDocType;
import resto.external.egais.dto.generated.AcceptTypeV3;
import resto.external.egais.dto.generated.BoxamcType;
import resto.external.egais.dto.generated.InformF2TypeItemBC;
import resto.external.egais.dto.generated.MarkInfoTypeBC;
import resto.external.egais.dto.generated.PositionTypeActV3;
import resto.external.egais.dto.generated.PositionTypeTtnV3;
import resto.external.egais.dto.generated.SenderInfo;
import resto.external.egais.dto.generated.WayBillActTypeV3;
import resto.external.egais.dto.generated.WayBillTypeV3;
import resto.external.egais.dto.generated.WbTypeV3;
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

public class EgaisInvoicesV3AssemblerHandlers {

    @NotNull
    public static WayBillTypeV3 assembleEgaisOutgoingInvoiceV3(@NotNull EgaisOutgoingInvoice invoice) {
        // The identity is copied only when the invoice has one, so the waybill's identity stays
        // unset otherwise.
        WayBillTypeV3 wayBill = new WayBillTypeV3();
        if (invoice.getIdentityId() != null) {
            wayBill.setIdentity(invoice.getIdentityId());
        }

        WayBillTypeV3.Header header = new WayBillTypeV3.Header();
        header.setType(assembleWbTypeV3(invoice.getOutgoingInvoiceType()));
        // Number, date and shipping date are mandatory, and each failure message includes the
        // invoice to help locate the bad record.
        String wbNumber = Util.requireNonNull(invoice.getWbNumber(), String.format("wbNumber must be not null for invoice %s", invoice));
        header.setNUMBER(wbNumber);
        Date wbDate = Util.requireNonNull(invoice.getWbDate(), String.format("wbDate must be not null for invoice %s", invoice));
        header.setDate(wbDate);
        Date shippingDate = Util.requireNonNull(invoice.getShippingDate(), String.format("shippingDate must be not null for invoice %s", invoice));
        header.setShippingDate(shippingDate);
        // Transport, note and base are optional and left unset when null; shipper and consignee
        // are always assembled.
        if (invoice.getTransportInfo() != null) header.setTransport(EgaisEntityAssemblers.assembleTransportInfoV3(invoice.getTransportInfo()));
        header.setShipper(EgaisEntityAssemblers.assembleOrganizationInfoRusV2(invoice.getShipperInfo()));
        header.setConsignee(EgaisEntityAssemblers.assembleOrganizationInfoV2(invoice.getRecipientInfo()));
        if (invoice.getComment() != null) header.setNote(invoice.getComment());
        if (invoice.getInvoiceBase() != null) header.setBase(invoice.getInvoiceBase());
        wayBill.setHeader(header);

        WayBillTypeV3.Content content = new WayBillTypeV3.Content();
        // Each item becomes one position, but an item is skipped entirely if its amount is null or
        // zero.
        for (EgaisOutgoingInvoiceItem item : invoice.getItems()) {
            PositionTypeTtnV3 position = new PositionTypeTtnV3();
            position.setProduct(EgaisEntityAssemblers.assembleProductInfoV2(item.getProductInfo()));
            if (item.getPackId() != null) {
                position.setPackID(item.getPackId());
            }

            BigDecimal amount = item.getAmount();
            // The skip comes before the price and previous B reg id checks. A zero-amount item
            // with a null price is therefore dropped instead of failing, even though its product
            // and pack id were already assembled.
            if (DecimalUtils.isNullOrZero(amount)) {
                continue;
            }
            position.setQuantity(amount);
            BigDecimal price = Util.requireNonNull(item.getPrice(), String.format("price must be not null, item %s, invoice %s", item, invoice));
            position.setPrice(price);
            if (item.getParty() != null) {
                position.setParty(item.getParty());
            }
            // Identity and FARegId are set even when null, unlike the optional fields below.
            position.setIdentity(item.getIdentityId());
            position.setFARegId(item.getARegId());
            // The item's previous B reg id is required and goes into the InformF2 block as
            // F2RegId.
            String bRegId = Util.requireNonNull(item.getPrevBRegId(), String.format("bRegId must be not null, item %s, invoice %s", item, invoice));
            InformF2TypeItemBC bTypeItem = new InformF2TypeItemBC();
            bTypeItem.setF2RegId(bRegId);
            // Mark info is attached only when the item has at least one box. Each box becomes one
            // boxpos entry holding its mark strings in list order, so two boxes with three and
            // five marks give two entries of three and five codes.
            if (item.getMarksByBox() != null && !item.getMarksByBox().isEmpty()) {
                MarkInfoTypeBC markInfoTypeBC = new MarkInfoTypeBC();
                for (EgaisMarkBox markBox : item.getMarksByBox()) {
                    BoxamcType boxamcType = new BoxamcType();
                    boxamcType.setBoxnumber(markBox.getBoxNumber());
                    boxamcType.setAmclist(new AMCforDocType());
                    boxamcType.getAmclist().getAmc().addAll(
                            markBox.getMarks().stream()
                                    .map(EgaisMark::getMark)
                                    .collect(Collectors.toList())
                    );
                    markInfoTypeBC.getBoxpos().add(boxamcType);
                }
                bTypeItem.setMarkInfo(markInfoTypeBC);
            }
            position.setInformF2(bTypeItem);
            // The four excise fields are independent, and each is set only when present.
            if (item.getExciseNumber() != null) position.setEXCISENUMBER(item.getExciseNumber());
            if (item.getExciseDate() != null) position.setEXCISEDATE(item.getExciseDate());
            if (item.getExciseSum() != null) position.setEXCISESUM(item.getExciseSum());
            if (item.getExciseBs() != null) position.setEXCISEBS(item.getExciseBs());
            content.getPosition().add(position);
        }
        // This also catches an invoice whose items all had zero amount. For example, two items
        // with amounts 0 and null leave the content empty, and the method throws instead of
        // producing a waybill with no positions.
        if (content.getPosition().isEmpty()) {
            throw RestoException.format("There are no positions with non-zero amount in invoice %s", invoice);
        }
        wayBill.setContent(content);
        return wayBill;
    }

    /**
     * Maps each model invoice type to the constant of the same name. Any constant not listed
     * reaches the default and throws with the list of all model values. A null argument fails in
     * the switch itself with a NullPointerException, before the default is reached.
     */
    private static WbTypeV3 assembleWbTypeV3(EgaisOutgoingInvoiceType outgoingInvoiceType) {
        switch (outgoingInvoiceType) {
            case WB_INVOICE_FROM_ME:
                return WbTypeV3.WB_INVOICE_FROM_ME;

            case WB_RETURN_TO_ME:
                return WbTypeV3.WB_RETURN_TO_ME;

            case WB_INVOICE_TO_ME:
                return WbTypeV3.WB_INVOICE_TO_ME;

            case WB_RETURN_FROM_ME:
                return WbTypeV3.WB_RETURN_FROM_ME;

            default:
                throw RestoException.format("Bad outgoingInvoiceType: %s. Must be one of %s", outgoingInvoiceType, Lists.newArrayList(EgaisOutgoingInvoiceType.values()));
        }
    }

    @NotNull
    public static WayBillActTypeV3 assembleEgaisIncomingInvoiceActV3(@NotNull EgaisIncomingInvoice invoice) {
        WayBillActTypeV3 wayBillAct = new WayBillActTypeV3();
        // The act identity is the formatted invoice id, so the invoice must already have an id.
        wayBillAct.setIdentity(invoice.getId().format());

        wayBillAct.setHeader(new WayBillActTypeV3.Header());
        // The act's WB reg id, act number and act date come from wbRegId, documentNumber and
        // dateIncoming, and all three are required.
        wayBillAct.getHeader().setWBRegId(Util.requireNonNull(invoice.getWbRegId(), String.format("Invoice %s wbRegId must be not null to assemble WayBillActType", invoice)));
        wayBillAct.getHeader().setACTNUMBER(Util.requireNonNull(invoice.getDocumentNumber(), String.format("Invoice %s documentNumber must be not null to assemble WayBillActType", invoice)));
        wayBillAct.getHeader().setActDate(Util.requireNonNull(invoice.getDateIncoming(), String.format("Invoice %s dateIncoming must be not null to assemble WayBillActType", invoice)));
        if (invoice.getComment() != null) {
            wayBillAct.getHeader().setNote(invoice.getComment());
        }

        // The acceptance type depends on both the status and the change flag. CONFIRMED with
        // changed amounts gives DIFFERENCES, CONFIRMED without changes gives ACCEPTED, and
        // DISCARDED gives REJECTED whatever the flag. Any other status throws.
        boolean amountsChanged = invoice.isActualAmountsChanged();
        switch (invoice.getConfirmStatus()) {
            case CONFIRMED:
                wayBillAct.getHeader().setIsAccept(amountsChanged ? AcceptTypeV3.DIFFERENCES : AcceptTypeV3.ACCEPTED);
                break;

            case DISCARDED:
                wayBillAct.getHeader().setIsAccept(AcceptTypeV3.REJECTED);
                break;

            default:
                throw RestoException.format(
                        "Invoice %s egaisStatus must be one of: %s, actual egaisStatus %s",
                        invoice,
                        Lists.newArrayList(EgaisIncomingInvoiceConfirmStatus.CONFIRMED, EgaisIncomingInvoiceConfirmStatus.DISCARDED),
                        invoice.getConfirmStatus()
                );
        }

        // Content is always set, but positions are filled only for DIFFERENCES. An accepted or
        // rejected act therefore carries empty content.
        WayBillActTypeV3.Content content = new WayBillActTypeV3.Content();
        if (wayBillAct.getHeader().getIsAccept() == AcceptTypeV3.DIFFERENCES) {
            for (EgaisIncomingInvoiceItem item : invoice.getItems()) {
                // In a differences act every item is listed, including items whose actual amount
                // equals the document amount. Each listed item needs a B reg id, an amount and an
                // actual amount.
                String bRegId = Util.requireNonNull(item.getBRegId(), String.format("Null bRegId on item %s, %s", item, invoice));
                BigDecimal amount = Util.requireNonNull(item.getAmount(), String.format("Null amount, item=%s, invoice=%s", item, invoice));
                BigDecimal actualAmount = Util.requireNonNull(item.getActualAmount(), String.format("Null actualAmount, item=%s, invoice=%s", item, invoice));
                // The actual amount may not exceed the document amount. For example, amount 10
                // with actual 8 passes and reports a real quantity of 8, while amount 10 with
                // actual 12 throws.
                if (amount.compareTo(actualAmount) < 0) {
                    throw RestoException.format("actualAmount(%s) must be less or equal to amount(%s), item: %s, invoice: %s", actualAmount, amount, item, invoice);
                }

                PositionTypeActV3 position = new PositionTypeActV3();
                position.setIdentity(item.getIdentityId());
                position.setInformF2RegId(bRegId);
                position.setRealQuantity(actualAmount);
                // Если по документу отказ или продукция была принята по количеству - уведомление о расхождениях по КМ не передается.
                // В случае, если по товарной позиции количество фактического прихода отличается от количества документарного прихода
                // - в уведомлении о расхождении должны быть УКАЗАНЫ ТОЛЬКО АКЦИЗНЫЕ МАРКИ, не подтверждённые к приходу.
                if (item.getMarksNotConfirmed() != null && !item.getMarksNotConfirmed().isEmpty()) {
                    // Only the item's unconfirmed marks are sent, as plain mark strings. When the
                    // item has none, markInfo stays unset.
                    AMCforDocType markCodeInfoType = new AMCforDocType();
                    markCodeInfoType.getAmc().addAll(
                            item.getMarksNotConfirmed().stream()
                                    .map(EgaisMark::getMark)
                                    .collect(Collectors.toList())
                    );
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
        // Wraps the given FSRAR id in a new SenderInfo; no other field is filled.
        SenderInfo senderInfo = new SenderInfo();
        senderInfo.setFSRARID(fsRarId);
        return senderInfo;
    }

}
