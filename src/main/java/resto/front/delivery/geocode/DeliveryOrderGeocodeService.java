/*
 * Resolves a delivery address to coordinates and reports which delivery zones contain them, as
 * remote operations. findDeliveryZones either uses a point the caller supplies or geocodes the
 * address through geocodeInternal. geocodeInternal picks a geocoder from configuration, reads the
 * shared GeocodeCacheHolder first and stores fresh results there. The points are then tested
 * against each zone polygon from the DeliveryRestrictions singleton with an odd/even crossing
 * count. getSinglePoint uses the same geocoding path but skips zone matching. A RestoException
 * from geocoding becomes a flagged response instead of reaching the caller.
 */
package resto.front.delivery.geocode;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;

import java.math.RoundingMode;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.delivery.DeliveryRestrictions;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "deliveryOrderGeocode")
public class DeliveryOrderGeocodeService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static @NotNull DeliveryGeocodeResponse findDeliveryZones(@Arg(value = "deliveryAddress") @NotNull String deliveryAddress,
                                                                     @Arg(value = "deliveryAddressPoint") @Nullable DeliveryZonePoint deliveryAddressPoint,
                                                                     @Arg(value = "deliveryId") @Nullable Guid deliveryId,
                                                                     @Arg(value = "orderId") @Nullable Guid orderId
    ) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The restrictions singleton supplies the geocoder type, the exact-address flag and the
        // zone list, and it is read again on each call.
        final DeliveryRestrictions restrictions = em.getSingleton(DeliveryRestrictions.class);

        // Определяем точки для поиска зоны доставки
        final Collection<DeliveryZonePoint> deliveryAddressPoints;

        // A caller-supplied point takes priority, so the address string is then neither geocoded
        // nor looked up in the cache.
        if (deliveryAddressPoint != null) {
            LOG.info(String.format("Search delivery zones by point: latitude %s, longitude %s.",
                    deliveryAddressPoint.getX(), deliveryAddressPoint.getY()));
            deliveryAddressPoints = Collections.singletonList(deliveryAddressPoint);
        } else {
            LOG.info(String.format("Search delivery zones '%s'", deliveryAddress));

            try {
                // Only RestoException is caught here, including the one thrown for an unsupported
                // geocoder type; other runtime exceptions propagate to the caller.
                deliveryAddressPoints = geocodeInternal(
                        restrictions.getDeliveryGeocodeServiceType(),
                        deliveryAddress,
                        restrictions.isRequireExactAddressForGeocoding()
                );
            } catch (RestoException ex) {
                LOG.error.stacktrace(ex);
                // Returns the boolean-argument response form so the front still gets a result when
                // geocoding fails.
                return new DeliveryGeocodeResponse(true);
            }
        }


        // The geocoded collection may be empty, and findDeliveryZonesByGeocodeResponse handles
        // that case.
        final DeliveryGeocodeResponse response = findDeliveryZonesByPoints(deliveryAddressPoints, restrictions);

        return response;
    }

    /**
     * With no zones configured and at least one point, returns the first point with an empty zone
     * list and runs no polygon tests. An empty or null point collection, or any configured zones,
     * goes on to the full zone search.
     */
    private static DeliveryGeocodeResponse findDeliveryZonesByPoints(@Nullable Collection<DeliveryZonePoint> deliveryAddressPoints,
                                                                     @NotNull DeliveryRestrictions restrictions) {
        if (restrictions.getDeliveryZones().isEmpty() && !CollectionUtils.isEmpty(deliveryAddressPoints)) {
            final DeliveryZonePoint firstPoint = Iterables.get(deliveryAddressPoints, 0);
            return new DeliveryGeocodeResponse(firstPoint.getX(), firstPoint.getY(), Collections.emptyList());
        }

        return findDeliveryZonesByGeocodeResponse(deliveryAddressPoints, restrictions.getDeliveryZones());
    }

    /**
     * Returns the first geocoded point with no zone names. It returns the no-argument response
     * when nothing is found and the flagged response when geocoding throws RestoException.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(requiresSync = false)
    public static @NotNull DeliveryGeocodeResponse getSinglePoint(@Arg(value = "deliveryAddress") @NotNull String deliveryAddress) {
        LOG.info(String.format("Find geocode point '%s'", deliveryAddress));

        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final DeliveryRestrictions restrictions = em.getSingleton(DeliveryRestrictions.class);

        final Collection<DeliveryZonePoint> positions;
        try {
            positions = geocodeInternal(
                    restrictions.getDeliveryGeocodeServiceType(),
                    deliveryAddress,
                    restrictions.isRequireExactAddressForGeocoding()
            );
        } catch (RestoException ex) {
            LOG.error.stacktrace(ex);
            return new DeliveryGeocodeResponse(true);
        }

        // The empty check must come before Iterables.get, which would fail on index 0 of an empty
        // collection.
        if (positions.isEmpty()) {
            return new DeliveryGeocodeResponse();
        }

        final DeliveryZonePoint firstState = Iterables.get(positions, 0);
        return new DeliveryGeocodeResponse(firstState.getX(), firstState.getY(), Collections.emptyList());
    }

    /**
     * Builds the address text for geocoding from a configured MessageFormat pattern whose
     * arguments are {0} city, {1} street, {2} house, {3} building and {4} index, with a null
     * building or index passed as an empty string. For example, the pattern "{0}, {1} {2}" with
     * city A, street B and house 7 gives "A, B 7".
     */
    public static String getAddressForGeocoding(@NotNull final String city,
                                                @NotNull final String street,
                                                @NotNull final String house,
                                                @Nullable final String building,
                                                @Nullable final String index) {
        final String geocodeAddressFormat =
                RestoServiceLocator.get(RestoProperties.class).getDeliveryRestrictionsAddressFormat();

        // An empty pattern skips MessageFormat entirely and uses the localized formats below.
        if (!geocodeAddressFormat.isEmpty()) {
            try {
                return MessageFormat.format(
                        geocodeAddressFormat,
                        city, street, house, building != null ? building : "", index != null ? index : ""
                );
            } catch (IllegalArgumentException e) {
                // A malformed pattern is only logged, so every call with it still falls through to
                // the localized formats.
                LOG.error.format(e, "Can't parse geocode format: %s", geocodeAddressFormat);
            }
        }

        // The fallback ignores index and chooses the full format only when building is not blank.
        return StringUtils.isNotBlank(building)
                ? LocalizationUtil.getMessage(RestoServerResources.DeliveryRestrictionsFullAddressFormat, city, street, house, building)
                : LocalizationUtil.getMessage(RestoServerResources.DeliveryRestrictionsShortAddressFormat, city, street, house);
    }

    /**
     * Chooses the geocoder, answers from the cache when it can, and otherwise calls the geocoder,
     * logs the result and caches it. TrnGeocodeService, when enabled, overrides the configured
     * type entirely. A type matching none of the branches, null included, throws RestoException.
     */
    @VisibleForTesting
    public static @NotNull Collection<DeliveryZonePoint> geocodeInternal(@NotNull final DeliveryGeocodeServiceType geocodeServiceType,
                                                                         @NotNull final String deliveryAddress,
                                                                         final boolean requireExactAddress) {
        final GeocodeService geocodeService;
        if (TrnGeocodeService.isEnabled()) {
            geocodeService = RestoServiceLocator.get(TrnGeocodeService.class);
        } else if (geocodeServiceType == DeliveryGeocodeServiceType.YANDEX) {
            geocodeService = RestoServiceLocator.get(YandexGeocodeService.class);
        } else if (geocodeServiceType == DeliveryGeocodeServiceType.GOOGLE) {
            geocodeService = RestoServiceLocator.get(GoogleGeocodeService.class);
        } else if (geocodeServiceType == DeliveryGeocodeServiceType.OPENSTREETMAP) {
            geocodeService = RestoServiceLocator.get(OsmGeocodeService.class);
        } else if (geocodeServiceType == DeliveryGeocodeServiceType.TWOGIS) {
            geocodeService = RestoServiceLocator.get(TwoGisGeocodeService.class);
        } else {
            throw RestoException.format("Not supported geocode service type %s", geocodeServiceType);
        }

        // The service name is part of the cache lookup key, so results from different geocoders
        // are looked up separately.
        final String serviceName = geocodeService.getGeocodeServiceName();

        final Collection<DeliveryZonePoint> positionsFromCache =
                GeocodeCacheHolder.INSTANCE.get(deliveryAddress, serviceName, requireExactAddress);
        // Only null counts as a cache miss, so a cached empty collection is returned without
        // calling the geocoder again.
        if (positionsFromCache != null) {
            LOG.info("Geocode positions get from cache.");
            logFoundPositions(serviceName, positionsFromCache);
            return positionsFromCache;
        }

        final Collection<DeliveryZonePoint> positions = geocodeService.doGeocode(deliveryAddress, requireExactAddress);
        logFoundPositions(serviceName, positions);
        // The fresh result is cached with today's date even when it is empty.
        GeocodeCacheHolder.INSTANCE.put(deliveryAddress, positions, LocalDate.now());
        return positions;
    }

    /**
     * Walks the points in the geocoder's order and returns the first one that lies in at least one
     * zone, together with the names of every zone containing it. If no point matches, it returns
     * the first point with an empty list. For example, with A outside all zones and B inside "N"
     * and "C", the result is B's coordinates with ["N", "C"].
     */
    private static DeliveryGeocodeResponse findDeliveryZonesByGeocodeResponse(@Nullable Collection<DeliveryZonePoint> deliveryAddressPoints,
                                                                              @NotNull Iterable<DeliveryZone> deliveryZones) {
        // Дополнительная фильтрация результата через зоны доставки
        if (deliveryAddressPoints == null || deliveryAddressPoints.isEmpty()) {
            return new DeliveryGeocodeResponse();
        }

        for (DeliveryZonePoint deliveryAddressPoint : deliveryAddressPoints) {
            final Collection<String> result = com.google.common.collect.Lists.newArrayList();
            final DeliveryZonePoint currentDeliveryAddressPoint =
                    new DeliveryZonePoint(deliveryAddressPoint.getX(), deliveryAddressPoint.getY());
            for (DeliveryZone zone : deliveryZones) {
                // Zone coordinates are copied into a list because containsInPoligon reads vertices
                // by index.
                if (containsInPoligon(
                        currentDeliveryAddressPoint,
                        com.google.common.collect.Lists.newArrayList(zone.getCoordinates())
                )) {
                    result.add(zone.getName());
                }
            }
            if (!result.isEmpty()) {
                return new DeliveryGeocodeResponse(deliveryAddressPoint.getX(), deliveryAddressPoint.getY(), result);
            }
        }

        return new DeliveryGeocodeResponse(
                Iterables.get(deliveryAddressPoints, 0).getX(),
                Iterables.get(deliveryAddressPoints, 0).getY(),
                Collections.emptyList()
        );
    }

    //Определение принадлежности точки заданному многоугольнику.
    // если количество точек пересечения нечетное – точка находится внутри полигона,
    // если четное – снаружи.
    private static boolean containsInPoligon(DeliveryZonePoint point, List<DeliveryZonePoint> vcoords) {
        // Coordinates are BigDecimal values, so every step is exact except the division, which is
        // rounded to 5 decimal places, HALF_UP.
        final int vcoordsLength = vcoords.size();
        int i, j = 0;
        boolean c = false;
        // j trails i as the previous vertex and starts at the last one, so the closing edge from
        // the last point back to the first is tested too. An empty vertex list skips the loop and
        // returns false.
        for (i = 0, j = vcoordsLength - 1; i < vcoordsLength; j = i++) {
            // An edge counts when exactly one endpoint lies strictly above the point's Y, which
            // also keeps the divisor nonzero. The X of the edge at that Y is then computed, and a
            // crossing is counted if the point lies left of it. For example, for the square
            // (0,0),(4,0),(4,4),(0,4) and the point (1,2), only edge (4,4)-(4,0) counts, giving X
            // 4 and one crossing, so the point is inside.
            if (((vcoords.get(i).getY().compareTo(point.getY()) > 0) != (vcoords.get(j).getY().compareTo(point.getY()) > 0)) &&
                    (point.getX().compareTo(
                            vcoords.get(j).getX().subtract(vcoords.get(i).getX())
                                    .multiply(
                                            point.getY().subtract(vcoords.get(i).getY())
                                    )
                                    .divide(
                                            vcoords.get(j).getY().subtract(vcoords.get(i).getY()),
                                            5, RoundingMode.HALF_UP
                                    )
                                    .add(vcoords.get(i).getX())
                    ) < 0)) {
                c = !c;
            }
        }
        return c;
    }

    /**
     * Writes one line per lookup, for example "name Geocode positions: (x1 y1);(x2 y2);", or a
     * "nothing found" line for an empty result.
     */
    private static void logFoundPositions(@NotNull final String serviceName, @NotNull final Collection<DeliveryZonePoint> positions) {
        if (positions.isEmpty()) {
            LOG.info(String.format("%s Geocode positions: nothing found.", serviceName));
            return;
        }

        StringBuilder sb = new StringBuilder(String.format("%s Geocode positions: ", serviceName));
        for (final DeliveryZonePoint position : positions) {
            sb.append(String.format("(%s %s);", position.getX(), position.getY()));
        }

        LOG.info(sb.toString());
    }
}
