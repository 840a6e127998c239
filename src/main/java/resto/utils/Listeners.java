/*
 * Keeps a thread-safe set of listeners for one interface and exposes two dynamic proxies of that
 * interface, each forwarding every call to all registered listeners. add, remove and clear work on
 * a copy-on-write set, so a broadcast iterates a snapshot and a listener may add or remove
 * listeners while being notified. The constructor rejects classes that are not interfaces and any
 * interface with a non-void method, because the proxies always return null. One proxy stops at the
 * first failing listener and rethrows; the other logs each failure and goes on to the next
 * listener.
 */
package resto.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.jcip.annotations.ThreadSafe;

import org.apache.log4j.Level;

import resto.RestoException;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Helper class that allows to manage set of listeners. Helps to implement Observer pattern
 *
 * @param <T> - interface describing listener implementations
 */
@ThreadSafe
public class Listeners<T> {

  private static final RestoLogger LOG = RestoLogger.getLogger();

  /**
   * Guaranteed to be iterated with snapshot, i.e. {@link Iterable#iterator()} returns copy of current collection
   */
  private final Set<T> allListeners = new CopyOnWriteArraySet<>();

  /**
   * Multicaster, that propagates notification to all registered listeners.
   */
  private final T multicaster;

  /**
   * Multicaster, that never propagates exceptions from internal listeners.
   */
  private final T multicasterSuppressExceptions;

  /**
   * Helper class that allows to manage set of listeners. Listener's interface should not contain
   * method that has return value.
   *
   * @param iface - interface describing listener contract
   */
  private Listeners(Class<? super T> iface) {
    if (!iface.isInterface()) {
      throw Exceptions.illegalArgument(iface + " is not an interface");
    }
    for (Method method : iface.getMethods()) {
      // A null returned by the proxy would lose any result and would throw NullPointerException at
      // unboxing for a primitive return type, so only void methods are accepted.
      if (method.getReturnType() != null && method.getReturnType() != void.class) {
        throw Exceptions.illegalArgument("Cannot create instance for interface containing method with non-void return type: %s", method);
      }
    }
    // Both handlers are inner instances reading this object's listener set, and differ only in how
    // failures are handled.
    InvocationHandler handlerWithRethrow = new MulticastInvocationHandler(iface, true);
    this.multicaster = (T) ReflectionUtil.createInterfaceProxy(iface, handlerWithRethrow);

    InvocationHandler handlerWithSuppress = new MulticastInvocationHandler(iface, false);
    multicasterSuppressExceptions = (T) ReflectionUtil.createInterfaceProxy(iface, handlerWithSuppress);
  }

  public static <T> Listeners<T> create(Class<? super T> iface) {
    return new Listeners<>(iface);
  }

  public void add(T listener) {
    allListeners.add(listener);
  }

  /**
   * Remove listener
   *
   * @param listener - listener
   * @return true if listener found and was removed, false otherwise
   */
  @SuppressWarnings("UnusedReturnValue")
  public boolean remove(T listener) {
    boolean removed = allListeners.remove(listener);
    if (!removed && LOG.isEnabledFor(Level.WARN)) {
      LOG.warn.format("Listener was not removed: %s. This may be consequence of incorrect listener's equals/hashCode implementation and may be cause of memory leaks.", listener);
    }
    return removed;
  }

  public void clear() {
    allListeners.clear();
  }

  /**
   * @return - multicaster proxy of type T
   */
  public T getMulticaster() {
    return multicaster;
  }

  public T getMulticasterSuppressExceptions() {
    return multicasterSuppressExceptions;
  }

  /**
   * Invocation handler that invokes method on every listener. If exception is thrown by some listener
   * and exceptions are propagated, then iteration is stopped; otherwise the exception is logged
   */
  private class MulticastInvocationHandler implements InvocationHandler {

    private final Class<? super T> iface;
    private final boolean propagateExceptions;

    public MulticastInvocationHandler(final Class<? super T> iface, final boolean propagateExceptions) {
      this.iface = iface;
      this.propagateExceptions = propagateExceptions;
    }

    @SuppressWarnings("unused")
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      // Iterates the snapshot taken when the loop starts, so listeners added during a broadcast
      // are first called on the next one.
      for (T listener : Listeners.this.allListeners) {
        try {
          // A failure thrown by the listener arrives here wrapped in InvocationTargetException,
          // and that wrapper is what is rethrown or logged.
          method.invoke(listener, args);
        } catch (Exception e) {
          if (propagateExceptions) {
            // Rethrowing leaves the loop, so listeners later in the set are not called for this
            // event.
            throw RestoException.rethrow(e);
          }
          LOG.warn.format(e, "Exception in listener %s implementation: %s", iface.getName(), listener);
        }
      }
      return null;
    }
  }
}
