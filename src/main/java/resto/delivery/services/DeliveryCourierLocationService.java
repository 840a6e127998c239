/*
 * Serves courier tracking data over remote operations: one courier's stored GPS points for a day,
 * the current positions of all employee couriers, and the state of a demo mode. Live positions are
 * kept in a static cache that the first call fills synchronously. Later calls refresh that cache
 * on a background thread and return the previous value meanwhile. In test mode each refresh first
 * updates the set of demo couriers from the caller's map. It then builds location points along
 * straight lines between each courier's consecutive deliveries and marks deliveries due in the
 * past as delivered. Noisy points are filtered out before positions are packaged per courier.
 */
package resto.delivery.services;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.TypedCriteria;
import resto.delivery.dao.DeliveryCourierLocationDao;
import resto.delivery.dao.DeliveryOrdersDao;
import resto.delivery.order.AbstractDeliveryOrder;
import resto.delivery.order.DeliveryCourierLocation;
import resto.delivery.order.DeliveryOrder;
import resto.delivery.services.data.DeliveryCourierLocationsPackage;
import resto.delivery.services.demo.DeliveryCourierDemoInfo;
import resto.front.User;
import resto.front.address.City;
import resto.front.address.dao.CityDao;
import resto.front.delivery.DeliveryStatus;
import resto.front.delivery.geocode.DeliveryOrderGeocodeService;
import resto.front.delivery.geocode.DeliveryZonePoint;
import resto.rpc.RefuseWhileStarting;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;

@RemoteService(name = "deliveryCourierLocations")
@RefuseWhileStarting
public class DeliveryCourierLocationService {
    /**
     * Five minutes in milliseconds, 300000.
     */
    public static final int FIVE_MINUTES = 5 * 60 * 1000;
    public static final int MAXIMUM_HISTORICAL_HOURS = 12;
    /**
     * Cleared by the first demo refresh so the extra initial generation pass runs once.
     */
    private static volatile boolean firstRun = true;
    private static final int DEFAULT_START_TIME_MINUTES = 30;
    /**
     * Accuracy threshold: a point above it is suspect, and only a point below it can serve as a
     * reliable neighbour; a value of exactly 150 is neither.
     */
    private static final int BAD_ACCURACY = 150;
    /**
     * Latest snapshot of online courier positions; null until the first
     * loadAllOnlineCourierLocations call, then replaced by each background refresh.
     */
    private static List<DeliveryCourierLocationsPackage> cachedOnlineCourierLocations = null;

    /**
     * Couriers for which demo points are generated; it is changed and read only inside static
     * synchronized methods, which share the class lock.
     */
    private static final Set<User> COURIERS_DEMO_MODE = new HashSet<>();

    @Op(dontSendEntityUpdates = true)
    @UsesDB(requiresSync = false)
    @IgnoreUsageCheck(value = "")
    public static @NotNull List<DeliveryCourierLocation> loadCourierLocationsDaily(@Arg("courier") User courier, @Arg("date") Date date)  {
        LocalDate fromDate = DateUtils.toLocalDate(date);
        // The range covers the whole calendar day of date, from midnight to 23:59:59, and is
        // handed to DateUtils.getBizDaysCriteria to build the date condition.
        LocalDateTime toDate = fromDate.atStartOfDay().plusDays(1).minusSeconds(1);
        return TypedCriteria
            .forClass(DeliveryCourierLocation.class)
            .add(DeliveryCourierLocation.DATE.satisfies(
                DateUtils.getBizDaysCriteria(DateUtils.toDate(fromDate), DateUtils.toDate(toDate))))
            .add(DeliveryCourierLocation.COURIER.isEqualTo(courier))
            .list();
    }

    @Op(dontSendEntityUpdates = true)
    public static @NotNull synchronized DeliveryCourierDemoInfo getCouriersDemoInfo() {
        final DeliveryCourierDemoInfo result = new DeliveryCourierDemoInfo();
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        // Outside test mode the result only reports demo mode as off and leaves the courier list
        // unset.
        if (!restoProperties.isDeliveryMobilePlusTestMode()) {
            result.setDemoModeIsEnabled(false);
            return result;
        }
        // A new list is built from the set, so callers get the members as of this moment.
        result.setCouriers(new ArrayList<>(COURIERS_DEMO_MODE));
        result.setDemoModeIsEnabled(true);
        return result;
    }

