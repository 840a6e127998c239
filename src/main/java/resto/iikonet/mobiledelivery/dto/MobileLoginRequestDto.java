/*
 * Courier mobile app sign-in request: the courier's PIN code.
 */
package resto.iikonet.mobiledelivery.dto;

public class MobileLoginRequestDto {
    private String pinCode;

    public String getPinCode() {
        return pinCode;
    }
}
