/*
 * Knows every remote service of the server. registerAllServices scans the "resto" packages for
 * classes annotated with @RemoteService and builds a ServiceCaller for each; callers are then
 * looked up by service name (RPC servlet) or by the service class's simple name (API v3). Two
 * services under one name are an error.
 */
package resto.rpc;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;

public final class ServicesRegistry {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final ServicesRegistry INSTANCE = new ServicesRegistry();

    private static final String SERVICES_PACKAGE = "resto";

    /**
     * Replaced as a whole by registerAllServices, so readers always see a complete map.
     */
    @NotNull
    private volatile Map<String, ServiceCaller<?>> servicesByName = Collections.emptyMap();
    @NotNull
    private volatile Map<String, ServiceCaller<?>> servicesByClassName = Collections.emptyMap();

    private ServicesRegistry() {
    }

    public synchronized void registerAllServices() {
        final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(@NotNull AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isIndependent();
            }
        };
        scanner.addIncludeFilter(new AnnotationTypeFilter(RemoteService.class));

        final Map<String, ServiceCaller<?>> byName = new TreeMap<>();
        final Map<String, ServiceCaller<?>> byClassName = new TreeMap<>();
        for (BeanDefinition definition : scanner.findCandidateComponents(SERVICES_PACKAGE)) {
            final Class<?> serviceClass;
            try {
                serviceClass = Class.forName(definition.getBeanClassName());
            } catch (ClassNotFoundException e) {
                throw RestoException.wrap(e).format("Can't load service class %s", definition.getBeanClassName());
            }
            final ServiceCaller<?> caller = ServiceCaller.of(serviceClass);
            final ServiceCaller<?> sameName = byName.put(caller.getServiceName(), caller);
            if (sameName != null) {
                throw RestoException.format("Duplicate service name '%s': %s and %s",
                        caller.getServiceName(), sameName.getServiceClass(), serviceClass);
            }
            final ServiceCaller<?> sameClassName = byClassName.put(serviceClass.getSimpleName(), caller);
            if (sameClassName != null) {
                throw RestoException.format("Duplicate service class name '%s': %s and %s",
                        serviceClass.getSimpleName(), sameClassName.getServiceClass(), serviceClass);
            }
        }
        servicesByName = Collections.unmodifiableMap(byName);
        servicesByClassName = Collections.unmodifiableMap(byClassName);
        LOG.info.format("Registered %d remote services", byName.size());
    }

    @Nullable
    public ServiceCaller<?> getServiceCaller(@Nullable String serviceName) {
        return serviceName == null ? null : servicesByName.get(serviceName);
    }

    /**
     * @param serviceClass simple name of the service class
     */
    @Nullable
    public ServiceCaller<?> getServiceCallerByServiceClass(@Nullable String serviceClass) {
        return serviceClass == null ? null : servicesByClassName.get(serviceClass);
    }

    /**
     * All services by their names.
     */
    @NotNull
    public Map<String, ServiceCaller<?>> getServices() {
        return servicesByName;
    }
}
