/*
 * Reply to a courier mobile app sign-in: the server version, the error status, the signed-in
 * courier and whether the courier may use a cash register.
 */
package resto.iikonet.mobiledelivery.dto;

public class MobileLoginResultDto {
    private String serverVersion;
    private ErrorStatus error;
    private CourierDto courier;
    private boolean cashRegisterAllowed;

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public void setError(ErrorStatus error) {
        this.error = error;
    }

    public void setCourier(CourierDto courier) {
        this.courier = courier;
    }

    public void setCashRegisterAllowed(boolean cashRegisterAllowed) {
        this.cashRegisterAllowed = cashRegisterAllowed;
    }
}
