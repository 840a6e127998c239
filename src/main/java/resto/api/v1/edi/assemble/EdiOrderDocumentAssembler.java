/*
 * Builds an unsaved EdiOrderDocument from an incoming OrderDto for the given EDI system. It
 * resolves the seller user and exactly one buyer store, then turns each line item into an
 * EdiOrderItem. Each item gets a product, optional supplier product, quantities, sums and prices,
 * and missing sums and prices are derived from the ones given. Per item, preValidateItemDto runs
 * first and guarantees requestedQuantity is non-null, which validateItemDtoSumAndAmounts and the
 * assembly code then rely on. Non-fatal findings are appended to the caller's WarningsDto, while
 * the first fatal one throws DisplayableApiException; warnings already appended stay in the
 * caller's list.
 */
package resto.api.v1.edi.assemble;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.api.DisplayableApiException;
import resto.api.v1.edi.dto.ContainerDto;
import resto.api.v1.edi.dto.OrderDto;
import resto.api.v1.edi.dto.OrderItemDto;
import resto.api.v1.edi.dto.QuantityDto;
import resto.api.v1.edi.dto.WarningCodesDto;
import resto.api.v1.edi.dto.WarningDto;
import resto.api.v1.edi.dto.WarningsDto;
import resto.api.v1.edi.process.EdiApiDtoParsersHelper;
import resto.api.v1.helper.EntityResolverHelper;
import resto.back.store.Container;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.dao.LoadedProductsDao;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListTable;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderItem;
import resto.edi.documents.EdiOrderItemStatus;
import resto.edi.systems.EdiSystem;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

public class EdiOrderDocumentAssembler {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Returns the assembled document. warningsDto is mutated in place, and a throw partway through
     * leaves earlier items' warnings in it.
     */
    public static EdiOrderDocument assembleEdiOrderDocument(@NotNull OrderDto order, @NotNull Guid ediSystemId, @NotNull WarningsDto warningsDto) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        EdiSystem ediSystem = EntityResolverHelper.resolveEdiSystem(ediSystemId);
        User sellerUser = EdiApiDtoParsersHelper.toUser("seller", order.getSeller());
        final SupplierPriceListTable supplierPriceListTable = RestoServiceLocator.get(SupplierPriceListTable.class);

        // The buyer must carry a non-blank GLN or GUID; with neither, no store could be matched
        // below.
        if (StringUtils.isBlank(order.getBuyer().getGln())
                && StringUtils.isBlank(order.getBuyer().getGuid())) {
            throw new DisplayableApiException(String.format("The GLN code or ID has to be specified in order to identify the order's buyer. Buyer: %s (%s), order: %s %s",
                    order.getBuyer().getName(), order.getBuyer().getInternalCode(), order.getNumber(), order.getDate()));
        }
        // When buyerGuid is non-null, stores are matched only by id and the GLN is ignored; when
        // it is null, the match falls back to comparing the buyer's GLN with each store's GLN.
        Guid buyerGuid = Guid.parseUUID(order.getBuyer().getGuid());
        // All non-deleted stores are copied and filtered in memory, so the filter costs time in
        // proportion to the total store count.
        List<Store> stores = entityManager.getAllNotDeletedCopy(Store.class)
                .stream().filter(buyerGuid == null
                        ? store -> order.getBuyer().getGln().equals(store.getGln())
                        : store -> buyerGuid.equals(store.getId())).collect(Collectors.toList());
        // Both zero and several matches are fatal; for example, two stores sharing one GLN give
        // "Found 2 stores", and the message suggests sending the store id instead.
        if (stores.size() != 1) {
            throw new DisplayableApiException(buyerGuid == null
                    ? String.format("Found %d stores with GLN %s while exactly one was expected. Try to specifiy store id.", stores.size(), order.getBuyer().getGln())
                    : String.format("Found %d stores with GUID %s while exactly one was expected.", stores.size(), buyerGuid));
        }

