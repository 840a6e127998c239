/*
 * Answer of the courier logistics service: the routes it planned for the couriers, the orders it
 * could not place with the reason for each, and the error of the whole request with its code.
 * Read from JSON by Gson.
 */
package resto.front.deliveryLogistics.data;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class AssignCouriersToOrdersResponse {

    @Nullable
    private String error;
    private int errorCode;
    @Nullable
    private List<Route> routes;
    @Nullable
    private List<OrderError> ordersWithErrors;

    @Nullable
    public String getError() {
        return error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Nullable
    public List<Route> getRoutes() {
        return routes;
    }

    @Nullable
    public List<OrderError> getOrdersWithErrors() {
        return ordersWithErrors;
    }
}
