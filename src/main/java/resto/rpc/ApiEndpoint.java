/*
 * Value object naming an endpoint by its type (an API version, JSP or RPC) and path, with an
 * optional service class and method. Equality, hashing and toString use only type and path, so
 * endpoints differing only in service class or method are equal as set members and map keys.
 */
package resto.rpc;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApiEndpoint {
    public static enum ApiEndpointType {API_V1, API_V2, API_V3, JSP, RPC}

    @NotNull
    private final ApiEndpointType type;
    @NotNull
    private final String path;
    @Nullable
    private final String serviceClass;
    @Nullable
    private final String serviceMethod;

    /**
     * Short form for an endpoint with no service binding; both service fields become null.
     */
    public ApiEndpoint(@NotNull ApiEndpointType type, @NotNull String path) {
        this(type, path, null, null);
    }

    public ApiEndpoint(@NotNull ApiEndpointType type, @NotNull String path, @Nullable String serviceClass, @Nullable String serviceMethod) {
        this.type = type;
        this.path = path;
        this.serviceClass = serviceClass;
        this.serviceMethod = serviceMethod;
    }

    @NotNull
    public ApiEndpointType getType() {
        return type;
    }

    @NotNull
    public String getPath() {
        return path;
    }

    @Nullable
    public String getServiceClass() {
        return serviceClass;
    }

    @Nullable
    public String getServiceMethod() {
        return serviceMethod;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() instead of using instanceof means an instance of a subclass never
        // equals a plain ApiEndpoint.
        if (o == null || getClass() != o.getClass()) return false;
        ApiEndpoint that = (ApiEndpoint) o;
        return type == that.type &&
                path.equals(that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, path);
    }

    @Override
    public String toString() {
        // For example, type RPC with path /x prints as [RPC]/x.
        return String.format("[%s]%s", type, path);
    }
}
