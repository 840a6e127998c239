/*
 * Delivery settings for the courier mobile app: whether the courier's location is checked when a
 * delivery is completed and within what range of the address, how often the app updates, and
 * whether it shows the alert timer.
 */
package resto.iikonet.deliverySettings;

public class DeliveryCourierMobileSettingsResponse {
    private final boolean validateCourierLocationOnCompleteDelivery;
    private final int rangeAroundAddressForCompleteDelivery;
    private final int mobileDeliveryUpdateFrequency;
    private final boolean showAlertTimer;

    public DeliveryCourierMobileSettingsResponse(boolean validateCourierLocationOnCompleteDelivery, int rangeAroundAddressForCompleteDelivery,
                                                 int mobileDeliveryUpdateFrequency, boolean showAlertTimer) {
        this.validateCourierLocationOnCompleteDelivery = validateCourierLocationOnCompleteDelivery;
        this.rangeAroundAddressForCompleteDelivery = rangeAroundAddressForCompleteDelivery;
        this.mobileDeliveryUpdateFrequency = mobileDeliveryUpdateFrequency;
        this.showAlertTimer = showAlertTimer;
    }
}
