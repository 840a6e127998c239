/*
 * Holds the time resolved for a delivery terminal and a flag telling whether its time zone could
 * not be resolved, in which case the time is the server's own.
 */
package resto.delivery.timezone;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.utils.DateUtils;

public class DeliveryTerminalDateTimeResolveResult {
    @NotNull
    private Date currentDateTime;
    private boolean error;

    public DeliveryTerminalDateTimeResolveResult(@NotNull Date currentDateTime, boolean error) {
        this.currentDateTime = DateUtils.copyDateNotNull(currentDateTime);
        this.error = error;
    }

    @NotNull
    public Date getCurrentDateTime() {
        return currentDateTime;
    }

    public boolean isError() {
        return error;
    }
}
