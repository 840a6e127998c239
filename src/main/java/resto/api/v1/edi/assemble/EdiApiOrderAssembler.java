/*
 * Turns an EDI order document into the API order DTO and, when asked, wraps it into an EDI message
 * with the store and seller as contractors. assembleOrderMessage checks the order, then calls
 * assembleOrder. assembleOrder maps the number, date and statuses, and for orders that are not
 * canceled it also adds the payer, delivery and line items. Each line item gets a requested
 * quantity, which may include a container count. Prices are rescaled per packing for
 * KONTUR_EDI_SYSTEM orders, sums are accumulated, and confirmation details are attached.
 * Everything is static and stateless, apart from three measure-unit constants shared by the price
 * helpers.
 */
package resto.api.v1.edi.assemble;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.DisplayableApiException;
import resto.api.v1.edi.dto.ContainerDto;
import resto.api.v1.edi.dto.EdiMessageDto;
import resto.api.v1.edi.dto.OrderDto;
import resto.api.v1.edi.dto.OrderItemConfirmationDetailsDto;
import resto.api.v1.edi.dto.OrderItemDto;
import resto.api.v1.edi.dto.OrderProcessingStatusDto;
import resto.api.v1.edi.dto.OrderStatusDto;
import resto.api.v1.edi.dto.QuantityDto;
import resto.api.v1.edi.process.EdiApiDtoParsersHelper;
import resto.back.store.Container;
import resto.back.store.MeasureUnit;
import resto.back.store.MeasureUnitHelper;
import resto.back.store.Product;
import resto.back.store.SystemMeasureUnit;
import resto.chain.corporation.JurPerson;
import resto.db.Guid;
import resto.edi.documents.EdiDocumentIdentifier;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderItem;
import resto.edi.documents.EdiOrderItemStatus;
import resto.edi.documents.EdiOrderStatus;
import resto.edi.systems.EdiSystemType;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

/**
 * All public methods are static, so callers never create an instance.
 */
public class EdiApiOrderAssembler {

    /**
     * Resolved once when the class loads; getSystemMeasureUnitStrict is used because the price
     * logic below compares units against these values with Objects.equals.
     */
    private static final MeasureUnit MEASURE_UNIT_PIECES = MeasureUnitHelper.getSystemMeasureUnitStrict(SystemMeasureUnit.PIECES);
    private static final MeasureUnit MEASURE_UNIT_KG = MeasureUnitHelper.getSystemMeasureUnitStrict(SystemMeasureUnit.KG);
    private static final MeasureUnit MEASURE_UNIT_LT = MeasureUnitHelper.getSystemMeasureUnitStrict(SystemMeasureUnit.LT);

    /**
     * Собирает EDI-сообщение с заказом.
     *
     * @param order EDI-документ заказа с заданным ediId
     * @return EdiMessage, содержащий заказ, со складом и поставщиком в качестве контрагентов
     */
    public static EdiMessageDto assembleOrderMessage(@NotNull EdiOrderDocument order) {
        // An EDI message can only carry an order that already has an EDI identifier, whereas
        // assembleOrder alone also accepts orders without one.
        if (order.getEdiId() == null || !order.isEdiDocument()) {
            throw new DisplayableApiException(String.format("Order.ediId must by specified and isEdiDocument must be true to assemble order : %s", order));
        }

        // The store is passed as the buying side and the seller as the supplying side, mirroring
        // the buyer and seller set inside the order DTO.
        return EdiApiMessageAssembler.assembleEdiMessage(
                assembleOrder(order),
                EdiApiDtoAssembleHelper.toContractorDtoForStore(order.getStore()),
                EdiApiDtoAssembleHelper.toContractorDtoForUser(order.getSeller()));
    }

