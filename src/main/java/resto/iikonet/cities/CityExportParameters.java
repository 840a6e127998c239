/*
 * TODO-P8 header
 */
package resto.iikonet.cities;

public class CityExportParameters {
}
