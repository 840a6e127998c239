/*
 * Decides whether a delivery order can be served under the configured delivery restrictions and
 * which delivery terminal should take it, and reprices orders for a terminal.
 * checkExternalDelivery validates an order against a chosen terminal, while autoAssignDelivery
 * walks the restriction items in priority order and takes the first terminal that passes the
 * stop-list, price-list and minimum-sum checks. Both first check working time, then resolve geo
 * zones from manually defined street ranges or by geocoding the address, then keep only the items
 * whose own schedule fits the delivery date. Duration, location and rejection reasons build up in
 * small builder objects, and each result copies their current values. Separate methods recompute
 * the delivery date, the order sum at a terminal's prices, the order's stored prices and payments,
 * and the delivery service charge.
 */
package resto.frontDelivery.services;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.pricing.DepartmentPriceCategoryKey;
import resto.back.pricing.PricingService;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.delivery.stopList.DeliveryStopListItem;
import resto.delivery.stopList.dao.DeliveryStopListItemDao;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.front.card.DiscountCardType;
import resto.front.delivery.DeliveryRestrictionItem;
import resto.front.delivery.DeliveryRestrictions;
import resto.front.delivery.DeliveryRestrictionsMode;
import resto.front.delivery.DeliverySettings;
import resto.front.delivery.geocode.DeliveryGeocodeResponse;
import resto.front.delivery.geocode.DeliveryOrderGeocodeService;
import resto.front.delivery.terminalDeliveryDuration.TerminalDeliveryDuration;
import resto.front.delivery.terminalDeliveryDuration.TerminalDeliveryDurationService;
import resto.front.payment.CashPaymentType;
import resto.frontDelivery.checkers.ProductPriceListChecker;
import resto.frontDelivery.discounts.DiscountsHelper;
import resto.frontDelivery.dto.AutoAssignResult;
import resto.frontDelivery.dto.CheckDeliveryAutoAssignResult;
import resto.frontDelivery.dto.CheckExternalDeliveryResult;
import resto.frontDelivery.dto.deliveryDiscount.DeliveryDiscountDto;
import resto.frontDelivery.dto.order.DeliveryAddressDto;
import resto.frontDelivery.dto.order.DeliveryOrderDto;
import resto.frontDelivery.dto.order.DeliveryOrderItemDto;
import resto.frontDelivery.dto.order.DeliveryOrderItemModifierDto;
import resto.frontDelivery.dto.order.OrderLocationDto;
import resto.frontDelivery.dto.order.PaymentTypeDto;
import resto.frontDelivery.dto.paymentitem.CashDeliveryPaymentItemDto;
import resto.frontDelivery.dto.paymentitem.DeliveryPaymentItemDto;
import resto.frontDelivery.products.GroupChoiceBinding;
import resto.frontDelivery.products.ProductsHelper;
import resto.frontDelivery.products.SimpleChoiceBinding;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.Pair;

/**
 * Keeps no state beyond its three injected collaborators. The restriction and settings singletons
 * are read from the entity manager on every call, so the next check sees any change to them.
 */
public class DeliveryRestrictionsService {
    /**
     * Sorts restriction items by ascending natural order of their priority value, so the item with
     * the smallest priority is tried first when choosing a terminal or a duration.
     */
    private static final Comparator<DeliveryRestrictionItem> RESTRICTION_ITEM_COMPARATOR = Comparator.comparing(DeliveryRestrictionItem::getPriority);

    @NotNull
    private final EntityManager entityManager;
    @NotNull
    private final DeliveryTerminalDao deliveryTerminalDao;
    @NotNull
    private final DeliveryStopListItemDao deliveryStopListItemDao;
    public DeliveryRestrictionsService(@NotNull EntityManager entityManager, @NotNull DeliveryTerminalDao deliveryTerminalDao, @NotNull DeliveryStopListItemDao deliveryStopListItemDao) {
        this.entityManager = entityManager;
        this.deliveryTerminalDao = deliveryTerminalDao;
        this.deliveryStopListItemDao = deliveryStopListItemDao;
    }

    /**
     * Searches the collection by terminal id and returns null when the item's terminal is not in
     * it; autoAssignDelivery uses that null to skip items bound to inactive terminals.
     */
    @Nullable
    private static DeliveryTerminal findDeliveryTerminal(@NotNull Collection<DeliveryTerminal> deliveryTerminals, @NotNull DeliveryRestrictionItem restrictionItem) {
        for (DeliveryTerminal deliveryTerminal : deliveryTerminals) {
            if (Objects.equal(restrictionItem.getDeliveryTerminalId(), deliveryTerminal.getId())) {
                return deliveryTerminal;
            }
        }
        return null;
    }

    /**
     * A non-empty free-form first line is used as is. Only when it is empty is the address built
     * from city, street, house, building and index, and in that branch the street must be non-null
     * or the call throws.
     */
    private static String getDeliveryAddressForGeocodingString(@NotNull DeliveryAddressDto address) {
        final String line1 = address.getLine1();
        if(StringUtils.isNotEmpty(line1)) {
            return line1;
        } else {
            return DeliveryOrderGeocodeService.getAddressForGeocoding(
                address.getStreet().getCityName(),
                address.getStreet().getStreetName(),
                address.getHouse(),
                address.getBuilding(),
                address.getIndexNotNull());
        }
    }

