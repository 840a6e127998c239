/*
 * Pairs an order id with an error message and an integer error code, describing a failure tied to
 * one order.
 */
package resto.front.deliveryLogistics.data;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public class OrderError {
    @NotNull
    private Guid orderId;

    @NotNull
    private String error;

    private int errorCode;

    public OrderError()
    {
    }

    public OrderError(@NotNull Guid orderId, @NotNull String error, int errorCode)
    {
        this.orderId = orderId;
        this.error = error;
        this.errorCode = errorCode;
    }

    @NotNull
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@NotNull Guid orderId) {
        this.orderId = orderId;
    }

    @NotNull
    public String getError() {
        return error;
    }

    public void setError(@NotNull String error) {
        this.error = error;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
