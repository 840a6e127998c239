/*
 * TODO-P8 header
 */
package resto.iikonet.rmsSettings;

public class RmsSettingsService {
}
