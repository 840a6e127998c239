/*
 * Converts the application's outgoing and incoming invoice models into the generated version-2
 * EGAIS XML objects: a waybill for a shipment, a waybill act that answers a received waybill, and
 * a sender block holding an FSRAR id. Each method is static and works on its own, with no shared
 * state. Required fields are checked through Util.requireNonNull with a message naming the
 * invoice. Rules that the XML needs, such as a waybill having at least one non-zero position, are
 * enforced by throwing RestoException.
 */
package resto.external.egais.transfer.handlers;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.external.egais.dto.generated.AcceptTypeV2;
import resto.external.egais.dto.generated.InformF1Type;
import resto.external.egais.dto.generated.InformF2Type;
import resto.external.egais.dto.generated.InformF2TypeItem;
import resto.external.egais.dto.generated.PositionTypeActV2;
import resto.external.egais.dto.generated.PositionTypeTtnV2;
import resto.external.egais.dto.generated.SenderInfo;
import resto.external.egais.dto.generated.TransportTypeV2;
import resto.external.egais.dto.generated.WayBillActTypeV2;
import resto.external.egais.dto.generated.WayBillTypeV2;
import resto.external.egais.dto.generated.WbTypeV2;
import resto.external.egais.model.incoming.EgaisIncomingInvoice;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceConfirmStatus;
import resto.external.egais.model.incoming.EgaisIncomingInvoiceItem;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoice;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceItem;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceType;
import resto.utils.DecimalUtils;
import resto.utils.Util;

/**
 * Объединение методов, создающих xml-объекты накладных разных версий.
 */
public class EgaisInvoicesV2AssemblerHandlers {


    /**
     * Builds the header first and then walks the items in order, adding one position per item with
     * a non-zero amount. The header fields number, date and shipping date must be present. Shipper
     * and recipient are passed to the entity assemblers without a local null check. The result is
     * returned only when at least one position survives.
     */
    @NotNull
    public static WayBillTypeV2 assembleEgaisOutgoingInvoiceV2(
        @NotNull EgaisOutgoingInvoice invoice) {
        WayBillTypeV2 wayBill = new WayBillTypeV2();
        if (invoice.getIdentityId() != null) {
            wayBill.setIdentity(invoice.getIdentityId());
        }

        WayBillTypeV2.Header header = new WayBillTypeV2.Header();

        // The invoice's own type enum is translated value by value into the XML enum; see
        // assembleWbTypeV12 for the failing cases.
        header.setType(assembleWbTypeV12(invoice.getOutgoingInvoiceType()));

        String wbNumber = Util.requireNonNull(invoice.getWbNumber(),
            String.format("wbNumber must be not null for invoice %s", invoice));
        header.setNUMBER(wbNumber);

        Date wbDate = Util.requireNonNull(invoice.getWbDate(),
            String.format("wbDate must be not null for invoice %s", invoice));
        header.setDate(wbDate);

        Date shippingDate = Util.requireNonNull(invoice.getShippingDate(),
            String.format("shippingDate must be not null for invoice %s", invoice));
        header.setShippingDate(shippingDate);

        // Транспортный раздел заполняется всегда, при отсутствии данных - пустым
        if (invoice.getTransportInfo() != null) {
            // Known transport data is converted. Otherwise an empty TransportTypeV2 is set, so the
            // header never has a missing transport element.
            header.setTransport(
                EgaisEntityAssemblers.assembleTransportInfoV2(invoice.getTransportInfo()));
        }
        else {
            header.setTransport(new TransportTypeV2());
        }

        header.setShipper(EgaisEntityAssemblers.assembleOrganizationInfoRusV2(
            invoice.getShipperInfo()));
        header.setConsignee(
            EgaisEntityAssemblers.assembleOrganizationInfoV2(invoice.getRecipientInfo()));

        if (invoice.getComment() != null) {
            header.setNote(invoice.getComment());
        }

        if (invoice.getInvoiceBase() != null) {
            header.setBase(invoice.getInvoiceBase());
        }

        wayBill.setHeader(header);

        WayBillTypeV2.Content content = new WayBillTypeV2.Content();
        // Items are read in list order, so positions appear in the XML in the same order as in the
        // invoice.
        for (EgaisOutgoingInvoiceItem item : invoice.getItems()) {
            PositionTypeTtnV2 position = new PositionTypeTtnV2();
            position.setProduct(
                EgaisEntityAssemblers.assembleProductInfoV2(item.getProductInfo()));

            if (item.getPackId() != null) {
                position.setPackID(item.getPackId());
            }

            // Если количество в позиции 0, не включаем ее в xml
            BigDecimal amount = item.getAmount();
            // The check comes after product and pack are already set, so a skipped item's position
            // object is simply dropped. For example, items with amounts 0 and 2.5 give one
            // position, with quantity 2.5. A null amount is skipped the same way as zero.
            if (DecimalUtils.isNullOrZero(amount)) {
                continue;
            }
            position.setQuantity(amount);

            // Price is required only for positions that are actually emitted; a zero-amount item
            // with no price passes.
            BigDecimal price = Util.requireNonNull(item.getPrice(),
                String.format("price must be not null, item %s, invoice %s", item, invoice));
            position.setPrice(price);

            if (item.getParty() != null) {
                position.setParty(item.getParty());
            }

            // Идентификатор позиции устанавливается в каждой позиции ТТН
            position.setIdentity(item.getIdentityId());

            // The A-certificate reg id is copied without a null check, unlike the B reference
            // below, which is required.
            InformF1Type informA = new InformF1Type();
            informA.setRegId(item.getARegId());
            position.setInformF1(informA);

            // Ссылка на регистрационный номер справки Б, выданной на прошлую партию
            String bRegId = Util.requireNonNull(item.getPrevBRegId(), String.format("bRegId must be not null, item %s, invoice %s", item, invoice));
            // The previous batch's B reference is wrapped twice, first in an InformF2TypeItem and
            // then in InformF2Type, before being attached to the position.
            InformF2Type bType = new InformF2Type();
            InformF2TypeItem bTypeItem = new InformF2TypeItem();
            bTypeItem.setF2RegId(bRegId);
            bType.setInformF2Item(bTypeItem);
            position.setInformF2(bType);

            content.getPosition().add(position);
        }

        // This is reached when the item list is empty or every amount is null or zero. The waybill
        // would otherwise carry an empty content section.
        if (content.getPosition().isEmpty()) {
            throw RestoException.format("There are no positions with non-zero amount in invoice %s",
                invoice);
        }

        wayBill.setContent(content);
        return wayBill;
    }

