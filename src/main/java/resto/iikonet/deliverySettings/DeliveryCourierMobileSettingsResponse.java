/*
 * TODO-P8 header
 */
package resto.iikonet.deliverySettings;

public class DeliveryCourierMobileSettingsResponse {
}