    /**
     * Сопоставляет сеттингам доставки заказ, веденный во внешней системе, опционально с учетом выбранной службы
     * доставки, и дает ответ, подходит или не подходит этот заказ
     *
     * @param predefinedDeliveryTerminal - выбранная служба доставки. Может быть null
     */
    @NotNull
    public CheckExternalDeliveryResult checkExternalDelivery(@NotNull DeliveryOrderDto delivery, @Nullable DeliveryTerminal predefinedDeliveryTerminal, @Nullable BigDecimal discountOrIncreaseSum) {
        final DeliveryRestrictions restrictions = entityManager.getSingleton(DeliveryRestrictions.class);
        CheckRestrictionResultBuilder resultBuilder = new CheckRestrictionResultBuilder();

        // считаем продолжительность доставки
        final long deliveryDurationInMinutes = calculateDeliveryDuration(delivery, null, predefinedDeliveryTerminal, false);
        // The minimum sum for the current department is checked once here, with no restriction
        // item and the order's stored sum. The stored error is used later only when no terminal is
        // chosen or no restriction items exist.
        resultBuilder.setDeliveryDurationInMinutes(deliveryDurationInMinutes);
        resultBuilder.setMinSumErrorForCurrentDepartment(restrictions.checkMinSum(delivery.getOrderSum(), null, delivery.isSelfService()));

        // Проверяем, попадает ли дата доставки в рабочее время
        final String fitToDateRestrictionError = restrictions.fitToDate(null, delivery.getDeliveryDate());
        // fitToDate with a null item checks the global working time, so an order outside working
        // hours is rejected before any zone lookup or geocoding.
        if (fitToDateRestrictionError != null) {
            return resultBuilder.deny(fitToDateRestrictionError, CheckDeliveryAutoAssignResult.REJECT_BY_WORK_TIME);
        }

        Collection<String> geocodeZones;

        final RestrictionsWithResultState allowedRestrictionsWithResultState;

        if (!delivery.isSelfService()) {
            // An order that is not self-service must carry an address here; a null address throws
            // NullPointerException instead of producing a deny result.
            final DeliveryAddressDto address = java.util.Objects.requireNonNull(delivery.getAddress());
            // не самовывоз
            // обрабатываем геозоны
            if(restrictions.getZonesMode() == DeliveryRestrictionsMode.MANUALLY_DEFINED) {
                // In manual mode the zones come from the street id, index and house, no geocoding
                // runs, and the location on the result stays unset.
                geocodeZones = restrictions.getZonesByAddress(address.getStreet().getStreetId(), address.getIndexNotNull(), address.getHouse());
            } else {
                // геозоны заданы на карте, геокодим адрес
                final String deliveryAddress = getDeliveryAddressForGeocodingString(address);
                final DeliveryGeocodeResponse geocodeResponse = DeliveryOrderGeocodeService.findDeliveryZones(deliveryAddress, null, delivery.getDeliveryId(), delivery.getOrderId());
                // The location is recorded before any later rejection, so deny results still carry
                // the geocoded point whenever the response was valid.
                resultBuilder.setLocation(geocodeResponse.isValid() ? new OrderLocationDto(geocodeResponse) : null);
                // A geocoding error rejects only when map polygons are configured; otherwise the
                // response's zone list is still matched below and an unmatched address ends as
                // REJECT_BY_ZONE.
                if (geocodeResponse.isError() && restrictions.isMapPolygonsModeConfigured()) {
                    return resultBuilder.deny(String.format(LocalizationUtil.getMessage(RestoServerErrors.GeocodingFailedForAddressFormat), deliveryAddress), CheckDeliveryAutoAssignResult.REJECT_BY_ZONE);
                }

                geocodeZones = geocodeResponse.getZones();
            }

            // Returns the items allowed by zone and schedule, sorted by priority, or every stored
            // item with SUCCESS when there are no restrictions or zones are not used.
            allowedRestrictionsWithResultState = getSortedAllowedRestrictionsByPoint(geocodeZones, restrictions, delivery);
        } else {
            // самовывоз
            allowedRestrictionsWithResultState = getSortedAllowedRestrictionsInternal(restrictions, delivery);
        }

        final CheckDeliveryAutoAssignResult resultState = allowedRestrictionsWithResultState.getResultState();
        if (resultState != CheckDeliveryAutoAssignResult.SUCCESS) {
            // The message names the chosen terminal when there is one. The reject cause is the
            // state from the zone and schedule filter, REJECT_BY_ZONE or REJECT_BY_WORK_TIME.
            return predefinedDeliveryTerminal != null ?
                resultBuilder.deny(String.format(LocalizationUtil.getMessage(RestoServerErrors.DeliveryTerminalDoesNotMeetRestrictionsFormat), predefinedDeliveryTerminal.getFullName()), resultState) :
                resultBuilder.deny(LocalizationUtil.getMessage(RestoServerErrors.CannotFindDeliveryTerminalByDeliveryZone), resultState);
        }

        // Если служба доставки не задана, проверяем только минимальную сумму для текущего подразделения,
        // без стоп-листов и прайс-листов.

        if (predefinedDeliveryTerminal == null) {
            // Without a chosen terminal, stop lists, price lists and per-item minimum sums cannot
            // be checked, so only the department minimum checked at the start decides.
            return resultBuilder.checkCurrentDepartmentSumOnly();
        }

        // Stop lists are checked before price lists, so an order that fails both reports the
        // stop-list reason.
        final String stopListError = checkStopLists(predefinedDeliveryTerminal, delivery);
        if (stopListError != null) {
            return resultBuilder.deny(stopListError, CheckDeliveryAutoAssignResult.REJECT_BY_STOP_LIST);
        }

        final String priceListError = checkPriceLists(predefinedDeliveryTerminal, delivery);
        if (priceListError != null) {
            return resultBuilder.deny(priceListError, CheckDeliveryAutoAssignResult.REJECT_BY_PRICE_LIST);
        }

        // After a SUCCESS state the allowed list is empty only when no restriction items exist at
        // all. The order is then judged by the department minimum alone.
        if (allowedRestrictionsWithResultState.getAllowedItems().isEmpty()) {
            return resultBuilder.checkCurrentDepartmentSumOnly();
        }

        // This counts all allowed items, not only those of the chosen terminal. Example: allowed
        // items A for terminal T and B for terminal U, T chosen, and A fails its minimum sum. Two
        // items are allowed, so the loop continues, finds nothing else for T and ends with the
        // REJECT_BY_ZONE message below, not the minimum-sum text.
        final boolean isSingleRestriction = allowedRestrictionsWithResultState.getAllowedItems().size() == 1;
        for (DeliveryRestrictionItem item : allowedRestrictionsWithResultState.getAllowedItems()) {
            if (!Objects.equal(item.getDeliveryTerminalId(), predefinedDeliveryTerminal.getId())) continue;

            // The item's minimum sum is compared with the order total recomputed at that item's
            // department and terminal prices after discounts, not with the sum stored in the
            // order.
            BigDecimal orderSumForSelectedDepartment = calculateOrderSumForSelectedTerminal(delivery, item.getDepartmentId(), item.getDeliveryTerminalId(), discountOrIncreaseSum);
            final String minSumRestrictionError = restrictions.checkMinSum(orderSumForSelectedDepartment, item, delivery.isSelfService());
            if (minSumRestrictionError != null) {
                if (isSingleRestriction) {
                    return resultBuilder.deny(minSumRestrictionError, CheckDeliveryAutoAssignResult.REJECT_BY_MIN_SUM);
                }

                continue;
            }

            // The duration is recomputed now that the matching item is known. The chosen terminal
            // is passed too, so its configured durations still win over the item's own.
            resultBuilder.setDeliveryDurationInMinutes(calculateDeliveryDuration(delivery, item, predefinedDeliveryTerminal, false));
            return resultBuilder.allow(item);
        }

        // Reached when no allowed item belongs to the chosen terminal, or when every matching item
        // failed its minimum sum while more than one item was allowed.
        return resultBuilder.deny(String.format(LocalizationUtil.getMessage(RestoServerErrors.DeliveryTerminalDoesNotMeetRestrictionsFormat), predefinedDeliveryTerminal.getFullName()), CheckDeliveryAutoAssignResult.REJECT_BY_ZONE);
    }

