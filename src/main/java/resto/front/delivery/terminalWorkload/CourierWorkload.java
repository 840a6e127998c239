/*
 * Holds one courier paired with the number of orders that courier is delivering right now. It is a
 * mutable data object, and DeliveryTerminalWorkload collects these in its courier list.
 */
package resto.front.delivery.terminalWorkload;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.front.User;

/**
 * Загрузка курьера.
 */
@DataClass
public class CourierWorkload {

    /** Курьер. */
    @NotNull
    private User courier;
    /** Сколько сейчас заказов доставляет */
    private int deliveriesCount;

    /**
     * Stores both values as given; the count is not checked, so zero or negative values pass
     * through.
     */
    public CourierWorkload(//NOPMD
            final @NotNull User courier,
            final int deliveriesCount
    ) {

        this.courier = courier;
        this.deliveriesCount = deliveriesCount;
    }

    /**
     * Leaves courier null and the count zero until the setters are called.
     */
    public CourierWorkload() {//NOPMD
    }

    /** Курьер. */
    @NotNull
    public User getCourier() {

        return courier;
    }

    /** Курьер. */
    public void setCourier(
            final @NotNull User courier) {

        this.courier = courier;
    }

    /** Сколько сейчас заказов доставляет */
    public int getDeliveriesCount() {

        return deliveriesCount;
    }

    /** Сколько сейчас заказов доставляет */
    public void setDeliveriesCount(
            final int deliveriesCount) {

        this.deliveriesCount = deliveriesCount;
    }
}
