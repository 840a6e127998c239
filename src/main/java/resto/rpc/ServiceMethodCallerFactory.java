/*
 * Picks the ServiceMethodCaller subclass for a service method from the global DB_MODE flag:
 * DbServiceMethodCaller when it is set, AemServiceMethodCaller otherwise. Every caller gets the
 * utility given at construction.
 */
package resto.rpc;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;

public class ServiceMethodCallerFactory {

    @NotNull
    private final ServiceMethodCallerUtility utility;

    public ServiceMethodCallerFactory(@NotNull ServiceMethodCallerUtility utility) {
        this.utility = utility;
    }

    public ServiceMethodCaller create(@NotNull ServiceCaller<?> serviceCaller, @NotNull Method method) {
        // The flag is read on each create call, not once per factory.
        return RestoServiceLocator.DB_MODE ?
                new DbServiceMethodCaller(serviceCaller, method, utility) :
                new AemServiceMethodCaller(serviceCaller, method, utility);
    }
}
