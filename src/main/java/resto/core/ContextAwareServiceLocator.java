/*
 * Routes every lookup to a per-context locator chosen at call time from
 * ServiceContextSelector.getContextName. Each context gets a ContextServiceLocator, which filters
 * the inner locator's services with ServiceContextHelper.isContextSupported, wrapped in a
 * CachingServiceLocator. These stacks are built lazily and kept in a concurrent map so later calls
 * for the same context reuse one cache. Named lookups return the inner result but throw if it does
 * not support the context. Class lookups pick the single supporting service among all services of
 * that type.
 */
package resto.core;

import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.Exceptions;

public class ContextAwareServiceLocator implements ServiceLocator {
    @NotNull
    private final ServiceLocator innerLocator;
    @NotNull
    private final ServiceContextSelector contextSelector;
    /**
     * One locator per context value, created on first use and never removed.
     */
    private final ConcurrentMap<RestoContexts, ServiceLocator> contextLocators;

    public ContextAwareServiceLocator(@NotNull ServiceLocator innerLocator, @NotNull ServiceContextSelector contextSelector) {
        contextLocators = new MapMaker().makeMap();
        this.innerLocator = innerLocator;
        this.contextSelector = contextSelector;
    }

    private ServiceLocator getLocator() {
        // The context is read on every call, so consecutive calls may be served by different
        // locators.
        final RestoContexts contextName = contextSelector.getContextName();
        ServiceLocator locator = contextLocators.get(contextName);
        if (locator == null) {
            locator = createContextLocator(contextName);
            // If two threads build a locator for the same context, putIfAbsent returns the one
            // stored first and the other is dropped, so all callers share one cache per context.
            final ServiceLocator existingLocator = contextLocators.putIfAbsent(contextName, locator);
            return existingLocator == null ? locator : existingLocator;
        } else {
            return locator;
        }
    }

    private CachingServiceLocator createContextLocator(RestoContexts contextName) {
        final ContextServiceLocator contextServiceLocator = new ContextServiceLocator(innerLocator, contextName);
        // Caching sits outside the filter, so cached results are already context-checked, and each
        // context has its own cache: a service chosen for one context is not returned for another.
        return new CachingServiceLocator(contextServiceLocator);
    }

    @NotNull
    @Override
    public <T> T getService(Class<T> requiredType, String serviceName) {
        T service = getLocator().getService(requiredType, serviceName);
        return service;
    }

    @Override
    public <T> T tryGetService(Class<T> requiredType, String serviceName) {
        return getLocator().tryGetService(requiredType, serviceName);
    }

    @NotNull
    @Override
    public <T> T getService(Class<T> serviceClass) {
        T service = getLocator().getService(serviceClass);
        return service;
    }

    @Override
    public <T> T tryGetService(Class<T> serviceClass) {
        return getLocator().tryGetService(serviceClass);
    }

    @NotNull
    @Override
    public <T> Map<String, T> getServices(Class<T> serviceClass) {
        return getLocator().getServices(serviceClass);
    }

    /**
     * Narrows the inner locator's services to those whose runtime class supports one fixed
     * context.
     */
    private static class ContextServiceLocator implements ServiceLocator {
        @NotNull
        private final ServiceLocator innerLocator;
        private final RestoContexts contextName;

        private ContextServiceLocator(@NotNull ServiceLocator innerLocator, RestoContexts contextName) {
            this.innerLocator = innerLocator;
            this.contextName = contextName;
        }

        private <T> boolean isContextSupported(T service) {
            // Checks the instance's runtime class, not the requested type, so a subclass's support
            // decides.
            return ServiceContextHelper.isContextSupported(service.getClass(), contextName);
        }

        @NotNull
        @Override
        public <T> T getService(Class<T> requiredType, String serviceName) {
            T service = innerLocator.getService(requiredType, serviceName);
            assertContextSupported(service);
            return service;
        }

        @Override
        public <T> T tryGetService(Class<T> requiredType, String serviceName) {
            T service = innerLocator.tryGetService(requiredType, serviceName);
            assertContextSupported(service);
            return service;
        }

        @NotNull
        @Override
        public <T> T getService(Class<T> serviceClass) {
            T service = tryGetService(serviceClass);
            // Null here means no service of this type supports the context; a second supporting
            // one throws inside tryGetService instead.
            if (service == null)
                throw Exceptions.illegalArgument("No services of type %s for context: %s", serviceClass.getName(), contextName);
            return service;
        }

        @Override
        public <T> T tryGetService(Class<T> serviceClass) {
            // Scans every service of the type rather than asking for one. Example: A supports the
            // context and B does not, so A is returned; if both support it, the loop throws on the
            // second and lists all candidates.
            final Map<String, T> services = innerLocator.getServices(serviceClass);
            T service = null;
            for (T s : services.values()) {
                if (isContextSupported(s)) {
                    if (service != null)
                        throw Exceptions.illegalArgument("Too many services of type %s for context '%s': %s", serviceClass.getName(), contextName, services.values());
                    service = s;
                }
            }
            return service;
        }

        @NotNull
        @Override
        public <T> Map<String, T> getServices(Class<T> serviceClass) {
            final Map<String, T> services = innerLocator.getServices(serviceClass);
            // Maps.filterValues returns a live view over the inner map, so the predicate is re-run
            // each time the result is read.
            return Maps.filterValues(services, this::isContextSupported);
        }

        private <T> void assertContextSupported(@Nullable T service) {
            // A null passes, so tryGetService can still report absence.
            if (service == null)
                return;
            if (!isContextSupported(service))
                throw Exceptions.illegalState("Context '%s' is not supported by service %s", contextName, service);
        }
    }
}