    /**
     * Собирает заказ в DTO объект вместе с его позициями.
     *
     * @param order документ заказа
     * @return DTO заказа
     */
    @NotNull
    public static OrderDto assembleOrder(@NotNull EdiOrderDocument order) throws DisplayableApiException {
        // Fields are filled step by step; a canceled order returns early, so everything after that
        // check is left unset for it.
        final OrderDto dto = new OrderDto();

        final EdiDocumentIdentifier ediId = order.getEdiId();
        // Orders without an EDI identity fall back to the internal document number, with the
        // incoming date truncated to the start of the day; otherwise the identifier's own number
        // and date are used unchanged.
        if (ediId == null || !order.isEdiDocument()) {
            dto.setNumber(order.getDocumentNumber());
            dto.setDate(DateUtils.toStartOfTheDay(order.getDateIncoming()));
        } else {
            dto.setNumber(ediId.getNumber());
            dto.setDate(ediId.getDate());
        }

        // Only the exact CANCELED status marks the document as canceled; CANCELED_REQ still
        // reports ORIGINAL here, even though its processing status below is CANCELED.
        if (order.getEdiStatus() == EdiOrderStatus.CANCELED) {
            dto.setStatus(OrderStatusDto.CANCELED);
        } else {
            dto.setStatus(OrderStatusDto.ORIGINAL);
        }

        final OrderProcessingStatusDto processingStatus;
        // Maps every internal EDI status onto the API's processing status; the two TO_SEND
        // variants and the two CANCELED variants each collapse into one value.
        switch (order.getEdiStatus()) {
            case CREATED:
                processingStatus = OrderProcessingStatusDto.DRAFT;
                break;
            case PROCESSED:
                processingStatus = OrderProcessingStatusDto.REGISTERED;
                break;
            case TO_SEND:
            case TO_SEND_REQ:
                processingStatus = OrderProcessingStatusDto.READY_TO_SEND;
                break;
            case SENT:
                processingStatus = OrderProcessingStatusDto.SENT;
                break;
            case CONFIRMED:
                processingStatus = OrderProcessingStatusDto.CONFIRMED;
                break;
            case CONFIRMED_WITH_CHANGES:
                processingStatus = OrderProcessingStatusDto.CORRECTED;
                break;
            case DESPATCHED:
                processingStatus = OrderProcessingStatusDto.DESPATCHED;
                break;
            case EXECUTED:
                processingStatus = OrderProcessingStatusDto.EXECUTED;
                break;
            case DISCARDED:
                processingStatus = OrderProcessingStatusDto.DISCARDED;
                break;
            case CANCELED:
            case CANCELED_REQ:
                processingStatus = OrderProcessingStatusDto.CANCELED;
                break;
            // A status added to EdiOrderStatus without a mapping here makes every such order fail
            // with IllegalStateException instead of being sent with a wrong status.
            default:
                throw new IllegalStateException(String.format("Unknown status %s in order %s", order.getEdiStatus(), order));
        }
        dto.setProcessingStatus(processingStatus);

        dto.setSeller(EdiApiDtoAssembleHelper.toContractorDtoForUser(order.getSeller()));
        dto.setBuyer(EdiApiDtoAssembleHelper.toContractorDtoForStore(order.getStore()));
        // The comment is copied only when present, so a missing comment leaves the DTO field at
        // its default.
        if (order.getComment() != null) {
            dto.setComment(order.getComment());
        }

        // для отменённого заказа плательщик, доставка и позиции не передаются
        if (order.getEdiStatus() == EdiOrderStatus.CANCELED) {
            return dto;
        }

        // The invoicee is optional; without a payer the field stays unset rather than getting an
        // empty contractor.
        JurPerson payerJurPerson = order.getPayer();
        if (payerJurPerson != null) {
            dto.setInvoicee(EdiApiDtoAssembleHelper.toContractorDtoForJurPerson(payerJurPerson));
        }

        // Delivery info and line items are built only past the cancel check, so a canceled order
        // never triggers the sum validation in assembleOrderItems.
        dto.setDeliveryInfo(EdiApiDtoAssembleHelper.toDeliveryInfo(order.getDeliveryDate()));
        dto.setLineItems(assembleOrderItems(order));

        return dto;
    }