    /**
     * Picks minutes in a fixed order. When useDefaultTerminalDeliveryDuration is true, terminal
     * overrides are skipped. Otherwise it looks up the chosen terminal's durations, or else those
     * of the item's terminal. Self-service uses the terminal's self-service minutes or the
     * settings default. Courier orders use the terminal's courier minutes, or else the item's
     * minutes when per-item durations are on, or else the restrictions default. Example: no
     * terminal override, item 40, per-item mode on gives 40; with useSameDeliveryDuration set, the
     * default.
     */
    public long calculateDeliveryDuration(@NotNull DeliveryOrderDto delivery, @Nullable DeliveryRestrictionItem allowedItem, @Nullable DeliveryTerminal predefinedDeliveryTerminal, boolean useDefaultTerminalDeliveryDuration) {
        TerminalDeliveryDuration terminalDeliveryDuration;

        if (useDefaultTerminalDeliveryDuration) {
            terminalDeliveryDuration = null;
        } else {
            if (predefinedDeliveryTerminal != null) {
                // The chosen terminal wins over the item's terminal even when the two differ.
                terminalDeliveryDuration = TerminalDeliveryDurationService.getDeliveryDurationInMinutes(predefinedDeliveryTerminal.getId());
            } else if (allowedItem != null && allowedItem.getDeliveryTerminalId() != null) {
                terminalDeliveryDuration = TerminalDeliveryDurationService.getDeliveryDurationInMinutes(allowedItem.getDeliveryTerminalId());
            } else {
                terminalDeliveryDuration = null;
            }
        }

        // Self-service always returns in this branch, so restriction items never affect its
        // duration.
        if (delivery.isSelfService()) {
            if (terminalDeliveryDuration != null && terminalDeliveryDuration.getSelfServiceDurationInMinutes() != null) {
                return terminalDeliveryDuration.getSelfServiceDurationInMinutes();
            } else {
                final DeliverySettings deliverySettings = entityManager.getSingleton(DeliverySettings.class);
                return deliverySettings.getDefaultSelfServiceDeliveryDurationInMinutes();
            }
        }

        // A courier duration set on the terminal overrides both the per-item and the default
        // restriction durations.
        if (terminalDeliveryDuration != null && terminalDeliveryDuration.getCourierDurationInMinutes() != null) {
            return terminalDeliveryDuration.getCourierDurationInMinutes();
        }

        // если время доставки задается для каждого ограничения отдельно, берем его из найденного ограничения,
        // иначе используем время доставки по умолчанию
        final DeliveryRestrictions deliveryRestrictions = entityManager.getSingleton(DeliveryRestrictions.class);
        return allowedItem != null && !deliveryRestrictions.isUseSameDeliveryDuration() ? allowedItem.getDeliveryDurationInMinutes() : deliveryRestrictions.getDefaultDeliveryDurationInMinutes();
    }

