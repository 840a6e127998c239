/*
 * Describes a terminal's time zone as an optional tzId, a required windowsId and two
 * DeliveryTerminalTimeZoneCheckInfoDto values named current and future. The nested objects are
 * stored and returned by reference, so a change made through their setters shows up in this object
 * too. Each required field carries both the javax and the JetBrains NotNull annotations, so bean
 * validation and static analysis agree on which values must be present.
 */
package resto.frontDelivery.dto.terminal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class DeliveryTerminalTimeZoneInfoDto {
    @Nullable
    private String tzId;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String windowsId;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DeliveryTerminalTimeZoneCheckInfoDto current;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DeliveryTerminalTimeZoneCheckInfoDto future;

    /**
     * All four fields start null; windowsId, current and future must be assigned before javax
     * validation of this object can pass.
     */
    @ConstructorWithoutArgs
    protected DeliveryTerminalTimeZoneInfoDto() {
        tzId = null;
        windowsId = null;
        current = null;
        future = null;
    }

    /**
     * tzId is the only argument allowed to be null.
     */
    public DeliveryTerminalTimeZoneInfoDto(@Nullable String tzId, @org.jetbrains.annotations.NotNull String windowsId, @org.jetbrains.annotations.NotNull DeliveryTerminalTimeZoneCheckInfoDto current, @org.jetbrains.annotations.NotNull DeliveryTerminalTimeZoneCheckInfoDto future) {
        this.tzId = tzId;
        this.windowsId = windowsId;
        this.current = current;
        this.future = future;
    }

    @Nullable
    public String getTzId() {
        return tzId;
    }

    public void setTzId(@Nullable String tzId) {
        this.tzId = tzId;
    }

    @org.jetbrains.annotations.NotNull
    public String getWindowsId() {
        return windowsId;
    }

    public void setWindowsId(@org.jetbrains.annotations.NotNull String windowsId) {
        this.windowsId = windowsId;
    }

    @org.jetbrains.annotations.NotNull
    public DeliveryTerminalTimeZoneCheckInfoDto getCurrent() {
        return current;
    }

    public void setCurrent(@org.jetbrains.annotations.NotNull DeliveryTerminalTimeZoneCheckInfoDto current) {
        this.current = current;
    }

    @org.jetbrains.annotations.NotNull
    public DeliveryTerminalTimeZoneCheckInfoDto getFuture() {
        return future;
    }

    public void setFuture(@org.jetbrains.annotations.NotNull DeliveryTerminalTimeZoneCheckInfoDto future) {
        this.future = future;
    }

    /**
     * current and future are left out, so the string shows only the two ids.
     */
    @Override
    public String toString() {
        return String.format("DeliveryTerminalTimeZoneInfoDto{tzId = '%s', windowsId = '%s'}",
                tzId, windowsId);
    }
}
