/*
 * Gives out the server's services (beans) by type, or by type and name. The get methods fail
 * when the service is missing, the tryGet methods give null.
 */
package resto.core;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ServiceLocator {

    @NotNull
    <T> T getService(Class<T> requiredType, String serviceName);

    @Nullable
    <T> T tryGetService(Class<T> requiredType, String serviceName);

    @NotNull
    <T> T getService(Class<T> serviceClass);

    @Nullable
    <T> T tryGetService(Class<T> serviceClass);

    /**
     * All services of the type by their names.
     */
    @NotNull
    <T> Map<String, T> getServices(Class<T> serviceClass);
}
