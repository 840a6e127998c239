/*
 * Gives typed lookup of Spring beans, by name or by type, through the ServiceLocator interface,
 * and shuts the backing context down on close. The name-based lookups go straight to the context.
 * The type-based lookups all go through getServices: tryGetService turns its map into zero or one
 * bean, and getService turns an empty result into an exception.
 */
package resto.core;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

public class SpringServiceLocator implements ServiceLocator, AutoCloseable {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final ConfigurableApplicationContext context;

    /**
     * Refreshes a context that was built outside, so it must not have been refreshed already. The
     * locator then owns it, and close() closes it.
     */
    public SpringServiceLocator(ConfigurableApplicationContext context) {
        this.context = context;
        context.refresh();
    }

    /**
     * Resources are resolved relative to this class's package. The Spring constructor loads and
     * refreshes the context at once.
     */
    public SpringServiceLocator(String... fileNames) {
        this.context = new ClassPathXmlApplicationContext(fileNames, SpringServiceLocator.class);
    }

    @NotNull
    @Override
    public <T> T getService(Class<T> requiredType, String serviceName) {
        final Object bean = context.getBean(serviceName, requiredType);
        if (bean == null) {
            throw new NoSuchBeanDefinitionException(serviceName);
        }
        return requiredType.cast(bean);
    }

    @Override
    public <T> T tryGetService(Class<T> requiredType, String serviceName) {
        // Only a missing name gives null here. A bean that exists under another type still makes
        // getBean throw.
        if (!context.containsBean(serviceName)) {
            return null;
        }
        return requiredType.cast(context.getBean(serviceName, requiredType));
    }

    @Override
    public <T> T tryGetService(Class<T> serviceClass) {

        // Candidates include beans of subtypes of serviceClass, so two implementations of one
        // interface count as two.
        final Map<String, T> beans = getServices(serviceClass);

        if (beans.isEmpty()) {
            return null;
        }

        // An ambiguous lookup fails instead of picking one bean arbitrarily.
        if (beans.size() > 1) {
            throw Exceptions.illegalArgument("There're more than 1 service of class %s in context", serviceClass);
        }

        return beans.values().iterator().next();

    }

    @Override
    @NotNull
    public <T> Map<String, T> getServices(Class<T> serviceClass) {
        final Map<String, T> beans = context.getBeansOfType(serviceClass);
        return beans;
    }

    @NotNull
    @Override
    public <T> T getService(Class<T> serviceClass) {
        T service = tryGetService(serviceClass);
        if (service == null) {
            throw new NoSuchBeanDefinitionException(serviceClass, "No such service");
        }
        return service;
    }

    @Override
    public void close() {
        // Any failure while closing is logged as a warning and swallowed, so close() never throws.
        try {
            context.close();
        } catch (Throwable e) {
            LOG.warn.format(e, "Failed to close spring context");
        }
    }
}