    /**
     * Maps each listed outgoing type to the WbTypeV2 constant of the same name. Any constant not
     * listed reaches default, and the error message lists every possible value. Switching on a
     * null enum throws NullPointerException before any case is checked.
     */
    private static WbTypeV2 assembleWbTypeV12(EgaisOutgoingInvoiceType outgoingInvoiceType) {
        switch (outgoingInvoiceType) {
            case WB_INVOICE_FROM_ME:
                return WbTypeV2.WB_INVOICE_FROM_ME;
            case WB_RETURN_TO_ME:
                return WbTypeV2.WB_RETURN_TO_ME;
            case WB_INVOICE_TO_ME:
                return WbTypeV2.WB_INVOICE_TO_ME;
            case WB_RETURN_FROM_ME:
                return WbTypeV2.WB_RETURN_FROM_ME;
            default:
                throw RestoException.format("Bad outgoingInvoiceType: %s. Must be one of %s", outgoingInvoiceType,
                    Lists.newArrayList(EgaisOutgoingInvoiceType.values()));
        }
    }

    /**
     * Answers an incoming waybill. The header always carries the registration id, act number, date
     * and acceptance decision. Positions are filled in only when the accepted amounts differ from
     * the sent ones.
     */
    public static @NotNull
    WayBillActTypeV2 assembleEgaisIncomingInvoiceActV2(
        @NotNull
            EgaisIncomingInvoice invoice) {
        WayBillActTypeV2 wayBillAct = new WayBillActTypeV2();
        // The act identity is the formatted invoice id, so the same invoice always yields the same
        // act identity.
        String actId = invoice.getId().format();
        wayBillAct.setIdentity(actId);
        wayBillAct.setHeader(new WayBillActTypeV2.Header());
        // The waybill registration id links the act to the received waybill and must be present.
        wayBillAct.getHeader().setWBRegId(
            Util.requireNonNull(invoice.getWbRegId(),
                String.format("Invoice %s wbRegId must be not null to assemble WayBillActType", invoice)));
        wayBillAct.getHeader().setACTNUMBER(
            Util.requireNonNull(invoice.getDocumentNumber(),
                String.format("Invoice %s documentNumber must be not null to assemble WayBillActType", invoice)));
        // Устанавливаем дату проведения приходной накладной. Пусть дата приходной накладной будет
        // датой подтверждения.
        // TODO Но что, если нужно будет подтверждать задним числом? Нужно будет добавить отдельное поле.
        wayBillAct.getHeader().setActDate(
            Util.requireNonNull(invoice.getDateIncoming(),
                String.format("Invoice %s dateIncoming must be not null to assemble WayBillActType", invoice)));

        // The note is set only when a comment exists, so no empty note element is produced.
        if (invoice.getComment() != null) {
            wayBillAct.getHeader().setNote(invoice.getComment());
        }

        // The flag matters only for CONFIRMED: a confirmed invoice with changed amounts becomes
        // DIFFERENCES, and otherwise ACCEPTED. DISCARDED always becomes REJECTED.
        boolean amountsChanged = invoice.isActualAmountsChanged();
        // Only CONFIRMED and DISCARDED can be turned into an act; any other status throws, and the
        // message lists both allowed values.
        switch (invoice.getConfirmStatus()) {
            case CONFIRMED:
                wayBillAct.getHeader()
                    .setIsAccept(amountsChanged ? AcceptTypeV2.DIFFERENCES : AcceptTypeV2.ACCEPTED);
                break;
            case DISCARDED:
                wayBillAct.getHeader().setIsAccept(AcceptTypeV2.REJECTED);
                break;
            default:
                throw RestoException.format("Invoice %s egaisStatus must be one of: %s, actual egaisStatus %s",
                    invoice, Lists.newArrayList(EgaisIncomingInvoiceConfirmStatus.CONFIRMED,
                        EgaisIncomingInvoiceConfirmStatus.DISCARDED),
                    invoice.getConfirmStatus());
        }

        WayBillActTypeV2.Content content = new WayBillActTypeV2.Content();

        // Контент отправляем только при несовпадении количеств, если несовпадения нет- только заголовок
        if (wayBillAct.getHeader().getIsAccept() == AcceptTypeV2.DIFFERENCES) {
            // Runs only for DIFFERENCES. In that case every item is reported, not only the changed
            // ones, each identified by its B reg id.
            for (EgaisIncomingInvoiceItem item : invoice.getItems()) {
                String bRegId = Util.requireNonNull(item.getBRegId(),
                    String.format("Null bRegId on item %s, %s", item,
                        invoice));
                BigDecimal amount =
                    Util.requireNonNull(item.getAmount(),
                        String.format("Null amount, item=%s, invoice=%s", item,
                            invoice));
                BigDecimal actualAmount =
                    Util.requireNonNull(item.getActualAmount(),
                        String.format("Null actualAmount, item=%s, invoice=%s",
                            item, invoice));
                // The actual amount may not exceed the shipped amount. With amount 10, actual 12
                // throws, while actual 8 yields a position with real quantity 8. Equal amounts are
                // allowed.
                if (amount.compareTo(actualAmount) < 0) {
                    throw RestoException.format("actualAmount(%s) must be less or equal to amount(%s), item: %s, invoice: %s",
                        actualAmount, amount, item, invoice);
                }

                // Only identity, the B reference and the real quantity are sent; the original
                // amount is used only for the check above.
                PositionTypeActV2 position = new PositionTypeActV2();
                position.setIdentity(item.getIdentityId());
                position.setInformF2RegId(bRegId);
                position.setRealQuantity(actualAmount);
                content.getPosition().add(position);
            }
        }

        // Content is always attached, so ACCEPTED and REJECTED acts carry an empty content element
        // rather than none.
        wayBillAct.setContent(content);
        return wayBillAct;
    }

    /**
     * Wraps the given FSRAR id in a new SenderInfo and sets nothing else on it.
     */
    public static @NotNull SenderInfo createSenderInfo(
        @NotNull String fsRarId) {
        SenderInfo senderInfo = new SenderInfo();
        senderInfo.setFSRARID(fsRarId);
        return senderInfo;
    }

}
