/*
 * Gathers the workload of one delivery terminal: kitchen load per cooking place type, delivery
 * counts per courier, the total number of couriers and a peak-time flag.
 * DeliveryTerminalWorkloadService stores one such object per terminal id and reads the courier
 * list to decide whether a courier's session is open.
 */
package resto.front.delivery.terminalWorkload;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

@DataClass
public class DeliveryTerminalWorkload {

    @NotNull
    private List<KitchenWorkload> kitchenWorkload = Lists.newArrayList();
    @NotNull
    private List<CourierWorkload> courierWorkload = Lists.newArrayList();
    /** Всего курьеров */
    private int couriersCount;
    /**
     * Kept apart from courierWorkload, so couriersCount is set on its own and is not derived from
     * that list's size.
     */
    private boolean isTimePeak;

    @NotNull
    public List<KitchenWorkload> getKitchenWorkload() {
        // Returns the stored list itself, not a copy, so changes made by callers show in this
        // object.
        return kitchenWorkload;
    }

    public void setKitchenWorkload(@NotNull List<KitchenWorkload> kitchenWorkload) {
        this.kitchenWorkload = kitchenWorkload;
    }

    @NotNull
    public List<CourierWorkload> getCourierWorkload() {
        return courierWorkload;
    }

    public void setCourierWorkload(@NotNull List<CourierWorkload> courierWorkload) {
        this.courierWorkload = courierWorkload;
    }

    public int getCouriersCount() {
        return couriersCount;
    }

    public void setCouriersCount(int couriersCount) {
        this.couriersCount = couriersCount;
    }

    public boolean isTimePeak() {
        return isTimePeak;
    }

    public void setTimePeak(boolean timePeak) {
        isTimePeak = timePeak;
    }
}
