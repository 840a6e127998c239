/*
 * Process-wide cache from an address string to its geocoded points, reached through INSTANCE and
 * held in one static insertion-ordered map. Reads and writes are skipped when the configured
 * expiry age is zero. On each get, the whole cache is wiped if the geocoder name or exact-address
 * flag differs from the last pair seen. On each get or put, the first call of a new calendar day
 * first removes entries past their age. The hit, miss and request counters only grow, and they are
 * logged at each daily refresh or settings wipe.
 */
package resto.front.delivery.geocode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * {@link GeocodeService#doGeocode(String, boolean)}
 * Класс для кеширования результатов функции geocode
 */
@SuppressWarnings("JavadocReference")
public class GeocodeCacheHolder {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final GeocodeCacheHolder INSTANCE = new GeocodeCacheHolder();

    /**
     * Insertion order is kept. A put for an existing key replaces the value, but the key keeps its
     * original position.
     */
    private static final Map<String, GeocodeCacheValue> CACHE = new LinkedHashMap<>();

    // последние проверенные настройки геокодирования, используем для сброса кеша при изменении настроек
    private boolean lastIsRequireExactAddressForGeocoding;
    /**
     * Stays null until the first enabled get, which seeds both settings from its own arguments so
     * that the first call never triggers a wipe.
     */
    private String lastDeliveryGeocodeServiceName;

    /**
     * Counts puts rather than service calls, and is raised even when caching is disabled.
     */
    private int countRequestToGeocode = 0;
    private int cacheHit = 0;
    private int cacheMiss = 0;

    /**
     * Current date, used for refresh cache every day
     *
     * @see #refreshIfNeeded()
     */
    @GuardedBy("this")
    private LocalDate refreshDate = LocalDate.now();

    public synchronized void increaseCountRequestToGeocode() {
        countRequestToGeocode++;
    }

    private synchronized void increaseHitCount() {
        cacheHit++;
    }

    private synchronized void increaseMissCount() {
        cacheMiss++;
    }

    /**
     * @param key                   - адрес для которого запрашиваем
     * @param geocodeServiceName    - название геокодер сервиса
     * @param requireExactAddress   - флаг, указывающий точно ли определён адрес
     * @return значение из кеша или null, если оно отсутствует
     */
    @Nullable
    public synchronized Collection<DeliveryZonePoint> get(
            String key,
            @NotNull String geocodeServiceName,
            boolean requireExactAddress
    ) {
        // Read on every call. Zero turns caching off: the lookup then counts as a miss and returns
        // null.
        int maxGeocodeCacheAgeDays = RestoServiceLocator.get(RestoProperties.class).getGeocodeCacheExpireAgeDays();
        if (maxGeocodeCacheAgeDays == 0) {
            LOG.debug("Cache of geocode is disabled");
        } else {
            if (lastDeliveryGeocodeServiceName == null) {
                lastDeliveryGeocodeServiceName = geocodeServiceName;
                lastIsRequireExactAddressForGeocoding = requireExactAddress;
            }
            // Settings are checked before the daily refresh and the lookup, so a changed service
            // or flag wipes the cache before any stored points from the previous settings can be
            // returned.
            clearIfNeeded(geocodeServiceName, requireExactAddress);

            refreshIfNeeded();
            GeocodeCacheValue value = CACHE.get(key);
            if (value != null) {
                increaseHitCount();
                // A stored empty collection still counts as a hit, so callers get an empty result
                // rather than null for an address that geocoded to nothing.
                return value.getPositions();
            }
        }

        increaseMissCount();
        return null;
    }

    public synchronized void put(
            @NotNull String key,
            @Nullable Collection<DeliveryZonePoint> positions,
            @NotNull LocalDate date
    ) {
        // Counted before the disabled check, so every put raises the request count.
        increaseCountRequestToGeocode();
        int maxGeocodeCacheAgeDays = RestoServiceLocator.get(RestoProperties.class).getGeocodeCacheExpireAgeDays();
        if (maxGeocodeCacheAgeDays == 0) {
            LOG.debug("Cache of geocode is disabled");
            return;
        }

        // Null becomes an empty list. A point is dropped only when both coordinates are zero, so
        // (0, 0) is removed while (0, 37.6) is kept.
        Collection<DeliveryZonePoint> validPositions = positions == null ?
                Collections.emptyList() :
                positions.stream()
                        .filter(p -> !DecimalUtils.isZero(p.getX()) || !DecimalUtils.isZero(p.getY()))
                        .collect(Collectors.toList());

        refreshIfNeeded();
        CACHE.put(key, new GeocodeCacheValue(validPositions, date));
    }

    /**
     * Stores a prepared value without filtering points or raising the request count. The startup
     * loader uses it for entries rebuilt from past deliveries.
     */
    public synchronized void put(@NotNull String key, @NotNull GeocodeCacheValue value) {
        int maxGeocodeCacheAgeDays = RestoServiceLocator.get(RestoProperties.class).getGeocodeCacheExpireAgeDays();
        if (maxGeocodeCacheAgeDays == 0) {
            LOG.debug("Cache of geocode is disabled");
            return;
        }

        refreshIfNeeded();
        CACHE.put(key, value);
    }

    /**
     * Удаляем из кеша все данные, которые старше заданного значения
     */
    public void removeOldData() {
        int maxGeocodeCacheAgeDays = RestoServiceLocator.get(RestoProperties.class).getGeocodeCacheExpireAgeDays();
        LOG.info("Clear geocode cache older than " + maxGeocodeCacheAgeDays);
        LocalDate today = LocalDate.now();
        // Keys are collected first and removed after the loop, because removing entries while
        // iterating the map's entry set would throw ConcurrentModificationException.
        Collection<String> keysForRemove = new ArrayList<>();
        for (Map.Entry<String, GeocodeCacheValue> cashEntry : CACHE.entrySet()) {
            String key = cashEntry.getKey();
            GeocodeCacheValue value = cashEntry.getValue();
            // With 3 days and an entry dated the 10th: on the 13th, the sum is the 13th, which is
            // not before today, so the entry stays; on the 14th it is removed. A zero setting
            // removes every entry dated before today.
            if (value.getDate().plusDays(maxGeocodeCacheAgeDays).isBefore(today)) {
                keysForRemove.add(key);
            }
        }
        LOG.debug(String.format("%s addresses remove from cache of geocode. Cache size before clear = %s",
                keysForRemove.size(),
                CACHE.size()));
        if (LOG.isDebugEnabled()) {
            // Built before the removal so that CACHE.get still finds each key. Only the first ten
            // are shown.
            String text = keysForRemove.stream()
                    .map(key -> String.format("%s: %s", key, CACHE.get(key).toString()))
                    .limit(10)
                    .collect(Collectors.joining(";"));
            LOG.debug(text);
        }
        keysForRemove.forEach(CACHE::remove);
    }

    /**
     * При смене даты удаляем из кеша устаревшие данные.
     */
    private synchronized void refreshIfNeeded() {
        LocalDate today = LocalDate.now();
        // Runs once per change of calendar day. refreshDate is set only after old data is removed,
        // so later calls on the same day skip this block.
        if (!this.refreshDate.equals(today)) {
            LOG.debug(String.format("Geocode addresses cache cleared due to new local date: %s, previous: %s",
                    today,
                    refreshDate));
            LOG.info(String.format("Count of request to geocode service: %s, Count of cache hit: %s, Count of cache miss: %s ",
                    countRequestToGeocode,
                    cacheHit,
                    cacheMiss));
            this.removeOldData();
            this.refreshDate = today;
        }
    }

    /**
     * При изменении некоторых настроек геокодирования (смены сервиса, переключение флагов) - сбрасываем весь кеш
     */
    private synchronized void clearIfNeeded(
            @NotNull String geocodeServiceName,
            boolean requireExactAddress
    ) {
        // Any difference in service name or exact-address flag wipes the whole cache and adopts
        // the new pair. Switching back and forth therefore wipes it each time.
        if (!geocodeServiceName.equals(lastDeliveryGeocodeServiceName) ||
                requireExactAddress != lastIsRequireExactAddressForGeocoding) {
            LOG.debug(String.format("Clear all cache because geocode settings changed. New settings: geocodeServiceType: %s, isRequireExactAddressForGeocoding: %s" +
                    "Old settings: geocodeServiceType: %s, isRequireExactAddressForGeocoding: %s",
                    geocodeServiceName,
                    requireExactAddress,
                    lastDeliveryGeocodeServiceName,
                    lastIsRequireExactAddressForGeocoding
            ));
            lastDeliveryGeocodeServiceName = geocodeServiceName;
            lastIsRequireExactAddressForGeocoding = requireExactAddress;
            LOG.info(String.format("Count of request to geocode service: %s, Count of cache hit: %s, Count of cache miss: %s ",
                    countRequestToGeocode,
                    cacheHit,
                    cacheMiss));
            clear();
        }
    }

    public Map<String, GeocodeCacheValue> getAllData() {
        return CACHE;
    }

    private void clear() {
        LOG.debug(String.format("Cache size before clear = %s", CACHE.size()));
        CACHE.clear();
    }
}
