/*
 * Client that uploads the nomenclature (products, groups, hierarchies and images) to the cloud.
 */
package resto.back.store.api;

import resto.iikonet.IikoBizExchangeParameters;

public interface NomenclatureImporterClient {

    void doExchange(IikoBizExchangeParameters parameters);
}
