/*
 * Answer to the front's request to assign couriers to orders: the planned routes, the orders that
 * could not be placed, and the error of the whole request.
 */
package resto.front.deliveryLogistics.dto;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.deliveryLogistics.data.RequestErrorType;

/**
 * Front-side form of AssignCouriersToOrdersResponse, with the integer errorCode held as a
 * RequestErrorType. getRequestErrorById turns 0 into WITHOUT_ERROR and any code it does not know,
 * say 7, into UNKNOWN_ERROR, while error keeps the service's text.
 */
@DataClass
public class AssignCouriersToOrdersResponseDto {

    @Nullable
    private String error;
    /**
     * Null until set, which is not the same as WITHOUT_ERROR.
     */
    @Nullable
    private RequestErrorType errorType;
    @Nullable
    private List<RouteDto> routes;
    @Nullable
    private List<OrderErrorDto> ordersWithErrors;

    @ConstructorWithoutArgs(publicInSharp = true)
    public AssignCouriersToOrdersResponseDto() {
    }

    @Nullable
    public String getError() {
        return error;
    }

    public void setError(@Nullable String error) {
        this.error = error;
    }

    @Nullable
    public RequestErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(@Nullable RequestErrorType errorType) {
        this.errorType = errorType;
    }

    @Nullable
    public List<RouteDto> getRoutes() {
        return routes;
    }

    /**
     * Stores the list itself, not a copy, so later changes to the caller's list show here; null
     * and an empty list stay distinct.
     */
    public void setRoutes(@Nullable List<RouteDto> routes) {
        this.routes = routes;
    }

    @Nullable
    public List<OrderErrorDto> getOrdersWithErrors() {
        return ordersWithErrors;
    }

    public void setOrdersWithErrors(@Nullable List<OrderErrorDto> ordersWithErrors) {
        this.ordersWithErrors = ordersWithErrors;
    }
}
