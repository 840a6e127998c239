/*
 * Workload snapshot for a delivery terminal: kitchen entries, courier entries, a deprecated
 * courier count and a peak-time flag. Each is read and replaced through its own getter and setter.
 */
package resto.frontDelivery.dto.terminalWorkload;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class DeliveryTerminalWorkloadDto {
    @NotNull
    private List<KitchenWorkloadDto> kitchenWorkload = Lists.newArrayList();

    /**
     * Also starts empty, but the setter accepts null, so readers must check for null before
     * iterating.
     */
    @Nullable
    private List<CourierWorkloadDto> courierWorkload = Lists.newArrayList();

    /**
     * Для получения количества курьеров нужно считать размер {@link #courierWorkload}
     */
    @Deprecated
    private int couriersCount;

    private boolean isTimePeak;


    @NotNull
    public List<KitchenWorkloadDto> getKitchenWorkload() {
        return kitchenWorkload;
    }

    public void setKitchenWorkload(@NotNull List<KitchenWorkloadDto> kitchenWorkload) {
        this.kitchenWorkload = kitchenWorkload;
    }

    @Nullable
    public List<CourierWorkloadDto> getCourierWorkload() {
        return courierWorkload;
    }

    public void setCourierWorkload(@Nullable List<CourierWorkloadDto> courierWorkload) {
        this.courierWorkload = courierWorkload;
    }

    public int getCouriersCount() {
        return couriersCount;
    }

    /**
     * Stores the value as given, with no check against the courier list size.
     */
    public void setCouriersCount(int couriersCount) {
        this.couriersCount = couriersCount;
    }

    public boolean isTimePeak() {
        return isTimePeak;
    }

    public void setTimePeak(boolean isTimePeak) {
        this.isTimePeak = isTimePeak;
    }
}
