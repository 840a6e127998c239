/*
 * Builds, for a class annotated with RemoteService, a table from method name to
 * ServiceMethodCaller covering the public methods that carry Op. Method callers come from the
 * ServiceMethodCallerFactory in the service locator and receive this caller, so they can reach the
 * service instance. The instance is obtained lazily and only when some Op method is not static,
 * first from the service locator and otherwise by reflection.
 */
package resto.rpc;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Информация о сервисе: вызывающие объекты для методов, помеченных {@link Op}, и экземпляр сервиса.
 */
public class ServiceCaller<T> {
  private static final RestoLogger LOG = RestoLogger.getLogger();

  /**
   * Keyed by method name in sorted order, so getMethodNames lists names alphabetically.
   */
  private final NavigableMap<String, ServiceMethodCaller> methodCallers = new TreeMap<>();

  private final Class<T> serviceClass;
  private final boolean instanceRequired;
  private volatile T serviceImpl;
  private final String serviceName;

  private ServiceCaller(Class<T> serviceClass, String serviceName, boolean instanceRequired) {
    this.serviceClass = serviceClass;
    this.serviceName = serviceName;
    this.instanceRequired = instanceRequired;
  }

  public String getServiceName() {
    return serviceName;
  }

  @Nullable
  T getServiceImpl() {
    // When every Op method is static, no instance is ever created and null is returned.
    if (instanceRequired && serviceImpl == null) {
      synchronized (this) {
        if (serviceImpl == null) {
          serviceImpl = createImpl();
        }
      }
    }
    return serviceImpl;
  }

  @NotNull
  private synchronized T createImpl() {
    // An instance registered in the service locator takes priority over creating a new one.
    T service = RestoServiceLocator.getInstance().tryGetService(serviceClass);
    if (service != null) {
      if (LOG.isTraceEnabled())
        LOG.trace(String.format("Service %s loaded from service locator", serviceClass));
      return service;
    } else {
      if (LOG.isTraceEnabled())
        LOG.trace(String.format("Creating new instance of service %s", serviceClass));

      return ReflectionUtil.createInstance(serviceClass);
    }
  }

  public ServiceMethodCaller getMethodCaller(String methodName) {
    return methodCallers.get(methodName);
  }

  public List<String> getMethodNames() {
    // A copy is returned; getMethods below returns the map's live values view instead.
    return new ArrayList<>(methodCallers.keySet());
  }

  public Collection<ServiceMethodCaller> getMethods() {
    return methodCallers.values();
  }

  /**
   * Возвращает класс сервиса
   *
   * @return Возвращает класс сервиса
   */
  public Class<T> getServiceClass() {
    return serviceClass;
  }

  public static <T> ServiceCaller<T> of(final Class<T> serviceClass) {
    // Becomes true as soon as one Op method is an instance method.
    boolean instanceRequired = false;
    Map<String, Method> opMethods = new HashMap<>();

    // getMethods covers only public methods, including inherited ones, so non-public Op methods
    // are ignored.
    for (Method method : serviceClass.getMethods()) {
      if (!method.isAnnotationPresent(Op.class)) {
        continue;
      }
      if (!Modifier.isStatic(method.getModifiers())) {
        instanceRequired = true;
      }

      // Calls are looked up by name alone, so overloaded Op methods are rejected with an
      // exception.
      if (opMethods.containsKey(method.getName())) {
        throw RestoException.format("Duplicate method name '%s' in %s", method.getName(), serviceClass);
      }

      opMethods.put(method.getName(), method);
    }
    if (!instanceRequired) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(String.format("Service %s does not require instance", serviceClass));
      }
    }
    // getServiceName throws for a class without RemoteService, so no caller is built for it.
    ServiceCaller<T> result = new ServiceCaller<>(serviceClass, getServiceName(serviceClass), instanceRequired);
    ServiceMethodCallerFactory factory = RestoServiceLocator.get(ServiceMethodCallerFactory.class);
    opMethods.forEach((name, method) -> result.methodCallers.put(name, factory.create(result, method)));
    return result;
  }

  public static String getServiceName(Class<?> service) {
    if (service.isAnnotationPresent(RemoteService.class)) {
      return service.getAnnotation(RemoteService.class).name();
    } else {
      throw RestoException.format("Service class must be annotated as @RemoteService: %s", service);
    }
  }
}
