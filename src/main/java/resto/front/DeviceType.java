/*
 * Lists device kinds, each paired with a fixed name string that getDeviceTypeName returns.
 */
package resto.front;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public enum DeviceType {
    CASH_REGISTER("CashRegister"),
    PRINTER_DEVICE("PrinterDevice"),
    CAMERA_DEVICE("CameraDevice"),
    CUSTOMER_DISPLAY("CustomerDisplay"),
    CARD_PROCESSING("CardProcessing"),
    SCALE_DEVICE("ScaleDevice"),
    CASH_DRAWER_DEVICE("CashDrawerDevice"),
    POWER_DEVICE("PowerDevice")
    ;

    public @org.jetbrains.annotations.NotNull String getDeviceTypeName() {
        return deviceTypeName;
    }

    /**
     * Carries both the validation and the JetBrains NotNull annotations. Every constant passes a
     * non-null literal, so the name is never null.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String deviceTypeName;

    DeviceType(@org.jetbrains.annotations.NotNull String deviceTypeName) {
        this.deviceTypeName = deviceTypeName;
    }
}