    /**
     * Аналог checkExternalDelivery, но выбирает службу доставки автоматически, без заранее заданной службы.
     */
    @NotNull
    public AutoAssignResult autoAssignDelivery(@NotNull DeliveryOrderDto delivery, @Nullable BigDecimal discountOrIncreaseSum) {
        // Follows the same steps as checkExternalDelivery but checks the address more strictly. A
        // courier order needs configured zones, an address, and a street or first line, and any
        // geocoding error rejects. After filtering, terminals are tried in item priority order;
        // only the first failure is kept, and the first terminal that passes every check wins.
        final DeliveryRestrictions restrictions = entityManager.getSingleton(DeliveryRestrictions.class);
        AutoAssignResultBuilder resultBuilder = new AutoAssignResultBuilder();

        // считаем продолжительность доставки
        resultBuilder.setDeliveryDurationInMinutes(calculateDeliveryDuration(delivery, null, null, false));

        // Проверяем рабочее время
        final String fitToDateRestrictionError = restrictions.fitToDate(null, delivery.getDeliveryDate());
        // Before a terminal is known, the duration is the settings default for self-service or the
        // restrictions default for courier orders, and early rejections carry that value.
        if (fitToDateRestrictionError != null) {
            return resultBuilder.deny(fitToDateRestrictionError, CheckDeliveryAutoAssignResult.REJECT_BY_WORK_TIME);
        }

        final Collection<String> geocodeZones;
        final RestrictionsWithResultState allowedRestrictionsWithResultState;

        if (!delivery.isSelfService()) {
            // Without configured zones no address can be matched to a terminal, so courier orders
            // are rejected before any geocoding.
            if(!restrictions.hasZones()){
                return resultBuilder.deny(RestoServerErrors.NotSetDeliveryZone, CheckDeliveryAutoAssignResult.REJECT_BY_ZONE);
            }

            if (delivery.getAddress() == null)
                return resultBuilder.deny(RestoServerErrors.DeliveryAddressNotFound, CheckDeliveryAutoAssignResult.REJECT_BY_ZONE);

            DeliveryAddressDto address = delivery.getAddress();

            // A street or a non-empty first line is required, since the geocoding string is built
            // from one of them. The message shows the address's additional info.
            if (address.hasEmptyStreet() && StringUtils.isEmpty(address.getLine1())) {
                return resultBuilder.deny(String.format(LocalizationUtil.getMessage(RestoServerErrors.AddressContainsEmptyStreetFormat), address.getAdditionalInfo()), CheckDeliveryAutoAssignResult.REJECT_BY_ZONE);
            }

            // геокодим, если нет явно заданных геозон
            if(restrictions.getZonesMode() == DeliveryRestrictionsMode.MANUALLY_DEFINED) {
                geocodeZones = restrictions.getZonesByAddress(address.getStreet().getStreetId(), address.getIndexNotNull(), address.getHouse());
            } else {
                final String deliveryAddress = getDeliveryAddressForGeocodingString(delivery.getAddress());

                final DeliveryGeocodeResponse geocodeResponse = DeliveryOrderGeocodeService.findDeliveryZones(deliveryAddress, null, delivery.getDeliveryId(), delivery.getOrderId());
                if (geocodeResponse.isValid()) {
                    resultBuilder.setLocation(new OrderLocationDto(geocodeResponse));
                } else {
                    resultBuilder.setLocation(null);
                }

                // The zones are read and the location stored before the error check. Any geocoding
                // error rejects here, whereas checkExternalDelivery rejects only when map polygons
                // are configured.
                geocodeZones = geocodeResponse.getZones();
                if (geocodeResponse.isError()) {
                    return resultBuilder.deny(String.format(LocalizationUtil.getMessage(RestoServerErrors.GeocodingFailedForAddressFormat), deliveryAddress), CheckDeliveryAutoAssignResult.REJECT_BY_ZONE);
                }
            }

            allowedRestrictionsWithResultState = getSortedAllowedRestrictionsByPoint(geocodeZones, restrictions, delivery);
        } else {
            // обрабатываем ветку самовывоза
            allowedRestrictionsWithResultState = getSortedAllowedRestrictionsInternal(restrictions, delivery);
        }

        final CheckDeliveryAutoAssignResult resultState = allowedRestrictionsWithResultState.getResultState();
        if (resultState != CheckDeliveryAutoAssignResult.SUCCESS) {
            // The message is always the generic cannot-find text; the reject cause carries the
            // actual filtering reason.
            return resultBuilder.deny(RestoServerErrors.CannotFindDeliveryTerminalByDeliveryZone, resultState);
        }

        // The items are sorted by priority, except when zones are not used, where all items keep
        // their stored order. With no restriction items the list is empty and the method ends in
        // the generic REJECT_BY_ZONE denial, because a terminal is only ever taken from an item.
        final List<DeliveryRestrictionItem> allowed = allowedRestrictionsWithResultState.getAllowedItems();

        final Collection<DeliveryTerminal> deliveryTerminals = deliveryTerminalDao.getActiveDeliveryTerminals();
        // Holds the first failure in priority order; later failures never replace it, so the
        // caller gets the reason from the highest-priority candidate that was rejected.
        AutoAssignResult firstDenyResult = null;

        for (DeliveryRestrictionItem item : allowed) {
            // получаем службу доставки
            // если она не найдена среди активных, пропускаем ограничение
            final DeliveryTerminal deliveryTerminal = findDeliveryTerminal(deliveryTerminals, item);
            if (deliveryTerminal == null) continue;

            // Set before the checks, so a denial recorded for this terminal and the final allow
            // both carry this item's duration. The builder keeps the last value, so the generic
            // denial at the end reports the duration of the last item that had an active terminal.
            resultBuilder.setDeliveryDurationInMinutes(calculateDeliveryDuration(delivery, item, deliveryTerminal, false));

            // проверяем stop-лист
            // если не проходит, значит, нельзя привязать эту доставку, но нужно продолжить искать подходящие
            String stopListError = checkStopLists(deliveryTerminal, delivery);
            if (stopListError != null) {
                if (firstDenyResult == null) {
                    firstDenyResult = resultBuilder.deny(stopListError, deliveryTerminal, CheckDeliveryAutoAssignResult.REJECT_BY_STOP_LIST);
                }
                continue;
            }

            // проверяем прайс-листы
            // если не проходит, такая же история, продолжать искать дальнейшие подходящие
            String priceListError = checkPriceLists(deliveryTerminal, delivery);
            if (priceListError != null) {
                if (firstDenyResult == null) {
                    firstDenyResult = resultBuilder.deny(priceListError, deliveryTerminal, CheckDeliveryAutoAssignResult.REJECT_BY_PRICE_LIST);
                }
                continue;
            }

            // смотрим, проходит ли сумма заказа (разная для разных департаментов)
            BigDecimal orderSumForSelectedDepartment = calculateOrderSumForSelectedTerminal(delivery, item.getDepartmentId(), item.getDeliveryTerminalId(), discountOrIncreaseSum);
            String minSumRestrictionError = restrictions.checkMinSum(orderSumForSelectedDepartment, item, delivery.isSelfService());
            if(minSumRestrictionError != null) {
                if (firstDenyResult == null) {
                    firstDenyResult = resultBuilder.deny(minSumRestrictionError, deliveryTerminal, CheckDeliveryAutoAssignResult.REJECT_BY_MIN_SUM);
                }
                continue;
            }

            // The first candidate that passes all three checks is returned at once, and
            // lower-priority items are not evaluated.
            return resultBuilder.allow(deliveryTerminal, item);
        }

        // Falls back to the zone denial when there were no items, or when every item was skipped
        // because its terminal is not among the active ones.
        return firstDenyResult != null ? firstDenyResult :
            resultBuilder.deny(RestoServerErrors.CannotFindDeliveryTerminalByDeliveryZone, CheckDeliveryAutoAssignResult.REJECT_BY_ZONE);
    }

    /**
     * Rejects when an order item's amount exceeds the terminal's stop-list balance for the same
     * product; an equal amount passes. Example: balance 2, amount 2 passes, amount 3 fails. The
     * first offending product in item order is named in the message; sizes and modifiers are not
     * compared.
     */
    @Nullable
    private String checkStopLists(@NotNull DeliveryTerminal deliveryTerminal, @NotNull DeliveryOrderDto deliveryOrder) {
        final List<DeliveryStopListItem> stopListItems = deliveryStopListItemDao.getDeliveryStopListsItems(deliveryTerminal);
        for (DeliveryOrderItemDto item : deliveryOrder.getDeliveryOrderItems()) {
            for (DeliveryStopListItem stopListItem : stopListItems) {
                if (Objects.equal(item.getProduct().getProductId(), stopListItem.getProduct().getId())) {
                    if (item.getAmount().compareTo(stopListItem.getBalance()) > 0) {
                        return String.format(LocalizationUtil.getMessage(RestoServerErrors.ProductIsInStopListFormat), item.getProduct().getName());
                    }
                }
            }
        }

        return null;
    }

