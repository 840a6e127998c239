/*
 * Describes one delivery restriction rule. For a department, and optionally a delivery terminal
 * and zone, it holds a minimum order sum, a weekday mask, a time window, a priority, a delivery
 * duration and an optional service product. All members are plain fields with getters and setters
 * that store values as given, with no validation or cross-checks between them.
 */
package resto.front.delivery;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.Updatable;
import resto.utils.DayTime;

@DataClassEntityField
public class DeliveryRestrictionItem {

    @Nullable
    private BigDecimal minSum;

    @Nullable
    private Guid deliveryTerminalId;

    /**
     * Marked not null but has no initializer, so a freshly constructed item returns null from
     * getDepartmentId until setDepartmentId is called.
     */
    @NotNull
    private Guid departmentId;

    @Nullable
    private String zone;

    /**
     * Stored as a single int that starts at 0. This class never reads its individual bits.
     */
    private int weekMap;

    /**
     * from and to are independent nullable values. Nothing here checks that from comes before to,
     * or that both are set together.
     */
    @Nullable
    private DayTime from;

    @Nullable
    private DayTime to;

    /**
     * Because there is no initializer, priority is 0 in a new object, although its annotation
     * gives 1.
     */
    @DefaultNumber(1)
    private int priority;

    /**
     * The initializer matches the annotation value of 60, so new items already hold it. The setter
     * accepts any long.
     */
    @Updatable
    @DefaultNumber(60)
    private long deliveryDurationInMinutes = 60;

    /**
     * Starts null and may be set back to null through the setter.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private Product deliveryServiceProduct;

    @Nullable
    public BigDecimal getMinSum() {
        return minSum;
    }

    public void setMinSum(@Nullable BigDecimal minSum) {
        this.minSum = minSum;
    }

    @Nullable
    public Guid getDeliveryTerminalId() {
        return deliveryTerminalId;
    }

    public void setDeliveryTerminalId(@Nullable Guid deliveryTerminalId) {
        this.deliveryTerminalId = deliveryTerminalId;
    }

    @Nullable
    public String getZone() {
        return zone;
    }

    public void setZone(@Nullable String zone) {
        this.zone = zone;
    }

    public int getWeekMap() {
        return weekMap;
    }

    public void setWeekMap(int weekMap) {
        this.weekMap = weekMap;
    }

    @Nullable
    public DayTime getFrom() {
        return from;
    }

    public void setFrom(@Nullable DayTime from) {
        this.from = from;
    }

    @Nullable
    public DayTime getTo() {
        return to;
    }

    public void setTo(@Nullable DayTime to) {
        this.to = to;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @NotNull
    public Guid getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(@NotNull Guid departmentId) {
        this.departmentId = departmentId;
    }

    public long getDeliveryDurationInMinutes() {
        return deliveryDurationInMinutes;
    }

    public void setDeliveryDurationInMinutes(long deliveryDurationInMinutes) {
        this.deliveryDurationInMinutes = deliveryDurationInMinutes;
    }

    @Nullable
    public Product getDeliveryServiceProduct() {
        return deliveryServiceProduct;
    }

    public void setDeliveryServiceProduct(@Nullable Product deliveryServiceProduct) {
        this.deliveryServiceProduct = deliveryServiceProduct;
    }
}