    private static synchronized void createFakeLocationsAndUpdateDelivery() {
        final DeliveryOrdersDao deliveryOrdersDao = RestoServiceLocator.get(DeliveryOrdersDao.class);
        EntityManager em = RestoServiceLocator.getInstance().getService(EntityManager.class);
        // Every non-deleted employee is treated as a possible courier; those without deliveries
        // are skipped.
        for (User courier : em.getAll(User.class)) {
            if (!courier.isEmployee() || courier.isDeleted()) {
                continue;
            }

            List<DeliveryOrder> deliveries = new ArrayList<>(deliveryOrdersDao.getDeliveriesByCourier(courier, false, false, false));
            if (deliveries.isEmpty()) {
                continue;
            }

            // Sorting by delivery date makes each adjacent pair a leg from one drop-off to the
            // next.
            Collections.sort(deliveries, Comparator.comparing(AbstractDeliveryOrder::getDeliveryDate));

            Date startTime = getStartTime(deliveries);
            DeliveryCourierLocationDao locationDao = RestoServiceLocator.getInstance().getService(DeliveryCourierLocationDao.class);
            List<DeliveryCourierLocation> locations = locationDao.getCourierLocations(courier, startTime);
            // The first stored location since the earliest send time acts as the point after which
            // generated points may be written.
            DeliveryCourierLocation lastLocation = locations.isEmpty() ? null : locations.get(0);

            for (int i = 0; i < deliveries.size() - 1; i++) {
                DeliveryOrder fromDelivery = deliveries.get(i);
                DeliveryOrder toDelivery = deliveries.get(i + 1);

                DeliveryZonePoint coordPairFrom = getCoordinatesForDelivery(fromDelivery);
                DeliveryZonePoint coordPairTo = getCoordinatesForDelivery(toDelivery);
                if (coordPairFrom == null || coordPairTo == null) {
                    continue;
                }

                long intervalMs = toDelivery.getDeliveryDate().getTime() - fromDelivery.getDeliveryDate().getTime();
                // One generated point every 30 seconds: a 10-minute leg of 600000 ms gives 20
                // iterations, so timeStep is 30000 ms and each coordinate moves by a twentieth of
                // the difference per step. Legs shorter than 30 seconds give zero iterations and
                // are skipped, which also keeps the divisions below off zero.
                int iterations = (int) intervalMs / (30 * 1000);

                if (iterations == 0) {
                    continue;
                }

                // DECIMAL128 bounds the quotient, since an exact BigDecimal division throws on a
                // non-terminating result.
                BigDecimal latStep = coordPairTo.getX().subtract(coordPairFrom.getX()).divide(BigDecimal.valueOf(iterations), MathContext.DECIMAL128);
                BigDecimal longStep = coordPairTo.getY().subtract(coordPairFrom.getY()).divide(BigDecimal.valueOf(iterations), MathContext.DECIMAL128);

                long timeStep = intervalMs / iterations;

                BigDecimal startLat = coordPairFrom.getX();
                BigDecimal startLon = coordPairFrom.getY();
                long startMs = fromDelivery.getDeliveryDate().getTime();

                if (COURIERS_DEMO_MODE.contains(courier)) {
                    for (int j = 1; j < iterations + 1; j++) {
                        Date locationDate = new Date(startMs + j * timeStep);

                        // A point is written only when an earlier location exists, the point is
                        // already in the past, and it is newer than the last saved one. This keeps
                        // repeated refreshes from duplicating points and keeps future points from
                        // being written ahead of time.
                        if (lastLocation != null && locationDate.before(new Date()) && locationDate.after(lastLocation.getDate())) {
                            BigDecimal lat = startLat.add(latStep.multiply(BigDecimal.valueOf(j)));
                            BigDecimal lon = startLon.add(longStep.multiply(BigDecimal.valueOf(j)));
                            lastLocation = saveLocation(courier, locationDate, lat, lon);
                        }
                    }

                    // Once the leg's target time has passed, the target delivery is marked
                    // delivered at its planned time.
                    if (toDelivery.getDeliveryDate().before(DateUtils.toDate(LocalDateTime.now()))) {
                        toDelivery.setActualTime(toDelivery.getDeliveryDate());
                        toDelivery.setDeliveryStatus(DeliveryStatus.DELIVERED);
                        HibernateSession.get().saveOrUpdate(toDelivery);
                    }
                } else if (lastLocation == null && i == 0) {
                    lastLocation = saveLocation(courier, new Date(startMs), startLat, startLon);
                }
            }
        }
    }

