/*
 * Keeps service objects in memory, indexed by every superclass and interface that ReflectionUtil
 * reports for their runtime class, and answers lookups by type. A wrapped inner locator is used as
 * a fallback or merged in. add and remove walk the same type list, so a removal drops exactly the
 * keys an add created. Single lookups fail when more than one match exists, while getServices
 * returns every match keyed by implementation class name.
 */
package resto.core;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

import resto.utils.Exceptions;
import resto.utils.reflect.ReflectionUtil;

public class MapServiceLocator implements ServiceLocator {
    /**
     * A HashMultimap keeps each (type, instance) pair once, so adding the same instance twice
     * stores nothing new.
     */
    private final Multimap<Class<?>, Object> services = HashMultimap.create();
    /**
     * May be null, in which case only local entries are ever returned.
     */
    private @Nullable ServiceLocator innerLocator;

    public MapServiceLocator() {
        this(null);
    }

    public MapServiceLocator(@Nullable ServiceLocator innerLocator) {
        this.innerLocator = innerLocator;
    }

    public void add(@NotNull Object serviceImpl) {
        Collection<? extends Class<?>> classes = ReflectionUtil.getAllSuperclassesAndInterfaces(serviceImpl.getClass());
        for (Class<?> cls : classes) {
            services.put(cls, serviceImpl);
        }
    }

    public <T> void remove(@NotNull T serviceImpl) {
        Collection<? extends Class<?>> classes = ReflectionUtil.getAllSuperclassesAndInterfaces(serviceImpl.getClass());
        for (Class<?> cls : classes) {
            services.remove(cls, serviceImpl);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public @NotNull <T> T getService(Class<T> requiredType, String serviceName) {
        T service = tryGetService(requiredType, serviceName);
        if (service == null) {
            throw new NoSuchBeanDefinitionException(serviceName, "No such service");
        }
        return service;
    }

    @SuppressWarnings("unused")
    @Override
    public <T> T tryGetService(Class<T> requiredType, String serviceName) {
        // A local match always wins, and the name plays no part in it; the name only reaches the
        // inner locator.
        T service = getServiceLocal(requiredType);
        if (service != null) {
            return service;
        }
        return innerLocator != null ? innerLocator.tryGetService(requiredType, serviceName) : null;
    }

    private <T> T getServiceLocal(Class<T> requiredType) {
        Collection<Object> all = services.get(requiredType);
        // getOnlyElement returns null for an empty collection and throws IllegalArgumentException
        // when two instances share the type, for example two implementations of one interface.
        return requiredType.cast(Iterables.getOnlyElement(all, null));
    }

    @Override
    public @NotNull <T> T getService(Class<T> serviceClass) {
        T service = tryGetService(serviceClass);
        if (service == null) {
            throw new NoSuchBeanDefinitionException(serviceClass, "No such service");
        }
        return service;
    }

    @Override
    public <T> T tryGetService(Class<T> serviceClass) {
        Collection<T> all = getServicesCollection(serviceClass);
        if (all.isEmpty()) {
            return null;
        }
        if (all.size() > 1) {
            throw Exceptions.illegalArgument("There're more than 1 service of class %s in context: %s", serviceClass, all);
        }
        return all.iterator().next();
    }

    @Override
    public @NotNull <T> Map<String, T> getServices(Class<T> serviceClass) {
        Collection<T> all = getServicesCollection(serviceClass);
        Map<String, T> result = Maps.newLinkedHashMap();
        for (Object service : all) {
            // Two instances of the same concrete class share one key, so only the last one
            // iterated stays in the map.
            result.put(service.getClass().getName(), serviceClass.cast(service));
        }
        if (innerLocator != null) {
            // Added after the local entries, so an inner entry with the same class name replaces
            // the local one.
            result.putAll(innerLocator.getServices(serviceClass));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private <T> Collection<T> getServicesCollection(Class<T> serviceClass) {
        Collection<T> collection = (Collection<T>) (Collection<?>) services.get(serviceClass);
        if (innerLocator != null) {
            Map<String, T> innerServices = innerLocator.getServices(serviceClass);
            // When the inner locator has any match, its matches replace the local collection
            // entirely, so local instances count only when the inner locator reports none.
            if (!innerServices.isEmpty()) {
                collection = Lists.newArrayList();
                collection.addAll(innerServices.values());
            }
        }
        return collection;
    }
}
