/*
 * Applies a supplier invoice to an EDI order. processInvoice is transactional: it checks that the
 * order is an EDI document with an identifier and that its status allows an invoice, then
 * delegates to processInvoiceInternal. That method records the confirmed delivery date and fills
 * each item's confirmed fields, either from the invoice lines or by copying the ordered values. It
 * then marks the order EXECUTED, creates an EdiIncomingInvoice saved as NEW, and bumps the order
 * revision when the order is in an open period. A missing required line field throws
 * DisplayableApiException out of the transactional method.
 */
package resto.api.v1.edi.process;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.api.DisplayableApiException;
import resto.api.v1.edi.dto.InvoiceDto;
import resto.api.v1.edi.dto.InvoiceItemDto;
import resto.api.v1.edi.dto.QuantityDto;
import resto.back.documents.DocumentStatus;
import resto.back.store.MeasureUnitHelper;
import resto.back.store.SystemMeasureUnit;
import resto.db.Transactional;
import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderItem;
import resto.edi.documents.EdiOrderItemStatus;
import resto.edi.documents.EdiOrderStatus;
import resto.edi.service.ManualInvoiceProcessing;
import resto.utils.log4j.RestoLogger;

public class EdiApiInvoiceProcessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * TO_SEND, SENT and DESPATCHED orders are still accepted, with only a warning logged.
     * Confirmed orders are the expected case. Rejecting EXECUTED keeps a repeated invoice from
     * creating a second incoming invoice.
     */
    @Transactional
    public static void processInvoice(@NotNull EdiOrderDocument order, @NotNull InvoiceDto invoiceDto) {
        final EdiDocumentIdentifier ediId = order.getEdiId();

        if (ediId == null || !order.isEdiDocument()) {
            throw new DisplayableApiException(String.format("ediId must by specified and isEdiDocument must be true: %s", order));
        }

        switch (order.getEdiStatus()) {
            case TO_SEND:
                LOG.warn.format("Invoice got for non-acknowledged order: %s", order);
                processInvoiceInternal(order, invoiceDto);
                break;
            case SENT:
                LOG.warn.format("Invoice got for non-confirmed order: %s", order);
                processInvoiceInternal(order, invoiceDto);
                break;
            case CONFIRMED:
            case CONFIRMED_WITH_CHANGES:
                LOG.info(String.format("Invoice got for confirmed order: %s", order));
                processInvoiceInternal(order, invoiceDto);
                break;
            case DESPATCHED:
                LOG.warn.format("Invoice got for despatched order: %s", order);
                processInvoiceInternal(order, invoiceDto);
                break;
            case EXECUTED:
                // The first argument carries only the formatted ediId; the second carries the full
                // order description.
                throw new DisplayableApiException(
                        String.format("Order %s already executed", ediId.format()),
                        RestoException.format("Repeated invoice got for executed order: %s", order));
            case CANCELED:
            default:
                throw new DisplayableApiException(String.format("Cannot process invoice for order %s in status %s", ediId.format(), order.getEdiStatus()));
        }
    }

    private static void processInvoiceInternal(@NotNull EdiOrderDocument order, @NotNull InvoiceDto invoiceDto) {
        final InvoiceDto.DeliveryInfo deliveryInfo = invoiceDto.getDeliveryInfo();

        // Если поставщик указал, когда будет доставка, то выставляем подтвержденное дату поставки в заказе
        if (deliveryInfo != null
                && deliveryInfo.getEstimatedDeliveryDateTime() != null
                && order.getConfirmedDeliveryDate() == null) {
            order.setConfirmedDeliveryDate(deliveryInfo.getEstimatedDeliveryDateTime());
        }

        // Если в накладной есть строки с ценами, то обрабатываем и заказ
        if (invoiceDto.getLineItems() != null && invoiceDto.getLineItems().getLineItem() != null) {
            processInvoiceItems(order, invoiceDto.getLineItems().getLineItem());

            LOG.info(String.format("Order executed: %s", order));
            order.setEdiStatus(EdiOrderStatus.EXECUTED);
        } else {
            // Если в накладной нет строк с ценами, то заказ целиком исполнен как есть
            order.updating();
            for (final EdiOrderItem item : order.getItems()) {
                // Each ordered value is copied into its confirmed counterpart (sum with VAT into
                // confirmedSumVAT, and so on), and every item becomes ACCEPTED.
                item.setConfirmedSum(item.getSum());
                item.setConfirmedAmount(item.getAmount());
                item.setConfirmedAmountInPrimaryUnits(item.getAmountInPrimaryUnits());
                item.setConfirmedSumVAT(item.getSumWithVAT());
                item.setConfirmedComment(item.getComment());
                item.setConfirmedPrice(item.getPrice());
                item.setConfirmedPriceVAT(item.getPriceWithVAT());
                item.setConfirmedEdiAmountUnit(item.getEdiAmountUnit());
                item.setConfirmedOnePlaceAmount(item.getOnePlaceAmount());
                item.setStatus(EdiOrderItemStatus.ACCEPTED);
            }
            order.update();

            LOG.info(String.format("Order fully executed: %s", order));
            order.setEdiStatus(EdiOrderStatus.EXECUTED);
        }

        // Создаем входящую накладную
        LOG.info(String.format("Creating invoice for order: %s", order));

        // The incoming invoice is created only after the order's items and status are updated. It
        // uses the invoice's number and date and is saved with status NEW.
        final EdiIncomingInvoice invoice = ManualInvoiceProcessing.createInvoice(order, invoiceDto.getNumber(), invoiceDto.getDate());
        invoice.saveWithStatus(DocumentStatus.NEW);

        if (order.isInOpenPeriod()) {
            order.bumpRevision();
        }
    }

    private static void processInvoiceItems(@NotNull EdiOrderDocument order, @NotNull List<InvoiceItemDto> invoiceItemsDto) {
        final EdiDocumentIdentifier ediId = order.getEdiId();

        if (ediId == null || !order.isEdiDocument()) {
            throw new DisplayableApiException(String.format("ediId must by specified and isEdiDocument must be true: %s", order));
        }

        for (InvoiceItemDto invoiceItemDto : invoiceItemsDto) {
            // The line number is required. BigInteger.intValue keeps only the low 32 bits, so
            // values beyond the int range map to a different line number.
            final BigInteger orderNum = EdiApiDtoParsersHelper.checkNotNull("invoice.items.item.order", invoiceItemDto.getOrderLineNumber());
            final EdiOrderItem orderItem = order.getItemByNum(orderNum.intValue());

            // An unknown line number stops processing. Lines handled earlier in this loop have
            // already been changed on the order objects.
            if (orderItem == null) {
                throw new DisplayableApiException(String.format("Failed to find order line %d in order %s", orderNum.intValue(), ediId.format()),
                        RestoException.format("Failed to find order line %d in order: %s", orderNum.intValue(), order));
            }

            // The confirmed comment is overwritten only when the invoice line supplies one.
            if (invoiceItemDto.getComment() != null) {
                orderItem.setConfirmedComment(invoiceItemDto.getComment());
            }

            // The quantity is required and always goes to confirmedAmountInPrimaryUnits, whether
            // or not containers are used.
            final QuantityDto confirmedQuantity = EdiApiDtoParsersHelper.checkNotNull("invoice.items.item.confirmedQuantity", invoiceItemDto.getConfirmedQuantity());
            orderItem.setConfirmedAmountInPrimaryUnits(
                    EdiApiDtoParsersHelper.checkNotNull("invoice.items.item.confirmedQuantity.quantity", confirmedQuantity.getQuantity())
            );

            // Если поставщик указал количество в упаковках (контейнерах), то количество задается в штуках упаковок
            if (confirmedQuantity.getContainer() != null && confirmedQuantity.getContainerQuantity() != null) {
                orderItem.setConfirmedAmount(confirmedQuantity.getContainerQuantity());
                orderItem.setConfirmedOnePlaceAmount(confirmedQuantity.getContainer().getQuantity());
                orderItem.setConfirmedEdiAmountUnit(MeasureUnitHelper.getSystemMeasureUnitStrict(SystemMeasureUnit.PIECES));
            } else {
                // Если упаковки не используются, то количество в упаковках и в единицах измерения совпадает
                orderItem.setConfirmedAmount(confirmedQuantity.getQuantity());
                orderItem.setConfirmedOnePlaceAmount(BigDecimal.ONE);
                orderItem.setConfirmedEdiAmountUnit(orderItem.getProduct().getMainUnit());
            }

            if (invoiceItemDto.getPriceWithoutVat() != null) {
                orderItem.setConfirmedPrice(invoiceItemDto.getPriceWithoutVat());
            }

            // When no net price is set on the item, the VAT price is used for it as well. The
            // check reads the item's current confirmed price, so a net price set just above is not
            // replaced.
            if (invoiceItemDto.getPriceWithVat() != null) {
                orderItem.setConfirmedPriceVAT(invoiceItemDto.getPriceWithVat());
                if (orderItem.getConfirmedPrice() == null) {
                    orderItem.setConfirmedPrice(orderItem.getConfirmedPriceVAT());
                }
            }

            if (invoiceItemDto.getSumWithoutVat() != null) {
                orderItem.setConfirmedSum(invoiceItemDto.getSumWithoutVat());
            }

            // The local variable holds the required sum with VAT. It becomes the confirmed sum
            // only when no net sum has been set.
            final BigDecimal sumWithoutVat = EdiApiDtoParsersHelper.checkNotNull("invoice.items.item.sumWithVat", invoiceItemDto.getSumWithVat());
            orderItem.setConfirmedSumVAT(sumWithoutVat);
            if (orderItem.getConfirmedSum() == null) {
                orderItem.setConfirmedSum(sumWithoutVat);
            }
        }
    }

}
