/*
 * Holds the single stored set of delivery rules and checks orders against it: the minimum order
 * sum, the allowed weekday and time window, the delivery zone for an address, and which service
 * products stand for delivery cost. Most settings come in pairs, where a "use same" flag chooses
 * between a global default kept here and the value on a per-region DeliveryRestrictionItem from
 * restrictions. checkMinSum and fitToDate return a localized error message, or null when the order
 * is allowed, so callers treat null as success. Zone names link the two collections:
 * getZonesByAddress turns an address into names from deliveryZones, and findItemsByZones turns
 * those names into the restriction items that carry them.
 */
package resto.front.delivery;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.brand.out.BrandInfo;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.delivery.geocode.DeliveryGeocodeServiceType;
import resto.front.delivery.geocode.DeliveryZone;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.DayTime;

/**
 * Информация об ограничениях на доставку (например, минимальная сумма заказа для доставки)
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DeliveryRestrictions extends PersistedEntity {

    /**
     * Fixed identifier derived from a name, so every instance refers to the same stored entity and
     * the class works as a single shared record.
     */
    private static final Guid DELIVERY_RESTRICTIONS_ID = Guid.named("DeliveryRestrictions");

    /**
     * Always passes the shared id, so this constructor can never produce a second, separately
     * identified record.
     */
    public DeliveryRestrictions() {
        super(DELIVERY_RESTRICTIONS_ID);
    }

    /**
     * Address of the region map; isMapPolygonsModeConfigured requires it to be non-blank before
     * polygon mode counts as configured.
     */
    @DefaultNull
    @Updatable
    private String deliveryRegionsMapUrl;

    /**
     * Сервис геокодинга, используемый для расчета координат при доставке
     */
    @Updatable
    private DeliveryGeocodeServiceType deliveryGeocodeServiceType = DeliveryGeocodeServiceType.valueOf(BrandInfo.DELIVERY_GEOCODE_SERVICE_TYPE_DEFAULT_VALUE);

    /**
     * Время доставки по умолчанию (минуты)
     */
    @DefaultNumber(60)
    @Updatable
    private long defaultDeliveryDurationInMinutes = 60;

    /**
     * Использовать время доставки по умолчанию для всех терминалов?
     */
    @DefaultBool(true)
    @Updatable
    private boolean useSameDeliveryDuration = true;

    /**
     * When set, checkMinSum compares every order against defaultMinSum; when cleared, it uses the
     * minimum sum of the matched restriction item instead.
     */
    @DefaultBool(true)
    @Updatable
    private boolean useSameMinSum = true;

    /**
     * Дефолтная минимальная сумма заказа
     */
    @Updatable
    @DefaultNull
    @Nullable
    private BigDecimal defaultMinSum;

    /**
     * When set, fitToDate checks the time against defaultFrom/defaultTo and ignores the item's own
     * interval.
     */
    @DefaultBool(false)
    @Updatable
    private boolean useSameWorkTimeInterval;

    /**
     * Время Начала рабочего дня на доставку (если фиксированное  для всех)
     */
    @Updatable
    @DefaultNull
    @Nullable
    private DayTime defaultFrom;

    /**
     * Время Окончания рабочего дня на доставку (если фиксированное  для всех)
     */
    @Updatable
    @DefaultNull
    @Nullable
    private DayTime defaultTo;

    /**
     * When set, fitToDate skips the weekday bitmask check completely, so every day of the week is
     * allowed.
     */
    @DefaultBool(false)
    @Updatable
    private boolean useSameRestrictionsOnAllWeek = false;

    /**
     * Если флаг выставлен, то при ошибке геокодинга на доставку заказ разрешен не будет.
     */
    @DefaultBool(true)
    @Updatable
    private boolean rejectOnGeocodingError = true;

    /**
     * Включен ли учет стоимости доставки
     * если true, значит стоимость доставки входит в стоимость заказа
     */
    @DefaultBool(false)
    @Updatable
    private boolean addDeliveryServiceCost = false;

    /**
     * Идентификаторы типов заказов, для которых добавлять сумму доставки.
     */
    @DefaultNull
    @Updatable
    @Nullable
    private Set<Guid> orderTypesToAddDeliveryServiceCost;

    /**
     * Chooses, in deliveryCostProducts, between the single defaultDeliveryServiceProduct and the
     * products attached to each restriction item.
     */
    @DefaultBool(true)
    @Updatable
    private boolean useSameDeliveryServiceProduct = true;

    /**
     * Продукт, отвечающий за доставку.
     * Используется, если учет стоимости доставки включен.
     */
    @DefaultNull
    @Updatable
    @Nullable
    private Product defaultDeliveryServiceProduct;

    /**
     * Счет для продукта, отвечающего за доставку.
     * Используется, если учет стоимости доставки включен.
     */
    @DefaultNull
    @Updatable
    @Nullable
    private Account accountDeliveryServiceProduct;

    /**
     * Ограничения на доставку в зависимости от региона
     */
    @Updatable
    @NotNull
    private final Collection<DeliveryRestrictionItem> restrictions = Lists.newArrayList();

    /**
     * Named zones whose address ranges getZonesByAddress searches; the names it returns are
     * matched against item zones in findItemsByZones.
     */
    @Updatable
    @NotNull
    private final Collection<DeliveryZone> deliveryZones = Lists.newArrayList();

    /**
     * This flag, the URL and trustLastCheck below are only stored and exposed here; no logic in
     * this class reads them.
     */
    @DefaultBool(false)
    @Updatable
    private boolean useExternalAssignationService = false;

    @Updatable
    @Nullable
    private String externalAssignationServiceUrl;

    @DefaultBool(true)
    @Updatable
    private boolean trustLastCheck = true;

    /**
     * Требовать точный адрес для геокодинга
     */
    @Updatable
    @DefaultBool(false)
    private boolean requireExactAddressForGeocoding = false;

    /**
     * Has no initializer, so it stays null until it is set; only MAP_POLYGONS is tested in this
     * class.
     */
    @Updatable
    private DeliveryRestrictionsMode zonesMode;

    /**
     * Returns the live collection rather than a copy, so callers that add or remove items change
     * this entity directly.
     */
    @NotNull
    public Collection<DeliveryRestrictionItem> getRestrictions() {
        return restrictions;
    }

    public boolean isUseSameMinSum() {
        return useSameMinSum;
    }

    public void setUseSameMinSum(boolean useSameMinSum) {
        this.useSameMinSum = useSameMinSum;
    }

    @Nullable
    public BigDecimal getDefaultMinSum() {
        return defaultMinSum;
    }

    public void setDefaultMinSum(@Nullable BigDecimal defaultMinSum) {
        this.defaultMinSum = defaultMinSum;
    }

    public boolean isUseSameRestrictionsOnAllWeek() {
        return useSameRestrictionsOnAllWeek;
    }

    public void setUseSameRestrictionsOnAllWeek(boolean useSameRestrictionsOnAllWeek) {
        this.useSameRestrictionsOnAllWeek = useSameRestrictionsOnAllWeek;
    }

    /**
     * Returns the live collection, so changes made by callers change the stored zones.
     */
    @NotNull
    public Collection<DeliveryZone> getDeliveryZones() {
        return deliveryZones;
    }

    @Nullable
    public DayTime getDefaultFrom() {
        return defaultFrom;
    }

    public void setDefaultFrom(@Nullable DayTime defaultFrom) {
        this.defaultFrom = defaultFrom;
    }

    @Nullable
    public DayTime getDefaultTo() {
        return defaultTo;
    }

    public void setDefaultTo(@Nullable DayTime defaultTo) {
        this.defaultTo = defaultTo;
    }

    public boolean isUseSameWorkTimeInterval() {
        return useSameWorkTimeInterval;
    }

    public void setUseSameWorkTimeInterval(boolean useSameWorkTimeInterval) {
        this.useSameWorkTimeInterval = useSameWorkTimeInterval;
    }

    public boolean isRejectOnGeocodingError() {
        return rejectOnGeocodingError;
    }

    public void setRejectOnGeocodingError(boolean rejectOnGeocodingError) {
        this.rejectOnGeocodingError = rejectOnGeocodingError;
    }

    public boolean isUseSameDeliveryDuration() {
        return useSameDeliveryDuration;
    }

    public void setUseSameDeliveryDuration(boolean useSameDeliveryDuration) {
        this.useSameDeliveryDuration = useSameDeliveryDuration;
    }

    public long getDefaultDeliveryDurationInMinutes() {
        return defaultDeliveryDurationInMinutes;
    }

    public void setDefaultDeliveryDurationInMinutes(long defaultDeliveryDurationInMinutes) {
        this.defaultDeliveryDurationInMinutes = defaultDeliveryDurationInMinutes;
    }

    public String getDeliveryRegionsMapUrl() {
        return deliveryRegionsMapUrl;
    }

    public void setDeliveryRegionsMapUrl(String deliveryRegionsMapUrl) {
        this.deliveryRegionsMapUrl = deliveryRegionsMapUrl;
    }

    @NotNull
    public DeliveryGeocodeServiceType getDeliveryGeocodeServiceType() {
        return deliveryGeocodeServiceType;
    }

    public void setDeliveryGeocodeServiceType(@NotNull DeliveryGeocodeServiceType deliveryGeocodeServiceType) {
        this.deliveryGeocodeServiceType = deliveryGeocodeServiceType;
    }

    /**
     * Self-service orders skip the check. With the global flag set, the sum is compared with
     * defaultMinSum; otherwise it is compared with the item's minimum. Equality passes. Example: a
     * minimum of 500 and a sum of 450 make compareTo return -1, so the formatted message with 500
     * is returned, while 500 returns null.
     */
    @Nullable
    public String checkMinSum(@NotNull BigDecimal checkedSum, @Nullable DeliveryRestrictionItem item, boolean isSelfService) {
        if (isSelfService) {
            return null;
        }
        if (isUseSameMinSum()) {
            boolean allow = getDefaultMinSum() == null || checkedSum.compareTo(getDefaultMinSum()) >= 0;
            // The localized message is a format string that receives the minimum sum as its single
            // argument.
            return allow ? null : String.format(LocalizationUtil.getMessage(RestoServerErrors.OrderSumIsLessThanMinSum), getDefaultMinSum());
        } else {
            // A null item means no region restriction applies, and the sum is accepted without
            // comparison.
            boolean allow = item == null || checkedSum.compareTo(item.getMinSum()) >= 0;
            return allow ? null : String.format(LocalizationUtil.getMessage(RestoServerErrors.OrderSumIsLessThanMinSum), item.getMinSum());
        }
    }

    /**
     * Converts Calendar's Sunday-first constants to a Monday-first index 0..6, which is the bit
     * position in an item's week map. For example, Calendar.WEDNESDAY becomes 2 and
     * Calendar.SUNDAY becomes 6. Any other value throws.
     */
    private static int getWeekDay(int calendarJavaDayOfWeek) {
        switch (calendarJavaDayOfWeek) {
            case Calendar.SUNDAY:
                return 6;
            case Calendar.MONDAY:
                return 0;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
            default:
                throw RestoException.format("Cannot find week day");
        }
    }

    /**
     * Проверка на то, что указанный item подходит под дату день и интервал времени
     *
     * @return строка с описанием ошибки, если она есть, null - если ошибки нет
     */
    @Nullable
    public String fitToDate(@Nullable DeliveryRestrictionItem item, Date checkedDate) {
        // Calendar.getInstance uses the default time zone, so the weekday is taken in the server's
        // zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(checkedDate);
        int weekDay = getWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
        // Single-bit mask for the weekday: Wednesday gives index 2 and mask 0x4, and Sunday gives
        // index 6 and mask 0x40; the day fits when that bit is set in the item's week map.
        int fitWeekDayCondition = 0x1 << weekDay;
        // Бит взведен, пропускаем, не взведен, вопрос отменяем
        boolean fitOnWeekDay = isUseSameRestrictionsOnAllWeek() || item == null || (fitWeekDayCondition & item.getWeekMap()) > 0;

        // The weekday is checked first, so a rejected day returns its own message and never
        // reaches the time-interval logic.
        if (!fitOnWeekDay)
            return LocalizationUtil.getMessage(RestoServerErrors.DeliveryDateNotFitsWeekDay);

        // With the global interval, any item passed in is ignored for the time check. The two
        // branches return different messages, so callers can tell a global window failure from an
        // item's window failure.
        if (isUseSameWorkTimeInterval()) {
            boolean allow = checkFrom(getDefaultFrom(), getDefaultTo(), checkedDate) && checkTo(getDefaultFrom(), getDefaultTo(), checkedDate);
            return allow ? null : LocalizationUtil.getMessage(RestoServerErrors.DeliveryTimeNotFitsTimeInterval);
        } else {
            // A null item has no interval, so any time passes.
            boolean allow = item == null || (checkFrom(item.getFrom(), item.getTo(), checkedDate)
                    && checkTo(item.getFrom(), item.getTo(), checkedDate));
            return allow ? null : LocalizationUtil.getMessage(RestoServerErrors.DeliveryTimeNotFitsTerminalTimeInterval);
        }
    }

    /**
     * A null or zero start means there is no lower bound. If the end is missing or later than the
     * start, the checked value must be at least the start. Otherwise the end is at or before the
     * start, the window is treated as wrapping, and the value passes if it is at or after the
     * start or at or before the end.
     */
    private static boolean checkFrom(DayTime from, DayTime to, Date checkedDate) {
        LocalDateTime date = DateUtils.toLocalDateTime(checkedDate);
        int minuteOfDay = date.getHour() * 60 + date.getMinute();
        if (from == null || from.getMinutes() == 0)
            return true;
        else {
            if (to == null || to.getMinutes() > from.getMinutes()) {
                return minuteOfDay >= from.getMinutes();
            } else {
                return minuteOfDay <= to.getMinutes() || minuteOfDay >= from.getMinutes();
            }
        }
    }

    /**
     * Mirrors checkFrom for the upper bound. A null or zero end means no limit. With a normal
     * window, the value must not exceed the end. With a wrapping window (end not after start),
     * either side of the wrap is accepted.
     */
    private static boolean checkTo(@Nullable DayTime from, @Nullable DayTime to, Date checkedDate) {
        LocalDateTime date = DateUtils.toLocalDateTime(checkedDate);
        int minuteOfDay = date.getHour() * 60 + date.getMinute();
        if (to == null || to.getMinutes() == 0)
            return true;
        else {
            if (from == null || to.getMinutes() > from.getMinutes()) {
                return to.getMinutes() == 0 || minuteOfDay <= to.getMinutes();
            } else {
                return minuteOfDay >= from.getMinutes() || minuteOfDay <= to.getMinutes();
            }
        }
    }

    /**
     * A zone is included when any of its addresses includes the given street, building and corpus.
     * Each zone appears at most once, in deliveryZones order, and the list is empty when nothing
     * matches.
     */
    public Collection<String> getZonesByAddress(Guid streetId, String building, String corpus) {
        return getDeliveryZones().stream().filter(zone -> zone.getAddresses().stream().anyMatch(address -> address.includes(streetId, building, corpus))).map(DeliveryZone::getName).collect(Collectors.toList());
    }

    /**
     * Returns true at the first item that names a zone, and false for an empty restrictions
     * collection or when no item has a zone.
     */
    public boolean hasZones() {
        for (DeliveryRestrictionItem item : getRestrictions()) {
            if (item.getZone() != null) return true;
        }
        return false;
    }

    /**
     * All three conditions must hold. StringUtils.isBlank counts null, empty and whitespace-only
     * URLs as blank, so any of these disables polygon mode.
     */
    public boolean isMapPolygonsModeConfigured() {
        return getZonesMode() == DeliveryRestrictionsMode.MAP_POLYGONS &&
                !StringUtils.isBlank(getDeliveryRegionsMapUrl()) &&
                hasZones();
    }

    /**
     * Several items may share a zone name, so all of them are collected in restrictions order; the
     * result is empty when no name matches.
     */
    public List<DeliveryRestrictionItem> findItemsByZones(@NotNull Collection<String> zonesNames) {
        List<DeliveryRestrictionItem> result = Lists.newArrayList();
        for (DeliveryRestrictionItem item : getRestrictions()) {
            if (zonesNames.contains(item.getZone())) {
                result.add(item);
            }
        }
        return result;
    }

    public boolean isAddDeliveryServiceCost() {
        return addDeliveryServiceCost;
    }

    public void setAddDeliveryServiceCost(boolean addDeliveryServiceCost) {
        this.addDeliveryServiceCost = addDeliveryServiceCost;
    }

    @Nullable
    public Set<Guid> getOrderTypesToAddDeliveryServiceCost() {
        return orderTypesToAddDeliveryServiceCost;
    }

    public void setOrderTypesToAddDeliveryServiceCost(@Nullable Set<Guid> orderTypesToAddDeliveryServiceCost) {
        this.orderTypesToAddDeliveryServiceCost = orderTypesToAddDeliveryServiceCost;
    }

    public boolean isUseSameDeliveryServiceProduct() {
        return useSameDeliveryServiceProduct;
    }

    public void setUseSameDeliveryServiceProduct(boolean useSameDeliveryServiceProduct) {
        this.useSameDeliveryServiceProduct = useSameDeliveryServiceProduct;
    }

    @Nullable
    public Product getDefaultDeliveryServiceProduct() {
        return defaultDeliveryServiceProduct;
    }

    public void setDefaultDeliveryServiceProduct(@Nullable Product defaultDeliveryServiceProduct) {
        this.defaultDeliveryServiceProduct = defaultDeliveryServiceProduct;
    }

    @Nullable
    public Account getAccountDeliveryServiceProduct() {
        return accountDeliveryServiceProduct;
    }

    public void setAccountDeliveryServiceProduct(@Nullable Account accountDeliveryServiceProduct) {
        this.accountDeliveryServiceProduct = accountDeliveryServiceProduct;
    }

    public boolean isUseExternalAssignationService() {
        return useExternalAssignationService;
    }

    public void setUseExternalAssignationService(boolean useExternalAssignationService) {
        this.useExternalAssignationService = useExternalAssignationService;
    }

    @Nullable
    public String getExternalAssignationServiceUrl() {
        return externalAssignationServiceUrl;
    }

    public void setExternalAssignationServiceUrl(@Nullable String externalAssignationServiceUrl) {
        this.externalAssignationServiceUrl = externalAssignationServiceUrl;
    }

    public boolean isTrustLastCheck() {
        return trustLastCheck;
    }

    public void setTrustLastCheck(boolean trustLastCheck) {
        this.trustLastCheck = trustLastCheck;
    }

    public boolean isRequireExactAddressForGeocoding() {
        return requireExactAddressForGeocoding;
    }

    public void setRequireExactAddressForGeocoding(boolean requireExactAddressForGeocoding) {
        this.requireExactAddressForGeocoding = requireExactAddressForGeocoding;
    }

    public DeliveryRestrictionsMode getZonesMode() {
        return zonesMode;
    }

    public void setZonesMode(DeliveryRestrictionsMode zonesMode) {
        this.zonesMode = zonesMode;
    }

    /**
     * Returns an empty list when delivery cost is not added. Otherwise it returns either the
     * default product, when one is set, or every item's product, skipping nulls. Duplicates are
     * kept, so two items with the same product list it twice.
     */
    public List<Product> deliveryCostProducts() {
        List<Product> result = Lists.newArrayList();
        if (!addDeliveryServiceCost) {
            return result;
        }
        if (useSameDeliveryServiceProduct) {
            if (defaultDeliveryServiceProduct != null) {
                result.add(defaultDeliveryServiceProduct);
            }
        } else {
            for (DeliveryRestrictionItem item : getRestrictions()) {
                if (item.getDeliveryServiceProduct() != null) {
                    result.add(item.getDeliveryServiceProduct());
                }
            }
        }
        return result;
    }
}
