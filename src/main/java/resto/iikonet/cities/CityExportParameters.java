/*
 * Parameters of the city export to the cloud service.
 */
package resto.iikonet.cities;

import resto.iikonet.IikoBizExchangeParameters;

public class CityExportParameters extends IikoBizExchangeParameters {

    public CityExportParameters(boolean forceReload) {
        super(forceReload);
    }
}