    /**
     * A terminal without a department entity skips price lists and always passes. Otherwise the
     * checker is filled once for the department, date and order products, then each item is
     * checked by product, size and the terminal's client price category; the first banned product
     * is named in the message.
     */
    @Nullable
    private String checkPriceLists(@NotNull DeliveryTerminal deliveryTerminal, @NotNull DeliveryOrderDto deliveryOrder) {
        if (deliveryTerminal.getDepartmentEntityId() == null) {
            return null;
        }

        ProductPriceListChecker priceListChecker = new ProductPriceListChecker();
        DepartmentEntity department = entityManager.getStrict(DepartmentEntity.class, deliveryTerminal.getDepartmentEntityId());

        // подготавливаем priceListChecker
        priceListChecker.formData(department, deliveryOrder.getDeliveryDate(), deliveryOrder.getProducts());

        for (DeliveryOrderItemDto item : deliveryOrder.getDeliveryOrderItems()) {
            if (!priceListChecker.checkProduct(item.getProduct().getProductId(), item.getSize() == null ? null : item.getSize().getId(),
                    deliveryOrder.getDeliveryDate(), deliveryTerminal.getClientPriceCategory())) {
                return String.format(LocalizationUtil.getMessage(RestoServerResources.Product_Banned_For_Sale), item.getProduct().getName());
            }
        }

        return null;
    }

    /**
     * With no restriction items, or with zones turned off, every item is returned with SUCCESS,
     * without sorting or schedule filtering. Otherwise the items of the found zones are filtered
     * by schedule, and finding no items gives REJECT_BY_ZONE with an empty list.
     */
    private RestrictionsWithResultState getSortedAllowedRestrictionsByPoint(Collection<String> geocodeResponseZones, DeliveryRestrictions restrictions, DeliveryOrderDto delivery) {
        if (restrictions.getRestrictions().isEmpty() || restrictions.getZonesMode() == DeliveryRestrictionsMode.DO_NOT_USE) {
            return new RestrictionsWithResultState(CheckDeliveryAutoAssignResult.SUCCESS, Lists.newArrayList(restrictions.getRestrictions()));
        }

        final List<DeliveryRestrictionItem> itemsByFoundZones = restrictions.findItemsByZones(geocodeResponseZones);
        if (itemsByFoundZones.isEmpty()) {
            return new RestrictionsWithResultState(CheckDeliveryAutoAssignResult.REJECT_BY_ZONE, Lists.newArrayList());
        }

        return getAllowedRestrictionInternal(restrictions, delivery, itemsByFoundZones);
    }

    /**
     * Self-service ignores zones and filters all stored items by schedule. The list is copied
     * first because the shared filter sorts in place, so the sort acts on the copy and not on the
     * collection from getRestrictions.
     */
    private RestrictionsWithResultState getSortedAllowedRestrictionsInternal(DeliveryRestrictions restrictions, DeliveryOrderDto delivery) {
        if (restrictions.getRestrictions().isEmpty()) {
            return new RestrictionsWithResultState(CheckDeliveryAutoAssignResult.SUCCESS, Lists.newArrayList());
        }

        final List<DeliveryRestrictionItem> storedRestrictions = Lists.newArrayList(restrictions.getRestrictions());
        return getAllowedRestrictionInternal(restrictions, delivery, storedRestrictions);
    }

    /**
     * Sorts the given list in place by priority, then keeps, in that order, the items whose own
     * schedule accepts the delivery date. If none fit, the state is REJECT_BY_WORK_TIME. Both
     * callers pass only non-empty lists, so the state is never null.
     */
    private RestrictionsWithResultState getAllowedRestrictionInternal(DeliveryRestrictions restrictions,
                                                                      DeliveryOrderDto delivery,
                                                                      List<DeliveryRestrictionItem> restrictionItems) {
        final List<DeliveryRestrictionItem> result = Lists.newArrayList();
        Collections.sort(restrictionItems, RESTRICTION_ITEM_COMPARATOR);

        CheckDeliveryAutoAssignResult firstRejectCause = null;
        for (DeliveryRestrictionItem restrictionItem : restrictionItems) {
            final boolean isFitToDate = restrictions.fitToDate(restrictionItem, delivery.getDeliveryDate()) == null;
            if (isFitToDate) {
                result.add(restrictionItem);
            } else if (firstRejectCause == null) {
                firstRejectCause = CheckDeliveryAutoAssignResult.REJECT_BY_WORK_TIME;
            }
        }

        if (result.isEmpty()) {
            return new RestrictionsWithResultState(firstRejectCause, result);
        }

        return new RestrictionsWithResultState(CheckDeliveryAutoAssignResult.SUCCESS, result);
    }

    /**
     * Pairs the outcome of zone and schedule filtering with the items that passed. The list is
     * empty whenever the state is not SUCCESS.
     */
    private static class RestrictionsWithResultState {
        private CheckDeliveryAutoAssignResult resultState;
        private List<DeliveryRestrictionItem> allowedItems;

        private RestrictionsWithResultState(CheckDeliveryAutoAssignResult resultState, List<DeliveryRestrictionItem> allowedItems) {
            this.resultState = resultState;
            this.allowedItems = allowedItems;
        }

        public CheckDeliveryAutoAssignResult getResultState() {
            return resultState;
        }

        public List<DeliveryRestrictionItem> getAllowedItems() {
            return allowedItems;
        }
    }