    private static DeliveryCourierLocation saveLocation(User courier, Date locationDate, BigDecimal lat, BigDecimal lon) {
        // Accuracy is random from 30 to 49, always under BAD_ACCURACY, so generated points are
        // never treated as suspect by the filter.
        DeliveryCourierLocation dcl = new DeliveryCourierLocation(courier, lat, lon, 30 + (int) (Math.random() * 20), locationDate);
        HibernateSession.get().saveOrUpdate(dcl);
        return dcl;
    }

    private static @Nullable DeliveryZonePoint getCoordinatesForDelivery(DeliveryOrder from) {
        // A street without a city falls back to the default city, so the geocode query always has
        // a city name.
        City city = from.getAddress().getStreet().getCity();
        if (city == null) {
            CityDao cityDao = RestoServiceLocator.getInstance().getService(CityDao.class);
            city = cityDao.getDefaultCity();
        }
        String cityName = city.getName();
        String street = from.getAddress().getStreet().getName();
        String house = from.getAddress().getHouse();
        String building = from.getAddress().getBuilding();
        String address = cityName + ", " + street + ", д. " + house + " стр. " + building;
        // A null from toPoint makes the caller skip the leg.
        return DeliveryOrderGeocodeService.getSinglePoint(address).toPoint();
    }

    /**
     * Keeps at most one refresh thread running at a time.
     */
    static private AtomicBoolean inProgress = new AtomicBoolean(false);

    @UsesDB(requiresSync = false, write = true)
    @Op(dontSendEntityUpdates = true)
    public static synchronized @NotNull List<DeliveryCourierLocationsPackage> loadAllOnlineCourierLocations(@Arg("courier") Map<String, Boolean> demoInfo) {
        // The first call blocks on a full query so there is always a snapshot to return.
        if (cachedOnlineCourierLocations == null) {
            cachedOnlineCourierLocations = getOnlineCourierLocations();
        }
        // Only the caller that flips the flag starts a refresh; the others return the current
        // snapshot, which may be one refresh old. The finally block clears the flag even if the
        // refresh throws, so later calls can start another.
        if (inProgress.compareAndSet(false, true) ) {
            new Thread(() -> {
                try {
                    // The refresh runs through HibernateSession.exec on the new thread and reads
                    // the test-mode switch each time.
                    HibernateSession.exec(() -> {
                        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
                        if (restoProperties.isDeliveryMobilePlusTestMode()) {
                            processDemoMode(demoInfo);
                        }
                        cachedOnlineCourierLocations = getOnlineCourierLocations();
                    });
                } finally {
                    inProgress.set(false);
                }
            }, "refreshCourierLocations").start();
        }
        return cachedOnlineCourierLocations;
    }

    private static void processDemoMode(Map<String, Boolean> demoInfo) {
        // On the first run, points are generated and flushed before the caller's demo flags are
        // applied, then generated again with the updated set.
        if (firstRun) {
            firstRun = false;
            createFakeLocationsAndUpdateDelivery();
            HibernateSession.get().flush();
        }
        saveCouriersDemoInfo(demoInfo);
        createFakeLocationsAndUpdateDelivery();
    }

    private static synchronized void saveCouriersDemoInfo(Map<String, Boolean> couriers) {
        for (String idStr : couriers.keySet()) {
            User courier = RestoServiceLocator.get(EntityManager.class).get(User.class, Guid.parseUUID(idStr));
            // A true value adds the courier to demo mode and false removes it; keys are parsed as
            // Guids.
            if (couriers.get(idStr)) {
                COURIERS_DEMO_MODE.add(courier);
            } else {
                COURIERS_DEMO_MODE.remove(courier);
            }
        }
    }

