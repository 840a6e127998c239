/*
 * Turns the application's shop-level alcohol documents into generated EGAIS XML objects: a
 * charge-on act, transfers into and out of the shop, two versions of the write-off act, and the
 * shop write-off act. Every assembler follows the same path. It creates the Header and Content
 * containers, copies the identity, number and date through Util.requireNonNull, and builds the
 * note with EgaisEntityAssemblers.assembleComment. It then walks the items in their stored order,
 * skips empty lines and appends one position per remaining item. The methods share only the logger
 * and the mark-code regex, so calls are independent and need no particular order.
 */
package resto.external.egais.transfer.handlers;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.external.egais.dto.generated.AMCforDocType;
import resto.external.egais.dto.generated.ActChargeOnShopPositionType;
import resto.external.egais.dto.generated.ActChargeOnShopTypeV2;
import resto.external.egais.dto.generated.ActWriteOffPositionType3;
import resto.external.egais.dto.generated.ActWriteOffPositionType4;
import resto.external.egais.dto.generated.ActWriteOffShopPositionType;
import resto.external.egais.dto.generated.ActWriteOffShopTypeV2;
import resto.external.egais.dto.generated.ActWriteOffTypeV3;
import resto.external.egais.dto.generated.ActWriteOffTypeV4;
import resto.external.egais.dto.generated.InformF1F2V3;
import resto.external.egais.dto.generated.InformF1F2V4;
import resto.external.egais.dto.generated.InformF2TypeItem;
import resto.external.egais.dto.generated.MarkCodeInfoType;
import resto.external.egais.dto.generated.TransferFromShopPositionType;
import resto.external.egais.dto.generated.TransferFromShopType;
import resto.external.egais.dto.generated.TransferToShopPositionType;
import resto.external.egais.dto.generated.TransferToShopType;
import resto.external.egais.dto.generated.TypeChargeOn;
import resto.external.egais.dto.generated.TypeWriteOff;
import resto.external.egais.model.markinfo.EgaisMark;
import resto.external.egais.model.shop.EgaisShopIncoming;
import resto.external.egais.model.shop.EgaisShopIncomingItem;
import resto.external.egais.model.shop.EgaisShopTransfer;
import resto.external.egais.model.shop.EgaisShopTransferItem;
import resto.external.egais.model.shop.EgaisShopWriteoff;
import resto.external.egais.model.shop.EgaisShopWriteoffItem;
import resto.utils.DecimalUtils;
import resto.utils.Util;
import resto.utils.log4j.RestoLogger;

/**
 * Holds static assemblers and keeps no state between calls; each call reads its input document and
 * returns a newly built object.
 */
public class EgaisShopAssemblers {
    /**
     * Used only for debug messages about lines that are left out of the outgoing document.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    // Убирает префикс пространства имён из тегов MarkCode
    private static final Pattern FIX_MARK_CODE_INFO_PATTERN = Pattern.compile("<(/?)[a-z0-9]{0,5}:MarkCode>");
    /**
     * Rewrites serialized XML text so MarkCode tags lose a namespace prefix of up to five
     * lowercase letters or digits, while group 1 keeps the closing slash. For example,
     * "<ce:MarkCode>" becomes "<MarkCode>" and "</ce:MarkCode>" becomes "</MarkCode>". Tags whose
     * prefix is longer or uppercase, or that carry attributes, do not match and are left as they
     * are.
     */
    public static final Function<String, String> FIX_MARK_CODE_INFO_FUNCTION = xml ->
            FIX_MARK_CODE_INFO_PATTERN.matcher(xml).replaceAll("<$1MarkCode>");

