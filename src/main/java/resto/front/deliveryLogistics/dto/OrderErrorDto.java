/*
 * Pairs an order Guid with an error message and an OrderErrorType value. The fields are
 * independent of each other and are set either through the three-argument constructor or one by
 * one after the no-arg constructor.
 */
package resto.front.deliveryLogistics.dto;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.front.deliveryLogistics.data.OrderErrorType;

/**
 * DTO-объект ошибки заказа
 */
@DataClass
public class OrderErrorDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid orderId;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String error;
    /**
     * This field has no nullability annotation, so neither Bean Validation nor the static checks
     * constrain it, and it stays null unless it is set.
     */
    private OrderErrorType errorType;

    public OrderErrorDto() {
    }

    public OrderErrorDto(@org.jetbrains.annotations.NotNull Guid orderId, @Nullable String error, OrderErrorType errorType) {
        this.orderId = orderId;
        this.error = error;
        this.errorType = errorType;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@org.jetbrains.annotations.NotNull Guid orderId) {
        this.orderId = orderId;
    }

    @Nullable
    public String getError() {
        return error;
    }

    public void setError(@Nullable String error) {
        this.error = error;
    }

    public OrderErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(OrderErrorType errorType) {
        this.errorType = errorType;
    }
}
