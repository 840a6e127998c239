/*
 * The object caches used while entities are loaded from the database: one for decimals, one for
 * ids and one for strings. stopCaching() switches them all off once the start-up load is done.
 */
package resto.utils.caching;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.utils.log4j.RestoLogger;

public class ObjectsCacheRegistry {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final ObjectsCache<BigDecimal> bigDecimalsCache = new ObjectsCache<>();
    private final ObjectsCache<Guid> guidsCache = new ObjectsCache<>();
    private final ObjectsCache<String> stringsCache = new ObjectsCache<>();

    @NotNull
    public ObjectsCache<BigDecimal> getBigDecimalsCache() {
        return bigDecimalsCache;
    }

    @NotNull
    public ObjectsCache<Guid> getGuidsCache() {
        return guidsCache;
    }

    @NotNull
    public ObjectsCache<String> getStringsCache() {
        return stringsCache;
    }

    public void stopCaching() {
        LOG.info.format("Stopping object caches: %d decimals, %d ids, %d strings",
                bigDecimalsCache.size(), guidsCache.size(), stringsCache.size());
        bigDecimalsCache.stop();
        guidsCache.stop();
        stringsCache.stop();
    }
}