    /**
     * 10в. Акт постановки на баланс магазина
     *
     * @param document нескладовой документ об оприходовании
     * @return форма 10в
     */
    @NotNull
    public static ActChargeOnShopTypeV2 assembleIncomingShopV2(@NotNull EgaisShopIncoming document) {
        // Header and Content must be attached before any field is filled, because every later
        // setter reaches them through getHeader() and getContent().
        var act = new ActChargeOnShopTypeV2();
        act.setHeader(new ActChargeOnShopTypeV2.Header());
        act.setContent(new ActChargeOnShopTypeV2.Content());

        // The message passed to requireNonNull is formatted on every call, so the document's
        // string form is built even when the identity is present.
        act.setIdentity(Util.requireNonNull(document.getIdentityId(),
                String.format("document identity must be not null, document %s", document)));

        act.getHeader().setNumber(Util.requireNonNull(document.getDocumentNumber(),
                String.format("document number must be not null, document %s", document)));

        act.getHeader().setActDate(Util.requireNonNull(document.getDateIncoming(),
                String.format("document date must be not null, document %s", document)));

        act.getHeader().setNote(EgaisEntityAssemblers.assembleComment(document.getComment()));

        // getEgaisIncomingType() is dereferenced directly, so a document without an incoming type
        // cannot be assembled; its EGAIS id must be a value the generated TypeChargeOn enum
        // accepts.
        act.getHeader().setTypeChargeOn(TypeChargeOn.fromValue(document.getEgaisIncomingType().getEgaisId()));

        // The write-off reference is set only when one exists, so the element stays absent instead
        // of being sent empty.
        if (document.getMixedWriteoffRegId() != null){
            act.getHeader().setActWriteOff(document.getMixedWriteoffRegId());
        }

        // Lines with a null or zero amount are dropped, but the surviving positions keep their
        // item numbers. For example, items 1, 2 and 3 with item 2 at zero produce positions "1"
        // and "3", not "1" and "2".
        for (EgaisShopIncomingItem documentItem : document.getItems()) {
            BigDecimal quantity = documentItem.getAmount();
            if (DecimalUtils.isNullOrZero(quantity)) {
                // Checking the debug level first avoids building the document and item strings
                // when debug logging is off.
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Not sending empty line of document. Document %s, item %s", document, documentItem));
                }
                continue;
            }

            var position = new ActChargeOnShopPositionType();
            position.setIdentity(String.valueOf(documentItem.getNum()));
            position.setQuantity(quantity);
            // The charge-on act carries a full product description from assembleProductInfoV2,
            // whereas the transfer forms below send only the alcohol code.
            position.setProduct(EgaisEntityAssemblers.assembleProductInfoV2(documentItem.getProductInfo()));

            act.getContent().getPosition().add(position);

        }
        return act;
    }

    /**
     * 3в. Товарно-транспортная накладная, возврат
     *
     * @param document внутренний складской возврат
     * @return форма 3в
     */
    @NotNull
    public static TransferToShopType assembleTransferToShop(@NotNull EgaisShopTransfer document) {
        // Builds the transfer into the shop; its header mirrors the other forms and carries no
        // operation type.
        var transfer = new TransferToShopType();
        transfer.setHeader(new TransferToShopType.Header());
        transfer.setContent(new TransferToShopType.Content());

        transfer.setIdentity(Util.requireNonNull(document.getIdentityId(),
                String.format("document identity must be not null, document %s", document)));

        transfer.getHeader().setTransferNumber(Util.requireNonNull(document.getDocumentNumber(),
                String.format("document number must be not null, document %s", document)));

        transfer.getHeader().setTransferDate(Util.requireNonNull(document.getDateIncoming(),
                String.format("document date must be not null, document %s", document)));

        transfer.getHeader().setNote(EgaisEntityAssemblers.assembleComment(document.getComment()));

        // The same skip rule applies: an item with a null or zero amount produces no position.
        for (EgaisShopTransferItem documentItem : document.getItems()) {
            BigDecimal quantity = documentItem.getAmount();
            if (DecimalUtils.isNullOrZero(quantity)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Not sending empty line of document. Document %s, item %s", document, documentItem));
                }
                continue;
            }

            var position = new TransferToShopPositionType();
            position.setIdentity(String.valueOf(documentItem.getNum()));
            // This reads the same amount that was already checked as quantity, so it is never null
            // or zero here.
            position.setQuantity(documentItem.getAmount());
            // getProductInfo() is dereferenced, so every non-empty line needs product info, and
            // its alcohol code is mandatory.
            position.setProductCode(
                    Util.requireNonNull(documentItem.getProductInfo().getAlcCode(),
                            String.format("item alcCode must be not null. Document %s, item %s", document, documentItem))
            );

            // The F2 register block is always attached, even when getBRegId() returns null, unlike
            // the write-off acts, which add it only when an id exists.
            var bReg = new InformF2TypeItem();
            bReg.setF2RegId(documentItem.getBRegId());
            position.setInformF2(bReg);

            transfer.getContent().getPosition().add(position);

        }
        return transfer;
    }

    /**
     * 4в. Товарно-транспортная накладная, списание либо возврат  поставщику
     *
     * @param document внутренний складской возврат
     * @return форма 4в
     */
    @NotNull
    public static TransferFromShopType assembleTransferFromShop(@NotNull EgaisShopTransfer document) {
        // Builds the outgoing transfer; it matches assembleTransferToShop field for field but uses
        // the TransferFromShop types.
        var transfer = new TransferFromShopType();
        transfer.setHeader(new TransferFromShopType.Header());
        transfer.setContent(new TransferFromShopType.Content());

        transfer.setIdentity(Util.requireNonNull(document.getIdentityId(),
                String.format("document identity must be not null, document %s", document)));

        transfer.getHeader().setTransferNumber(Util.requireNonNull(document.getDocumentNumber(),
                String.format("document number must be not null, document %s", document)));

        transfer.getHeader().setTransferDate(Util.requireNonNull(document.getDateIncoming(),
                String.format("document date must be not null, document %s", document)));

        transfer.getHeader().setNote(EgaisEntityAssemblers.assembleComment(document.getComment()));

        for (EgaisShopTransferItem documentItem : document.getItems()) {
            BigDecimal quantity = documentItem.getAmount();
            if (DecimalUtils.isNullOrZero(quantity)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Not sending empty line of document. Document %s, item %s", document, documentItem));
                }
                continue;
            }

            var position = new TransferFromShopPositionType();
            position.setIdentity(String.valueOf(documentItem.getNum()));
            position.setQuantity(quantity);
            position.setProductCode(
                    Util.requireNonNull(documentItem.getProductInfo().getAlcCode(),
                            String.format("item alcCode must be not null. Document %s, item %s", document, documentItem))
            );

            // As in the inbound transfer, each position always gets an F2 block holding the item's
            // register id.
            var bReg = new InformF2TypeItem();
            bReg.setF2RegId(documentItem.getBRegId());
            position.setInformF2(bReg);

            transfer.getContent().getPosition().add(position);
        }
        return transfer;
    }

    /**
     * 12. Акт списания, версия 3
     *
     * @param document нескладское списание
     * @return форма ActWriteOffTypeV3
     */
    @NotNull
    public static ActWriteOffTypeV3 assembleWriteOffV3(@NotNull EgaisShopWriteoff document) {
        // The version 3 write-off act identifies goods by register id and marks only, not by
        // product description.
        var act = new ActWriteOffTypeV3();
        act.setHeader(new ActWriteOffTypeV3.Header());
        act.setContent(new ActWriteOffTypeV3.Content());

        act.setIdentity(Util.requireNonNull(document.getIdentityId(),
                String.format("document identity must be not null, document %s", document)));

        act.getHeader().setActNumber(Util.requireNonNull(document.getDocumentNumber(),
                String.format("document number must be not null, document %s", document)));

        act.getHeader().setActDate(Util.requireNonNull(document.getDateIncoming(),
                String.format("document date must be not null, document %s", document)));

        act.getHeader().setNote(EgaisEntityAssemblers.assembleComment(document.getComment()));

        // getEgaisWriteoffType() must be non-null, and its EGAIS id must map onto the generated
        // TypeWriteOff enum.
        act.getHeader().setTypeWriteOff(TypeWriteOff.fromValue(document.getEgaisWriteoffType().getEgaisId()));

        for (EgaisShopWriteoffItem documentItem : document.getItems()) {
            BigDecimal quantity = documentItem.getAmount();
            if (DecimalUtils.isNullOrZero(quantity)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Not sending empty line of document. Document %s, item %s", document, documentItem));
                }
                continue;
            }

            var position = new ActWriteOffPositionType3();
            position.setIdentity(String.valueOf(documentItem.getNum()));
            position.setQuantity(quantity);

            // The InformF1F2 wrapper is always set, so a line without a register id still carries
            // an empty wrapper rather than no element.
            var informF1F2V3 = new InformF1F2V3();
            if (documentItem.getBRegId() != null) {
                var informF2TypeItem = new InformF2TypeItem();
                informF2TypeItem.setF2RegId(documentItem.getBRegId());
                informF1F2V3.setInformF2(informF2TypeItem);
            }
            position.setInformF1F2(informF1F2V3);

            // A null or empty mark list leaves MarkCodeInfo out entirely. Otherwise each EgaisMark
            // is reduced to its mark string, in list order.
            if (documentItem.getMarks() != null && !documentItem.getMarks().isEmpty()) {
                position.setMarkCodeInfo(new AMCforDocType());
                position.getMarkCodeInfo().getAmc().addAll(
                        documentItem.getMarks().stream().map(EgaisMark::getMark).collect(Collectors.toList()));
            }

            // The sale sum is optional and is copied only when present.
            if (documentItem.getSumSale() != null) {
                position.setSumSale(documentItem.getSumSale());
            }

            act.getContent().getPosition().add(position);

        }
        return act;
    }

    /**
     * 12. Акт списания, версия 4
     *
     * @param document нескладское списание
     * @return форма ActWriteOffTypeV4
     */
    @NotNull
    public static ActWriteOffTypeV4 assembleWriteOffV4(@NotNull EgaisShopWriteoff document) {
        // Version 4 adds write-off by volume as an alternative to write-off by quantity.
        var act = new ActWriteOffTypeV4();
        act.setHeader(new ActWriteOffTypeV4.Header());
        act.setContent(new ActWriteOffTypeV4.Content());

        act.setIdentity(Util.requireNonNull(document.getIdentityId(),
                String.format("document identity must be not null, document %s", document)));

        act.getHeader().setActNumber(Util.requireNonNull(document.getDocumentNumber(),
                String.format("document number must be not null, document %s", document)));

        act.getHeader().setActDate(Util.requireNonNull(document.getDateIncoming(),
                String.format("document date must be not null, document %s", document)));

        act.getHeader().setNote(EgaisEntityAssemblers.assembleComment(document.getComment()));

        act.getHeader().setTypeWriteOff(TypeWriteOff.fromValue(document.getEgaisWriteoffType().getEgaisId()));

        for (EgaisShopWriteoffItem documentItem : document.getItems()) {
            BigDecimal quantity = documentItem.getAmount();
            Integer volume = documentItem.getVolume();
            // A line is dropped only when both measures are empty. For example, amount 0 with
            // volume 500 is kept, while amount null with volume null or 0 is skipped.
            if (DecimalUtils.isNullOrZero(quantity) && (volume == null || volume == 0)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Not sending empty line of document. Document %s, item %s", document, documentItem));
                }
                continue;
            }

            var position = new ActWriteOffPositionType4();
            position.setIdentity(String.valueOf(documentItem.getNum()));

            ActWriteOffPositionType4.Writeoffvolume writeoffVolume = new ActWriteOffPositionType4.Writeoffvolume();
            // The two measures are mutually exclusive, and a positive volume takes precedence.
            // Volume 500 with amount 2 sends only Volume 500, while volume null with amount 1.5
            // sends only Quantity 1.5.
            if (volume != null && volume > 0) {
                // The boxed Integer is unboxed and widened to BigInteger, which the generated type
                // requires for this field.
                writeoffVolume.setVolume(BigInteger.valueOf(volume));
            } else {
                writeoffVolume.setQuantity(quantity);
            }
            position.setWriteoffvolume(writeoffVolume);

            // The same rule applies as in version 3: the wrapper is always present, and the F2
            // register entry only when the item has a register id.
            var informF1F2V4 = new InformF1F2V4();
            if (documentItem.getBRegId() != null) {
                var informF2TypeItem = new InformF2TypeItem();
                informF2TypeItem.setF2RegId(documentItem.getBRegId());
                informF1F2V4.setInformF2(informF2TypeItem);
            }
            position.setInformF1F2(informF1F2V4);

            // Marks go into an AMCforDocType list exactly as in version 3.
            if (documentItem.getMarks() != null && !documentItem.getMarks().isEmpty()) {
                position.setMarkCodeInfo(new AMCforDocType());
                position.getMarkCodeInfo().getAmc().addAll(
                        documentItem.getMarks().stream().map(EgaisMark::getMark).collect(Collectors.toList()));
            }

            if (documentItem.getSumSale() != null) {
                position.setSumSale(documentItem.getSumSale());
            }

            act.getContent().getPosition().add(position);

        }
        return act;
    }

    /**
     * 12в. Акт списания спиртной продукции
     *
     * @param document нескладское списание
     * @return форма 12в
     */
    @NotNull
    public static ActWriteOffShopTypeV2 assembleWriteOffShopV2(@NotNull EgaisShopWriteoff document) {
        // The shop write-off act describes each product in full through assembleProductInfoV2
        // instead of referencing it by register id.
        var act = new ActWriteOffShopTypeV2();
        act.setHeader(new ActWriteOffShopTypeV2.Header());
        act.setContent(new ActWriteOffShopTypeV2.Content());

        act.setIdentity(Util.requireNonNull(document.getIdentityId(),
                String.format("document identity must be not null, document %s", document)));

        act.getHeader().setActNumber(Util.requireNonNull(document.getDocumentNumber(),
                String.format("document number must be not null, document %s", document)));

        act.getHeader().setActDate(Util.requireNonNull(document.getDateIncoming(),
                String.format("document date must be not null, document %s", document)));

        act.getHeader().setNote(EgaisEntityAssemblers.assembleComment(document.getComment()));

        act.getHeader().setTypeWriteOff(TypeWriteOff.fromValue(document.getEgaisWriteoffType().getEgaisId()));

        for (EgaisShopWriteoffItem documentItem : document.getItems()) {
            BigDecimal quantity = documentItem.getAmount();
            // Only the amount is checked here, because this form has no volume alternative.
            if (DecimalUtils.isNullOrZero(quantity)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Not sending empty line of document. Document %s, item %s", document, documentItem));
                }
                continue;
            }

            var position = new ActWriteOffShopPositionType();
            position.setIdentity(String.valueOf(documentItem.getNum()));
            position.setQuantity(quantity);
            position.setProduct(EgaisEntityAssemblers.assembleProductInfoV2(documentItem.getProductInfo()));

            // Marks are placed in a MarkCodeInfoType's MarkCode list rather than the AMC list used
            // by versions 3 and 4; a null or empty mark list omits the element.
            if (documentItem.getMarks() != null && !documentItem.getMarks().isEmpty()) {
                var markCodeInfoType = new MarkCodeInfoType();
                markCodeInfoType.getMarkCode().addAll(
                        documentItem.getMarks().stream().map(EgaisMark::getMark).collect(Collectors.toList()));

                position.setMarkCodeInfo(markCodeInfoType);
            }

            // The sale sum is added only when set, so positions without one carry no SumSale
            // element.
            if (documentItem.getSumSale() != null) {
                position.setSumSale(documentItem.getSumSale());
            }

            act.getContent().getPosition().add(position);

        }
        return act;
    }
}
