/*
 * Builds the reply objects for delivery-settings requests by reading entities and converting them
 * into info DTOs. Terminals, courier settings and restrictions are built by private Internal
 * methods run through HibernateSession.exec. Survey items and discounts are read directly from the
 * EntityManager and DeliveryDiscountDao. Restriction items are resolved against the shared
 * defaults in DeliveryRestrictions, so the reply carries effective per-item values rather than raw
 * ones. A department without a CRM id, or an unsupported survey type, aborts the whole request
 * with IikoBizRequestProcessException.
 */
package resto.iikonet.deliverySettings;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.Department;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.delivery.dao.DeliveryDiscountDao;
import resto.delivery.terminal.DeliveryTerminal;
import resto.delivery.terminal.dao.DeliveryTerminalDao;
import resto.front.card.DiscountCardType;
import resto.front.delivery.DeliveryRestrictionItem;
import resto.front.delivery.DeliveryRestrictions;
import resto.front.delivery.DeliverySettings;
import resto.front.delivery.geocode.DeliveryZone;
import resto.front.delivery.geocode.DeliveryZonePoint;
import resto.front.survey.SurveyItem;
import resto.iikobiz.IikoBizRequestProcessException;
import resto.iikonet.deliverySettings.deliveryRestrictions.DeliveryRestrictionItemInfo;
import resto.iikonet.deliverySettings.deliveryRestrictions.DeliveryRestrictionsInfo;
import resto.iikonet.deliverySettings.deliveryRestrictions.DeliveryZoneInfo;
import resto.iikonet.deliverySettings.deliveryTerminals.DeliveryTerminalInfo;
import resto.iikonet.deliverySettings.deliveryTerminals.DeliveryTerminalsResponse;
import resto.iikonet.deliverySettings.discounts.DeliveryDiscountsResponse;
import resto.iikonet.deliverySettings.discounts.DiscountCardTypeInfo;
import resto.iikonet.orders.CoordinatesInfo;
import resto.iikonet.orders.ExternalOrderService;
import resto.iikonet.orders.OrderRequestConverterService;
import resto.iikonet.survey.SurveyItemInfo;
import resto.iikonet.survey.SurveyItemsInfo;
import resto.iikonet.survey.SurveyType;
import resto.rpc.UsesDB;

/**
 * Its only state is the three final collaborators set in the constructor, and each request
 * rebuilds its response from them.
 */
public class DeliverySettingsService {

    @NotNull
    private final DeliveryTerminalDao deliveryTerminalDao;

    @NotNull
    private final DeliveryDiscountDao deliveryDiscountDao;

    @NotNull
    private final EntityManager entityManager;


    public DeliverySettingsService(@NotNull EntityManager entityManager,
                                   @NotNull DeliveryTerminalDao deliveryTerminalDao,
                                   @NotNull DeliveryDiscountDao deliveryDiscountDao) {
        this.entityManager = entityManager;
        this.deliveryTerminalDao = deliveryTerminalDao;
        this.deliveryDiscountDao = deliveryDiscountDao;
    }

    /**
     * Runs the terminal listing through HibernateSession.exec, so the DAO call and every
     * conversion happen within that one call.
     */
    @NotNull
    @UsesDB(write = false, requiresSync = false)
    public DeliveryTerminalsResponse getDeliveryTerminals() {
        return HibernateSession.exec(this::getDeliveryTerminalsInternal);
    }

    @NotNull
    @UsesDB(write = false, requiresSync = false)
    public DeliveryCourierMobileSettingsResponse getDeliveryCourierMobileSettings() {
        return HibernateSession.exec(this::getDeliveryCourierMobileSettingsInternal);
    }

    /**
     * Copies four values from the DeliverySettings singleton into the response without converting
     * them.
     */
    private DeliveryCourierMobileSettingsResponse getDeliveryCourierMobileSettingsInternal() {
        DeliverySettings deliverySettings = entityManager.getSingleton(DeliverySettings.class);
        return new DeliveryCourierMobileSettingsResponse(
                deliverySettings.isValidateCourierLocationOnCompleteDelivery(),
                deliverySettings.getRangeAroundAddressForCompleteDelivery(),
                deliverySettings.getMobileDeliveryUpdateFrequency(),
                deliverySettings.isShowAlertTimerInMobile()
        );
    }

