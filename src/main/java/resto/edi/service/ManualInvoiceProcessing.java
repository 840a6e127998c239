/*
 * Builds an incoming invoice from an EDI order that is past the CREATED status, and returns it
 * without saving it. createInvoice first fills the header: EDI system, supplier, store, resolved
 * date, number, comment and due date. It then chooses where the items come from. Orders whose
 * status counts as confirmed by the EDI server use the confirmed quantities and prices. Other
 * orders use the ordered ones. Both item paths get a price from calculatePrice and an amount in
 * the product's main unit, then share fillInvoiceItem for the common fields.
 */
package resto.edi.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentType;
import resto.back.store.Container;
import resto.back.store.DocumentHelper;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.caller.TerminalSessionImpl;
import resto.db.Guid;
import resto.edi.documents.EdiIncomingInvoice;
import resto.edi.documents.EdiInvoiceStatus;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderItem;
import resto.edi.documents.EdiOrderItemStatus;
import resto.edi.documents.EdiOrderStatus;
import resto.edi.systems.EdiSystemType;
import resto.edi.transfer.parser.KonturHelper;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

public class ManualInvoiceProcessing {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    public static EdiIncomingInvoice createInvoice(@NotNull EdiOrderDocument order, @Nullable String number,
                                                   @Nullable Date date) {
        // Only CREATED is refused; every other status goes on, including statuses the server has
        // not confirmed.
        if (order.getEdiStatus() == EdiOrderStatus.CREATED) {
            throw DisplayableException.error(RestoServerErrors.ErrorToCreateInvoiceFromUnprocessedOrder,
                    order.getDocumentNumber());
        }

        // The item source is chosen once here, but the fallback below reads the order status
        // again.
        boolean useConfirmedFields = order.getEdiStatus().isConfirmedByEdiServer();

        EdiIncomingInvoice invoice = new EdiIncomingInvoice();
        // В документ подставляется ЕДИ-система, полученная из заказа
        invoice.setEdiSystem(order.getEdiSystem());

        invoice.setId(Guid.next());
        invoice.setProcessingStatus(EdiInvoiceStatus.CREATED);
        invoice.setEdiOrder(order);

        // The date comes from the first non-null of the explicit date, the confirmed delivery
        // date, the delivery date and the operation date, then passes through the document
        // processing-date rule.
        Date incomingDate = resolveIncomingInvoiceDate(order, date);
        invoice.setDateIncoming(incomingDate);
        invoice.setSupplier(order.getSeller());
        invoice.setDefaultStore(order.getStore());

        invoice.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
        // Modified info starts as the same value as the created info.
        invoice.setModifiedInfo(invoice.getCreatedInfo());

        // The number is generated only after the EDI system, date, supplier and store are set, so
        // the generator receives an invoice with those fields already filled.
        if (number == null) {
            number = DocumentService.getDocumentNumberManager().generateNew(invoice);
        }
        invoice.setDocumentNumber(number);
        // The comment always names the source order, and it adds the order's own comment only when
        // that comment is non-null.
        if (order.getComment() == null) {
            invoice.setComment(
                    LocalizationUtil.getMessage(RestoServerResources.DOCUMENT_CREATED_BASED_ON_ORDER, order.getDocumentNumber())
            );
        } else {
            invoice.setComment(
                    LocalizationUtil.getMessage(RestoServerResources.DOCUMENT_CREATED_BASED_ON_ORDER_WITH_COMMENT,
                            order.getDocumentNumber(), order.getComment())
            );
        }

        if (useConfirmedFields) {
            createConfirmedInvoiceItems(order, invoice);
            // If every confirmed item was filtered out or had a zero confirmed amount, a
            // DESPATCHED order is rebuilt from its ordered lines instead. In the same case, other
            // confirmed statuses keep an invoice with no items.
            if (invoice.getItems().isEmpty() && order.getEdiStatus() == EdiOrderStatus.DESPATCHED) {
                createOrderedInvoiceItems(order, invoice);
            }
        } else {
            createOrderedInvoiceItems(order, invoice);
        }

        // This must run after the incoming date is set, because the payment date is computed from
        // that date and the seller.
        Date dueDate = DocumentHelper.getPaymentDate(invoice.getDateIncoming(), order.getSeller());
        invoice.setDueDate(dueDate);

        return invoice;
    }