    /**
     * Пересчитывает дату доставки внешнего заказа от текущего времени на терминале с учетом времени доставки
     */
    public void correctExternalDeliveryDate(@NotNull DeliveryOrderDto delivery, @Nullable DeliveryTerminal predefinedDeliveryTerminal,
                                            @Nullable Long deliveryDuration) {

        // Starts from the current time at the terminal. An explicit duration is simply added;
        // otherwise the minutes are chosen much like calculateDeliveryDuration, except that a
        // courier order geocodes again to find the item's own minutes.
        final Date now = DeliveryTerminalDateTimeHelper.getCurrentTimeAtTerminal(true, delivery, predefinedDeliveryTerminal);
        LocalDateTime dateTime = DateUtils.toLocalDateTime(now);

        // Example: a terminal time of 12:00 and a deliveryDuration of 45 give 12:45.
        if (deliveryDuration != null) {
            dateTime = dateTime.plusMinutes(deliveryDuration);
        } else {

            TerminalDeliveryDuration terminalDeliveryDuration = predefinedDeliveryTerminal != null ?
                TerminalDeliveryDurationService.getDeliveryDurationInMinutes(predefinedDeliveryTerminal.getId()) : null;

            if (delivery.isSelfService()) {
                if (terminalDeliveryDuration != null && terminalDeliveryDuration.getSelfServiceDurationInMinutes() != null) {
                    dateTime = dateTime.plusMinutes(terminalDeliveryDuration.getSelfServiceDurationInMinutes());
                } else {
                    final DeliverySettings deliverySettings = entityManager.getSingleton(DeliverySettings.class);
                    dateTime = dateTime.plusMinutes(deliverySettings.getDefaultSelfServiceDeliveryDurationInMinutes());
                }
            } else {
                boolean useDefaultDuration = false;

                final DeliveryRestrictions restrictions = entityManager.getSingleton(DeliveryRestrictions.class);
                // Without a chosen terminal the restrictions default is added directly. Terminal
                // courier minutes come next. Per-item minutes are looked up only when zones exist,
                // a map URL is set, per-item durations are on and the order has an address.
                if (predefinedDeliveryTerminal == null) {
                    useDefaultDuration = true;
                } else if (terminalDeliveryDuration != null && terminalDeliveryDuration.getCourierDurationInMinutes() != null) {
                    dateTime = dateTime.plusMinutes(terminalDeliveryDuration.getCourierDurationInMinutes());
                } else if (!restrictions.hasZones() || StringUtils.isBlank(restrictions.getDeliveryRegionsMapUrl()) ||
                    restrictions.isUseSameDeliveryDuration() || delivery.getAddress() == null) {
                    useDefaultDuration = true;
                } else {
                    // берем время доставки из ограничения выбранной службы доставки, найденного по геозонам
                    final String deliveryAddress = getDeliveryAddressForGeocodingString(delivery.getAddress());
                    final DeliveryGeocodeResponse geocodeResponse = DeliveryOrderGeocodeService.findDeliveryZones(deliveryAddress, null, delivery.getDeliveryId(), delivery.getOrderId());

                    // A geocoding error, or zones that match no item, falls back to the default
                    // duration.
                    if (geocodeResponse.isError()) {
                        useDefaultDuration = true;
                    } else {
                        final List<DeliveryRestrictionItem> restrictionItems = restrictions.findItemsByZones(geocodeResponse.getZones());
                        if (restrictionItems.isEmpty()) {
                            useDefaultDuration = true;
                        } else {
                            // Takes the highest-priority found item that belongs to the chosen
                            // terminal, without checking schedules. If no found item belongs to
                            // that terminal, no minutes are added and the date stays at the
                            // current terminal time.
                            Collections.sort(restrictionItems, RESTRICTION_ITEM_COMPARATOR);
                            for (DeliveryRestrictionItem item : restrictionItems) {
                                if (!Objects.equal(item.getDeliveryTerminalId(), predefinedDeliveryTerminal.getId())) continue;

                                dateTime = dateTime.plusMinutes(item.getDeliveryDurationInMinutes());
                                break;
                            }
                        }
                    }
                }

                if (useDefaultDuration) {
                    // используем стандартное время доставки
                    dateTime = dateTime.plusMinutes(restrictions.getDefaultDeliveryDurationInMinutes());
                }
            }
        }

        // Overwrites the order's date and clears the manual-selection flag, so the date no longer
        // counts as chosen by hand.
        delivery.setDeliveryDate(DateUtils.toDate(dateTime));
        delivery.setDeliveryDateSelectedManuallyForExternalOrder(false);
    }

    /**
     * Сумма заказа по ценам выбранного подразделения и службы доставки с учетом скидок
     */
    @NotNull
    public BigDecimal calculateOrderSumForSelectedTerminal(@NotNull DeliveryOrderDto deliveryOrderDto,
                                                              @NotNull Guid departmentId,
                                                              @Nullable Guid terminalId,
                                                              @Nullable BigDecimal discountOrIncreaseSum) {
        // Leaves the order untouched. Modifiers are copied with fresh ids, priced at this
        // department and terminal, and summed on the copies, and item prices are looked up, not
        // stored. Products the entity manager cannot find add nothing. Without a terminal id, null
        // is passed as the terminal to the price lookups.
        BigDecimal sum = new BigDecimal(0);
        Department department = entityManager.getStrict(Department.class, departmentId);
        DeliveryTerminal terminal = null;
        if (terminalId != null) {
            terminal = deliveryTerminalDao.getDeliveryTerminalById(terminalId);
        }
        for (DeliveryOrderItemDto item : deliveryOrderDto.getDeliveryOrderItems()) {
            Product product = entityManager.get(Product.class, item.getProduct().getProductId());
            if (product == null) continue;

            // Copying keeps setPrice and calculateModifiersSum from changing the order's own
            // modifier objects.
            List<DeliveryOrderItemModifierDto> copyModifiers = item.getModifiers().stream()
                .map(modifier -> new DeliveryOrderItemModifierDto(Guid.next(), modifier.getAmount(), modifier.getSize(),
                    modifier.getPrice(), modifier.isPricePredefined(), modifier.getSum(), modifier.isDeleted(), modifier.getModifierGroup(),
                    modifier.getProduct(), modifier.isCommon()))
                .collect(Collectors.toList());

            for (DeliveryOrderItemModifierDto modifier : copyModifiers) {
                modifier.setPrice(ProductsHelper.getProductPrice(
                    modifier.getProduct().getProductId(), item.getSize() != null ? item.getSize().getId() : null, terminal, department, deliveryOrderDto.getDeliveryDate(), entityManager, true));
            }

            // сумма за модификаторы
            Pair<List<SimpleChoiceBinding>, List<GroupChoiceBinding>> availableModifiers = ProductsHelper.getAvailableModifiers(product);
            ProductsHelper.calculateModifiersSum(availableModifiers, item.getAmount(), copyModifiers);
            for (DeliveryOrderItemModifierDto modifier : copyModifiers) {
                sum = sum.add(modifier.getSum());
            }

            BigDecimal productPrice = ProductsHelper.getProductPrice(
                item.getProduct().getProductId(), item.getSize() != null ? item.getSize().getId() : null, terminal, department, deliveryOrderDto.getDeliveryDate(), entityManager, false);
            // An item adds its amount times its price through the money math strategy. Example:
            // amount 2 at 150 adds 300 on top of its modifier sums.
            sum = sum.add(DecimalUtils.MATH_MONEY_STRATEGY.multiply(item.getAmount(), productPrice));
        }

        BigDecimal orderSum = sum;
        BigDecimal orderSumWithDiscount = sum;
        for (DeliveryDiscountDto discount : deliveryOrderDto.getDiscounts()) {
            DiscountCardType discountCardType = entityManager.getStrict(DiscountCardType.class, discount.getDiscountCardType().getId());

            // Each discount is computed against the full undiscounted sum from the order's own
            // items and subtracted from a running total that is floored at zero. Example: sum 1000
            // with discounts of 300 and 800 gives 700, then 0 instead of -100.
            BigDecimal discountSum = DiscountsHelper.calculateDiscountSumInternal(entityManager, discountCardType, deliveryOrderDto.getDeliveryOrderItems(),
                discountOrIncreaseSum, orderSum);

            orderSumWithDiscount = orderSumWithDiscount.subtract(DecimalUtils.guardNulls(discountSum)).max(BigDecimal.ZERO);
        }

        return orderSumWithDiscount;
    }

