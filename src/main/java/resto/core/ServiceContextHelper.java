/*
 * Reads the @ServiceContext binding of service classes.
 */
package resto.core;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public final class ServiceContextHelper {

    private ServiceContextHelper() {
    }

    /**
     * True when the class is bound to the given context, or to none.
     */
    public static boolean isContextSupported(@NotNull Class<?> serviceClass, @NotNull RestoContexts context) {
        final ServiceContext serviceContext = serviceClass.getAnnotation(ServiceContext.class);
        return serviceContext == null || Arrays.asList(serviceContext.value()).contains(context);
    }
}