    /**
     * The result of getDocumentProcessingDate is what is returned, with the chosen candidate
     * passed as both of its date arguments, so the final date may differ from the candidate.
     */
    @NotNull
    private static Date resolveIncomingInvoiceDate(@NotNull EdiOrderDocument order, @Nullable Date invoiceDate) {
        Date result = invoiceDate;
        if (result == null) {
            result = order.getConfirmedDeliveryDate();
        }
        if (result == null) {
            result = order.getDeliveryDate();
        }
        if (result == null) {
            result = TerminalSessionImpl.getOpDate();
        }
        return DocumentService.getDocumentProcessingDate(DocumentType.INCOMING_INVOICE, result, result);
    }

    /**
     * Only ACCEPTED and CHANGED items are used, and their rows are renumbered from 1. For example,
     * if order items 1, 2 and 3 exist and item 2 has another status, the invoice rows are 1 and 2.
     * The order's own number is kept in orderNum.
     */
    private static void createConfirmedInvoiceItems(@NotNull EdiOrderDocument order,
                                                    @NotNull EdiIncomingInvoice invoice) {
        int num = 1;

        List<EdiOrderItem> orderItems = order.getItems().stream()
                .filter(ediOrderItem -> ediOrderItem.getStatus() == EdiOrderItemStatus.ACCEPTED ||
                        ediOrderItem.getStatus() == EdiOrderItemStatus.CHANGED)
                .collect(Collectors.toList());

        for (EdiOrderItem item : orderItems) {
            BigDecimal price = calculatePrice(order.getEdiSystem().getSystemType(), item, true);

            // These checks run before the zero-amount skip, so even a rejected line must carry all
            // three confirmed fields or a NullPointerException naming the order and item is
            // thrown.
            MeasureUnit confirmedEdiAmountUnit = Objects.requireNonNull(item.getConfirmedEdiAmountUnit(), String.format(
                    "Field confirmedEdiAmountUnit must be not null: %s/%s", order, item));
            BigDecimal confirmedAmount = Objects.requireNonNull(item.getConfirmedAmount(), String.format(
                    "Field confirmedAmount must be not null: %s/%s", order, item));
            BigDecimal confirmedOnePlaceAmount = Objects.requireNonNull(item.getConfirmedOnePlaceAmount(), String.format(
                    "Field confirmedOnePlaceAmount must be not null: %s/%s", order, item));

            // A zero confirmed amount marks a rejected line. It is skipped before num is
            // incremented, so it uses up no row number.
            if (DecimalUtils.isNullOrZero(confirmedAmount)) {
                LOG.info(String.format("Ignoring rejected order item: %s/%s", order, item));
                continue;
            }

            // The confirmed amount is converted from the confirmed EDI unit into the product's
            // main unit, using the confirmed amount per place.
            BigDecimal invoiceAmount = KonturHelper.calculateInvoiceAmountByOrderAmount(item.getProduct(),
                    confirmedEdiAmountUnit, item.getProduct().getMainUnit(), confirmedAmount,
                    confirmedOnePlaceAmount);

            // Both unit arguments are the product's main unit, which matches the converted
            // invoiceAmount. The VAT sum comes from the confirmed VAT sum.
            IncomingInvoiceItem invoiceItem = new IncomingInvoiceItem(invoice, num++, item.getProduct(),
                    order.getStore(), price, invoiceAmount, item.getConfirmedSumVAT(), item.getProduct().getMainUnit(),
                    item.getProduct().getMainUnit());

            fillInvoiceItem(invoiceItem, item, invoiceAmount);
            // The sum without VAT is taken from the item's confirmed sum, and no price without
            // VAT is set on this path.
            invoiceItem.setSumWithoutNds(item.getConfirmedSum());

            invoice.addItem(invoiceItem);
        }
    }

