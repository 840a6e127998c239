/*
 * Applies a supplier's response to an EDI order to that order document. The public entry checks
 * that the order went out over EDI and that the buyer matches, then acts on the order's current
 * EDI status. For an accepted response it either copies every ordered value into the confirmed
 * fields, or matches each response line to an order item. Lines are matched by line number, or by
 * product lookup through GTIN, buyer code or the seller's price list. Lines that match no product
 * become additional items. Each item's status is derived by comparing confirmed values with
 * ordered ones, and the order's final status follows from those item statuses.
 */
package resto.api.v1.edi.process;

import static java.lang.String.format;
import static resto.api.v1.edi.process.EdiApiDtoParsersHelper.checkNotNull;
import static resto.api.v1.edi.process.EdiApiDtoParsersHelper.toMeasureUnit;
import static resto.utils.DecimalUtils.guardNulls;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.api.DisplayableApiException;
import resto.api.v1.edi.assemble.EdiApiDtoAssembleHelper;
import resto.api.v1.edi.assemble.EdiApiOrderAssembler;
import resto.api.v1.edi.dto.ContractorDto;
import resto.api.v1.edi.dto.OrderResponseDto;
import resto.api.v1.edi.dto.OrderResponseItemDto;
import resto.api.v1.edi.dto.OrderResponseStatusDto;
import resto.api.v1.edi.dto.QuantityDto;
import resto.back.documents.AbstractDocument;
import resto.back.store.AbstractProductDocumentItem;
import resto.back.store.Container;
import resto.back.store.MeasureUnitHelper;
import resto.back.store.Product;
import resto.back.store.SystemMeasureUnit;
import resto.back.store.dao.LoadedProductsDao;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.core.RestoServiceLocator;
import resto.db.Transactional;
import resto.edi.documents.EdiAdditionalItem;
import resto.edi.documents.EdiDocumentEventsHelper;
import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderItem;
import resto.edi.documents.EdiOrderItemStatus;
import resto.edi.documents.EdiOrderStatus;
import resto.front.User;
import resto.utils.DecimalUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public class EdiApiOrderResponseProcessor {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Entry point; everything it reaches runs inside this transactional call. The order needs a
     * non-null EDI id and isEdiDocument true, or nothing is changed. Only TO_SEND and SENT orders
     * are processed, TO_SEND with a warning. A CANCELED order accepts only a REJECTED response.
     * Already confirmed orders and any other status throw, so a second response can never
     * overwrite earlier confirmed values.
     */
    @Transactional
    public static void processOrderResponse(@NotNull EdiOrderDocument order, @NotNull OrderResponseDto orderResponseDto) {
        EdiDocumentIdentifier ediDocumentId = order.getEdiId();
        if (ediDocumentId == null || !order.isEdiDocument()) {
            throw new DisplayableApiException(
                    format("Cannot process response to order which wasn't sent to EDI (order ediId must be not null and isEdiDocument must be true): %s",
                            order)
            );
        }

        // The buyer expected for this order is built from the order's store and compared with the
        // buyer named in the response. A mismatch throws with a user-facing message plus an
        // internal one that carries the full order.
        ContractorDto orderBuyer = EdiApiDtoAssembleHelper.toContractorDtoForStore(order.getStore());
        ContractorDto confirmedBuyer = orderResponseDto.getBuyer();
        if (!EdiApiDtoAssembleHelper.areContractorsMatch(orderBuyer, confirmedBuyer)) {
            throw new DisplayableApiException(
                    format("Confirmed buyer does not match order buyer. Confirmed: %s, order buyer: %s",
                            EdiApiDtoAssembleHelper.toStringContractorDto(confirmedBuyer),
                            EdiApiDtoAssembleHelper.toStringContractorDto(orderBuyer)
                    ),
                    RestoException.format("Confirmed buyer not matches order buyer for order: %s", order)
            );
        }

        switch (order.getEdiStatus()) {
            case TO_SEND:
                LOG.warn.format("Ordersp got for non-acknowledged order: %s", order);
                processOrderResponseInternal(order, orderResponseDto);
                break;
            case SENT:
                LOG.info(format("Ordersp got for order: %s", order));
                processOrderResponseInternal(order, orderResponseDto);
                break;
            case CANCELED:
                LOG.info(format("Ordersp got for canceled order: %s", order));
                // The status is read straight from the DTO here, without the null check used in
                // processOrderResponseInternal, so a null status also falls into the throwing
                // branch.
                if (orderResponseDto.getStatus() != OrderResponseStatusDto.REJECTED) {
                    throw new DisplayableApiException(format("Order %s canceled by user. Failed to accept it", ediDocumentId.format()));
                } else {
                    LOG.info(format("Canceled (by user) order %s discarded by supplier. Keep its canceled state", order));
                    // Only an event is fired and the EDI status is left as it is.
                    EdiDocumentEventsHelper.fireEdiDocumentDiscarded(order);
                    // NOTE оставляем статус заявки "отменен пользователем"
                }
                break;
            case CONFIRMED:
            case CONFIRMED_WITH_CHANGES:
                throw new DisplayableApiException(
                        format("Cannot confirm already confirmed order %s", ediDocumentId.format()),
                        RestoException.format("Cannot confirm order in status '%s': %s", order.getEdiStatus(), order)
                );
            default:
                throw new DisplayableApiException(
                        format("Cannot confirm order %s in status '%s'", ediDocumentId.format(), order.getEdiStatus()),
                        RestoException.format("Cannot confirm order in status '%s': %s", order.getEdiStatus(), order)
                );
        }
    }

    /**
     * The delivery date is copied before the status is examined, so it is stored for a rejected
     * response as well. The status then chooses between discarding the order and confirming items.
     */
    private static void processOrderResponseInternal(@NotNull EdiOrderDocument order,
                                                     @NotNull OrderResponseDto orderResponseDto) {

        if (orderResponseDto.getDeliveryInfo() != null && orderResponseDto.getDeliveryInfo().getEstimatedDeliveryDateTime() != null) {
            order.setConfirmedDeliveryDate(orderResponseDto.getDeliveryInfo().getEstimatedDeliveryDateTime());
        }

        // The response status is mandatory; the label names the missing field in the error.
        OrderResponseStatusDto orderResponseStatus = checkNotNull("ordersp@status", orderResponseDto.getStatus());
        switch (orderResponseStatus) {
            case REJECTED:
                LOG.info(format("Order rejected by supplier: %s", order));
                // Rejection changes only the order status; item confirmed fields and item statuses
                // stay as they were.
                order.setEdiStatus(EdiOrderStatus.DISCARDED);
                break;
            case ACCEPTED:
                LOG.info(format("Order accepted by supplier: %s", order));
                // A response with no line list is read as full acceptance of every ordered line
                // exactly as ordered.
                if (orderResponseDto.getLineItems() == null || orderResponseDto.getLineItems().getLineItem() == null) {
                    LOG.info(format("Order fully executed by supplier: %s", order));
                    // The item edits sit between order.updating() and order.update(); any new
                    // per-item write in this branch belongs between those two calls.
                    order.updating();
                    for (EdiOrderItem i : order.getItems()) {
                        // Позиции не переданы: подтверждаем каждую позицию в том виде, в котором она была заказана
                        i.setConfirmedSum(i.getSum());
                        i.setConfirmedAmount(i.getAmount());
                        i.setConfirmedAmountInPrimaryUnits(i.getAmountInPrimaryUnits());
                        i.setConfirmedSumVAT(i.getSumWithVAT());
                        i.setConfirmedComment(i.getComment());
                        i.setConfirmedPrice(i.getPrice());
                        i.setConfirmedPriceVAT(i.getPriceWithVAT());
                        i.setConfirmedEdiAmountUnit(i.getEdiAmountUnit());
                        i.setConfirmedOnePlaceAmount(i.getOnePlaceAmount());

                        i.setStatus(EdiOrderItemStatus.ACCEPTED);
                    }
                    order.update();
                    order.setEdiStatus(EdiOrderStatus.CONFIRMED);
                } else {
                    // Only the lines listed in the response are touched. Ordered items that are
                    // not listed keep whatever status they already had.
                    processConfirmedItems(order, orderResponseDto.getLineItems().getLineItem());

                    // Any additional item, or any item not ACCEPTED, makes the result
                    // CONFIRMED_WITH_CHANGES. Example: three ordered items, and the response lists
                    // two that both match; the third keeps its earlier status, so unless that was
                    // already ACCEPTED the order counts as changed. Additional items already on
                    // the order also count, not only ones added by this response.
                    if ((order.getAdditionalItems() != null && !order.getAdditionalItems().isEmpty()) ||
                            !order.getItems().stream().map(EdiOrderItem::getStatus).allMatch(s -> s == EdiOrderItemStatus.ACCEPTED)) {
                        // Есть обновления
                        LOG.info(format("Order confirmed with changes: %s", order));
                        order.setEdiStatus(EdiOrderStatus.CONFIRMED_WITH_CHANGES);
                    } else {
                        // Нет неизвестных и все положения в статусе 'Принято'
                        LOG.info(format("Order confirmed without changes: %s", order));
                        order.setEdiStatus(EdiOrderStatus.CONFIRMED);
                    }
                }
                break;
            default:
                // Response statuses other than REJECTED and ACCEPTED are not supported and abort
                // processing.
                throw RestoException.format("Response mode not implemented: %s", orderResponseStatus);
        }
    }

    /**
     * For each response line: find or create the target item, set comment and quantities, then
     * either zero everything for a rejected line or store prices and sums and decide between
     * ACCEPTED and CHANGED. Lines that become additional items skip all of this.
     */
    private static void processConfirmedItems(@NotNull EdiOrderDocument order,
                                              @NotNull List<OrderResponseItemDto> invoiceItemsDto) {
        for (OrderResponseItemDto orderResponseItemDto : invoiceItemsDto) {
            EdiOrderItem orderItem;
            BigInteger orderLineNumber = orderResponseItemDto.getOrderLineNumber();
            // Without a line number the line cannot be tied to an ordered item, so a native
            // product is looked up by codes and a new item is created from it.
            if (orderLineNumber == null) {
                LOG.info(format("Unable to find orderItem by orderLineNumber: no order line num in order item. Trying to create orderItem by internalBuyerCode/internalSupplierCode for order %s", order));
                Pair<Product, Product> supplierAndNativeProducts = findNativeAndSupplierProduct(orderResponseItemDto, order);
                if (supplierAndNativeProducts == null) {
                    EdiAdditionalItem additionalItem = createEdiAdditionalItem(orderResponseItemDto, order);
                    // The additional item gets the next free number and no item status; the
                    // continue skips all confirmed-value handling below.
                    order.addAdditionalItem(additionalItem);
                    continue;
                } else {
                    // Нашли нативный продукт, можно создавать из него позицию
                    Product nativeProduct = supplierAndNativeProducts.getFirstStrict();
                    Product supplierProduct = supplierAndNativeProducts.getSecond();
                    orderItem = createEmptyEdiOrderItem(orderResponseItemDto, order, nativeProduct, supplierProduct);
                    // The item is added to the order at once, so getNextEdiOrderItemLineNumber
                    // sees it when numbering later lines in the same response.
                    order.addItem(orderItem);
                }
            } else {
                // intValue keeps only the low 32 bits of the BigInteger. An unknown number aborts
                // the whole response instead of skipping the line.
                orderItem = order.getItemByNum(orderLineNumber.intValue());
                if (orderItem == null) {
                    throw new DisplayableApiException(format("No order item with orderLineNumber=%d", orderLineNumber.intValue()));
                }
            }
            if (orderResponseItemDto.getComment() != null) {
                orderItem.setConfirmedComment(orderResponseItemDto.getComment());
            }

            // Confirmed quantity and its quantity value are both mandatory; the quantity is always
            // stored as the amount in primary units.
            QuantityDto confirmedQuantity = checkNotNull("invoice.items.item.confirmedQuantity", orderResponseItemDto.getConfirmedQuantity());
            orderItem.setConfirmedAmountInPrimaryUnits(checkNotNull("invoice.items.item.confirmedQuantity.quantity", confirmedQuantity.getQuantity()));
            // Packed case, used only when both the container and the container count are given.
            // Example: quantity 12, container quantity 2, container.getQuantity() 6 gives
            // confirmed amount 2, one-place amount 6 and unit pieces, while primary units stay 12.
            if (confirmedQuantity.getContainer() != null && confirmedQuantity.getContainerQuantity() != null) {
                // Если первичные единицы измерения были в упаковке, то делаем соответствующие выводы
                orderItem.setConfirmedAmount(confirmedQuantity.getContainerQuantity());
                orderItem.setConfirmedOnePlaceAmount(confirmedQuantity.getContainer().getQuantity());
                orderItem.setConfirmedEdiAmountUnit(MeasureUnitHelper.getSystemMeasureUnitStrict(SystemMeasureUnit.PIECES));
            } else {
                // Unpacked case: the amount equals the primary quantity, each place holds one
                // unit, and the unit is the product's main unit.
                orderItem.setConfirmedAmount(confirmedQuantity.getQuantity());
                orderItem.setConfirmedOnePlaceAmount(BigDecimal.ONE);
                orderItem.setConfirmedEdiAmountUnit(orderItem.getProduct().getMainUnit());
            }

            // A line is rejected only when zero is confirmed for something ordered in a non-zero
            // amount; the quantities set above are then overwritten with zeros. Items created by
            // createEmptyEdiOrderItem have 1 in primary units, so a zero confirmation rejects them
            // too. If zero was both ordered and confirmed, the line goes through the comparison
            // below instead.
            if (DecimalUtils.isZero(confirmedQuantity.getQuantity()) && !DecimalUtils.isNullOrZero(orderItem.getAmountInPrimaryUnits())) {
                orderItem.setStatus(EdiOrderItemStatus.REJECTED);
                orderItem.setConfirmedSum(BigDecimal.ZERO);
                orderItem.setConfirmedAmount(BigDecimal.ZERO);
                orderItem.setConfirmedAmountInPrimaryUnits(BigDecimal.ZERO);
                orderItem.setConfirmedPrice(BigDecimal.ZERO);
                orderItem.setConfirmedPriceVAT(BigDecimal.ZERO);
                orderItem.setConfirmedOnePlaceAmount(BigDecimal.ZERO);
                orderItem.setConfirmedSumVAT(BigDecimal.ZERO);
            } else {
                // Проставляем данные, расчет отклонений (подтверждено отличается от заявки).
                if (orderResponseItemDto.getPriceWithoutVat() != null) {   //Цена
                    orderItem.setConfirmedPrice(orderResponseItemDto.getPriceWithoutVat());
                }
                if (orderResponseItemDto.getPriceWithVat() != null) {   //Цена с НДС
                    orderItem.setConfirmedPriceVAT(orderResponseItemDto.getPriceWithVat());
                    // The fallback reads the item's current confirmed price, not the DTO. It fires
                    // only when neither this response nor any earlier value set a confirmed price,
                    // and then uses the VAT price for it.
                    if (orderItem.getConfirmedPrice() == null) {
                        // Проставляем цену, если для свойства Confirmed.Price она null и указана
                        // Confirmed.PriceWithVAT
                        orderItem.setConfirmedPrice(orderItem.getConfirmedPriceVAT());
                    }
                }
                if (orderResponseItemDto.getSumWithoutVat() != null) {   //Сумма без НДС
                    orderItem.setConfirmedSum(orderResponseItemDto.getSumWithoutVat());
                }
                // The sum with VAT is mandatory only for non-rejected lines; rejected lines never
                // reach this check.
                BigDecimal sumWithVat = checkNotNull("invoice.items.item.sumWithVat", orderResponseItemDto.getSumWithVat());
                orderItem.setConfirmedSumVAT(sumWithVat); //Сумма с НДС

                // As with price, a missing net sum falls back to the sum with VAT only when the
                // item has no confirmed sum yet.
                if (orderItem.getConfirmedSum() == null) {
                    // Если сумма не указана, устанавливаем подтвержденную сумму с НДС
                    orderItem.setConfirmedSum(sumWithVat);
                }

                // All four pairs must be equal for ACCEPTED: price with VAT, sum with VAT, amount
                // and amount in primary units; any difference gives CHANGED. Example: ordered
                // price 100, sum 1000, amount 10; a response with sum 900 and the rest unchanged
                // gives CHANGED. getActualAmount is compared without guardNulls. Items created
                // from a lookup have zero prices and sums, so any non-zero confirmed price marks
                // them CHANGED.
                boolean confirmed = DecimalUtils.areEqual(guardNulls(EdiApiOrderAssembler.getActualPriceWithVat(orderItem)), guardNulls(orderItem.getConfirmedPriceVAT()))
                        && DecimalUtils.areEqual(guardNulls(orderItem.getSumWithVAT()), guardNulls(orderItem.getConfirmedSumVAT()))
                        && DecimalUtils.areEqual(EdiApiOrderAssembler.getActualAmount(orderItem), guardNulls(orderItem.getConfirmedAmount()))
                        && DecimalUtils.areEqual(guardNulls(orderItem.getAmountInPrimaryUnits()), guardNulls(orderItem.getConfirmedAmountInPrimaryUnits()));
                if (confirmed) {
                    orderItem.setStatus(EdiOrderItemStatus.ACCEPTED);
                } else {
                    orderItem.setStatus(EdiOrderItemStatus.CHANGED);
                }
            }
        }
    }

    @NotNull
    private static EdiOrderItem createEmptyEdiOrderItem(@NotNull OrderResponseItemDto orderResponseItemDto,
                                                        @NotNull EdiOrderDocument order,
                                                        @NotNull Product nativeProduct,
                                                        @Nullable Product supplierProduct) {
        EdiOrderItem orderItem;
        // A new item starts as NOT_CONFIRMED, takes the next free line number and has a zero
        // ordered amount; processConfirmedItems then sets its confirmed values and final status.
        orderItem = new EdiOrderItem(order, EdiOrderItemStatus.NOT_CONFIRMED, EdiApiOrderResponseProcessor.getNextEdiOrderItemLineNumber(order), nativeProduct, BigDecimal.ZERO);
        // When a container is resolved for the line and product, its id and count become the
        // item's packing.
        Container container = EdiApiOrderProcessorHelper.resolveContainer(orderResponseItemDto, nativeProduct);
        if (container != null) {
            orderItem.setContainerId(container.getId());
            orderItem.setOnePlaceAmount(container.getCount());
        }
        // Must run after the container fields are set, since it derives the EDI unit from them.
        orderItem.updateEdiAmountUnitByContainer();
        orderItem.setSupplierProduct(supplierProduct);
        // Ordered price and sums are zero because nothing of this line was ordered, so the later
        // comparison treats any confirmed price or sum as a change.
        orderItem.setSumWithVAT(BigDecimal.ZERO);
        // The ordered primary amount is 1, not 0, so a zero confirmed quantity passes the
        // rejection test in processConfirmedItems.
        orderItem.setAmountInPrimaryUnits(BigDecimal.ONE);
        orderItem.setPrice(BigDecimal.ZERO);
        orderItem.setPriceWithVAT(BigDecimal.ZERO);
        return orderItem;
    }

    @NotNull
    private static EdiAdditionalItem createEdiAdditionalItem(@NotNull OrderResponseItemDto itemDTO,
                                                             @NotNull EdiOrderDocument order) {
        // Keeps the raw supplier data of a line with no known product. Unit and quantity are set
        // only when a confirmed quantity exists; price, sums and comment are copied as given, null
        // included.
        EdiAdditionalItem additionalItem = new EdiAdditionalItem();
        additionalItem.setGtin(itemDTO.getGtin());
        additionalItem.setNum(getNextEdiOrderItemLineNumber(order));
        additionalItem.setInternalCode(itemDTO.getInternalBuyerCode());
        additionalItem.setSupplierCode(itemDTO.getInternalSupplierCode());
        additionalItem.setDescription(itemDTO.getName());
        if (itemDTO.getConfirmedQuantity() != null) {
            additionalItem.setEdiAmountUnit(toMeasureUnit(itemDTO.getConfirmedQuantity().getMeasureUnit()));
            additionalItem.setAmountInEdiAmountUnits(itemDTO.getConfirmedQuantity().getQuantity());
        }
        additionalItem.setPrice(itemDTO.getPriceWithoutVat());
        additionalItem.setSum(itemDTO.getSumWithoutVat());
        additionalItem.setSumWithVAT(itemDTO.getSumWithVat());
        additionalItem.setComment(itemDTO.getComment());
        return additionalItem;
    }

    /**
     * Numbers after the highest used one across items and additional items, with 1 as the default
     * for each list. Example: items 1 to 5 and additional item 7 give 8; an order with no items
     * and no additional items gives 2.
     */
    private static int getNextEdiOrderItemLineNumber(EdiOrderDocument order) {
        int maxItemNumber = order.getItems().stream().map(AbstractProductDocumentItem::getNum).max(Comparator.naturalOrder()).orElse(1);
        int maxAdditionalItemNumber = order.getAdditionalItems() == null ?
                1 :
                order.getAdditionalItems().stream().map(EdiAdditionalItem::getNum).max(Comparator.naturalOrder()).orElse(1);
        int maxNumber = Math.max(maxItemNumber, maxAdditionalItemNumber);
        maxNumber++;
        return maxNumber;
    }

    /**
     * @return пару (нативный продукт по gtin или buyerCode, продукт поставщика по supplierCode) или {@code null}, если исходя из кодов поставщика и покупателя
     * продукт не был найден
     */
    @Nullable
    private static Pair<Product, Product> findNativeAndSupplierProduct(@NotNull OrderResponseItemDto orderResponseItemDto,
                                                                       @NotNull EdiOrderDocument order) {
        LoadedProductsDao productsDao = RestoServiceLocator.get(LoadedProductsDao.class);
        String gtin = orderResponseItemDto.getGtin();
        String internalBuyerCode = orderResponseItemDto.getInternalBuyerCode();
        String internalSupplierCode = orderResponseItemDto.getInternalSupplierCode();
        Product supplierProduct = null;
        Product nativeProduct = null;

        // GTIN takes precedence; the buyer code is tried only when no GTIN is given, even if the
        // GTIN lookup finds nothing.
        if (gtin != null) {
            nativeProduct = productsDao.getProductByGtin(gtin);
        } else if (internalBuyerCode != null) {
            nativeProduct = productsDao.getProductByArticleNum(internalBuyerCode, false);
        }
        // Ищем продукт поставщика по коду поставщика; нативный продукт берем оттуда, если он еще не найден
        Pair<Product, Product> nativeProductAndSupplierProductByPriceList = findSupplierProduct(internalSupplierCode, order);
        if (nativeProductAndSupplierProductByPriceList != null) {
            if (nativeProduct == null) nativeProduct = nativeProductAndSupplierProductByPriceList.getFirst();
            supplierProduct = nativeProductAndSupplierProductByPriceList.getSecond();
        }

        // The result is null only when no native product was found; the supplier product may still
        // be null in a returned pair.
        if (nativeProduct == null) {
            return null;
        } else {
            return Pair.create(nativeProduct, supplierProduct);
        }
    }

    /**
     * По коду поставщика ищет продукт в прайс-листе.
     *
     * @param internalSupplierCode код поставщика
     * @return пару (Продукт, Продукт поставщика) или {@code null}, если продукт не был найден
     * @throws DisplayableApiException если в прайс-листе найдено более одного продукта с данным кодом
     */
    @Nullable
    private static Pair<Product, Product> findSupplierProduct(@Nullable String internalSupplierCode,
                                                              @NotNull EdiOrderDocument order) {
        User supplier = order.getSeller();

        SupplierPriceListTable pricesTable = RestoServiceLocator.get(SupplierPriceListTable.class);
        // Uses the seller's price list in force on the order's incoming date; with no such list
        // nothing can be matched.
        SupplierPriceList priceList = pricesTable.getByDate(supplier, order.getDateIncoming());
        if (priceList == null) {
            return null;
        }

        // The item is kept only when its supplier product number equals the code; a null code
        // matches nothing, because equals(null) is false, so the method returns null.
        List<SupplierPriceListItem> productsBySupplierCode = priceList.getItems().stream()
                .filter(i -> i.getSupplierProduct().getNum() != null && i.getSupplierProduct().getNum().equals(internalSupplierCode))
                .collect(Collectors.toList());

        // More than one match is ambiguous and aborts the whole response rather than picking one.
        if (productsBySupplierCode.size() > 1) {
            throw new DisplayableApiException(format("Found several products with same supplier codes %s", internalSupplierCode));
        }
        if (productsBySupplierCode.isEmpty()) {
            return null;
        }

        SupplierPriceListItem priceItem = productsBySupplierCode.get(0);
        return Pair.create(priceItem.getNativeProduct(), priceItem.getSupplierProduct());
    }
}