        // A missing number becomes an empty string, and a missing date becomes the start of the
        // terminal's operational day, so the constructor never gets null for either.
        String documentNumber = order.getNumber() == null ? "" : order.getNumber();
        Date dateIncoming = order.getDate() == null ? DateUtils.toStartOfTheDay(TerminalSessionImpl.getOpDate()) : order.getDate();
        EdiOrderDocument orderDocument = new EdiOrderDocument(ediSystem, sellerUser,
                stores.get(0), documentNumber, dateIncoming);
        orderDocument.setComment(order.getComment());


        // getDeliveryInfo() is dereferenced here, so the order must carry delivery info; the
        // delivery date is only set when a requested date-time is present.
        if (order.getDeliveryInfo().getRequestedDeliveryDateTime() != null) {
            orderDocument.setDeliveryDate(order.getDeliveryInfo().getRequestedDeliveryDateTime());
        }

        // The price list lookup depends only on seller and date, which are the same for every
        // item, so this flag keeps SUPPLIER_PRICELIST_NOT_FOUND to one warning per order.
        boolean priceListNotFoundWarningAdded = false;
        LoadedProductsDao productsDao = RestoServiceLocator.get(LoadedProductsDao.class);
        for (OrderItemDto itemDto : order.getLineItems().getLineItem()) {
            // Validation precedes any reads of the item, so a malformed item throws before a
            // half-built item is created.
            preValidateItemDto(order, itemDto);
            warningsDto.getWarning().addAll(validateItemDtoSumAndAmounts(order, itemDto));

            // GTIN lookup wins; the buyer article code (looked up with flag false) is only tried
            // when there is no GTIN or no product has it.
            Product product = null;
            if (itemDto.getGtin() != null) {
                product = productsDao.getProductByGtin(itemDto.getGtin());
            }
            if (product == null && StringUtils.isNotEmpty(itemDto.getInternalBuyerCode())) {
                product = productsDao.getProductByArticleNum(itemDto.getInternalBuyerCode(), false);
            }
            if (product == null) {
                throw new DisplayableApiException(String.format("Unable to identify product for item %d", itemDto.getLineNumber()));
            }

            Product supplierProduct = null;
            // A supplier code that matches nothing is only a warning; the item is still built with
            // a null supplier product and skips the price list check below.
            if (StringUtils.isNotEmpty(itemDto.getInternalSupplierCode())) {
                supplierProduct = productsDao.getProductByArticleNum(itemDto.getInternalSupplierCode(), true);
                if (supplierProduct == null) {
                    WarningDto warningDto = new WarningDto();
                    warningDto.setCode(WarningCodesDto.SUPPLIER_PRODUCT_NOT_FOUND);
                    warningDto.setValue(String.format("Supplier product with code %s not found", itemDto.getInternalSupplierCode()));
                    warningsDto.getWarning().add(warningDto);
                }
            }

            // The constructor receives the raw quantity; for container items the amount is
            // replaced further down with the container count.
            EdiOrderItem item = new EdiOrderItem(orderDocument, EdiOrderItemStatus.NOT_CONFIRMED, itemDto.getLineNumber().intValue(),
                    product, itemDto.getRequestedQuantity().getQuantity());
            item.setAmountInPrimaryUnits(itemDto.getRequestedQuantity().getQuantity());
            // The null check runs after construction because the item copies the quantity first,
            // so the constructor has already seen the null value.
            if (item.getAmountInPrimaryUnits() == null) {
                throw new DisplayableApiException(String.format("requestedQuantity/quantity is not specified in item #%d", itemDto.getLineNumber()));
            }
            ContainerDto containerDto = itemDto.getRequestedQuantity().getContainer();
            Container container = null;
            // Without a container the amount is counted in the DTO's own measure unit, one unit
            // per place, with Guid.EMPTY as container id.
            if (containerDto == null) {
                item.setAmount(itemDto.getRequestedQuantity().getQuantity());
                item.setOnePlaceAmount(BigDecimal.ONE);
                item.setContainerId(Guid.EMPTY);
                item.setEdiAmountUnit(EdiApiDtoParsersHelper.toMeasureUnit(itemDto.getRequestedQuantity().getMeasureUnit()));
            } else {
                // With a container, e.g. quantity 36, containerQuantity 3 and container quantity
                // 12, the item gets amount 3, onePlaceAmount 12, unit pieces, and
                // amountInPrimaryUnits 36. The container is found by internalCode among the
                // product's containers, but onePlaceAmount comes from the DTO, not from the
                // Container entity.
                container = product.getContainerByNum(containerDto.getInternalCode());
                if (container == null) {
                    throw new DisplayableApiException(String.format("Container %s %s not found for product %s",
                            containerDto.getInternalCode(), containerDto.getName(), product));
                }
                item.setEdiAmountUnit(EdiApiDtoParsersHelper.PIECES_MEASURE_UNIT);
                item.setContainerId(container.getId());
                item.setOnePlaceAmount(containerDto.getQuantity());
                if (itemDto.getRequestedQuantity().getContainerQuantity() == null) {
                    throw new DisplayableApiException("The containerQuantity field must be specified if the container is also set in the item.");
                }
                item.setAmount(itemDto.getRequestedQuantity().getContainerQuantity());
            }

            item.setSupplierProduct(supplierProduct);

            {   // Sum
                // First take sums with VAT
                if (itemDto.getSumWithVat() == null) {
                    throw new DisplayableApiException(String.format("Sum with VAT is a required field however it is not specified in item #%d", itemDto.getLineNumber()));
                }
                item.setSumWithVAT(itemDto.getSumWithVat());    // sumVat is not taken into account here. Neither in PriceWithVAT.

                // Now process sum without VAT
                item.setSum(itemDto.getSumWithoutVat());
                if (item.getSum() == null) {
                    // Calculate SumWithoutVAT from SumVAT
                    BigDecimal sumWithoutVat = itemDto.getSumVat() == null ? item.getSumWithVAT() : item.getSumWithVAT().subtract(itemDto.getSumVat());
                    WarningDto warning = new WarningDto();
                    warning.setValue(String.format("The sumWithoutVat field is not specified in item #%d. Therefore setting it to a calculated value %s", itemDto.getLineNumber(), sumWithoutVat));
                    warning.setCode(WarningCodesDto.ORDER_ITEM_VALUE_HAS_BEEN_CALCULATED);
                    warningsDto.getWarning().add(warning);
                    item.setSum(sumWithoutVat);
                }
            }

            {   // Prices
                item.setPrice(itemDto.getPriceWithoutVat());
                if (item.getPrice() == null) {
                    // Calculate PriceWithoutVAT = SumWithoutVAT / ActualAmount
                    BigDecimal actualAmount = EdiApiOrderAssembler.getActualAmount(item);
                    BigDecimal priceWithoutVat = DecimalUtils.MATH_MONEY_STRATEGY.divide(item.getSum(), actualAmount);
                    WarningDto warning = new WarningDto();
                    warning.setCode(WarningCodesDto.ORDER_ITEM_VALUE_HAS_BEEN_CALCULATED);
                    warning.setValue(String.format("The priceWithoutVat field is not specified in item #%d. Therefore setting it to a calculated value %s", itemDto.getLineNumber(), priceWithoutVat));
                    warningsDto.getWarning().add(warning);
                    item.setPrice(priceWithoutVat);
                }
                item.setPriceWithVAT(itemDto.getPriceWithVat());
                if (item.getPriceWithVAT() == null) {
                    // Calculate
                    BigDecimal priceWithVat;
                    // When the gross and net sums are equal there is no VAT, so the net price is
                    // reused. Otherwise the gross sum is divided by the same actual amount, so the
                    // two prices stay consistent with their sums.
                    if (DecimalUtils.areEqual(item.getSumWithVAT(), item.getSum())) {
                        priceWithVat = item.getPrice();
                    } else {
                        BigDecimal actualAmount = EdiApiOrderAssembler.getActualAmount(item);
                        priceWithVat = DecimalUtils.MATH_MONEY_STRATEGY.divide(item.getSumWithVAT(), actualAmount);
                    }

                    WarningDto warning = new WarningDto();
                    warning.setCode(WarningCodesDto.ORDER_ITEM_VALUE_HAS_BEEN_CALCULATED);
                    warning.setValue(String.format("The priceWithVat field is not specified in item #%d. Therefore setting it to a calculated value %s", itemDto.getLineNumber(), priceWithVat));
                    warningsDto.getWarning().add(warning);
                    item.setPriceWithVAT(priceWithVat);
                }
            }

            // The item is added before the price list checks, so those checks can only warn and
            // never drop the item.
            orderDocument.addItem(item);

            if (supplierProduct != null) {
                // The lookup repeats for every item with a supplier product, using the seller and
                // the document date.
                SupplierPriceList priceList = supplierPriceListTable.getByDate(sellerUser, dateIncoming);
                if (priceList == null && priceListNotFoundWarningAdded == false) {
                    WarningDto warningDto = new WarningDto();
                    warningDto.setCode(WarningCodesDto.SUPPLIER_PRICELIST_NOT_FOUND);
                    warningDto.setValue(String.format("There is no supplier's price list on date %s", dateIncoming));
                    warningsDto.getWarning().add(warningDto);
                    priceListNotFoundWarningAdded = true;
                }
                Product nativeProduct = product;
                Product suppProduct = supplierProduct;
                // Items without a container use Guid.EMPTY, so they only match price list rows
                // whose container id equals Guid.EMPTY.
                Guid containerId = container == null ? Guid.EMPTY : container.getId();
                // A row must match the native product, the supplier product and the container
                // together. With no price list this check is skipped, since the missing-list
                // warning already covers it.
                if (priceList != null &&
                        priceList.getItems().stream().noneMatch(pci -> Objects.equals(pci.getNativeProduct(), nativeProduct)
                                && Objects.equals(pci.getSupplierProduct(), suppProduct)
                                && containerId.equals(pci.getContainerId()))) {
                    // Supplier's product and native product do not match.
                    WarningDto warningDto = new WarningDto();
                    warningDto.setCode(WarningCodesDto.PRODUCT_AND_SUPPLIER_PRODUCT_DO_NOT_MATCH);
                    warningDto.setValue(String.format("Native product %s %sand supplier's product %s do not match in the supplier's price list on %s",
                            nativeProduct, (container == null ? "" : String.format("with container %s ", container)),
                            suppProduct, dateIncoming));
                    warningsDto.getWarning().add(warningDto);
                }
            }
        }

