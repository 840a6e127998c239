/*
 * Carries the outcome of registering a delivery terminal: a required terminal Guid and an optional
 * time-zone check result string, both of which can be replaced through setters after construction.
 */
package resto.frontDelivery.dto.terminal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class DeliveryTerminalRegistrationResult {
    @NotNull
    private Guid deliveryTerminalId;
    @Nullable
    private String timeZoneCheckResult;

    /**
     * Used where an instance must be created empty; deliveryTerminalId stays null despite its
     * NotNull mark until setDeliveryTerminalId or field population assigns it.
     */
    @ConstructorWithoutArgs
    protected DeliveryTerminalRegistrationResult() {
        deliveryTerminalId = null;
    }

    /**
     * timeZoneCheckResult stays null here and has to be set separately.
     */
    public DeliveryTerminalRegistrationResult(@NotNull Guid deliveryTerminalId) {
        this.deliveryTerminalId = deliveryTerminalId;
    }

    @NotNull
    public Guid getDeliveryTerminalId() {
        return deliveryTerminalId;
    }

    public void setDeliveryTerminalId(@NotNull Guid deliveryTerminalId) {
        this.deliveryTerminalId = deliveryTerminalId;
    }

    @Nullable
    public String getTimeZoneCheckResult() {
        return timeZoneCheckResult;
    }

    public void setTimeZoneCheckResult(@Nullable String timeZoneCheckResult) {
        this.timeZoneCheckResult = timeZoneCheckResult;
    }

    /**
     * Both values are quoted, so an absent check result prints as 'null'.
     */
    @Override
    public String toString() {
        return String.format("DeliveryTerminalRegistrationResult{deliveryTerminalId = '%s', timeZoneCheckResult = '%s'}",
                deliveryTerminalId, timeZoneCheckResult);
    }
}
