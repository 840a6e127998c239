/*
 * TODO-P8 header
 */
package resto.iikonet.iikoCard5Settings;

public class OrganizationSettingsRequest {
}