        return orderDocument;
    }

    /**
     * Null checks only: an empty internalBuyerCode passes here, but the main method skips the
     * article lookup for it, so such an item with no GTIN ends in "Unable to identify product".
     */
    private static void preValidateItemDto(@NotNull OrderDto orderDto, @NotNull OrderItemDto itemDto) {
        if (itemDto.getGtin() == null && itemDto.getInternalBuyerCode() == null) {
            throw new DisplayableApiException(String.format("Both the gtin and internalBuyerCode fields are not specified in item #%d of order %s %s",
                    itemDto.getLineNumber(), orderDto.getNumber(), orderDto.getDate()));
        }
        if (itemDto.getRequestedQuantity() == null) {
            throw new DisplayableApiException(String.format("The requestedQuantity field is not specified in item #%d of order %s %s",
                    itemDto.getLineNumber(), orderDto.getNumber(), orderDto.getDate()));
        }
    }

    @NotNull
    private static List<WarningDto> validateItemDtoSumAndAmounts(@NotNull OrderDto orderDto, @NotNull OrderItemDto itemDto) {
        if (itemDto.getSumWithVat() == null) {
            throw new DisplayableApiException(String.format("Sum with VAT is a required field however it is not specified in item #%d", itemDto.getLineNumber()));
        }
        QuantityDto requestedQuantity = itemDto.getRequestedQuantity();
        // containerQuantity without a container is tolerated only when it equals quantity (5 and 5
        // pass, 5 and 2 throw), and a container without containerQuantity always throws.
        if (requestedQuantity.getContainer() == null && requestedQuantity.getContainerQuantity() != null && !DecimalUtils.areEqual(requestedQuantity.getContainerQuantity(), requestedQuantity.getQuantity())
                || requestedQuantity.getContainer() != null && requestedQuantity.getContainerQuantity() == null) {
            throw new DisplayableApiException(String.format("If a container is specified in an order item, then the containerQuantity also has to be filled in and vice versa, which is violated in item #%d of order %s %s",
                    itemDto.getLineNumber(), orderDto.getNumber(), orderDto.getDate()));
        }
        // The quantity the prices refer to is the container count when a container is given,
        // otherwise the plain quantity; this is also the multiplier in the price checks below.
        BigDecimal actualQuantity = requestedQuantity.getContainer() == null ? requestedQuantity.getQuantity() : requestedQuantity.getContainerQuantity();
        if (actualQuantity == null) {
            throw new DisplayableApiException(String.format("Quantity is not actually specified in item #%d of order %s %s",
                    itemDto.getLineNumber(), orderDto.getNumber(), orderDto.getDate()));
        }

        List<WarningDto> warnings = new ArrayList<>();
        // The else branch means a zero quantity suppresses the containerQuantity check, so an item
        // gets at most one zero-quantity warning.
        if (DecimalUtils.areEqual(requestedQuantity.getQuantity(), BigDecimal.ZERO)) {
            WarningDto warning = new WarningDto();
            warning.setCode(WarningCodesDto.ORDER_ITEM_IS_POSSIBLY_INCORRECT);
            warning.setValue(String.format("The requestedQuantity.quantity field is equal to zero (which does not make sense) in item #%d",
                    itemDto.getLineNumber()));
            warnings.add(warning);

        } else if (requestedQuantity.getContainer() != null) {
            if (DecimalUtils.areEqual(requestedQuantity.getContainerQuantity(), BigDecimal.ZERO)) {
                WarningDto warning = new WarningDto();
                warning.setCode(WarningCodesDto.ORDER_ITEM_IS_POSSIBLY_INCORRECT);
                warning.setValue(String.format("The requestedQuantity.containerQuantity field is equal to zero while requestedQuantity.quantity is equal to %s in item #%d",
                        requestedQuantity.getQuantity(), itemDto.getLineNumber()));
                warnings.add(warning);
            }
        }
        // Only the sum is rounded, since the product of price and quantity comes from the money
        // strategy; e.g. 2.50 * 3 = 7.50 matches a sum of 7.50, while a sum of 7.49 gives a
        // warning.
        BigDecimal roundedSumWithVat = DecimalUtils.MATH_MONEY_STRATEGY.round(itemDto.getSumWithVat());
        if (itemDto.getPriceWithVat() != null) {
            BigDecimal calculatedSumWithVat = DecimalUtils.MATH_MONEY_STRATEGY.multiply(itemDto.getPriceWithVat(), actualQuantity);
            if (!DecimalUtils.areEqual(calculatedSumWithVat, roundedSumWithVat)) {
                WarningDto warning = new WarningDto();
                warning.setCode(WarningCodesDto.ORDER_ITEM_IS_POSSIBLY_INCORRECT);
                warning.setValue(String.format("The priceWithVat value does not match with the sumWithVat value in #%d item: %s * %s = %s != %s",
                        itemDto.getLineNumber(), itemDto.getPriceWithVat(), actualQuantity, calculatedSumWithVat, roundedSumWithVat));
                warnings.add(warning);
            }
        }
        // The net check needs both net values, because the main method derives whichever one is
        // missing and a derived value would always match.
        if (itemDto.getPriceWithoutVat() != null && itemDto.getSumWithoutVat() != null) {
            BigDecimal roundedSumWithoutVat = DecimalUtils.MATH_MONEY_STRATEGY.round(itemDto.getSumWithoutVat());
            BigDecimal calculatedSumWithoutVat = DecimalUtils.MATH_MONEY_STRATEGY.multiply(itemDto.getPriceWithoutVat(), actualQuantity);
            if (!DecimalUtils.areEqual(calculatedSumWithoutVat, roundedSumWithoutVat)) {
                WarningDto warning = new WarningDto();
                warning.setCode(WarningCodesDto.ORDER_ITEM_IS_POSSIBLY_INCORRECT);
                warning.setValue(String.format("The priceWithoutVat value does not match with the sumWithoutVat value in #%d item: %s * %s = %s != %s",
                        itemDto.getLineNumber(), itemDto.getPriceWithoutVat(), actualQuantity, calculatedSumWithoutVat, roundedSumWithoutVat));
                warnings.add(warning);
            }
        }
        return warnings;
    }
}