    /**
     * Пересчитывает цены заказа для переданной службы доставки
     */
    public void updatePrices(@NotNull DeliveryOrderDto deliveryOrderDto, @NotNull DeliveryTerminal deliveryTerminal, @Nullable BigDecimal discountOrIncreaseSum) {
        // Unlike calculateOrderSumForSelectedTerminal, this writes into the order: modifier prices
        // and sums, item prices and sums, each discount's stored sum, and the order sum. Null is
        // passed as the department to every price lookup.
        for (DeliveryOrderItemDto item : deliveryOrderDto.getDeliveryOrderItems()) {
            Product product = entityManager.get(Product.class, item.getProduct().getProductId());
            if (product == null) continue;

            for (DeliveryOrderItemModifierDto modifier : item.getModifiers()) {
                modifier.setPrice(ProductsHelper.getProductPrice(
                    modifier.getProduct().getProductId(), item.getSize() != null ? item.getSize().getId() : null, deliveryTerminal, null, deliveryOrderDto.getDeliveryDate(), entityManager, true));
            }

            // сумма за модификаторы
            Pair<List<SimpleChoiceBinding>, List<GroupChoiceBinding>> availableModifiers = ProductsHelper.getAvailableModifiers(product);
            ProductsHelper.calculateModifiersSum(availableModifiers, item.getAmount(), item.getModifiers());

            item.setPrice(ProductsHelper.getProductPrice(
                item.getProduct().getProductId(), item.getSize() != null ? item.getSize().getId() : null, deliveryTerminal, null, deliveryOrderDto.getDeliveryDate(), entityManager, false));
            item.setSum(DecimalUtils.MATH_MONEY_STRATEGY.multiply(item.getAmount(), item.getPrice()));
        }

        // The sum is read back from the item and modifier sums just written, so it must come after
        // the item loop.
        BigDecimal orderSum = calculateSum(deliveryOrderDto);
        BigDecimal orderSumWithDiscount = orderSum;
        // Each discount's sum is stored on its DTO before it is subtracted, with the same
        // cumulative, floored-at-zero rule as calculateOrderSumForSelectedTerminal.
        for (DeliveryDiscountDto discount : deliveryOrderDto.getDiscounts()) {
            DiscountCardType discountCardType = entityManager.getStrict(DiscountCardType.class, discount.getDiscountCardType().getId());

            BigDecimal discountSum = DiscountsHelper.calculateDiscountSumInternal(entityManager, discountCardType, deliveryOrderDto.getDeliveryOrderItems(),
                discountOrIncreaseSum, orderSum);

            discount.setDiscountOrIncreaseSum(discountSum);
            orderSumWithDiscount = orderSumWithDiscount.subtract(DecimalUtils.guardNulls(discount.getDiscountOrIncreaseSum())).max(BigDecimal.ZERO);
        }

        deliveryOrderDto.setOrderSum(orderSumWithDiscount);

        // The cash payment is rebuilt only when the order has no external payments, so orders with
        // an external payment keep their payment items as they are. If the cash payment type
        // cannot be found, nothing changes.
        boolean existExternalPaymentItems = deliveryOrderDto.getPaymentItems().stream().anyMatch(DeliveryPaymentItemDto::isExternal);
        if (!existExternalPaymentItems) {
            // пересоздаем платеж наличными с обновленной суммой
            CashPaymentType cashPaymentType = entityManager.get(CashPaymentType.class, PredefinedGuids.PAYMENT_TYPE_CASH.getId());
            if (cashPaymentType != null) {
                PaymentTypeDto paymentTypeDto = new PaymentTypeDto(cashPaymentType.getId(), cashPaymentType.getName());
                CashDeliveryPaymentItemDto cash = new CashDeliveryPaymentItemDto(Guid.next(), paymentTypeDto, orderSumWithDiscount, false, true, false, false, false, null, null, null);
                // Removes only the first non-external cash item and appends a new cash item with a
                // fresh id for the discounted sum; all other payment items stay.
                DeliveryPaymentItemDto oldCash = deliveryOrderDto.getPaymentItems()
                    .stream()
                    .filter(p -> !p.isExternal() && p.getPaymentType().getId().equals(cashPaymentType.getId()))
                    .findFirst()
                    .orElse(null);

                if (oldCash != null) {
                    deliveryOrderDto.getPaymentItems().remove(oldCash);
                }

                deliveryOrderDto.getPaymentItems().add(cash);
            }
        }
    }

    @NotNull
    private BigDecimal calculateSum(@NotNull DeliveryOrderDto deliveryOrderDto) {
        // Adds each item's stored sum and the sums of all its modifiers, exactly as updatePrices
        // left them.
        BigDecimal sum = BigDecimal.ZERO;
        for (DeliveryOrderItemDto item : deliveryOrderDto.getDeliveryOrderItems()) {
            sum = sum.add(item.getSum());
            for (DeliveryOrderItemModifierDto modifier : item.getModifiers()) {
                sum = sum.add(modifier.getSum());
            }
        }

        return sum;
    }

    /**
     * Static, so it gets its services from the locator instead of instance fields. Returns null,
     * meaning no delivery charge, for a missing item, charging turned off, self-service, an order
     * type outside a configured list, an item without a terminal, a terminal without a department,
     * or no service product. A null order-type list charges all types; with a list set, a null
     * order type is not charged.
     */
    @Nullable
    public static Pair<Product, BigDecimal> getDeliveryCost(@Nullable DeliveryRestrictionItem foundRestrictionItem, boolean isSelfService, Date deliveryDate, @Nullable Guid orderTypeId) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final DeliveryRestrictions restrictions = em.getSingleton(DeliveryRestrictions.class);
        final DeliveryTerminalDao deliveryTerminalDao = RestoServiceLocator.get(DeliveryTerminalDao.class);

