/*
 * Startup component that pre-fills the geocode cache from coordinates already saved on recent
 * deliveries. It returns early when caching or the history window is set to zero. Otherwise it
 * queries deliveries newer than the window inside one Hibernate session. It rebuilds each row's
 * address with DeliveryOrderGeocodeService.getAddressForGeocoding and collects one entry per
 * address. The collected map is then passed entry by entry, in its own order, to
 * GeocodeCacheHolder.INSTANCE.
 */
package resto.front.delivery.geocode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import resto.RestoProperties;
import resto.config.ServerComponent;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.front.address.City;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

public class GeocodeCacheInitializer implements ServerComponent {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void initialize() {
        int geocodeCacheExpireAgeDays = RestoServiceLocator.get(RestoProperties.class).getGeocodeCacheExpireAgeDays();
        if (geocodeCacheExpireAgeDays == 0) {
            LOG.debug("Cache of geocode is disabled.");
            return;
        }

        // A second switch: the cache can be on while this history load is off.
        int geocodeCacheFillOldDataDays = RestoServiceLocator.get(RestoProperties.class)
                .getGeocodeCacheFillOldDataDays();
        if (geocodeCacheFillOldDataDays == 0) {
            LOG.debug("Loading geocode cache from historical deliveries is disabled.");
            return;
        }

        LOG.info("Loading geocode cache by latitude and longitude from historical deliveries not older than " + geocodeCacheFillOldDataDays);

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Map<String, GeocodeCacheValue> result = new LinkedHashMap<>();

        // The query keeps only rows with both coordinates set and non-zero, dated after today
        // minus the window, newest first. That order decides which coordinates win for a repeated
        // address.
        HibernateSession.exec(() -> {
            // Выбираем заполненные координаты доставок не старше заданного числа дней
            QueryBuilder queryBuilder = new QueryBuilder(
                    "   SELECT date                                                                \n" +
                    "        , latitude, longitude                                                 \n" +
                    "        , address_house, address_building, address_index, address_street_id   \n" +
                    "        , s.name AS streetName, s.city AS cityId                              \n" +
                    "     FROM Delivery d                                                          \n" +
                    "LEFT JOIN Street s ON (d.address_street_id = s.id)                            \n" +
                    "    WHERE latitude IS NOT NULL                                                \n" +
                    "      AND longitude IS NOT NULL                                               \n" +
                    "      AND latitude <> 0                                                       \n" +
                    "      AND longitude <> 0                                                      \n" +
                    "      AND date > ?                                                            \n" +
                    " ORDER BY date DESC;                                                          \n",
                    DateUtils.toDate(LocalDate.now().minusDays(geocodeCacheFillOldDataDays))
            );

            Connection connection = HibernateSession.getJDBCConnection();
            queryBuilder.executeQuery(connection, resultSet -> {
                while (resultSet.next()) {
                    Date date = resultSet.getDate("date");
                    BigDecimal latitude = resultSet.getBigDecimal("latitude");
                    BigDecimal longitude = resultSet.getBigDecimal("longitude");
                    String house = resultSet.getString("address_house");
                    String building = resultSet.getString("address_building");
                    String index = resultSet.getString("address_index");
                    String streetName = resultSet.getString("streetName");
                    // The street's city comes through the left join, so a delivery without a
                    // street yields a null name and city and is skipped below.
                    Guid cityId = DBUtil.getGuid(resultSet, "cityId", connection);

                    if (streetName == null || house == null || date == null || cityId == null) {
                        continue;
                    }
                    // The city is loaded only for its name, which becomes part of the cache key.
                    City city = em.get(City.class, cityId);
                    if (city == null) {
                        continue;
                    }
                    Collection<DeliveryZonePoint> points = new ArrayList<>();
                    // Latitude goes into x and longitude into y, one point per delivery.
                    points.add(new DeliveryZonePoint(latitude, longitude));
                    String geocodeAddress = DeliveryOrderGeocodeService.getAddressForGeocoding(
                            city.getName(),
                            streetName,
                            house,
                            building,
                            index);
                    // The first row seen for an address, which is the newest, fixes its
                    // coordinates; a later, older row with different coordinates is ignored. With
                    // the same coordinates, the entry is re-added with the older row's date, so
                    // its cache age counts from that older delivery.
                    if (!result.containsKey(geocodeAddress)) {
                        result.put(geocodeAddress, new GeocodeCacheValue(points, date.toLocalDate()));
                    } else if (result.get(geocodeAddress).getPositions().equals(points)) {
                        // Тот же адрес с теми же координатами удаляем и добавляем заново,
                        // чтобы переместить его в конец LinkedHashMap
                        result.remove(geocodeAddress);
                        result.put(geocodeAddress, new GeocodeCacheValue(points, date.toLocalDate()));
                    }
                }
            });
        });
        LOG.info(String.format("%s addresses added in cache of geocode.",
                result.size()));
        // Uses the put that neither filters zero points nor raises the request count. A key
        // already in the holder's map keeps its position but takes the new value.
        result.entrySet().stream().forEach(entry -> GeocodeCacheHolder.INSTANCE.put(entry.getKey(), entry.getValue()));

        // Logs at most ten of the loaded entries.
        if (LOG.isDebugEnabled()) {
            String text = result.entrySet().stream()
                    .map(cache -> String.format("%s: %s", cache.getKey(), cache.getValue().toString()))
                    .limit(10)
                    .collect(Collectors.joining("; "));
            LOG.debug(text);
        }
    }
}