    /**
     * Includes only terminals returned by getActiveDeliveryTerminals, each converted by
     * ExternalOrderService. An empty collection gives a response with an empty list.
     */
    private DeliveryTerminalsResponse getDeliveryTerminalsInternal() {
        List<DeliveryTerminalInfo> terminalsDtos = Lists.newArrayList();
        Collection<DeliveryTerminal> terminals = deliveryTerminalDao.getActiveDeliveryTerminals();

        for (DeliveryTerminal terminal : terminals) {
            terminalsDtos.add(ExternalOrderService.convertToDeliveryTerminalInfo(terminal));
        }
        return new DeliveryTerminalsResponse(terminalsDtos);
    }

    /**
     * Public entry point that runs the restrictions builder through HibernateSession.exec.
     */
    public DeliveryRestrictionsInfo getDeliveryRestrictions() {
        return HibernateSession.exec(this::getDeliveryRestrictionsInternal);
    }

    /**
     * Reads both singletons, converts every restriction item and every delivery zone, and combines
     * them with the shared defaults. The default work interval is sent as minutes via getMinutes,
     * and a bound stays null when no default is set.
     */
    private DeliveryRestrictionsInfo getDeliveryRestrictionsInternal() {
        DeliveryRestrictions restrictions = entityManager.getSingleton(DeliveryRestrictions.class);
        DeliverySettings deliverySettings = entityManager.getSingleton(DeliverySettings.class);
        List<DeliveryRestrictionItemInfo> deliveryRestrictionItemInfoList = Lists.newArrayList();

        // Each conversion throws if the item's department has no CRM id, so one misconfigured item
        // fails the entire restrictions reply.
        for (DeliveryRestrictionItem restrictionItem : restrictions.getRestrictions()) {
            deliveryRestrictionItemInfoList.add(convertToDeliveryRestrictionItemInfo(restrictionItem));
        }

        List<DeliveryZoneInfo> deliveryZoneInfoList = Lists.newArrayList();
        for (DeliveryZone zone : restrictions.getDeliveryZones()) {
            deliveryZoneInfoList.add(convertToDeliveryZoneInfo(zone));
        }

        return new DeliveryRestrictionsInfo(
                restrictions.getDeliveryRegionsMapUrl(),
                restrictions.getDefaultDeliveryDurationInMinutes(),
                deliverySettings.getDefaultSelfServiceDeliveryDurationInMinutes(),
                restrictions.isUseSameDeliveryDuration(),
                restrictions.isUseSameMinSum(),
                restrictions.getDefaultMinSum(),
                restrictions.isUseSameWorkTimeInterval(),
                (restrictions.getDefaultFrom() == null) ? null : restrictions.getDefaultFrom().getMinutes(),
                (restrictions.getDefaultTo() == null) ? null : restrictions.getDefaultTo().getMinutes(),
                restrictions.isUseSameRestrictionsOnAllWeek(),
                deliveryRestrictionItemInfoList,
                deliveryZoneInfoList
        );
    }

    /**
     * Resolves the effective values of one item: when a useSame flag is on, the shared default
     * replaces the item's own value. For example, with isUseSameMinSum true, a default min sum of
     * 500 and an item min sum of 300, the result carries 500; with the flag off it carries 300.
     * The same rule applies to the work interval and the delivery duration. The method fetches the
     * DeliveryRestrictions singleton itself, so it also works when called outside
     * getDeliveryRestrictionsInternal.
     */
    public DeliveryRestrictionItemInfo convertToDeliveryRestrictionItemInfo(@NotNull DeliveryRestrictionItem restrictionItem) {
        DeliveryRestrictions restrictions = entityManager.getSingleton(DeliveryRestrictions.class);
        String crmId = getCrmId(restrictionItem.getDepartmentId());
        BigDecimal minSum = restrictions.isUseSameMinSum() ? restrictions.getDefaultMinSum() : restrictionItem.getMinSum();
        Integer from;
        Integer to;

        // Both bounds come from the same source, so a default from is never paired with an item's
        // own to.
        if (restrictions.isUseSameWorkTimeInterval()) {
            from = (restrictions.getDefaultFrom() == null) ? null : restrictions.getDefaultFrom().getMinutes();
            to = (restrictions.getDefaultTo() == null) ? null : restrictions.getDefaultTo().getMinutes();
        } else {
            from = (restrictionItem.getFrom() == null) ? null : restrictionItem.getFrom().getMinutes();
            to = (restrictionItem.getTo() == null) ? null : restrictionItem.getTo().getMinutes();
        }

        long deliveryDurationInMinutes = restrictions.isUseSameDeliveryDuration() ? restrictions.getDefaultDeliveryDurationInMinutes() :
                restrictionItem.getDeliveryDurationInMinutes();

        return new DeliveryRestrictionItemInfo(
                minSum,
                (restrictionItem.getDeliveryTerminalId() == null) ? null : restrictionItem.getDeliveryTerminalId().toUUID(),
                crmId,
                restrictionItem.getZone(),
                restrictionItem.getWeekMap(),
                from,
                to,
                restrictionItem.getPriority(),
                deliveryDurationInMinutes

        );
    }