    /**
     * Builds one OrderItemDto per order item, in the order getItems returns them, and sums
     * sumWithVat over all items into the list total.
     */
    private static OrderDto.LineItems assembleOrderItems(@NotNull EdiOrderDocument ediOrder) {
        final OrderDto.LineItems itemsDto = new OrderDto.LineItems();
        // Running total; with items whose sumWithVat are 100 and 50.5 the list total becomes
        // 150.5.
        BigDecimal totalSumWithVat = BigDecimal.ZERO;
        for (EdiOrderItem item : ediOrder.getItems()) {
            final OrderItemDto itemDto = new OrderItemDto();

            final Product product = item.getProduct();
            final Product supplierProduct = item.getSupplierProduct();

            // The item's num becomes the line number as is, so numbering gaps or duplicates in the
            // document pass through.
            itemDto.setLineNumber(BigInteger.valueOf(item.getNum()));

            // The GTIN is optional, but the buyer code always comes from the buyer's own product.
            if (product.getGtin() != null) {
                itemDto.setGtin(product.getGtin());
            }
            // в internalBuyerCode передаётся код товара покупателя
            itemDto.setInternalBuyerCode(product.getNum());
            // The supplier code is set only when the item is linked to a supplier product.
            if (supplierProduct != null) {
                itemDto.setInternalSupplierCode(supplierProduct.getNum());
            }
            // The supplier's product name is preferred when one exists, so the supplier sees its
            // own naming.
            if (supplierProduct != null) {
                itemDto.setName(supplierProduct.getName());
            } else {
                itemDto.setName(product.getName());
            }
            itemDto.setComment(item.getComment());
            itemDto.setRequestedQuantity(assembleQuantityDto(item));

            // Each price is sent only when the stored value exists, and each is then rescaled by
            // getActualPrice.
            if (item.getPriceWithVAT() != null) {
                itemDto.setPriceWithVat(getActualPriceWithVat(item));
            }
            if (item.getPrice() != null) {
                itemDto.setPriceWithoutVat(getActualPriceWithoutVat(item));
            }

            // A missing sumWithVat is tolerated only when the net sum is exactly zero, and is then
            // sent as zero. A null or nonzero net sum aborts the whole order with a
            // DisplayableApiException.
            BigDecimal sumWithVat = item.getSumWithVAT();
            if (sumWithVat == null) {
                if (item.getSum() == null || item.getSum().signum() != 0) {
                    throw new DisplayableApiException(
                            String.format(
                                    "sumWithVat must be specified for item: %d of order %s",
                                    item.getNum(),
                                    ediOrder.getDocumentNumber()));
                }
                sumWithVat = BigDecimal.ZERO;
            }
            itemDto.setSumWithVat(sumWithVat);
            // The total uses the possibly substituted zero, so it always matches the per-line
            // values sent.
            totalSumWithVat = totalSumWithVat.add(sumWithVat);
            itemDto.setSumWithoutVat(item.getSum());

            fillConfirmationDetails(itemDto, item);

            itemsDto.getLineItem().add(itemDto);
        }
        // An order with no items yields an empty list with a total of zero.
        itemsDto.setTotalSumWithVat(totalSumWithVat);
        return itemsDto;
    }

    /**
     * Adds the supplier's confirmed quantity, sums, prices and comment to a line; the confirmed
     * values are copied as stored, with no per-packing price rescaling.
     */
    private static void fillConfirmationDetails(@NotNull OrderItemDto orderItemDto, @NotNull EdiOrderItem ediOrderItem) {

        // Only NOT_CONFIRMED items are skipped; any other item status gets a confirmation block,
        // even if its confirmed values are null.
        if (ediOrderItem.getStatus() == EdiOrderItemStatus.NOT_CONFIRMED) {
            return;
        }

        final OrderItemConfirmationDetailsDto confirmationDetails = new OrderItemConfirmationDetailsDto();

        // The confirmed quantity reuses the item's container, so the confirmed container count is
        // derived the same way as the requested one.
        confirmationDetails.setConfirmedQuantity(assembleQuantityDto(
                ediOrderItem.getEdiOrder(),
                ediOrderItem.getProduct(),
                ediOrderItem.getContainerId(),
                ediOrderItem.getConfirmedAmountInPrimaryUnits(),
                "resto.edi.documents.EdiOrderItem.confirmedAmountInPrimaryUnits"
        ));

        confirmationDetails.setConfirmedSumWithoutVat(ediOrderItem.getConfirmedSum());
        confirmationDetails.setConfirmedSumWithVat(ediOrderItem.getConfirmedSumVAT());
        confirmationDetails.setConfirmedPriceWithoutVat(ediOrderItem.getConfirmedPrice());
        confirmationDetails.setConfirmedPriceWithVat(ediOrderItem.getConfirmedPriceVAT());

        confirmationDetails.setConfirmationComment(ediOrderItem.getConfirmedComment());

        orderItemDto.setConfirmationDetails(confirmationDetails);
    }

