/*
 * Mutable holder that groups a courier, the orders they carry, their list of locations and a start
 * time. Callers fill it through the setters.
 */
package resto.delivery.services.data;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.delivery.order.DeliveryCourierLocation;
import resto.delivery.order.DeliveryOrder;
import resto.front.User;
import resto.utils.DateUtils;

@DataClass
public class DeliveryCourierLocationsPackage {
    /**
     * Has no initializer, so it stays null until setCourier runs despite the annotation; startTime
     * behaves the same way.
     */
    @NotNull private User courier;

    private @NotNull Collection<DeliveryOrder> orders = Lists.newArrayList();

    @NotNull
    private List<DeliveryCourierLocation> locations = Lists.newArrayList();

    @NotNull
    private Date startTime;

    @NotNull
    public Date getStartTime() {
        return startTime;
    }

    /**
     * The date goes through DateUtils.copyDateNotNull before it is stored, while the getter hands
     * back the stored field itself.
     */
    public void setStartTime(@NotNull Date startTime) {
        this.startTime = DateUtils.copyDateNotNull(startTime);
    }

    @NotNull
    public Collection<DeliveryOrder> getOrders() {
        return orders;
    }

    /**
     * The caller's collection is kept by reference, so later changes on either side are shared;
     * setLocations does the same.
     */
    public void setOrders(@NotNull Collection<DeliveryOrder> orders) {
        this.orders = orders;
    }

    @NotNull
    public Collection<DeliveryCourierLocation> getLocations() {
        return locations;
    }

    public void setLocations(@NotNull List<DeliveryCourierLocation> locations) {
        this.locations = locations;
    }

    @NotNull
    public User getCourier() {
        return courier;
    }

    public void setCourier(@NotNull User courier) {
        this.courier = courier;
    }

}