    /**
     * Loads the department with getStrict and requires a non-null, non-empty CRM id. The exception
     * message names the department and its id so the misconfigured restriction item can be found.
     */
    private String getCrmId(@NotNull Guid departmentId) {
        Department department = entityManager.getStrict(Department.class, departmentId);
        String crmId = department.getCrmId();
        if (crmId == null || crmId.isEmpty())
            throw new IikoBizRequestProcessException(
                    String.format("CrmId is not set for department %s (%s), which one of delivery restriction item belongs to.",
                            department.getName(), departmentId)
            );

        return crmId;
    }

    /**
     * Converts the zone's points to coordinate DTOs in iteration order. An empty point list yields
     * a zone with no coordinates.
     */
    private static DeliveryZoneInfo convertToDeliveryZoneInfo(@NotNull DeliveryZone deliveryZone) {
        List<CoordinatesInfo> coordinatesInfoList = Lists.newArrayList();
        for (DeliveryZonePoint zonePoint : deliveryZone.getCoordinates()) {
            coordinatesInfoList.add(convertToCoordinatesInfo(zonePoint));
        }

        return new DeliveryZoneInfo(
                deliveryZone.getName(),
                coordinatesInfoList
        );
    }

    /**
     * X is written as the first coordinate and Y as the second.
     */
    private static CoordinatesInfo convertToCoordinatesInfo(@NotNull DeliveryZonePoint deliveryZonePoint) {
        return new CoordinatesInfo(
                deliveryZonePoint.getX().doubleValue(),
                deliveryZonePoint.getY().doubleValue()
        );
    }

    public SurveyItemsInfo getSurveyItems(@Nullable UUID orderId) {
        // orderId is not used: all not deleted survey items are returned
        return convertToSurveyItemsInfo(entityManager.getAllNotDeletedCopy(SurveyItem.class));
    }

    /**
     * Maps each survey item to its UUID, converted type and question text, keeping the input's
     * iteration order.
     */
    private static SurveyItemsInfo convertToSurveyItemsInfo(Iterable<SurveyItem> surveyItems) {
        List<SurveyItemInfo> surveyItemInfoList = Lists.newArrayList();
        for (SurveyItem surveyItem : surveyItems) {
            SurveyItemInfo surveyItemInfo = new SurveyItemInfo(
                    surveyItem.getId().toUUID(),
                    convertToDto(surveyItem.getType()),
                    surveyItem.getQuestion()
            );
            surveyItemInfoList.add(surveyItemInfo);
        }

        return new SurveyItemsInfo(surveyItemInfoList);
    }

    /**
     * Keeps only the discount card types that
     * OrderRequestConverterService.canProcessDiscountCardType accepts and appends each one as a
     * DiscountCardTypeInfo to the response's discount list, in DAO order. If none pass, the list
     * is left as the new response created it.
     */
    public DeliveryDiscountsResponse getApplicableDeliveryDiscounts(@NotNull String sourceKey) {
        List<DiscountCardType> deliveryDiscountCardTypes = deliveryDiscountDao.getDiscountCardTypes();
        DeliveryDiscountsResponse response = new DeliveryDiscountsResponse();
        for (DiscountCardType discountCardType : deliveryDiscountCardTypes) {
            if (OrderRequestConverterService.canProcessDiscountCardType(discountCardType)) {
                DiscountCardTypeInfo discountCardTypeInfo = new DiscountCardTypeInfo(discountCardType);
                response.getDiscounts().add(discountCardTypeInfo);
            }
        }

        return response;
    }

    /**
     * Maps the front survey type enum to the DTO enum one constant at a time. Any constant not
     * listed falls through to the exception, and a null type fails in the switch with
     * NullPointerException.
     */
    private static SurveyType convertToDto(resto.front.survey.SurveyType type) {
        switch (type) {
            case COMMON:
                return SurveyType.COMMON;
            case COURIER:
                return SurveyType.COURIER;
            case DELIVERY_OPERATOR:
                return SurveyType.DELIVERY_OPERATOR;
            case DELIVERY_FOOD:
                return SurveyType.DELIVERY_FOOD;
        }
        throw new IikoBizRequestProcessException(String.format("Not supported survey type '%s'", type));
    }

}
