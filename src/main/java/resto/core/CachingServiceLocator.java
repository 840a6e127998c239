/*
 * Wraps another ServiceLocator and remembers single-service lookups by class in a concurrent map.
 * Named lookups and getServices go straight to the inner locator. getService(Class) first asks
 * tryGetService, which fills the cache. It falls back to the inner getService only when nothing
 * was found, so the inner locator decides how a missing service fails. Null results are never
 * stored, so repeated misses reach the inner locator every time.
 */
package resto.core;

import com.google.common.collect.MapMaker;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

public class CachingServiceLocator implements ServiceLocator {
    private final ServiceLocator innerLocator;
    /**
     * Keyed by the requested class and holds only non-null results, so an absent service is looked
     * up again on each call.
     */
    private final ConcurrentMap<Class<?>, Object> cache = new MapMaker().makeMap();

    public CachingServiceLocator(ServiceLocator innerLocator) {
        this.innerLocator = innerLocator;
    }

    @NotNull
    @Override
    public <T> T getService(Class<T> requiredType, String serviceName) {
        T service = innerLocator.getService(requiredType, serviceName);
        return service;
    }

    @Override
    public <T> T tryGetService(Class<T> requiredType, String serviceName) {
        return innerLocator.tryGetService(requiredType, serviceName);
    }

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        T service = tryGetService(serviceClass);
        if (service == null) {
            service = innerLocator.getService(serviceClass);
            return service;
        }
        return service;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T tryGetService(Class<T> serviceClass) {
        // A hit returns at once without touching the inner locator; the cast checks the stored
        // instance against the key type.
        T cachedService = serviceClass.cast(cache.get(serviceClass));
        if (cachedService == null) {
            cachedService = innerLocator.tryGetService(serviceClass);
            if (cachedService != null) {
                // putIfAbsent keeps the first instance stored when two threads miss at once.
                cache.putIfAbsent(serviceClass, cachedService);
            }
        }
        return cachedService;
    }

    @Override
    @NotNull
    public <T> Map<String, T> getServices(Class<T> serviceClass) {
        return innerLocator.getServices(serviceClass);
    }
}