    /**
     * Every order item is copied whatever its status, with its own order number as the row number.
     * Only the EDI amount unit must be non-null here.
     */
    private static void createOrderedInvoiceItems(@NotNull EdiOrderDocument order, @NotNull EdiIncomingInvoice invoice) {
        for (EdiOrderItem item : order.getItems()) {
            BigDecimal price = calculatePrice(order.getEdiSystem().getSystemType(), item, false);

            MeasureUnit ediAmountUnit = Objects.requireNonNull(item.getEdiAmountUnit(), String.format(
                    "Field ediAmountUnit of %s (document %s) must be not null", item, order));

            BigDecimal invoiceAmount = KonturHelper.calculateInvoiceAmountByOrderAmount(item.getProduct(),
                    ediAmountUnit, item.getProduct().getMainUnit(), item.getAmount(), item.getOnePlaceAmount());

            IncomingInvoiceItem invoiceItem = new IncomingInvoiceItem(invoice, item.getNum(), item.getProduct(),
                    order.getStore(), price, invoiceAmount, item.getSumWithVAT(), item.getProduct().getMainUnit(),
                    item.getProduct().getMainUnit());

            fillInvoiceItem(invoiceItem, item, invoiceAmount);

            // The price and sum without VAT are copied directly from the ordered fields, while the
            // main price comes from calculatePrice.
            invoiceItem.setPriceWithoutNds(item.getPrice());
            invoiceItem.setSumWithoutNds(item.getSum());

            invoice.addItem(invoiceItem);
        }
    }

    // Для подтверждённого заказа цена берётся из подтверждённых полей, иначе из заказанных.
    @NotNull
    private static BigDecimal calculatePrice(@NotNull EdiSystemType ediSystemType, @NotNull EdiOrderItem item,
                                             boolean isConfirmedOrder) {

        Product itemProduct = item.getProduct();
        Container itemContainer = item.getContainer();
        MeasureUnit itemMainUnit = item.getProduct().getMainUnit();

        BigDecimal itemEdiPrice;
        // The VAT-inclusive price is preferred, and the net price is used when it is null;
        // guardNulls handles the case where both are null.
        if (isConfirmedOrder) {
            itemEdiPrice = DecimalUtils.guardNulls(
                    CollectionsUtil.firstNotNull(item.getConfirmedPriceVAT(), item.getConfirmedPrice())
            );
        } else {
            itemEdiPrice = DecimalUtils.guardNulls(
                    CollectionsUtil.firstNotNull(item.getPriceWithVAT(), item.getPrice())
            );
        }

        // The amount per place comes from the confirmed field when confirmed prices are used, and
        // from the ordered field otherwise.
        BigDecimal itemOnePlaceAmount = isConfirmedOrder ? item.getConfirmedOnePlaceAmount() : item.getOnePlaceAmount();

        // KONTUR_EDI_SYSTEM uses KonturHelper's conversion; every other system type uses
        // EdiHelper. Both receive the same five inputs.
        BigDecimal invoicePrice = (ediSystemType == EdiSystemType.KONTUR_EDI_SYSTEM ?
                KonturHelper.calculateInvoicePriceByEdiPrice(itemProduct, itemContainer, itemMainUnit,
                        itemEdiPrice, itemOnePlaceAmount) :
                EdiHelper.calculateInvoicePrice(itemProduct, itemContainer, itemMainUnit,
                        itemEdiPrice, itemOnePlaceAmount));

        return invoicePrice;
    }

    private static void fillInvoiceItem(IncomingInvoiceItem invoiceItem, EdiOrderItem item,
                                        BigDecimal invoiceAmount) {
        // orderNum links the invoice row back to the order line, which matters because the
        // confirmed path renumbers rows.
        invoiceItem.setOrderNum(item.getNum());
        // Ставка НДС берётся из налоговой категории продукта, если она задана
        if (item.getProduct().getTaxCategory() != null) {
            invoiceItem.setNdsPercent(item.getProduct().getTaxCategory().getVatPercent());
        }
        invoiceItem.setComment(item.getComment());
        invoiceItem.setSupplierProduct(item.getSupplierProduct());
        // The actual amount starts equal to the computed invoice amount.
        invoiceItem.setActualAmount(invoiceAmount);
        invoiceItem.setContainerId(item.getContainerId());
    }
}