    private static List<DeliveryCourierLocationsPackage> getOnlineCourierLocations() {
        final DeliveryOrdersDao deliveryOrdersDao = RestoServiceLocator.get(DeliveryOrdersDao.class);
        EntityManager em = RestoServiceLocator.getInstance().getService(EntityManager.class);

        List<DeliveryCourierLocationsPackage> result = new ArrayList<>();
        // Only non-deleted employees are considered, and deliveries without a courier are dropped
        // while grouping.
        List<User> couriers = em.getAllNotDeletedCopy(User.class).stream().filter(User::isEmployee).collect(Collectors.toList());
        List<DeliveryOrder> allDeliveries = deliveryOrdersDao.getDeliveriesByCouriers(couriers, false, false, false);

        Map<User, List<DeliveryOrder>> courierIdToDeliveries = Maps.newHashMap();
        for (DeliveryOrder delivery : allDeliveries) {
            User courier = delivery.getCourier();
            if (null == courier) {
                continue;
            }
            courierIdToDeliveries.computeIfAbsent(courier, c -> Lists.newArrayList()).add(delivery);
        }

        DeliveryCourierLocationDao locationDao = RestoServiceLocator.get(DeliveryCourierLocationDao.class);
        for (User courier : couriers) {
            DeliveryCourierLocationsPackage courierInfo = new DeliveryCourierLocationsPackage();

            List<DeliveryOrder> deliveries = new ArrayList<>();
            // Deliveries qualify only if sent within the last 12 hours and not in the future; a
            // courier with none gets the default start time.
            LocalDateTime maximalPeriod = LocalDateTime.now().minusHours(MAXIMUM_HISTORICAL_HOURS);
            List<DeliveryOrder> courierOrders = courierIdToDeliveries.get(courier);

            if (null != courierOrders) {
                deliveries.addAll(courierOrders.stream().filter(
                    dor -> null != dor.getSendTime() &&
                            maximalPeriod.isBefore(DateUtils.toLocalDateTime(dor.getSendTime())) &&
                            LocalDateTime.now().isAfter(DateUtils.toLocalDateTime(dor.getSendTime()))
                ).collect(Collectors.toList()));
            }

            Date startTime = getStartTime(deliveries);
            List<DeliveryCourierLocation> locations = filterOccasionallyBadGpsSignal(locationDao.getCourierLocations(courier, startTime));
            courierInfo.setOrders(deliveries);
            courierInfo.setCourier(courier);
            courierInfo.setLocations(locations);
            courierInfo.setStartTime(startTime);
            // Couriers with no location since the start time are left out of the result.
            if (!locations.isEmpty()) {
                result.add(courierInfo);
            }
        }
        return result;
    }

    private static List<DeliveryCourierLocation> filterOccasionallyBadGpsSignal(List<DeliveryCourierLocation> locationsUnfiltered) {
        List<DeliveryCourierLocation> locations = new ArrayList<>();
        // Fewer than four points are returned unfiltered.
        if (locationsUnfiltered.size() < 4) return locationsUnfiltered;

        DeliveryCourierLocation fst = locationsUnfiltered.get(0);
        DeliveryCourierLocation lst = locationsUnfiltered.get(locationsUnfiltered.size() - 1);
        locations.add(fst);

        for (int i = 1; i < locationsUnfiltered.size() - 1; i++) {
            boolean badValue = false;
            DeliveryCourierLocation location = locationsUnfiltered.get(i);
            // A point above BAD_ACCURACY is dropped when the nearest reliable points on each side
            // lie less than five minutes apart. When one side has no reliable point, it is dropped
            // if it lies within five minutes of the last or first point. Example: a point with
            // accuracy 200 between good points two minutes apart is dropped, but between good
            // points ten minutes apart it is kept.
            if (location.getAccuracy() > BAD_ACCURACY) {
                DeliveryCourierLocation left = null, right = null;
                for (int j = i - 1; j > 0; j--) {
                    if (locationsUnfiltered.get(j).getAccuracy() < BAD_ACCURACY) {
                        left = locationsUnfiltered.get(j);
                        break;
                    }
                }
                for (int j = i; j < locationsUnfiltered.size() - 1; j++) {
                    if (locationsUnfiltered.get(j).getAccuracy() < BAD_ACCURACY) {
                        right = locationsUnfiltered.get(j);
                        break;
                    }
                }

                badValue = (right != null) && (left != null) && (right.getDate().getTime() - left.getDate().getTime() < FIVE_MINUTES);
                badValue |= (right == null) && (lst.getDate().getTime() - location.getDate().getTime() < FIVE_MINUTES);
                badValue |= (left == null) && (location.getDate().getTime() - fst.getDate().getTime() < FIVE_MINUTES);
            }

            if (!badValue) {
                locations.add(location);
            }
        }
        // The last point is always kept, whatever its accuracy.
        locations.add(lst);

        return locations;
    }

    private static Date getStartTime(List<DeliveryOrder> deliveries) {
        Date minimalSendTime = null;
        for (DeliveryOrder order : deliveries) {
            // The earliest send time among the deliveries becomes the start of the location
            // window.
            if (order.getSendTime() != null && (minimalSendTime == null || minimalSendTime.after(order.getSendTime()))) {
                minimalSendTime = order.getSendTime();
            }
        }
        // With no deliveries the window starts 30 minutes before now.
        if (minimalSendTime == null) {
            minimalSendTime = DateUtils.toDate(LocalDateTime.now().minusMinutes(DEFAULT_START_TIME_MINUTES));
        }
        return minimalSendTime;
    }
}
