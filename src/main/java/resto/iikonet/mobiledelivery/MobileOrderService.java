/*
 * Serves a mobile courier app: it logs couriers in by PIN, keeps one license connection per
 * courier, and syncs delivery orders in both directions. processLogin and syncMobileAndServer both
 * load the courier's orders and call checkLicenseLimitations, which refreshes a license already
 * held in courierToLicenseMap or else tries to acquire one, purging stale entries first. A sync
 * then geocodes orders that lack coordinates and applies the phone's changes, either directly when
 * the revisions match or through merge rules. It then stores courier locations and returns the
 * orders split into full and partial descriptions. The license methods that touch the shared map
 * are synchronized on this instance.
 */
package resto.iikonet.mobiledelivery;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.Version;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.delivery.dao.DeliveryOrdersDao;
import resto.delivery.order.DeliveryCourierLocation;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.services.DeliveryOrderEventsService;
import resto.front.User;
import resto.front.address.City;
import resto.front.address.DeliveryAddress;
import resto.front.address.Street;
import resto.front.delivery.DeliveryProblem;
import resto.front.delivery.DeliveryStatus;
import resto.front.delivery.geocode.DeliveryGeocodeResponse;
import resto.front.delivery.geocode.DeliveryOrderGeocodeService;
import resto.frontDelivery.converters.DeliveryOrderConverter;
import resto.frontDelivery.dto.order.DeliveryStatusDto;
import resto.iikonet.mobiledelivery.dto.CourierDto;
import resto.iikonet.mobiledelivery.dto.ErrorStatus;
import resto.iikonet.mobiledelivery.dto.LocationDto;
import resto.iikonet.mobiledelivery.dto.MobileDeliveryOrder;
import resto.iikonet.mobiledelivery.dto.MobileLoginRequestDto;
import resto.iikonet.mobiledelivery.dto.MobileLoginResultDto;
import resto.iikonet.mobiledelivery.dto.SendUpdateDto;
import resto.iikonet.mobiledelivery.dto.SyncResultDto;
import resto.iikonet.mobiledelivery.dto.UpdateDeliveryOrderDto;
import resto.iikonet.orders.DeliveryOrderDisplayStatus;
import resto.licensing.GetConnectionResult;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.licensing.RestrictionId;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class MobileOrderService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull private final EntityManager entityManager;
    @NotNull private final DeliveryOrdersDao deliveryOrdersDao;
    /**
     * Maps a courier to the license connection held for them and when it was last used. Entries
     * are added by tryGetLicense, timestamped again by refreshLicense and released by
     * purgeOldLicenses. Keys are User objects, so lookups depend on User's equals and hashCode.
     */
    private Map <User, LicenseInfo> courierToLicenseMap;

    /**
     * Holds the connection id returned by LicenseService.getConnection and the time of the
     * courier's last successful login or sync; purgeOldLicenses compares that time against a
     * ten-minute cutoff.
     */
    private static class LicenseInfo {
        private Guid licenseId;
        private Date lastActiveDate;
    }


    /**
     * Each new instance starts with no held licenses, so every courier's first login or sync must
     * pass tryGetLicense.
     */
    public MobileOrderService(@NotNull EntityManager entityManager, @NotNull DeliveryOrdersDao deliveryOrdersDao) {
        courierToLicenseMap = new HashMap<>();
        this.entityManager = entityManager;
        this.deliveryOrdersDao = deliveryOrdersDao;
    }

    /**
     * Checks run in a fixed order. A missing module license is reported before the PIN is even
     * checked, a PIN match can still fail on license slots, and no match gives
     * DELIVERY_COURIER_WITH_PIN_NOT_FOUND. PINs are compared after trimming both sides, so a
     * request PIN of " 1234 " matches a stored "1234". A null request PIN matches nobody.
     */
    public MobileLoginResultDto processLogin(MobileLoginRequestDto moboiblLoginRequestDto) {
        Collection <User> users = entityManager.getAll(User.class);

        MobileLoginResultDto mobileLoginResult = new MobileLoginResultDto();
        mobileLoginResult.setServerVersion(Version.getCurrentVersion().getLongDescription());

        ModuleId moduleId = getActualModuleId();

        if (!LicenseService.isModulePresent(moduleId.getValue())) {
            mobileLoginResult.setError(ErrorStatus.NO_IIKO_DELIVERYMAN_LICENSE);
            return mobileLoginResult;
        }

        // The first non-deleted user with a matching PIN wins, so when two users share a PIN, the
        // iteration order of getAll decides who is logged in.
        for (User user : users) {
            if (!user.isDeleted() && user.getPin() != null && moboiblLoginRequestDto.getPinCode() != null &&
                    user.getPin().trim().equals(moboiblLoginRequestDto.getPinCode().trim())) {

                // The courier's orders are loaded here only so that the license check can tell
                // whether the courier has active orders.
                List<DeliveryOrder> serverOrders = getDeliveriesByCourier(user);
                if (!checkLicenseLimitations(user, serverOrders, moduleId)) {
                    mobileLoginResult.setError(ErrorStatus.NOT_ENOUGH_LICENSE_SLOTS);
                    return mobileLoginResult;
                }

                mobileLoginResult.setCourier(new CourierDto(user.getId().toUUID(), user.getName()));
                mobileLoginResult.setError(ErrorStatus.NO_ERROR);
                // Cash register use is allowed only when getActualModuleId resolved to the fiscal
                // module.
                mobileLoginResult.setCashRegisterAllowed(moduleId == ModuleId.DELIVERY_MOBILE_FISCAL);
                return mobileLoginResult;
            }
        }
        mobileLoginResult.setError(ErrorStatus.DELIVERY_COURIER_WITH_PIN_NOT_FOUND);

        return mobileLoginResult;
    }

    /**
     * Prefers the fiscal module whenever it is licensed, so on a server that has both modules
     * every login and sync draws from the fiscal pool.
     */
    private synchronized ModuleId getActualModuleId() {
        return LicenseService.isModulePresent(ModuleId.DELIVERY_MOBILE_FISCAL.getValue()) ?
                ModuleId.DELIVERY_MOBILE_FISCAL : ModuleId.DELIVERY_MOBILE;
    }

    private synchronized boolean tryGetLicense(User user, Collection<DeliveryOrder> serverOrders, ModuleId moduleId) {
        // lock free license for disconnected couriers without active orders

        List<DeliveryOrder> activeOrders = Lists.newArrayList();
        // Only CANCELLED is excluded, so an order in any other status loaded for this courier,
        // DELIVERED included, counts as active.
        activeOrders.addAll(serverOrders.stream()
                .filter(order->order.getDeliveryStatus() != DeliveryStatus.CANCELLED)
                .collect(Collectors.toList()));

        boolean existActiveOrders = !activeOrders.isEmpty();

        // The purge runs before the slot check and the connection request, so connections it
        // releases are already free when LicenseService is asked. The flag comes from this
        // courier's orders, but the purge walks every courier's entry.
        purgeOldLicenses(existActiveOrders);

        if (!existActiveOrders) {
            // With no active orders and a positive restriction state, for example 3, the courier
            // is admitted without taking a connection or adding a map entry. The next login or
            // sync therefore goes through this method again. A state of 0 or less falls through to
            // getConnection.
            int slots = LicenseService.getRestrictionState(moduleId.getValue(), RestrictionId.MAX_CONNECTIONS);
            if (slots > 0) {
                return true;
            }
        }

        // A failed connection makes both callers answer NOT_ENOUGH_LICENSE_SLOTS.
        GetConnectionResult connectionResult = LicenseService.getConnection(moduleId.getValue());
        if (connectionResult.isSuccess()) {
            LicenseInfo info = new LicenseInfo();
            info.lastActiveDate = new Date();
            info.licenseId = connectionResult.getConnectionId();
            // This point is reached only after refreshLicense found no entry for this user within
            // the same synchronized chain, so the put adds an entry rather than replacing one.
            courierToLicenseMap.put(user, info);
            return true;
        } else {
            return false;
        }
    }

    // releases all held licenses if there are no active orders, otherwise only those idle for more than ten minutes
    private synchronized void purgeOldLicenses(boolean existActiveOrders) {
        // An explicit iterator is used so that entries can be removed during the walk; removing
        // through the map itself would throw ConcurrentModificationException.
        Iterator<Map.Entry<User, LicenseInfo>> iterator = courierToLicenseMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<User, LicenseInfo> entry = iterator.next();
            LicenseInfo info = entry.getValue();

            // The cutoff is recomputed for each entry. An entry last refreshed 11 minutes earlier
            // is released and one refreshed 9 minutes earlier is kept, unless the courier has no
            // active orders.
            Date tenMinutesAgo = DateUtils.toDate(LocalDateTime.now().minusMinutes(10));
            if (!existActiveOrders || info.lastActiveDate.before(tenMinutesAgo) ) {
                // The connection is returned to LicenseService before its entry is dropped, so no
                // held id is lost from tracking.
                LicenseService.releaseConnections((Collections.singleton(info.licenseId)));
                iterator.remove();
            }
        }
    }

    /**
     * A courier who already holds an entry is accepted at once and has its timestamp bumped,
     * without any call to LicenseService.
     */
    private synchronized boolean checkLicenseLimitations(User user, Collection<DeliveryOrder> serverOrders, ModuleId moduleId) {
        if (refreshLicense(user)) {
            return true;
        }
        // if license not get it try get new
        return tryGetLicense(user, serverOrders, moduleId);
    }

    /**
     * Updating lastActiveDate here is what keeps a syncing courier's license out of the ten-minute
     * purge.
     */
    private synchronized boolean refreshLicense(User user) {
        LicenseInfo licenseInfo = courierToLicenseMap.get(user);
        if (licenseInfo != null) {
            licenseInfo.lastActiveDate = new Date();
            return true;
        }
        return false;
    }

    /**
     * The license check comes before any write, so a rejected courier's response carries only the
     * error. serverOrders is loaded once and the same objects are geocoded, updated in place and
     * converted, so the response reflects the changes applied during this call.
     */
    public SyncResultDto syncMobileAndServer(SendUpdateDto sendUpdateDto, @NotNull String currentNodeName) {
        User courier = entityManager.getStrict(User.class, Guid.parseUUID(sendUpdateDto.getCourierId()));

        List<DeliveryOrder> serverOrders = getDeliveriesByCourier(courier);

        // The module is resolved again on every sync, so a fiscal license added or removed after
        // login takes effect here.
        if (!checkLicenseLimitations(courier, serverOrders, getActualModuleId())) {
            SyncResultDto syncResultDto = new SyncResultDto();
            syncResultDto.setError(ErrorStatus.NOT_ENOUGH_LICENSE_SLOTS);
            return syncResultDto;
        }

        // Coordinates are filled in before conversion so that the returned orders carry any
        // coordinates found in this call.
        for (DeliveryOrder serverOrder : serverOrders) {
            tryFixEmptyCoordinates(serverOrder, currentNodeName);
        }

        //Тут могут накапливаться проблемные заказы
        List<UUID> conflictedDeliveries = updateOrders(sendUpdateDto.getChangedDeliveries(), serverOrders, currentNodeName);

        // Locations are saved in their own transaction, after the order updates have been
        // committed.
        saveCourierLocations(sendUpdateDto.getLocations(), courier);

        List<MobileDeliveryOrder> orders = convertDeliveryOrders(serverOrders);

        List<MobileDeliveryOrder> fullDescOrders = Lists.newArrayList();
        List<UpdateDeliveryOrderDto> partiallyDescOrders = Lists.newArrayList();
        for (MobileDeliveryOrder order : orders) {

            // A known, non-cancelled order is sent in partial form; unknown orders and cancelled
            // ones are sent in full. With known ids A (ON_WAY) and B (CANCELLED), A goes to the
            // partial list and B to the full list.
            if (sendUpdateDto.getKnownDeliveries().contains(
                    order.getDeliveryId()) && order.getDeliveryStatus() != DeliveryStatusDto.CANCELLED){
                partiallyDescOrders.add(convertToPartiallyDto(order));
            } else {
                fullDescOrders.add(order);
            }
        }

        SyncResultDto syncResultDto = new SyncResultDto();
        syncResultDto.setFullDescOrders(fullDescOrders);
        syncResultDto.setPartiallyDescOrders(partiallyDescOrders);
        syncResultDto.setConflicts(conflictedDeliveries);

        syncResultDto.setError(ErrorStatus.NO_ERROR);
        return syncResultDto;
    }

    /**
     * Copies only the fields a sync can change for an order the phone already holds: id, status,
     * problem, revision and route index.
     */
    private static UpdateDeliveryOrderDto convertToPartiallyDto(MobileDeliveryOrder order) {
        UpdateDeliveryOrderDto result =  new UpdateDeliveryOrderDto();
        result.setDeliveryId(order.getDeliveryId());
        result.setDeliveryStatus(order.getDeliveryStatus());
        result.setProblem(order.getProblem());
        result.setRevision(order.getRevision());
        result.setIndexInCourierRoute(order.getIndexInCourierRoute());
        return result;
    }

    /**
     * Keyed by UUID so that incoming update ids can be matched; if two orders share an id, the
     * later one wins.
     */
    private static Map<UUID, DeliveryOrder> prepareIdToOrderMap(Iterable<DeliveryOrder> serverOrders) {
        Map<UUID, DeliveryOrder> orderIdToOrders = Maps.newHashMap();
        for (DeliveryOrder serverOrder : serverOrders) {
            orderIdToOrders.put(serverOrder.getId().toUUID(), serverOrder);
        }
        return orderIdToOrders;
    }

    /**
     * Only orders whose display status is one of the five listed are converted. Any other order is
     * left out of both response lists.
     */
    private static List<MobileDeliveryOrder> convertDeliveryOrders(Iterable<DeliveryOrder> serverOrders) {
        List<MobileDeliveryOrder> requestResult = Lists.newArrayList();
        for (DeliveryOrder serverOrder : serverOrders) {
            DeliveryOrderDisplayStatus displayStatus = DeliveryOrderDisplayStatus.getDeliveryOrderDisplayStatus(serverOrder);
            if ((displayStatus == DeliveryOrderDisplayStatus.CANCELED) ||
                (displayStatus == DeliveryOrderDisplayStatus.COOKING_COMPLETED) ||
                (displayStatus == DeliveryOrderDisplayStatus.COOKING_STARTED) ||
                (displayStatus == DeliveryOrderDisplayStatus.DELIVERED) ||
                (displayStatus == DeliveryOrderDisplayStatus.ON_WAY)) {

                MobileDeliveryOrder mobileDeliveryOrder = MobileOrderConvert.convert(serverOrder);
                requestResult.add(mobileDeliveryOrder);
            }
        }
        return requestResult;
    }

    /**
     * Runs the DAO query inside HibernateSession.exec, so callers get a plain list without opening
     * a session themselves.
     */
    private List<DeliveryOrder> getDeliveriesByCourier(final User courier) {
        return HibernateSession.exec(() -> deliveryOrdersDao.getDeliveriesByCourier(courier, true, true, true));
    }

    /**
     * Null or empty input writes nothing. Each date is parsed with DATETIME_FORMAT_WITH_SECONDS; a
     * location whose date fails to parse is logged and skipped, while the rest are still saved in
     * the same transaction.
     */
    private static void saveCourierLocations(final Collection<LocationDto> locationDtos, final User courier) {
        if (locationDtos == null || locationDtos.isEmpty()) {
            return;
        }
        HibernateSession.execAndUpdateRevision(() -> {
            for (LocationDto locationDto : locationDtos) {
                try {
                    DeliveryCourierLocation deliveryCourierLocation = new DeliveryCourierLocation(
                            courier, locationDto.getLatitude(), locationDto.getLongitude(),
                            locationDto.getAccuracy(), DateUtils.DATETIME_FORMAT_WITH_SECONDS.parse(
                            locationDto.getDate()));
                    HibernateSession.get().saveOrUpdate(deliveryCourierLocation);
                } catch (ParseException e) {
                    LOG.error.format(e, "Failed to save location of %s", courier.getName());
                }
            }
        });
    }

    /**
     * Updates whose id is not among this courier's orders are ignored and not reported as
     * conflicts. Each update is handled on its own: an exception is logged, its id is counted as a
     * conflict and the loop moves on.
     */
    private List<UUID> updateOrders(final Collection<UpdateDeliveryOrderDto> updateDeliveryOrderDtos, final Iterable<DeliveryOrder> serverOrders, @NotNull final String currentNodeName) {
        if (updateDeliveryOrderDtos == null || updateDeliveryOrderDtos.isEmpty()) {
            return Collections.emptyList();
        }

        final Map<UUID, DeliveryOrder> orderIdToOrders = prepareIdToOrderMap(serverOrders);

        // All updates share one execAndUpdateRevision call, and its return value becomes the
        // conflict list.
        return HibernateSession.execAndUpdateRevision(() -> {
            List<UUID> conflictedDeliveries = Lists.newArrayList();
            for (final UpdateDeliveryOrderDto update : updateDeliveryOrderDtos) {
                try {
                    final DeliveryOrder order = orderIdToOrders.get(update.getDeliveryId());
                    if (order != null) {
                        if (canOrderBeUpdated(update, order)) {
                            updateDeliveryOrder(update, order, currentNodeName);
                            saveDelivery(order, currentNodeName);
                            // After a direct update the merge rules are skipped.
                            continue;
                        }

                        // The merge path is taken when the revisions differ or the server status
                        // is neither ON_WAY nor DELIVERED.
                        boolean hasConflict = tryMergeDelivery(update, order);
                        if (hasConflict) {
                            conflictedDeliveries.add(update.getDeliveryId());
                        } else {
                            saveDelivery(order, currentNodeName);
                        }
                    }
                } catch (Exception e) {
                    LOG.error.format(e, "Failed to update DeliveryOrder");
                    conflictedDeliveries.add(update.getDeliveryId());
                }
            }

            return conflictedDeliveries;
        });
    }

    /**
     * Clears the last-modifying node before update and then fires the edited event tagged with
     * this node's name.
     */
    private static void saveDelivery(final DeliveryOrder deliveryOrder, @NotNull final String currentNodeName) {
        deliveryOrder.setLastModifyDeliveryNode(null);
        HibernateSession.get().update(deliveryOrder);
        DeliveryOrderEventsService.fireDeliveryEdited(deliveryOrder, currentNodeName);
    }

    /**
     * Returns true for a conflict. The first two branches accept the phone's move between ON_WAY
     * and DELIVERED without applying its problem. For example, a server order ON_WAY at revision 5
     * with a phone update DELIVERED at revision 4 is set to DELIVERED with the phone's time and is
     * not a conflict. The final else also reports no conflict, so the caller saves the order
     * unchanged.
     */
    private boolean tryMergeDelivery(final UpdateDeliveryOrderDto update, final DeliveryOrder order) throws ParseException {
        boolean hasConflict;
        // Если курьер отмечает "доставлено", а сервер пока нет
        if (order.getDeliveryStatus() == DeliveryStatus.ON_WAY && update.getDeliveryStatus() == DeliveryStatusDto.DELIVERED) {
            hasConflict = false;
            updateDeliveryStatusToDelivered(update, order);
        }
        // курьер отмечает "в пути", заказ помечен "доставлено"
        else if (order.getDeliveryStatus() == DeliveryStatus.DELIVERED && update.getDeliveryStatus() == DeliveryStatusDto.ON_WAY) {
            hasConflict = false;
            updateDeliveryStatusToOnWay(order);
        }
        // если на мобиле и в базе разные статусы и на сервере не значение ON_WAY, то конфликт
        else if (order.getDeliveryStatus() != DeliveryStatus.ON_WAY && order.getDeliveryStatus() != DeliveryStatus.DELIVERED && update.getDeliveryStatus() == DeliveryStatusDto.DELIVERED) {
            hasConflict = true;
            LOG.info(String.format("Conflict merge: Delivery id %s, number %s: mobile is Delivered, server is not On Way. Conflict", order.getId(), order.getDeliveryNumber()));
        }
        // если на мобиле и в базе разные статусы и на сервере не значение DELIVERED, то конфликт
        else if (order.getDeliveryStatus() != DeliveryStatus.DELIVERED && order.getDeliveryStatus() != DeliveryStatus.ON_WAY && update.getDeliveryStatus() == DeliveryStatusDto.ON_WAY) {
            hasConflict = true;
            LOG.info(String.format("Conflict merge: Delivery id %s, number %s: mobile is On Way, server is not Delivered. Conflict", order.getId(), order.getDeliveryNumber()));
        }
        // если на мобиле и в базе одинаковые статусы, но есть отличие в проблеме,то конфликт
        else if (haveSameStatus(update, order) && !haveSameProblem(update, order)) {
            hasConflict = true;
            LOG.info(String.format("Conflict merge: Delivery id %s, number %s: mobile and server have same Delivery status but diff problem. Conflict", order.getId(), order.getDeliveryNumber()));
        }
        // если на мобиле и в базе одинаковые статусы и одинаковые проблемы, то все хорошо
        else if (haveSameStatus(update, order) && haveSameProblem(update, order)) {
            hasConflict = false;
            LOG.info(String.format("Conflict merge: Delivery id %s, number %s: mobile and server have same Delivery and problem. No conflict", order.getId(), order.getDeliveryNumber()));
        } else {
            hasConflict = false;
        }
        return hasConflict;
    }

    private static boolean haveSameProblem(final UpdateDeliveryOrderDto update, final DeliveryOrder serverOrder) {
        // Both the problem flag and its text must match. The text comparison calls equals on the
        // server's value.
        return serverOrder.getProblem().hasProblem() ==  update.getProblem().hasProblem()
                && serverOrder.getProblem().getProblem().equals(update.getProblem().getProblem());

    }

    private boolean haveSameStatus(final UpdateDeliveryOrderDto update, final DeliveryOrder serverOrder) {
        // The phone's status is converted to the server enum before comparing, so the two sides
        // are compared in the same terms.
        return serverOrder.getDeliveryStatus() == DeliveryOrderConverter.createDeliveryStatus(update.getDeliveryStatus());
    }

    /**
     * The actual time is cleared because an order back on its way has no delivery time yet.
     */
    private static void updateDeliveryStatusToOnWay(final DeliveryOrder deliveryOrder) throws ParseException {
        deliveryOrder.setActualTime(null);
        deliveryOrder.setDeliveryStatus(DeliveryStatus.ON_WAY);

        LOG.info(String.format("Conflict merge: Courier updated Delivery Status to ONWAY with id %s, number %s.", deliveryOrder.getId(), deliveryOrder.getDeliveryNumber()));

    }

    /**
     * The phone's date is parsed before the status changes, so a ParseException leaves the order
     * untouched. updateOrders then reports it as a conflict.
     */
    private static void updateDeliveryStatusToDelivered(final UpdateDeliveryOrderDto update, final DeliveryOrder deliveryOrder) throws ParseException {
        deliveryOrder.setActualTime(DateUtils.DATETIME_FORMAT_WITH_SECONDS
                .parse(update.getDeliveryDate()));
        deliveryOrder.setDeliveryStatus(DeliveryStatus.DELIVERED);

        LOG.info(String.format("Conflict merge: Courier updated Delivery Status to DELIVERED with id %s, number %s.", deliveryOrder.getId(), deliveryOrder.getDeliveryNumber()));
    }

    /**
     * The problem is always overwritten from the phone, but the problem-changed event fires only
     * when the hasProblem flag flips, not when only the text changes. A new status sets the actual
     * time from the phone for DELIVERED, clears it for ON_WAY, and leaves it alone for any other
     * status.
     */
    private static void updateDeliveryOrder(final UpdateDeliveryOrderDto update, final DeliveryOrder deliveryOrder, @NotNull final String currentNodeName) throws ParseException {
        boolean problemChanged = update.getProblem().hasProblem() != deliveryOrder.getProblem().hasProblem();
        deliveryOrder.setProblem(new DeliveryProblem(update.getProblem().getProblem(), update.getProblem().hasProblem()));
        if (problemChanged) {
            DeliveryOrderEventsService.fireDeliveryProblemChanged(deliveryOrder, currentNodeName);
        }

        DeliveryStatus ds = DeliveryOrderConverter.createDeliveryStatus(update.getDeliveryStatus());

        if (ds != deliveryOrder.getDeliveryStatus()) {

            if (ds == DeliveryStatus.DELIVERED) {
                // If parsing fails, the problem has already been replaced on the object while the
                // status stays as it was.
                deliveryOrder.setActualTime(DateUtils.DATETIME_FORMAT_WITH_SECONDS.parse(update.getDeliveryDate()));
            } else if (ds == DeliveryStatus.ON_WAY) {
                deliveryOrder.setActualTime(null);
            }
            deliveryOrder.setDeliveryStatus(ds);
        }

        LOG.info(String.format("Courier updated delivery with id %s, number %s.", deliveryOrder.getId(), deliveryOrder.getDeliveryNumber()));
    }

    /**
     * Example: a server order DELIVERED at revision 7 takes an update at revision 7 directly,
     * while the same update at revision 6 goes through tryMergeDelivery.
     */
    private static boolean canOrderBeUpdated(UpdateDeliveryOrderDto update, DeliveryOrder serverOrder) {
        return (serverOrder.getDeliveryStatus() == DeliveryStatus.ON_WAY || serverOrder.getDeliveryStatus() == DeliveryStatus.DELIVERED)
                && serverOrder.getRevision() == update.getRevision();
    }

    /**
     * Geocoding is attempted only when a coordinate is missing and the address, street and city
     * are all present. Otherwise the method returns without changes. Only a valid response is
     * applied, and the order is then saved in its own transaction, firing the edited event. Any
     * exception is logged as a warning so that the sync continues.
     */
    private static void tryFixEmptyCoordinates(DeliveryOrder order, String currentNodeName) {
        if (order.getLatitude() != null && order.getLongitude() != null) {
            return;
        }
        try {
            DeliveryAddress address = order.getAddress();
            if (address == null) {
                return;
            }
            Street street = address.getStreet();
            if (street == null) {
                return;
            }
            City city = street.getCity();
            if (city == null) {
                return;
            }

            String deliveryAddress = DeliveryOrderGeocodeService.getAddressForGeocoding(city.getName(), street.getName(), address.getHouse(), address.getBuilding(), address.getIndex());
            DeliveryGeocodeResponse geocodeResponse = DeliveryOrderGeocodeService.findDeliveryZones(deliveryAddress, null, order.getId(), order.getOrderId());
            if(geocodeResponse.isValid()) {
                order.setLatitude(geocodeResponse.getLatitude().doubleValue());
                order.setLongitude(geocodeResponse.getLongitude().doubleValue());
                HibernateSession.execAndUpdateRevision(() -> saveDelivery(order, currentNodeName));
            }
        } catch (Exception e) {
            LOG.warn.format(e, "Can't fix empty coordinates for delivery with id=%s", order.getId());
        }
    }

}
