/*
 * Holds an order's id and number in final fields and returns them through the getters that
 * AbstractOrderGroupSourceInfo declares. There are no setters, so the values set in a constructor
 * stay for the object's lifetime.
 */
package resto.front.order.pastorder;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.order.AbstractOrderGroupSourceInfo;

@DataClass
public class PastOrderGroupSourceInfo extends AbstractOrderGroupSourceInfo {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid orderId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Integer orderNum;

    @ConstructorWithoutArgs
    protected PastOrderGroupSourceInfo() {
        // An instance made by this constructor returns null from getOrderId and -1 from
        // getOrderNum, despite the NotNull markers.
        orderId = null;
        orderNum = -1;
    }

    protected PastOrderGroupSourceInfo(@org.jetbrains.annotations.NotNull Guid orderId, int orderNum) {
        this.orderId = orderId;
        // The int argument is boxed into the Integer field, so getOrderNum never returns null for
        // objects built here.
        this.orderNum = orderNum;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Integer getOrderNum() {
        return orderNum;
    }
}