    /**
     * Requested quantity: the same builder as for the confirmed quantity, fed with the ordered
     * amount in primary units.
     */
    private static QuantityDto assembleQuantityDto(@NotNull EdiOrderItem ediOrderItem) {
        return assembleQuantityDto(
                ediOrderItem.getEdiOrder(),
                ediOrderItem.getProduct(),
                ediOrderItem.getContainerId(),
                ediOrderItem.getAmountInPrimaryUnits(),
                "resto.edi.documents.EdiOrderItem.amountInPrimaryUnits"
        );
    }

    /**
     * Always reports the amount in the product's main unit. When the container ID resolves to one
     * of the product's containers, the builder also adds that container and the number of
     * containers.
     */
    private static QuantityDto assembleQuantityDto(
            @NotNull EdiOrderDocument ediOrderDocument,
            Product product,
            @Nullable Guid containerGuid,
            @Nullable BigDecimal amountInPrimaryUnits,
            String amountInPrimaryUnitsFieldDescription
    ) {
        final QuantityDto requestedQuantity = new QuantityDto();

        final MeasureUnit amountUnit = product.getMainUnit();
        requestedQuantity.setMeasureUnit(EdiApiDtoAssembleHelper.toMeasureUnitDto(amountUnit));

        // A null amount leaves the quantity unset instead of failing; only the container count
        // below insists on a value.
        if (amountInPrimaryUnits != null) {
            requestedQuantity.setQuantity(amountInPrimaryUnits);
        }

        Container productContainer = null;
        // Both null and Guid.EMPTY mean "no container", and an ID the product does not know also
        // leaves the container out.
        if (containerGuid != null && !Objects.equals(Guid.EMPTY, containerGuid)) {
            productContainer = product.getContainerById(containerGuid);
        }
        if (productContainer != null) {
            final ContainerDto containerDto = new ContainerDto();
            containerDto.setInternalCode(productContainer.getNum());
            containerDto.setName(productContainer.getName());
            containerDto.setQuantity(productContainer.getCount());

            requestedQuantity.setContainer(containerDto);
            // With a container the amount must be present, otherwise getActualAmount's null check
            // fails the assembly.
            requestedQuantity.setContainerQuantity(
                    getActualAmount(ediOrderDocument, product, containerGuid, amountInPrimaryUnits, amountInPrimaryUnitsFieldDescription));
        }
        return requestedQuantity;
    }

    private boolean isKontur(EdiOrderDocument ediOrderDocument) {
        return ediOrderDocument.getEdiSystem().getSystemType() == EdiSystemType.KONTUR_EDI_SYSTEM;
    }

    /**
     * Returns the amount in containers when the container resolves, and the primary-unit amount
     * otherwise; for example, 12 primary units in containers of 6 give 2.
     */
    public static BigDecimal getActualAmount(
            @NotNull EdiOrderDocument ediOrderDocument,
            Product product,
            @Nullable Guid containerGuid,
            @Nullable BigDecimal amountInPrimaryUnits,
            String amountInPrimaryUnitsFieldDescription
    ) {
        Container productContainer = null;
        if (containerGuid != null && !Objects.equals(Guid.EMPTY, containerGuid)) {
            productContainer = product.getContainerById(containerGuid);
        }
        // Without a container the primary amount is returned as is, after a null check that also
        // receives the order for context.
        if (productContainer == null) {
            return EdiApiDtoParsersHelper.checkNotNull(amountInPrimaryUnitsFieldDescription, amountInPrimaryUnits, ediOrderDocument);
        }
        // Division uses the amount rounding strategy, so uneven amounts such as 10 in containers
        // of 3 give a rounded fractional count.
        return DecimalUtils.MATH_AMOUNT_STRATEGY.divide(
                EdiApiDtoParsersHelper.checkNotNull(amountInPrimaryUnitsFieldDescription, amountInPrimaryUnits),
                productContainer.getCount());
    }

    /**
     * Convenience form for the ordered amount of an item, using the same field description as the
     * quantity DTO.
     */
    public static BigDecimal getActualAmount(EdiOrderItem orderItem) {
        return getActualAmount(
                orderItem.getEdiOrder(),
                orderItem.getProduct(),
                orderItem.getContainerId(),
                orderItem.getAmountInPrimaryUnits(),
                "resto.edi.documents.EdiOrderItem.amountInPrimaryUnits"
        );
    }

    /**
     * Returns null when the item has no VAT-inclusive price, per getActualPrice's contract.
     */
    @Nullable
    public static BigDecimal getActualPriceWithVat(@NotNull EdiOrderItem item) {
        return getActualPrice(item, item.getPriceWithVAT());
    }