        if (foundRestrictionItem == null || !restrictions.isAddDeliveryServiceCost() || isSelfService ||
            (restrictions.getOrderTypesToAddDeliveryServiceCost() != null && (orderTypeId == null || !restrictions.getOrderTypesToAddDeliveryServiceCost().contains(orderTypeId)))) {
            return null;
        }

        Guid deliveryTerminalId = foundRestrictionItem.getDeliveryTerminalId();
        if (deliveryTerminalId == null) {
            return null;
        }

        DeliveryTerminal deliveryTerminal = deliveryTerminalDao.getDeliveryTerminalById(deliveryTerminalId);
        if (deliveryTerminal.getDepartmentEntityId() == null) {
            return null;
        }

        DepartmentEntity department = em.getStrict(DepartmentEntity.class, deliveryTerminal.getDepartmentEntityId());
        // The shared default product is used when one service product is configured for all items;
        // otherwise the item's own product is used.
        Product product = restrictions.isUseSameDeliveryServiceProduct() ? restrictions.getDefaultDeliveryServiceProduct() : foundRestrictionItem.getDeliveryServiceProduct();
        if (product == null) {
            return null;
        }

        Map<ProductSizeKey, Map<DepartmentPriceCategoryKey, PricingService.PriceIncludedPair>> prices = PricingService.getPricesIncludedInMenu(Collections.singleton(product), Collections.singleton(department), deliveryDate, true);
        // The price is looked up for the default size of the product's active scale, or with a
        // null size when there is no active scale or no default size.
        ProductSize productSize = product.getProductScaleActive() != null && product.getProductScaleActive().getDefaultProductSize() != null ? product.getProductScaleActive().getDefaultProductSize() : null;
        final Map<DepartmentPriceCategoryKey, PricingService.PriceIncludedPair> priceIncludedInMenu = prices.get(ProductSizeKey.of(product, productSize));
        if (priceIncludedInMenu == null) return null;

        // Takes the price for the terminal's client price category first and falls back to the
        // department's price without a category. A missing entry, or a price not included in the
        // menu, gives null.
        PricingService.PriceIncludedPair priceIncludedPair = priceIncludedInMenu.get(new DepartmentPriceCategoryKey(department, deliveryTerminal.getClientPriceCategory()));

        if (priceIncludedPair == null) {
            priceIncludedPair = priceIncludedInMenu.get(new DepartmentPriceCategoryKey(department, null));
        }

        if (priceIncludedPair == null || !priceIncludedPair.isIncludedInMenu()) return null;

        BigDecimal price = priceIncludedPair.getPrice();

        return new Pair<>(product, price);
    }


    /**
     * Collects duration, location and the department minimum-sum error as checkExternalDelivery
     * runs. Every allow or deny copies the current values into the result, so the setters must be
     * called before the result is built.
     */
    private static class CheckRestrictionResultBuilder {
        private long deliveryDurationInMinutes;
        private OrderLocationDto location;
        private String minSumErrorForCurrentDepartment;

        public CheckExternalDeliveryResult deny(@Nullable String problem, @NotNull CheckDeliveryAutoAssignResult rejectCause) {
            return CheckExternalDeliveryResult.createProblem(problem, deliveryDurationInMinutes, location, rejectCause);
        }

        public CheckExternalDeliveryResult allow() {
            return CheckExternalDeliveryResult.allow(deliveryDurationInMinutes, location);
        }

        public CheckExternalDeliveryResult allow(DeliveryRestrictionItem item) {
            return CheckExternalDeliveryResult.allow(deliveryDurationInMinutes, location, item);
        }

        /**
         * Turns the department minimum-sum check done at the start into the final result: its
         * error denies with REJECT_BY_MIN_SUM, and otherwise the order is allowed with no item.
         */
        private CheckExternalDeliveryResult checkCurrentDepartmentSumOnly() {
            if (minSumErrorForCurrentDepartment != null) {
                return deny(minSumErrorForCurrentDepartment, CheckDeliveryAutoAssignResult.REJECT_BY_MIN_SUM);
            }

            return allow();
        }

        public void setDeliveryDurationInMinutes(long deliveryDurationInMinutes) {
            this.deliveryDurationInMinutes = deliveryDurationInMinutes;
        }

        public void setLocation(@Nullable OrderLocationDto location) {
            this.location = location;
        }

        public void setMinSumErrorForCurrentDepartment(@Nullable String minSumErrorForCurrentDepartment) {
            this.minSumErrorForCurrentDepartment = minSumErrorForCurrentDepartment;
        }
    }

    /**
     * Plays the same role for autoAssignDelivery. The deny overloads take a localized error key, a
     * ready message, or a message plus the terminal that failed.
     */
    private static class AutoAssignResultBuilder {
        private long deliveryDurationInMinutes;
        private OrderLocationDto location;

        /**
         * The key is localized only when the result is created.
         */
        public AutoAssignResult deny(@NotNull RestoServerErrors problem, @NotNull CheckDeliveryAutoAssignResult rejectCause) {
            return AutoAssignResult.createProblem(LocalizationUtil.getMessage(problem), deliveryDurationInMinutes, location, rejectCause);
        }

        public AutoAssignResult deny(@NotNull String problem, @NotNull CheckDeliveryAutoAssignResult rejectCause) {
            return AutoAssignResult.createProblem(problem, deliveryDurationInMinutes, location, rejectCause);
        }

        public AutoAssignResult deny(@NotNull String problem, DeliveryTerminal terminal, @NotNull CheckDeliveryAutoAssignResult rejectCause) {
            return AutoAssignResult.createProblem(problem, terminal, deliveryDurationInMinutes, location, rejectCause);
        }

        public AutoAssignResult allow(DeliveryTerminal terminal, DeliveryRestrictionItem item) {
            return AutoAssignResult.createSuccess(terminal, deliveryDurationInMinutes, item, location);
        }

        public void setDeliveryDurationInMinutes(long deliveryDurationInMinutes) {
            this.deliveryDurationInMinutes = deliveryDurationInMinutes;
        }

        public void setLocation(@Nullable OrderLocationDto location) {
            this.location = location;
        }
    }
}