    /**
     * Fails through checkNotNull when the item has no net price, so callers must check getPrice
     * first, as assembleOrderItems does.
     */
    @NotNull
    public static BigDecimal getActualPriceWithoutVat(@NotNull EdiOrderItem item) {
        return getActualPrice(
                item,
                EdiApiDtoParsersHelper.checkNotNull("resto.edi.documents.EdiOrderItem.price", item.getPrice()));
    }

    /**
     * Multiplies a price by the amount in one place and by the unit factor, unless the item needs
     * no rescaling. For example, a price of 100 with a one-place amount of 5 and a unit weight of
     * 0.5 (unit KG) becomes 100 × 2.5 = 250.
     */
    @Nullable
    @Contract("_, !null -> !null;")
    private static BigDecimal getActualPrice(@NotNull EdiOrderItem item, @Nullable BigDecimal price) {
        return (price == null || isAmountEqualToAmountInPacking(item))
                ? price
                : DecimalUtils.MATH_MONEY_STRATEGY.multiply(
                price,
                DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(
                        getActualOnePlaceAmount(item),
                        getUnitFactor(item)));
    }

    /**
     * Takes the system type from the item's parent order, so every item in one order is treated
     * the same way.
     */
    private static boolean isKonturOrderItem(@NotNull EdiOrderItem item) {
        return item.getEdiOrder().getEdiSystem().getSystemType() == EdiSystemType.KONTUR_EDI_SYSTEM;
    }

    /**
     * Returns true, meaning the price is kept, for all non-KONTUR_EDI_SYSTEM items. For those
     * items it also returns true when the EDI amount is in pieces while the product's main unit is
     * kilograms or liters.
     */
    private static boolean isAmountEqualToAmountInPacking(@NotNull EdiOrderItem item) {
        if (!isKonturOrderItem(item)) {
            return true;
        }
        final MeasureUnit amountUnit = item.getEdiAmountUnit();
        return Objects.equals(amountUnit, MEASURE_UNIT_PIECES)
                // основная единица продукта — кг или л
                && (Objects.equals(item.getProduct().getMainUnit(), MeasureUnitHelper.getSystemMeasureUnitStrict(SystemMeasureUnit.KG))
                || Objects.equals(item.getProduct().getMainUnit(), MeasureUnitHelper.getSystemMeasureUnitStrict(SystemMeasureUnit.LT)));
    }


    /**
     * Converts one EDI amount unit into the product's scale: the unit weight for KG, the unit
     * capacity for LT, and 1 for any other unit, including pieces.
     */
    private static BigDecimal getUnitFactor(@NotNull EdiOrderItem item) {
        final Product product = item.getProduct();
        final MeasureUnit measureUnit = item.getEdiAmountUnit();
        if (Objects.equals(measureUnit, MEASURE_UNIT_KG)) {
            return product.getUnitWeight();
        }
        if (Objects.equals(measureUnit, MEASURE_UNIT_LT)) {
            return product.getUnitCapacity();
        }
        // A product without a weight or capacity defined would yield null here and cannot be
        // rescaled by getActualPrice.
        return BigDecimal.ONE;
    }

    /**
     * Количество в одном месте: для позиций Контура берётся из позиции,
     * для остальных — вместимость контейнера (без контейнера — 1).
     * Пустое или нулевое значение считается равным 1.
     */
    private static BigDecimal getActualOnePlaceAmount(EdiOrderItem item) {
        // Items from other systems fall back to the container size, or to 1 without a container.
        final BigDecimal result;
        if (isKonturOrderItem(item)) {
            result = item.getOnePlaceAmount();
        } else {
            final Container container = getContainer(item);
            result = (container == null) ? BigDecimal.ONE : container.getCount();
        }
        // Null or zero is replaced by 1 so that the price is never multiplied to zero.
        return (result == null || DecimalUtils.areEqual(result, BigDecimal.ZERO)) ? BigDecimal.ONE : result;
    }

    /**
     * Resolves the item's container the same way as the quantity builder: null and Guid.EMPTY IDs
     * give null without a product lookup.
     */
    @Nullable
    private static Container getContainer(EdiOrderItem item) {
        Guid containerId = item.getContainerId();
        return containerId == null || Guid.EMPTY.equals(containerId) ? null : item.getProduct().getContainerById(containerId);
    }
}
